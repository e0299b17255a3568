/*
 * Holds the control setting row of an account: its setting type, whether exceeding the budget is
 * allowed, and its group name. The values are copied once in the constructor.
 */
package kd.epm.eb.control.impl;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 科目的预算控制设置(eb_controlsetting)
 */
public class BgControlSetting {

    private final String settingType;

    private final boolean beyond;

    private final String groupName;

    public BgControlSetting(DynamicObject row) {
        this.settingType = row.getString("settingtype");
        // This flag decides which label showCtrlSet gives, flexible or rigid control.
        this.beyond = row.getBoolean("isbeyond");
        this.groupName = row.getString("groupname");
    }

    public String getSettingType() {
        return settingType;
    }

    /** 是否允许超预算(柔性控制) */
    public boolean isBeyond() {
        return beyond;
    }

    public String getGroupName() {
        return groupName;
    }
}
