/*
 * Carries one comparison result for an adjustment detail row. It holds the period, organization
 * and account numbers, the adjusted and final amounts, the limit balance and whether it is
 * exceeded, plus the numbers of every other dimension member. The constructor fills the core
 * values. The rest are filled afterwards through setters and stay null or zero until then.
 */
package kd.epm.eb.common.dao.adjust;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 调整单明细行的比较数据：按维度成员合并后的调整数、预算审核金额与最终数据
 */
public class CompareDataPojo {

    /**
     * Display name of the period; the period number used to find the year is kept separately in
     * preiod.
     */
    private String periodName;

    /**
     * Final data after the adjustment, set in the constructor and replaceable through
     * setFinaldata.
     */
    private BigDecimal finaldata;

    /**
     * Adjustment amount passed to the constructor; setAdjustdata can replace it later.
     */
    private BigDecimal adjustdata;

    private BigDecimal limitbalance;

    /**
     * True when the row exceeds the limit balance, as decided by the caller.
     */
    private boolean isbeyond;

    private String orgnumber;

    private String accountNumber;

    /**
     * Row number passed to the constructor. rowIndex below is a separate value, set through
     * setRowIndex.
     */
    private int row;

    /**
     * Submitted value; null until setSubmitValue is called.
     */
    private BigDecimal submitValue;

    /**
     * Period number, spelled preiod in the field and its accessors; getYearNumber derives the year
     * from it.
     */
    private String preiod;

    private int rowIndex;

    private String currencyNumber;

    private String versionNumber;

    private String changetypeNumber;

    private String datatypeNumber;

    private String auditTrailNumber;

    private String metricNumber;

    private String internalCompanyNumber;

    /**
     * Custom dimension maps keyed by string. Both stay null until their setters run, so readers
     * must allow for null.
     */
    private Map<String, String> customdimMap;

    private Map<String, String> customdimMemberMap;

    /**
     * Ids of the model and business model the row belongs to.
     */
    private Long model;

    private Long bizmodel;

    private String billNumber;

    public CompareDataPojo(String periodName, BigDecimal finaldata, BigDecimal adjustdata, BigDecimal limitbalance,
                           boolean isbeyond, String orgnumber, String accountNumber, int row) {
        this.periodName = periodName;
        this.finaldata = finaldata;
        this.adjustdata = adjustdata;
        this.limitbalance = limitbalance;
        this.isbeyond = isbeyond;
        this.orgnumber = orgnumber;
        this.accountNumber = accountNumber;
        this.row = row;
    }

    public BigDecimal getFinaldata() {
        return finaldata;
    }

    public void setFinaldata(BigDecimal finaldata) {
        this.finaldata = finaldata;
    }

    public BigDecimal getAdjustdata() {
        return adjustdata;
    }

    public void setAdjustdata(BigDecimal adjustdata) {
        this.adjustdata = adjustdata;
    }

    public String getOrgnumber() {
        return orgnumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public BigDecimal getSubmitValue() {
        return submitValue;
    }

    public void setSubmitValue(BigDecimal submitValue) {
        this.submitValue = submitValue;
    }

    public String getPreiod() {
        return preiod;
    }

    public void setPreiod(String preiod) {
        this.preiod = preiod;
    }

    /** 期间所属年度：期间编码第一个"."之前的部分，如 FY2026.M01 属于 FY2026 */
    public String getYearNumber() {
        // split takes a regex, so the dot is escaped. A number with no dot is returned whole, so
        // FY2026 gives FY2026, and a null period gives null.
        return preiod == null ? null : preiod.split("\\.")[0];
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getChangetypeNumber() {
        return changetypeNumber;
    }

    public void setChangetypeNumber(String changetypeNumber) {
        this.changetypeNumber = changetypeNumber;
    }

    public String getDatatypeNumber() {
        return datatypeNumber;
    }

    public void setDatatypeNumber(String datatypeNumber) {
        this.datatypeNumber = datatypeNumber;
    }

    public void setAuditTrailNumber(String auditTrailNumber) {
        this.auditTrailNumber = auditTrailNumber;
    }

    public String getMetricNumber() {
        return metricNumber;
    }

    public void setMetricNumber(String metricNumber) {
        this.metricNumber = metricNumber;
    }

    public String getInternalCompanyNumber() {
        return internalCompanyNumber;
    }

    public void setInternalCompanyNumber(String internalCompanyNumber) {
        this.internalCompanyNumber = internalCompanyNumber;
    }

    public Map<String, String> getCustomdimMap() {
        return customdimMap;
    }

    public void setCustomdimMap(Map<String, String> customdimMap) {
        this.customdimMap = customdimMap;
    }

    public Map<String, String> getCustomdimMemberMap() {
        return customdimMemberMap;
    }

    public void setCustomdimMemberMap(Map<String, String> customdimMemberMap) {
        this.customdimMemberMap = customdimMemberMap;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public void setBizmodel(Long bizmodel) {
        this.bizmodel = bizmodel;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }
}
