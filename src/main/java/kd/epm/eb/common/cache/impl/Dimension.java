/*
 * Extends the base dimension with the short number, the custom slot number (dseq) and the member
 * entity, all read from one dimension row.
 */
package kd.epm.eb.common.cache.impl;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 模型缓存中的维度：自定义维度带分录上的自定义维度槽位(dseq)
 */
public class Dimension extends kd.epm.eb.common.model.Dimension {

    private String shortNumber;

    private int dseq;

    private String memberModel;

    public Dimension(DynamicObject row) {
        super(row.getString("number"));
        this.shortNumber = row.getString("shortnumber");
        // dseq is read as a long and narrowed to int.
        this.dseq = (int) row.getLong("dseq");
        this.memberModel = row.getString("membermodel");
    }

    public String getShortNumber() {
        return shortNumber;
    }

    /** 成员所在的实体 */
    public String getMemberModel() {
        return memberModel;
    }

    public int getDseq() {
        return dseq;
    }

    /** 维度的空成员：简码 + None */
    public String getNoneNumber() {
        // Example: short number CC gives the none member number CCNone.
        return shortNumber + "None";
    }
}
