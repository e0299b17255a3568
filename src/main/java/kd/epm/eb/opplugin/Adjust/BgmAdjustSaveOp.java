/*
 * Prepares budget adjustment bills during the save operation. Before the transaction, it loads the
 * needed fields and registers a bill validator. Inside the transaction, only bills in the submit
 * or auditing state are processed. For those bills, the code requires detail rows, fills each
 * row's default bail organisation from its entity number, and, when the reduce-bill control
 * parameter is on, copies each row's adjustment amount into its submit value. A timing metric is
 * then reported for every bill, whatever its state.
 */
package kd.epm.eb.opplugin.Adjust;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.adjust.validator.AdjustBillOpValidator;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.metrics.BizMetricsLabel;
import kd.epm.eb.common.metrics.BizMetricsTypeEnum;
import kd.epm.eb.common.metrics.EBMetricsService;
import kd.epm.eb.common.metrics.MetricsTimer;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;

public class BgmAdjustSaveOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(BgmAdjustSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 调整单用到的字段
        List<String> fieldKeys = e.getFieldKeys();

        // "entity" is loaded so that "entity.number" can be read per row, and "billtype" and
        // "model" feed the control-parameter lookup.
        fieldKeys.add("model");
        fieldKeys.add("billno");
        fieldKeys.add("billtype");
        fieldKeys.add("billstatus");
        fieldKeys.add("adjdetailentity.adjustdata");
        fieldKeys.add("adjdetailentity.submitvalue");
        fieldKeys.add("adjdetailentity.entity");
    }

	/**
	 * Passing false configures the validator for this operation. Its checks run before
	 * beginOperationTransaction.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
        // 添加单据校验器
        e.addValidator(new AdjustBillOpValidator(false));
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        // Started before super, so each bill's reported cost runs from the start of the method.
        MetricsTimer stats = new MetricsTimer();

        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        // Each bill in the batch is read and updated.
        for (DynamicObject adjustBill : dataEntities) {
            Long modelId = adjustBill.getLong("model.id");// 方案
            String billType = adjustBill.getString("billtype");// 单据类型
            String billStatus = adjustBill.getString("billstatus");// 单据状态

            log.info("start billNo={}, billStatus={}", adjustBill.getString("billno"), billStatus);

            // Drafts and other states skip all row changes below, though they still reach the
            // metrics step.
            if (AdjustBillStateEnum.SUBMIT.getShortNumber().equals(billStatus)
                    || AdjustBillStateEnum.AUDITING.getShortNumber().equals(billStatus)) {

                DynamicObjectCollection rowList = adjustBill.getDynamicObjectCollection("adjdetailentity");
                // Throwing here stops the whole operation, so one submitted bill with no rows
                // fails the entire batch.
                if (CollectionUtils.isEmpty(rowList)) {
                    throw new KDBizException(ResManager.loadKDString("请填写明细分录。", "BaseEbAdjustBillEditPlugin_12", "epm-eb-formplugin", new Object[0]));
                }

                // 更新默认托管组织
                Set<String> entityNumbers = rowList.stream().map(v -> v.getString("entity.number")).collect(Collectors.toSet());
                // The set removes duplicate entity numbers, so the lookup is made once per
                // distinct entity. If the map is empty, no row is touched.
                Map<String, Long> bailOrgMap = BailOrgService.getInstance().getDefaultBailOrgIds(modelId, entityNumbers);
                if (CollectionUtils.isNotEmpty(bailOrgMap)) {
                    for (DynamicObject row : rowList) {
                        String entityNumber = row.getString("entity.number");
                        // Rows with no entity number keep their current value. A row whose number
                        // is absent from the map is set to null, because Map.get returns null for
                        // a missing key.
                        if (StringUtils.isNotEmpty(entityNumber)) {
                            row.set("defaultbailorg_id", bailOrgMap.get(entityNumber));
                        }
                    }
                    log.info("updateBailOrg success billNo={}", adjustBill.getString("billno"));
                }

                // 更新预算审核金额
                boolean isOpenReduceBill = ControlParamsSettingUtil.isOpenReduceBill(modelId, billType);
                log.info("updateSubmitValue billNo={}, isOpenReduceBill={}", adjustBill.getString("billno"), isOpenReduceBill);
                // When the setting is on, each row's submitvalue is overwritten with its
                // adjustdata. For example, a row with adjustdata 500 and submitvalue 300 ends with
                // submitvalue 500. When the setting is off, submitvalue is left as entered.
                if (isOpenReduceBill) {
                    for (DynamicObject row : rowList) {
                        BigDecimal adjustValue = row.getBigDecimal("adjustdata");
                        row.set("submitvalue", adjustValue);
                    }
                }
            }
            // Any failure while reporting the metric is swallowed, so metrics can never fail the
            // save. The label carries the bill id and the model id, or null if the bill has no
            // model.
            try {
                DynamicObject model = adjustBill.getDynamicObject("model");
                EBMetricsService.getInstance().bizMetrics(ApplicationTypeEnum.BGM.getAppnum(), BizMetricsTypeEnum.ADJUST_BGM_SAVE,
                        new BizMetricsLabel(String.valueOf(adjustBill.getLong("id")), model != null ? String.valueOf(model.getLong("id")) : null), stats.cost());
            } catch (Exception ignore) {
            }
        }
    }

}
