/*
 * Checks that the addoccupy and clearoccupy operations on adjust bill 5001 write occupation to,
 * and remove it from, the scenario cube. It also checks that a row whose account lives in a
 * dataset without InternalCompany is written without that member. Each test starts from a freshly
 * loaded scenario.
 */
package kd.epm.eb.opplugin.Adjust;

import static kd.epm.eb.opplugin.Adjust.AdjustScenario.cells;
import static kd.epm.eb.opplugin.Adjust.AdjustScenario.operate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

class AdjustOccupyOpTest {

    /**
     * Cells carrying this audit-trail member hold the occupation.
     */
    private static final String OCCUPATION = "AuditTrail=BudgetOccupation";

    @BeforeEach
    void loadExample() throws Exception {
        AdjustScenario.load();
    }

    @Test
    void addOccupyWritesOnlyTheNegativeNetOfEachGroup() {
        assertTrue(operate("addoccupy", 5001).isSuccess());

        // All of the occupation lands in the one group E01/A01/P01/ICNone.
        assertEquals(-200, cells(OCCUPATION, "Entity=E01", "Account=A01", "Project=P01", "InternalCompany=ICNone"));
        // -100 and +100 net to zero, +500 is an increase: neither is occupied
        assertEquals(-200, cells(OCCUPATION));
    }

    @Test
    void clearOccupyWritesTheOccupationBack() {
        operate("addoccupy", 5001);
        assertTrue(operate("clearoccupy", 5001).isSuccess());
        assertEquals(0, cells(OCCUPATION));
    }

    @Test
    void rowOfDatasetWithoutInternalCompanyWritesNoMember() {
        // account A01 moves to a new dataset of the same dimensions less InternalCompany
        DynamicObject dataset = AdjustScenario.load("eb_dataset", 301);
        // Clearing the id makes the save store a copy of dataset 301 as a new dataset. Its id is
        // read back below to find its cube.
        dataset.set("id", 0L);
        dataset.getDynamicObjectCollection("dimentry").removeIf(dim -> "InternalCompany".equals(dim.getString("dimension.number")));
        SaveServiceHelper.save(new DynamicObject[] {dataset});
        DynamicObject account = AdjustScenario.load("epm_accountmembertree", 1102);
        account.set("dataset", dataset);
        SaveServiceHelper.save(new DynamicObject[] {account});

        assertTrue(operate("addoccupy", 5001).isSuccess());
        // The cube map is keyed by "1/" plus the new dataset id.
        Map<Map<String, String>, BigDecimal> cube = ShrekOlapServiceHelper.getCubes().get("1/" + dataset.getLong("id"));
        assertEquals(1, cube.size());
        // The single written cell has no InternalCompany entry, so the written member set follows
        // the dataset's dimensions.
        assertFalse(cube.keySet().iterator().next().containsKey("InternalCompany"));
        assertEquals(-200, cells(OCCUPATION));
    }
}
