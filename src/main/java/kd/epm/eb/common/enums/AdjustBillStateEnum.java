/*
 * Adjustment bill states, each with a one-letter short number. The letters do not follow the
 * declared order: AUDITING is D and PASS is C.
 */
package kd.epm.eb.common.enums;

/**
 * 调整单状态
 */
public enum AdjustBillStateEnum {
    SAVE("A"),
    SUBMIT("B"),
    AUDITING("D"),
    PASS("C");

    private final String shortNumber;

    AdjustBillStateEnum(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getShortNumber() {
        return shortNumber;
    }
}
