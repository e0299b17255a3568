package kd.epm.eb.common.cache.impl;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据集(cube)
 */
public class Dataset {

    private Long id;

    private String number;

    private Dataset(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public static Dataset of(DynamicObject row) {
        return new Dataset(row.getLong("id"), row.getString("number"));
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
