/*
 * Service types for adjustment bills; OVERALL is the only value declared.
 */
package kd.epm.eb.common.adjust;

/**
 * 调整单服务类型
 */
public enum AdjustBillEnum {
    OVERALL
}
