/*
 * Moves adjustment bills between draft and submitted status and keeps the budget occupation in the
 * cube in step. Submit saves first through the save operation, and writes occupation only after
 * that save succeeds. Unsubmit reverts occupation first and then saves the draft status. Both go
 * through the single shared instance.
 */
package kd.epm.eb.business.adjust;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.enums.AdjustBillStateEnum;

/**
 * 调整单提交与撤销提交
 */
public class AdjustOp {

    private static final Log log = LogFactory.getLog(AdjustOp.class);

    private static final AdjustOp INSTANCE = new AdjustOp();

    public static AdjustOp get() {
        return INSTANCE;
    }

    /**
     * 提交：置为已提交并记录处理日期，经保存操作保存(回填托管组织与预算审核金额)，再预占扣减的预算
     */
    public void submit(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            bill.set("billstatus", AdjustBillStateEnum.SUBMIT.getShortNumber());
            bill.set("dealdate", new Date());
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", "eb_adjustbill", bills);
        if (!result.isSuccess()) {
            // A failed save throws before any occupation is written. The status and date already
            // set on the objects stay as set.
            throw new KDBizException(result.getMessage());
        }
        for (DynamicObject bill : bills) {
            // Each bill is converted after the save, so the occupation is computed from the saved
            // rows.
            AdjustHelper.getInstance(AdjustBillEnum.OVERALL).saveOccupyData2Olap(AdjustBillConvertor.dynamic2AdjustBill(bill, true), true);
            log.info("submit billNo={}", bill.getString("billno"));
        }
    }

    /**
     * 撤销提交：回退预占，置为暂存后保存
     */
    public void unSubmit(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // The revert negates the net of the bill's current rows, so it runs before the draft
            // status is saved.
            AdjustHelper.getInstance(AdjustBillEnum.OVERALL).saveOccupyData2Olap(AdjustBillConvertor.dynamic2AdjustBill(bill, true), false);
            bill.set("billstatus", AdjustBillStateEnum.SAVE.getShortNumber());
            log.info("unSubmit billNo={}", bill.getString("billno"));
        }
        // The bills are saved directly here rather than through the save operation used by submit.
        SaveServiceHelper.save(bills);
    }
}
