/*
 * One row of an adjustment bill: the row index, the members for period, entity, account, metric
 * and internal company, the dataset the row belongs to, its custom dimension members and the
 * adjustment amount. Every value is set and read through plain accessors.
 */
package kd.epm.eb.common.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.model.Member;

/**
 * 调整单明细行
 */
public class AdjustBillDetail {

    /**
     * Row position as set by the caller; nothing here checks its range.
     */
    private int rowIndex;

    private Member budgetPeriod;

    private Member entity;

    private Member account;

    private Member metric;

    private Member ic;

    private Long datasetId;

    /**
     * Starts as an empty list, but setCustomDimList can replace it with any list, including null.
     */
    private List<CustomDim> customDimList = new ArrayList<>(16);

    /**
     * Amount of the adjustment; null until set.
     */
    private BigDecimal adjustData;

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public Member getBudgetPeriod() {
        return budgetPeriod;
    }

    public void setBudgetPeriod(Member budgetPeriod) {
        this.budgetPeriod = budgetPeriod;
    }

    public Member getEntity() {
        return entity;
    }

    public void setEntity(Member entity) {
        this.entity = entity;
    }

    public Member getAccount() {
        return account;
    }

    public void setAccount(Member account) {
        this.account = account;
    }

    public Member getMetric() {
        return metric;
    }

    public void setMetric(Member metric) {
        this.metric = metric;
    }

    public Member getIc() {
        return ic;
    }

    public void setIc(Member ic) {
        this.ic = ic;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public List<CustomDim> getCustomDimList() {
        return customDimList;
    }

    public void setCustomDimList(List<CustomDim> customDimList) {
        this.customDimList = customDimList;
    }

    public BigDecimal getAdjustData() {
        return adjustData;
    }

    public void setAdjustData(BigDecimal adjustData) {
        this.adjustData = adjustData;
    }
}
