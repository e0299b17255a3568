/*
 * A budget balance for one cell, read-only. It exposes the cell's members by dimension number, its
 * year member, its control setting and its business model. It also gives the budget and balance
 * figures and the adjust-check figures derived from them. The system dimensions have default
 * getters, so implementations only supply the lookup by dimension number.
 */
package kd.epm.eb.control.face;

import java.math.BigDecimal;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.impl.BgControlSetting;
import kd.epm.eb.control.impl.BizModel;

/**
 * 预算余额：一组维度成员上的预算数、余额与调整检查结果
 */
public interface IBudgetBalance {

    /**
     * 维度成员
     * @param isView 是否取视图成员(此处不区分)
     */
    Member getMember(boolean isView, String dimNumber);

    /** 期间所属年度 */
    Member getYear(boolean isView);

    /**
     * Each default getter below only fixes the dimension number passed to getMember. A dimension
     * missing from the implementation's members yields whatever getMember returns for it.
     */
    default Member getAccount(boolean isView) {
        return getMember(isView, SysDimensionEnum.Account.getNumber());
    }

    default Member getPeriod(boolean isView) {
        return getMember(isView, SysDimensionEnum.BudgetPeriod.getNumber());
    }

    default Member getOrgUnit(boolean isView) {
        return getMember(isView, SysDimensionEnum.Entity.getNumber());
    }

    default Member getVersion(boolean isView) {
        return getMember(isView, SysDimensionEnum.Version.getNumber());
    }

    default Member getCurrency(boolean isView) {
        return getMember(isView, SysDimensionEnum.Currency.getNumber());
    }

    BgControlSetting getSetting();

    BizModel getBizModel();

    /** 预算数：不含预占 */
    BigDecimal getBudget();

    /** 余额：扣除预占后 */
    BigDecimal getBalance();

    /** 预算数 + 调整数 */
    BigDecimal getAdjustCheckBudget();

    /** 余额 - 预算审核金额 + 调整数 */
    BigDecimal getAdjustCheckBalance();

    /** 调整后余额小于0 */
    boolean getAdjustCheckBeyond();
}
