/*
 * Builds a member from a data row and adds the id of the dataset the member belongs to.
 */
package kd.epm.eb.common.cache.impl;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 模型缓存中的成员：科目成员带所属数据集
 */
public class Member extends kd.epm.eb.common.model.Member {

    private Long datasetId;

    public Member(DynamicObject row) {
        super(row.getLong("id"), row.getString("number"), row.getString("name"));
        // Read from the dataset reference on the same row, so the load must select the dataset
        // field.
        this.datasetId = row.getLong("dataset.id");
    }

    public Long getDatasetId() {
        return datasetId;
    }
}
