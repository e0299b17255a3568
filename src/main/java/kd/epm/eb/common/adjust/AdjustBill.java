/*
 * Holds one adjustment bill in memory: its number and type, the model and business model it
 * belongs to, the bill-level members that every detail row shares, and the detail rows themselves.
 * It is a plain holder of getters and setters. Callers fill it and read it back, and no method
 * here checks or derives a value.
 */
package kd.epm.eb.common.adjust;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.model.Member;

/**
 * 调整单
 */
public class AdjustBill {

    private String billNumber;

    private String billType;

    /**
     * Model cache object for the bill's model; the business model is kept separately as a bare id.
     */
    private Model model;

    private Long bizModelId;

    /**
     * These bill-level dimension members apply to every detail row. Each one is null until its
     * setter is called.
     */
    private Member dataType;

    private Member changeType;

    private Member version;

    private Member currency;

    private Member auditTrail;

    /** 取实际数(DataType为Actual)而非预算数 */
    private boolean actual;

    /**
     * Created empty and never replaced. There is no setter, so rows are added through the list
     * that getDetailList returns.
     */
    private List<AdjustBillDetail> detailList = new ArrayList<>(16);

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Member getDataType() {
        return dataType;
    }

    public void setDataType(Member dataType) {
        this.dataType = dataType;
    }

    public Member getChangeType() {
        return changeType;
    }

    public void setChangeType(Member changeType) {
        this.changeType = changeType;
    }

    public Member getVersion() {
        return version;
    }

    public void setVersion(Member version) {
        this.version = version;
    }

    public Member getCurrency() {
        return currency;
    }

    public void setCurrency(Member currency) {
        this.currency = currency;
    }

    public Member getAuditTrail() {
        return auditTrail;
    }

    public void setAuditTrail(Member auditTrail) {
        this.auditTrail = auditTrail;
    }

    public boolean isActual() {
        return actual;
    }

    public void setActual(boolean actual) {
        this.actual = actual;
    }

    public List<AdjustBillDetail> getDetailList() {
        return detailList;
    }
}
