/*
 * Metric types for saving, submitting, auditing and rejecting adjustment bills.
 */
package kd.epm.eb.common.metrics;

/**
 * 业务度量类型
 */
public enum BizMetricsTypeEnum {
    ADJUST_BGM_SAVE,
    ADJUST_BGM_SUBMIT,
    ADJUST_BGM_AUDIT,
    ADJUST_REJECT
}
