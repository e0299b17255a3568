/*
 * Checks adjustment bills before an operation runs. Each bill must have detail entries, each entry
 * must have its entity, account, period and metric set, and the bill must not already be approved.
 * The first failure throws, so later rows and bills are not checked and only one message is shown.
 */
package kd.epm.eb.business.adjust.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.AdjustBillStateEnum;

/**
 * 调整单操作校验：明细分录必填、分录的组织/科目/期间/度量必填，已审核的单据不能操作
 */
public class AdjustBillOpValidator extends AbstractValidator {

    /**
     * This order must match fieldNames in validate, because the same index picks the label for the
     * message.
     */
    private static final String[] REQUIRED_FIELDS = {"entity", "account", "budgetperiod", "metric"};

    /**
     * @param option 调用方传入的选项，当前校验规则不使用
     */
    public AdjustBillOpValidator(boolean option) {
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("adjdetailentity");
            if (rows.isEmpty()) {
                // The check throws instead of recording a validation result, so the operation
                // stops at once.
                throw new KDBizException(ResManager.loadKDString("请填写明细分录。", "AdjustBillOpValidator_0", "epm-eb-business"));
            }
            String[] fieldNames = {ResManager.loadKDString("组织", "AdjustBillOpValidator_3", "epm-eb-business"),
                    ResManager.loadKDString("科目", "AdjustBillOpValidator_4", "epm-eb-business"),
                    ResManager.loadKDString("期间", "AdjustBillOpValidator_5", "epm-eb-business"),
                    ResManager.loadKDString("度量", "AdjustBillOpValidator_6", "epm-eb-business")};
            for (int i = 0; i < rows.size(); i++) {
                for (int f = 0; f < REQUIRED_FIELDS.length; f++) {
                    if (rows.get(i).get(REQUIRED_FIELDS[f]) == null) {
                        // Row numbers in the message start at 1. For example, the third row
                        // missing its account reports row 3 with the account label.
                        throw new KDBizException(ResManager.loadResFormat("第%1行明细的%2不能为空。", "AdjustBillOpValidator_1", "epm-eb-business", i + 1, fieldNames[f]));
                    }
                }
            }
            // Status is checked after the rows, so an approved bill that also has a blank field
            // reports the blank field.
            if (AdjustBillStateEnum.PASS.getShortNumber().equals(bill.getString("billstatus"))) {
                throw new KDBizException(ResManager.loadResFormat("单据%1已审核，不能操作。", "AdjustBillOpValidator_2", "epm-eb-business", bill.getString("billno")));
            }
        }
    }
}
