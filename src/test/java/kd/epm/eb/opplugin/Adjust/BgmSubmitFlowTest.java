/*
 * Tests the save, submit, unsubmit and nopass steps on adjust bills. Saving fills the default bail
 * organisation and the submitted amount only on submitted or auditing bills. The validator refuses
 * empty bills and rows missing a required field. Turning reduce bills off leaves the submitted
 * amount as entered. An entity without a default bail organisation gets none. Submitting records
 * the deal date and occupies the reduction. Withdrawing or rejecting releases it and resets the
 * handler.
 */
package kd.epm.eb.opplugin.Adjust;

import static kd.epm.eb.opplugin.Adjust.AdjustScenario.BILL;
import static kd.epm.eb.opplugin.Adjust.AdjustScenario.cells;
import static kd.epm.eb.opplugin.Adjust.AdjustScenario.load;
import static kd.epm.eb.opplugin.Adjust.AdjustScenario.operate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BgmSubmitFlowTest {

    private static final String OCCUPATION = "AuditTrail=BudgetOccupation";

    @BeforeEach
    void loadExample() throws Exception {
        AdjustScenario.load();
    }

    private static DynamicObject bill() {
        return load(BILL, 5001);
    }

    private static OperationResult save(DynamicObject... bills) {
        return OperationServiceHelper.executeOperate("save", BILL, bills);
    }

    private static DynamicObject firstRow() {
        return bill().getDynamicObjectCollection("adjdetailentity").get(0);
    }

    @Test
    void saveFillsBailOrgAndSubmitValueOnlyOnSubmittedOrAuditingBills() {
        assertTrue(save(bill()).isSuccess());
        // A draft bill saves without the bail-organisation property, and its submitted amount
        // stays zero.
        assertFalse(firstRow().containsProperty("defaultbailorg_id"));
        assertEquals(0, firstRow().getBigDecimal("submitvalue").signum());

        DynamicObject auditing = bill();
        auditing.set("billstatus", "D");
        // a batch save updates every bill, not only the first
        assertTrue(save(load(BILL, 5002), auditing).isSuccess());
        // After the batch save, bill 5001 in status D carries bail organisation 71 and a submitted
        // amount of -300 on its first row.
        assertEquals(71L, firstRow().getLong("defaultbailorg_id"));
        assertEquals(-300, firstRow().getBigDecimal("submitvalue").intValueExact());
    }

    @Test
    void validatorRefusesBillWithoutRowsOrWithoutARequiredField() {
        DynamicObject empty = bill();
        empty.getDynamicObjectCollection("adjdetailentity").clear();
        OperationResult result = save(empty);
        assertFalse(result.isSuccess());
        // A bill without detail rows is refused before any row is checked.
        assertEquals("请填写明细分录。", result.getMessage());

        DynamicObject noAccount = bill();
        noAccount.getDynamicObjectCollection("adjdetailentity").get(1).set("account", null);
        // Row numbers in the message count from 1, so the second row is reported as row 2.
        assertEquals("第2行明细的科目不能为空。", save(noAccount).getMessage());
    }

    @Test
    void reduceBillsOffLeavesSubmitValueAsEntered() {
        // Deleting the isopenreducebill control parameter turns reduce bills off. Submitting then
        // leaves the submitted amount at zero.
        DeleteServiceHelper.delete("eb_controlparam", new QFilter("number", "=", "isopenreducebill").toArray());
        assertTrue(operate("submit", 5001).isSuccess());
        assertEquals(0, firstRow().getBigDecimal("submitvalue").signum());
    }

    @Test
    void entityWithoutDefaultBailOrgGetsNone() {
        DynamicObject bailOrg = load("eb_bailorg", 601);
        bailOrg.set("isdefault", false);
        SaveServiceHelper.save(new DynamicObject[] {bailOrg});
        assertTrue(operate("submit", 5001).isSuccess());
        // The property is present but null on the first row. The fifth row, from another entity,
        // still gets its own default, 72.
        assertTrue(firstRow().containsProperty("defaultbailorg_id"));
        assertNull(firstRow().get("defaultbailorg_id"));
        assertEquals(72L, bill().getDynamicObjectCollection("adjdetailentity").get(4).getLong("defaultbailorg_id"));
    }

    @Test
    void submitSavesTheSubmittedBillAndOccupiesItsReduction() {
        assertTrue(operate("submit", 5001).isSuccess());
        assertEquals("B", bill().getString("billstatus"));
        assertNotNull(bill().get("dealdate"));
        assertEquals(71L, firstRow().getLong("defaultbailorg_id"));
        assertEquals(-300, firstRow().getBigDecimal("submitvalue").intValueExact());
        // Submitting occupies -200, the same amount addoccupy writes.
        assertEquals(-200, cells(OCCUPATION));
    }

    @Test
    void unsubmitClearsHandlerAndOccupation() {
        operate("submit", 5001);
        assertTrue(operate("unsubmit", 5001).isSuccess());
        assertEquals("A", bill().getString("billstatus"));
        // Withdrawing returns the bill to status A with no handler and releases the occupation.
        assertNull(bill().get("handler"));
        assertEquals(0, cells(OCCUPATION));
    }

    @Test
    void nopassHandsTheBillBackToItsApplier() {
        operate("submit", 5001);
        assertTrue(operate("nopass", 5001).isSuccess());
        assertEquals("A", bill().getString("billstatus"));
        // Rejecting also returns the bill to status A and releases the occupation, but hands it to
        // the applier, 7.
        assertEquals(7L, bill().getLong("handler"));
        assertEquals(0, cells(OCCUPATION));
    }
}
