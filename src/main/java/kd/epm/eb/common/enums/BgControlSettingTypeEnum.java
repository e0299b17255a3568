/*
 * Budget control period types; getNumber returns the constant name, such as MONTH.
 */
package kd.epm.eb.common.enums;

/**
 * 预算控制周期类型
 */
public enum BgControlSettingTypeEnum {
    MONTH,
    QUARTER,
    HALFYEAR;

    public String getNumber() {
        return name();
    }
}
