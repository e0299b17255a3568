/*
 * Base dimension that holds only its number, set once in the constructor.
 */
package kd.epm.eb.common.model;

/**
 * 维度
 */
public class Dimension {

    private String number;

    public Dimension(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
