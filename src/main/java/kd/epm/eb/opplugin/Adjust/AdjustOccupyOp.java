/*
 * Writes or rolls back budget occupation for adjustment bills when the "addoccupy" or
 * "clearoccupy" operation finishes its transaction. onPreparePropertys first adds the header and
 * detail-row fields that the operation should load onto each bill. endOperationTransaction then
 * chooses the direction from the operation key and passes the bills to handleOccupyData.
 * handleOccupyData converts each bill into an AdjustBill and hands it to the OVERALL AdjustHelper,
 * which writes the occupation to the OLAP store. No state is kept between calls.
 */
package kd.epm.eb.opplugin.Adjust;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.adjust.AdjustBillConvertor;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillEnum;

public class AdjustOccupyOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(AdjustOccupyOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys added to this list name the properties loaded onto the bills that later reach
        // endOperationTransaction, so every field the conversion reads must appear here.
        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("billno");
        fieldKeys.add("billtype");
        fieldKeys.add("model");
        fieldKeys.add("bizmodel");
        fieldKeys.add("datatype");
        fieldKeys.add("version");
        fieldKeys.add("changetype");
        fieldKeys.add("currency");

        // Detail-row keys use the "adjdetailentity." prefix, which names the entry collection.
        // These rows carry the dimension members and amounts of each adjustment line.
        fieldKeys.add("adjdetailentity.budgetperiod");
        fieldKeys.add("adjdetailentity.entity");
        fieldKeys.add("adjdetailentity.account");
        fieldKeys.add("adjdetailentity.metric");
        fieldKeys.add("adjdetailentity.internalcompany");

        fieldKeys.add("adjdetailentity.adjustdata");
        fieldKeys.add("adjdetailentity.submitvalue");
        fieldKeys.add("adjdetailentity.finaldata");
        fieldKeys.add("adjdetailentity.groupnum");

        // All fifty custom dimension slots are requested, whether or not the model uses them.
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

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The base handling runs first, and the occupy write follows it.
        super.endOperationTransaction(e);

        String opKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();

        // The operation key decides the direction: "addoccupy" writes occupation with isAdd true,
        // and "clearoccupy" rolls it back with isAdd false. Any other key leaves the bills
        // untouched, so one plugin can serve both operations.
        if ("addoccupy".equals(opKey)) {
            handleOccupyData(dataEntities, true);
        } else if ("clearoccupy".equals(opKey)) {
            handleOccupyData(dataEntities, false);
        }
    }


    /**
     * 写入占用数据
     * @param dataEntities 调整单
     * @param isAdd true-占用 false-回退占用
     */
    private void handleOccupyData(DynamicObject[] dataEntities, boolean isAdd) {
        // Bills are processed one at a time in array order. If a conversion or save throws, the
        // exception leaves the loop, and the bills after it are not handled.
        for (DynamicObject dataEntity : dataEntities) {

            // 调整单对象转换
            AdjustBill adjustBill = AdjustBillConvertor.dynamic2AdjustBill(dataEntity, true);

            // The converted bill, not the raw DynamicObject, is what the occupy writer receives.
            saveOccupyData2Olap(adjustBill, isAdd);
        }
    }

    private void saveOccupyData2Olap(AdjustBill adjustBill, boolean isAdd) {
        // A fresh lookup by the OVERALL kind is made on every call, and the isAdd flag is passed
        // through unchanged.
        AdjustHelper.getInstance(AdjustBillEnum.OVERALL).saveOccupyData2Olap(adjustBill, isAdd);
    }
}
