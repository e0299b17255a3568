/*
 * Wraps a dataset id read from a data row; the private constructor makes of the only way to build
 * one.
 */
package kd.epm.eb.common.cache.impl;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据集(cube)
 */
public class Dataset {

    private Long id;

    private Dataset(Long id) {
        this.id = id;
    }

    public static Dataset of(DynamicObject row) {
        return new Dataset(row.getLong("id"));
    }

    public Long getId() {
        return id;
    }
}
