/*
 * Checks the over-budget validator end to end on adjustment bills: before each test
 * AdjustScenario.load() runs, then each test fetches one bill with load(BILL, id) and passes it to
 * ValidatorExample.validate. The test then checks either the final data on the merged rows that
 * come back or the text of the KDBizException the validator throws.
 */
package kd.epm.eb.opplugin.Adjust;

import static kd.epm.eb.opplugin.Adjust.AdjustScenario.BILL;
import static kd.epm.eb.opplugin.Adjust.AdjustScenario.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.runner.ValidatorExample;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;

class IsSuperPassBudgetValidatorTest {

    @BeforeEach
    void loadExample() throws Exception {
        AdjustScenario.load();
    }

    @Test
    void finaldataIsTheBudgetPlusTheGroupAdjustment() {
        List<CompareDataPojo> rows = ValidatorExample.validate(load(BILL, 5001));
        for (CompareDataPojo row : rows) {
            // E01/A01: 1000 - 300 + 100; E01/A02: 300 - 100 + 100; E02/A01: 400 + 500
            int expected = new int[] {800, 800, 300, 300, 900}[row.getRowIndex()];
            assertEquals(expected, row.getFinaldata().intValueExact());
        }
    }

    @Test
    void unsubmittedReductionBeyondTheBalanceIsRefused() {
        // 5002 takes 800 from E02/A02 (balance 500), nothing of it occupied yet
        String message = assertThrows(KDBizException.class, () -> ValidatorExample.validate(load(BILL, 5002))).getMessage();
        // The -300 is the balance of 500 less the 800 taken. contains is used so that only the
        // balance part of the message is pinned down.
        assertTrue(message.contains("可用预算余额：-300"), message);
    }

    @Test
    void unknownBillTypeAndUnbalancedAdjpstGroupAreRefused() {
        DynamicObject adjpst = load(BILL, 5003);
        assertEquals("提交失败,第1组调整的数据不平衡，请调整后再提交。", assertThrows(KDBizException.class, () -> ValidatorExample.validate(adjpst)).getMessage());

        // Setting the second entry's adjadjustdata1 to 300 balances group 1, so the same bill then
        // passes validation. The bill-type refusal below is therefore tested on a bill that would
        // otherwise pass.
        adjpst.getDynamicObjectCollection("entryentity").get(1).set("adjadjustdata1", new BigDecimal(300));
        ValidatorExample.validate(adjpst);

        adjpst.set("billtype", "other");
        // The expected message is the one given for a bill that does not exist.
        assertEquals("该单据不存在。", assertThrows(KDBizException.class, () -> ValidatorExample.validate(adjpst)).getMessage());
    }
}
