/*
 * Immutable holder behind IBudgetBalance, filled by BgControlCallerImpl.queryBalance. Members are
 * looked up in the given map by dimension number. The adjust-check figures are computed on each
 * call from the stored budget, balance, adjust and submit amounts. The amounts must not be null,
 * because the arithmetic below would then throw.
 */
package kd.epm.eb.control.impl;

import java.math.BigDecimal;
import java.util.Map;

import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.face.IBudgetBalance;

public class BudgetBalance implements IBudgetBalance {

    private final Map<String, ? extends Member> members;

    private final Member year;

    private final BgControlSetting setting;

    private final BizModel bizModel;

    private final BigDecimal budget;

    private final BigDecimal balance;

    private final BigDecimal adjustValue;

    private final BigDecimal submitValue;

    public BudgetBalance(Map<String, ? extends Member> members, Member year, BgControlSetting setting, BizModel bizModel,
                         BigDecimal budget, BigDecimal balance, BigDecimal adjustValue, BigDecimal submitValue) {
        this.members = members;
        this.year = year;
        this.setting = setting;
        this.bizModel = bizModel;
        this.budget = budget;
        this.balance = balance;
        this.adjustValue = adjustValue;
        this.submitValue = submitValue;
    }

    @Override
    public Member getMember(boolean isView, String dimNumber) {
        // Returns null for a dimension the map lacks, such as one the model cache could not
        // resolve.
        return members.get(dimNumber);
    }

    @Override
    public Member getYear(boolean isView) {
        return year;
    }

    @Override
    public BgControlSetting getSetting() {
        return setting;
    }

    @Override
    public BizModel getBizModel() {
        return bizModel;
    }

    @Override
    public BigDecimal getBudget() {
        return budget;
    }

    @Override
    public BigDecimal getBalance() {
        return balance;
    }

    @Override
    public BigDecimal getAdjustCheckBudget() {
        // For example, a budget of 200 with an adjustment of -80 gives 120.
        return budget.add(adjustValue);
    }

    @Override
    public BigDecimal getAdjustCheckBalance() {
        // For example, a balance of 100, a submitted amount of 50 and an adjustment of -80 give
        // 100 - 50 - 80 = -30.
        return balance.subtract(submitValue).add(adjustValue);
    }

    @Override
    public boolean getAdjustCheckBeyond() {
        // Only a strictly negative figure counts as beyond, so a check balance of exactly zero
        // passes.
        return getAdjustCheckBalance().signum() < 0;
    }
}
