// Example start, not a stand-in: runs the over-budget validator, built from the module's own pieces, on bills of a scenario.
package kd.bos.runner;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.adjust.AdjustBillConvertor;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.opplugin.Adjust.BgmAuditOp;
import kd.epm.eb.opplugin.Adjust.IsSuperPassBudgetValidator;

/** Arguments: the scenario file, then the ids of the bills to validate. */
public class ValidatorExample {

    public static void main(String[] args) throws IOException {
        ScenarioRunner.load(args[0]);
        for (int i = 1; i < args.length; i++) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle("eb_adjustbill", "*", new QFilter("id", "=", Long.parseLong(args[i])).toArray());
            String billNo = bill.getString("billno") + " (" + bill.getString("billtype") + ")";
            try {
                System.out.println(billNo + ": passed, finaldata by row: " + validate(bill).stream()
                        .map(row -> row.getRowIndex() + "=" + row.getFinaldata()).sorted().collect(Collectors.joining(", ")));
            } catch (KDBizException e) {
                System.out.println(billNo + ": refused: " + e.getMessage());
            }
        }
    }

    /** Builds the validator for the bill, from its merged rows and their balances, and validates it. */
    public static List<CompareDataPojo> validate(DynamicObject bill) {
        List<CompareDataPojo> rows = new BgmAuditOp().getFinalDataByPeriodAndOrgByEnd(bill);
        Collection<IBudgetBalance> balances = AdjustHelper.getInstance(AdjustBillEnum.OVERALL)
                .queryBudgetBalance(AdjustBillConvertor.dynamic2AdjustBill(bill, true), rows);
        IsSuperPassBudgetValidator validator = new IsSuperPassBudgetValidator(
                AdjustHelper.buildCustomDimInfo(bill.getLong("model.id"), bill.getLong("bizmodel.id")), rows, balances, balances);
        validator.setDataEntities(new ExtendedDataEntity[] {new ExtendedDataEntity(bill)});
        validator.validate();
        return rows;
    }
}
