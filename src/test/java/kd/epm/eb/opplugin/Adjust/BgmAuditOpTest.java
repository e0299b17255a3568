/*
 * Tests the audit operation on adjust bills. A submitted bill is passed and its adjustment is
 * written to the Adjust cells. A reduction beyond the balance is refused with a message naming the
 * cell. An unsubmitted bill or a batch over the configured maximum is refused. The remaining tests
 * vary the control types on account A02 and the period kinds of the reduced rows. They check that
 * a row is checked only under the control type matching its period.
 */
package kd.epm.eb.opplugin.Adjust;

import static kd.epm.eb.opplugin.Adjust.AdjustScenario.BILL;
import static kd.epm.eb.opplugin.Adjust.AdjustScenario.cells;
import static kd.epm.eb.opplugin.Adjust.AdjustScenario.load;
import static kd.epm.eb.opplugin.Adjust.AdjustScenario.operate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BgmAuditOpTest {

    @BeforeEach
    void loadExample() throws Exception {
        AdjustScenario.load();
    }

    private static void save(DynamicObject... rows) {
        SaveServiceHelper.save(rows);
    }

    @Test
    void auditPassesSubmittedBillAndWritesTheAdjustment() {
        assertTrue(operate("submit", 5001).isSuccess());
        assertTrue(operate("audit", 5001).isSuccess());

        DynamicObject bill = load(BILL, 5001);
        // After audit the bill is in status C and has no handler left.
        assertEquals("C", bill.getString("billstatus"));
        assertEquals(1804L, bill.getLong("audittrail"));
        assertEquals(0L, bill.getLong("handler"));
        DynamicObject row = bill.getDynamicObjectCollection("adjdetailentity").get(0);
        assertEquals(1000, row.getBigDecimal("budgetdata").intValueExact());
        // finaldata is the row's budget plus its own adjustment
        assertEquals(700, row.getBigDecimal("finaldata").intValueExact());
        assertEquals(800, row.getBigDecimal("budgetbalance").intValueExact());
        // A budget of 1000 and a limit balance of 800 agree with LimitBalance, which takes the
        // smaller of the balance and the row's budget.
        assertEquals(800, row.getBigDecimal("limitbalance").intValueExact());
        assertFalse(row.getBoolean("beyond"));
        // Each entity's adjustments are written to its own Adjust cells, and auditing releases all
        // occupation.
        assertEquals(-200, cells("AuditTrail=Adjust", "Entity=E01"));
        assertEquals(500, cells("AuditTrail=Adjust", "Entity=E02"));
        assertEquals(0, cells("AuditTrail=BudgetOccupation"));
    }

    @Test
    void auditRefusesReductionBeyondTheBalance() {
        assertTrue(operate("submit", 5002).isSuccess());
        OperationResult result = operate("audit", 5002);
        assertFalse(result.isSuccess());
        // The refusal names the organisation, account, auxiliary member, control type, period and
        // the negative available balance. "Rigid control" is the label showCtrlSet gives a setting
        // that does not allow exceeding.
        assertTrue(result.getMessage().contains("预算组织：华南公司，预算科目：办公费，辅助维度：项目一，控制方式：刚性控制，预算期间：2月，可用预算余额：-300"),
                result.getMessage());
        // The refused bill stays submitted, and nothing is written to the Adjust cells.
        assertEquals("B", load(BILL, 5002).getString("billstatus"));
        assertEquals(0, cells("AuditTrail=Adjust"));
    }

    @Test
    void tooManyBillsOrAnUnsubmittedBillCancelTheAudit() {
        OperationResult unsubmitted = operate("audit", 5001);
        // Bill 5001 is still in status A here, so the audit is refused and the status is
        // unchanged.
        assertFalse(unsubmitted.isSuccess());
        assertEquals("A", load(BILL, 5001).getString("billstatus"));

        // A maximum of 1 stored in eb_bgparam, the table loadIntParam reads, makes a two-bill
        // audit exceed the limit.
        DynamicObject maxSize = BusinessDataServiceHelper.newDynamicObject("eb_bgparam");
        maxSize.set("number", "ADJUST_BILL_AUDIT_MAXSIZE");
        maxSize.set("value", "1");
        save(maxSize);
        operate("submit", 5001);
        operate("submit", 5002);
        OperationResult tooMany = operate("audit", 5001, 5002);
        assertFalse(tooMany.isSuccess());
        assertEquals("1次审核的单据数量不能超过1个。", tooMany.getMessage());
        // The whole batch is refused, so even the first bill stays submitted.
        assertEquals("B", load(BILL, 5001).getString("billstatus"));
    }

    /** Bill 5002 reduces account A02 of E02 by 100 in each period, with no budget there: any control refuses it. */
    private static OperationResult auditReductions(String... periodNumbers) {
        DynamicObject bill = load(BILL, 5002);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("adjdetailentity");
        // The first row becomes the template. One copy per period is added with a reduction of
        // -100 and its own order sign "n:1".
        DynamicObject template = rows.remove(0);
        for (int i = 0; i < periodNumbers.length; i++) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("adjdetailentity");
            row.getValues().putAll(template.getValues());
            row.set("budgetperiod", BusinessDataServiceHelper.loadSingle("epm_periodmembertree", "*",
                    new QFilter("number", "=", periodNumbers[i]).toArray()));
            row.set("adjustdata", new BigDecimal(-100));
            row.set("ordersign", (i + 1) + ":1");
            rows.add(row);
        }
        save(bill);
        assertTrue(operate("submit", 5002).isSuccess());
        return operate("audit", 5002);
    }

    private static void controlA02By(String... settingTypes) {
        DynamicObject setting = load("eb_controlsetting", 802);
        setting.set("settingtype", settingTypes[0]);
        save(setting);
        for (int i = 1; i < settingTypes.length; i++) {
            // Resetting the id before each further save stores another setting row with the next
            // type. Account A02 is then controlled under every given type.
            setting.set("id", 0L);
            setting.set("settingtype", settingTypes[i]);
            save(setting);
        }
    }

    private static void addPeriods() {
        DynamicObject year = load("epm_periodmembertree", 1202);
        // Adds a quarter and a half-year member under year 1202. Their codes split to the year
        // FY2026 as queryBalance expects.
        for (String[] period : new String[][] {{"FY2026.Q1", "一季度"}, {"FY2026.HF1", "上半年"}}) {
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject("epm_periodmembertree");
            member.set("model", year.get("model"));
            member.set("number", period[0]);
            member.set("name", period[1]);
            member.set("parent", year);
            save(member);
        }
    }

    @Test
    void eachPeriodTypeIsQueriedOnlyUnderItsOwnControlType() throws Exception {
        String[][] cases = {{"FY2026.Q1", "QUARTER"}, {"FY2026.HF1", "HALFYEAR"}, {"FY2026.M01", "MONTH"}};
        for (String[] period : cases) {
            for (String[] control : cases) {
                // The scenario is reloaded for every pair, so settings and periods from the
                // previous pair do not carry over.
                AdjustScenario.load();
                addPeriods();
                controlA02By(control[1]);
                // Both loops walk the same array, so the reference comparison is true exactly when
                // the period and the control type come from different rows. Such an audit is
                // expected to pass because no balance is queried.
                assertEquals(period != control, auditReductions(period[0]).isSuccess(), period[0] + " under " + control[1]);
            }
        }
    }

    @Test
    void mixedPeriodsAreQueriedUnderEachType() {
        addPeriods();
        controlA02By("QUARTER", "HALFYEAR", "MONTH");
        OperationResult result = auditReductions("FY2026.Q1", "FY2026.HF1", "FY2026.M01");
        // Each period kind is checked under its own type, so all three periods appear in the
        // refusal.
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("预算期间：一季度") && result.getMessage().contains("预算期间：上半年")
                && result.getMessage().contains("预算期间：1月"), result.getMessage());
    }
}
