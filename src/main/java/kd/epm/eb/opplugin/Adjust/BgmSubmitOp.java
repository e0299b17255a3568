/*
 * Server-side operation plug-in that submits adjustment bills. It first lists the header,
 * detail-entry and entry-entry fields the platform must load, then registers the adjustment-bill
 * validator. Inside the operation transaction it passes every loaded bill to AdjustOp's submit.
 * After that call returns, it reports one timing metric labelled with the first bill and its
 * model, and any failure in that reporting is swallowed so the submit still stands.
 */
package kd.epm.eb.opplugin.Adjust;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.epm.eb.business.adjust.AdjustOp;
import kd.epm.eb.business.adjust.validator.AdjustBillOpValidator;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.metrics.BizMetricsLabel;
import kd.epm.eb.common.metrics.BizMetricsTypeEnum;
import kd.epm.eb.common.metrics.EBMetricsService;
import kd.epm.eb.common.metrics.MetricsTimer;

public class BgmSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * Adds keys to the platform's field-load list, because a field left off it may be missing from
     * the DynamicObjects that the validator and AdjustOp receive.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("model");
        fieldKeys.add("bizmodel");
        fieldKeys.add("version");
        fieldKeys.add("changetype");
        fieldKeys.add("currency");
        fieldKeys.add("budgetperiods");
        fieldKeys.add("datatype");
        fieldKeys.add("billtype");
        fieldKeys.add("billstatus");
        fieldKeys.add("adjustrule");
        fieldKeys.add("hidedims");
        // Detail rows carry the entity, account, metric and internal-company dimensions, followed
        // by custom dimensions 1 to 50 written out one by one.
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
        // The detail row's group number, amounts, explanation, period, order sign, submitted value
        // and balance figures are loaded alongside the dimensions.
        fieldKeys.add("adjdetailentity.groupnum");
        fieldKeys.add("adjdetailentity.budgetdata");
        fieldKeys.add("adjdetailentity.adjustdata");
        fieldKeys.add("adjdetailentity.finaldata");
        fieldKeys.add("adjdetailentity.adjexplain");
        fieldKeys.add("adjdetailentity.budgetperiod");
        fieldKeys.add("adjdetailentity.ordersign");
        fieldKeys.add("adjdetailentity.submitvalue");
        fieldKeys.add("adjdetailentity.budgetbalance");
        fieldKeys.add("adjdetailentity.limitbalance");
        fieldKeys.add("adjdetailentity.limitbalanceshow");
        fieldKeys.add("adjdetailentity.beyond");

        // entryentity keys start here; its adj-prefixed custom dimensions and per-period columns
        // are added by the loops below.
        fieldKeys.add("entryentity.adjentity");
        fieldKeys.add("entryentity.adjaccount");
        fieldKeys.add("entryentity.adjmetric");
        fieldKeys.add("entryentity.adjgroupnum");

        fieldKeys.add("billtype");
        fieldKeys.add("adjustreason");
        fieldKeys.add("handler");// 处理人
        fieldKeys.add("dealdate");//处理日期

        // Adds entryentity.adjcustomdim1 through adjcustomdim50, matching the 50 custom dimensions
        // listed for the detail rows.
        for (int i = 1; i <= 50; i++) {
            String customkey = "entryentity.adjcustomdim" + i;
            fieldKeys.add(customkey);
        }

        // For each period index 1 to 19, adds ten column keys. For example, i = 3 yields
        // entryentity.adjbudgetperiod3 through entryentity.adjbeyond3, so the loop adds 19 × 10 =
        // 190 keys in all.
        for (int i = 1; i <= 19; i++) {
            String budgetperiod = "entryentity.adjbudgetperiod" + i;
            fieldKeys.add(budgetperiod);

            String periodname = "entryentity.adjperiod" + i;
            fieldKeys.add(periodname);

            String budgetbalance = "entryentity.adjbudgetbalance" + i;
            fieldKeys.add(budgetbalance);

            String budgetdata = "entryentity.adjbudgetdata" + i;
            fieldKeys.add(budgetdata);

            String limitbalanceshow = "entryentity.adjlimitbalanceshow" + i;
            fieldKeys.add(limitbalanceshow);

            String limitbalance = "entryentity.adjlimitbalance" + i;
            fieldKeys.add(limitbalance);

            String adjustdata = "entryentity.adjadjustdata" + i;
            fieldKeys.add(adjustdata);

            String adjexplain = "entryentity.adjadjexplain" + i;
            fieldKeys.add(adjexplain);

            String finaldata = "entryentity.adjfinaldata" + i;
            fieldKeys.add(finaldata);

            String beyond = "entryentity.adjbeyond" + i;
            fieldKeys.add(beyond);
        }

    }

    /**
     * Registers AdjustBillOpValidator, constructed with false, to check the bills ahead of the
     * transaction step.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AdjustBillOpValidator(false));
    }


    /**
     * The timer starts before submit, so the reported cost includes the AdjustOp call. Reporting
     * comes only after submit returns, so an exception from submit skips the metric.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        MetricsTimer stats = new MetricsTimer();
        DynamicObject[] dataEntities = e.getDataEntities();
        submit(dataEntities);
        try {
            // Only the first bill labels the metric, using its id and its model's id, or null when
            // the bill has no model. An empty array throws here and is caught below, as is any
            // failure from the metrics service.
            DynamicObject bill = dataEntities[0];
            DynamicObject model = bill.getDynamicObject("model");
            EBMetricsService.getInstance().bizMetrics(ApplicationTypeEnum.BGM.getAppnum(), BizMetricsTypeEnum.ADJUST_BGM_SUBMIT, new BizMetricsLabel(String.valueOf(bill.getLong("id")), model != null ? String.valueOf(model.getLong("id")) : null), stats.cost());

        } catch (Exception ex) {
            // 指标上报失败不影响提交
        }

    }

    /**
     * Protected hook around AdjustOp's submit, so a subclass can change how bills are submitted
     * while keeping the field loading, validation and metric reporting.
     */
    protected void submit(DynamicObject[] adjusts) {
        AdjustOp.get().submit(adjusts);
    }

    /**
     * Does nothing when the operation rolls back.
     */
    public void rollbackOperation(RollbackOperationArgs e) {

    }
}
