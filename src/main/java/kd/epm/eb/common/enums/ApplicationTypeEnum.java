/*
 * Applications by number; BGM maps to the lower-case application number bgm.
 */
package kd.epm.eb.common.enums;

/**
 * 应用
 */
public enum ApplicationTypeEnum {
    BGM("bgm");

    private final String appnum;

    ApplicationTypeEnum(String appnum) {
        this.appnum = appnum;
    }

    public String getAppnum() {
        return appnum;
    }
}
