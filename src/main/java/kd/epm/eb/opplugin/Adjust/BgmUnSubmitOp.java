/*
 * Server-side operation plug-in for taking adjustment bills back out of submission, under
 * operation keys such as nopass (reject) and unsubmit (withdraw). It lists the fields to load and
 * sets each bill's handler according to the operation key. It then passes all bills to AdjustOp's
 * unSubmit inside the operation transaction. Afterwards it reports one ADJUST_REJECT timing metric
 * whichever key ran, labelled with the first bill and its model, and ignores any failure of that
 * reporting.
 */
package kd.epm.eb.opplugin.Adjust;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.epm.eb.business.adjust.AdjustOp;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.metrics.BizMetricsLabel;
import kd.epm.eb.common.metrics.BizMetricsTypeEnum;
import kd.epm.eb.common.metrics.EBMetricsService;
import kd.epm.eb.common.metrics.MetricsTimer;

public class BgmUnSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // applier is loaded so that the nopass branch below can read applier.id, and handler is
        // loaded so it can be overwritten.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("model");
        fieldKeys.add("bizmodel");
        fieldKeys.add("version");
        fieldKeys.add("changetype");
        fieldKeys.add("currency");
        fieldKeys.add("budgetperiods");
        fieldKeys.add("datatype");
        fieldKeys.add("billtype");
        fieldKeys.add("applier");
        fieldKeys.add("handler");
        fieldKeys.add("billstatus");

        // Detail rows load the entity, account, metric and internal-company dimensions plus custom
        // dimensions 1 to 50.
        fieldKeys.add("adjdetailentity.entity");
        fieldKeys.add("adjdetailentity.account");
        fieldKeys.add("adjdetailentity.metric");
        fieldKeys.add("adjdetailentity.internalcompany");
        fieldKeys.add("adjdetailentity.customdim1");
        fieldKeys.add("adjdetailentity.customdim2");
        fieldKeys.add("adjdetailentity.customdim3");
        fieldKeys.add("adjdetailentity.customdim4");
        fieldKeys.add("adjdetailentity.customdim5");
        fieldKeys.add("adjdetailentity.customdim6");
        fieldKeys.add("adjdetailentity.customdim7");
        fieldKeys.add("adjdetailentity.customdim8");
        fieldKeys.add("adjdetailentity.customdim9");
        fieldKeys.add("adjdetailentity.customdim10");
        fieldKeys.add("adjdetailentity.customdim11");
        fieldKeys.add("adjdetailentity.customdim12");
        fieldKeys.add("adjdetailentity.customdim13");
        fieldKeys.add("adjdetailentity.customdim14");
        fieldKeys.add("adjdetailentity.customdim15");
        fieldKeys.add("adjdetailentity.customdim16");
        fieldKeys.add("adjdetailentity.customdim17");
        fieldKeys.add("adjdetailentity.customdim18");
        fieldKeys.add("adjdetailentity.customdim19");
        fieldKeys.add("adjdetailentity.customdim20");
        fieldKeys.add("adjdetailentity.customdim21");
        fieldKeys.add("adjdetailentity.customdim22");
        fieldKeys.add("adjdetailentity.customdim23");
        fieldKeys.add("adjdetailentity.customdim24");
        fieldKeys.add("adjdetailentity.customdim25");
        fieldKeys.add("adjdetailentity.customdim26");
        fieldKeys.add("adjdetailentity.customdim27");
        fieldKeys.add("adjdetailentity.customdim28");
        fieldKeys.add("adjdetailentity.customdim29");
        fieldKeys.add("adjdetailentity.customdim30");
        fieldKeys.add("adjdetailentity.customdim31");
        fieldKeys.add("adjdetailentity.customdim32");
        fieldKeys.add("adjdetailentity.customdim33");
        fieldKeys.add("adjdetailentity.customdim34");
        fieldKeys.add("adjdetailentity.customdim35");
        fieldKeys.add("adjdetailentity.customdim36");
        fieldKeys.add("adjdetailentity.customdim37");
        fieldKeys.add("adjdetailentity.customdim38");
        fieldKeys.add("adjdetailentity.customdim39");
        fieldKeys.add("adjdetailentity.customdim40");
        fieldKeys.add("adjdetailentity.customdim41");
        fieldKeys.add("adjdetailentity.customdim42");
        fieldKeys.add("adjdetailentity.customdim43");
        fieldKeys.add("adjdetailentity.customdim44");
        fieldKeys.add("adjdetailentity.customdim45");
        fieldKeys.add("adjdetailentity.customdim46");
        fieldKeys.add("adjdetailentity.customdim47");
        fieldKeys.add("adjdetailentity.customdim48");
        fieldKeys.add("adjdetailentity.customdim49");
        fieldKeys.add("adjdetailentity.customdim50");

        // Unlike the submit plug-in, only the amounts, explanation, period, order sign and
        // submitted value are loaded here, with no balance or entryentity fields.
        fieldKeys.add("adjdetailentity.groupnum");
        fieldKeys.add("adjdetailentity.budgetdata");
        fieldKeys.add("adjdetailentity.adjustdata");
        fieldKeys.add("adjdetailentity.finaldata");
        fieldKeys.add("adjdetailentity.adjexplain");

        fieldKeys.add("adjdetailentity.budgetperiod");

        fieldKeys.add("adjdetailentity.ordersign");
        fieldKeys.add("adjdetailentity.submitvalue");

    }

    /**
     * The timer starts before the handler loop, so the reported cost covers both the handler
     * updates and the unSubmit call.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        MetricsTimer stats = new MetricsTimer();
        DynamicObject[] dataEntities = e.getDataEntities();
        // The handler is changed on each bill before unSubmit, so AdjustOp receives bills that
        // already carry the new handler. Any operation key other than nopass or unsubmit leaves
        // handler as it was loaded.
        for(DynamicObject dynamicObject : dataEntities){
            if ("nopass".equals(e.getOperationKey())) {// 不通过
                // A rejected bill is handed back to its applier. For example, a bill whose applier
                // id is 1001 ends with handler 1001.
                dynamicObject.set("handler", dynamicObject.getLong("applier.id"));
            } else if ("unsubmit".equals(e.getOperationKey())) {// 撤销提交
                // Withdrawing the submission leaves the bill with no handler.
                dynamicObject.set("handler", null);
            }
        }
        unSubmit(dataEntities);
        try {
            // The metric uses only the first bill's id and its model id, or null when there is no
            // model. An empty array throws here and is swallowed by the catch, like any
            // metrics-service failure.
            DynamicObject bill = dataEntities[0];
            DynamicObject model = bill.getDynamicObject("model");
            EBMetricsService.getInstance().bizMetrics(ApplicationTypeEnum.BGM.getAppnum(), BizMetricsTypeEnum.ADJUST_REJECT, new BizMetricsLabel(String.valueOf(bill.getLong("id")), model != null ? String.valueOf(model.getLong("id")) : null), stats.cost());

        } catch (Exception ex) {
            // 指标上报失败不影响操作
        }
    }

    /**
     * Protected hook around AdjustOp's unSubmit, so a subclass can change the withdrawal step
     * while keeping the handler update and metric reporting.
     */
    protected void unSubmit(DynamicObject[] adjusts) {
        AdjustOp.get().unSubmit(adjusts);
    }


    /**
     * Does nothing when the operation rolls back.
     */
    public void rollbackOperation(RollbackOperationArgs e) {
    }
}
