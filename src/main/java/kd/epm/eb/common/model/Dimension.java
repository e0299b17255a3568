package kd.epm.eb.common.model;

/**
 * 维度
 */
public class Dimension {

    private String number;

    private String name;

    public Dimension(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
