/*
 * Base dimension member with an id, number and name, all fixed at construction; the cache Member
 * adds the dataset id.
 */
package kd.epm.eb.common.model;

/**
 * 维度成员
 */
public class Member {

    private Long id;

    private String number;

    private String name;

    public Member(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
