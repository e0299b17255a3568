/*
 * Returns the limit balance for a detail row: the smaller of the balance and the row's budget.
 */
package kd.epm.eb.control.calc.impl;

import java.math.BigDecimal;

import kd.epm.eb.control.face.IBudgetBalance;

/**
 * 限制项余额：余额与该行预算数中较小者
 */
public class LimitBalance {

    public BigDecimal calc(IBudgetBalance balance, Object budgetData) {
        // A budget that is not a BigDecimal, including null, counts as 0. A null balance returns
        // the budget unchanged.
        BigDecimal budget = budgetData instanceof BigDecimal ? (BigDecimal) budgetData : BigDecimal.ZERO;
        return balance.getBalance() == null ? budget : balance.getBalance().min(budget);
    }
}
