/*
 * Adjustment bill types; getNumber returns the lower-case constant name, such as adjust.
 */
package kd.epm.eb.common.enums;

/**
 * 调整单类型：adjust-预算调整 adjpst-预算调剂
 */
public enum EbAdjBillTypeEnum {
    adjust,
    adjpst;

    public String getNumber() {
        return name();
    }
}
