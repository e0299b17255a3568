package kd.epm.eb.opplugin.Adjust;

import static kd.epm.eb.opplugin.Adjust.AdjustScenario.BILL;
import static kd.epm.eb.opplugin.Adjust.AdjustScenario.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.adjust.AdjustBillConvertor;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.control.face.IBudgetBalance;

class IsSuperPassBudgetValidatorTest {

    @BeforeEach
    void loadExample() throws Exception {
        AdjustScenario.load();
    }

    /** The validator as the module builds it for a bill: its merged rows and their balances. */
    private static List<CompareDataPojo> validate(DynamicObject bill) {
        List<CompareDataPojo> rows = new BgmAuditOp().getFinalDataByPeriodAndOrgByEnd(bill);
        Collection<IBudgetBalance> balances = AdjustHelper.getInstance(AdjustBillEnum.OVERALL)
                .queryBudgetBalance(AdjustBillConvertor.dynamic2AdjustBill(bill, true), rows);
        IsSuperPassBudgetValidator validator = new IsSuperPassBudgetValidator(
                AdjustHelper.buildCustomDimInfo(bill.getLong("model.id"), bill.getLong("bizmodel.id")), rows, balances, balances);
        validator.setDataEntities(new ExtendedDataEntity[] {new ExtendedDataEntity(bill)});
        validator.validate();
        return rows;
    }

    @Test
    void finaldataIsTheBudgetPlusTheGroupAdjustment() {
        List<CompareDataPojo> rows = validate(load(BILL, 5001));
        for (CompareDataPojo row : rows) {
            // E01/A01: 1000 - 300 + 100; E01/A02: 300 - 100 + 100; E02/A01: 400 + 500
            int expected = new int[] {800, 800, 300, 300, 900}[row.getRowIndex()];
            assertEquals(expected, row.getFinaldata().intValueExact());
        }
    }

    @Test
    void unknownBillTypeAndUnbalancedAdjpstGroupAreRefused() {
        DynamicObject adjpst = load(BILL, 5003);
        assertEquals("提交失败,第1组调整的数据不平衡，请调整后再提交。", assertThrows(KDBizException.class, () -> validate(adjpst)).getMessage());

        adjpst.getDynamicObjectCollection("entryentity").get(1).set("adjadjustdata1", new BigDecimal(300));
        validate(adjpst);

        adjpst.set("billtype", "other");
        assertEquals("该单据不存在。", assertThrows(KDBizException.class, () -> validate(adjpst)).getMessage());
    }
}
