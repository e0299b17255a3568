/*
 * Preset system dimensions, each tied to the entity that stores its member tree.
 */
package kd.epm.eb.common.enums;

/**
 * 系统预置维度：编码即枚举名，成员存放在各自的成员树实体中
 */
public enum SysDimensionEnum {
    DataType("epm_datatypemembertree"),
    ChangeType("epm_changetypemembertree"),
    Version("epm_versionmembertree"),
    Currency("epm_currencymembertree"),
    BudgetPeriod("epm_periodmembertree"),
    Entity("epm_entitymembertree"),
    Account("epm_accountmembertree"),
    Metric("epm_metricmembertree"),
    AuditTrail("epm_audittrailmembertree"),
    InternalCompany("epm_icmembertree");

    private final String memberTreemodel;

    SysDimensionEnum(String memberTreemodel) {
        this.memberTreemodel = memberTreemodel;
    }

    /**
     * The dimension number is the constant name, so renaming a constant changes the number it
     * matches.
     */
    public String getNumber() {
        return name();
    }

    /**
     * Example: Account maps to epm_accountmembertree.
     */
    public String getMemberTreemodel() {
        return memberTreemodel;
    }
}
