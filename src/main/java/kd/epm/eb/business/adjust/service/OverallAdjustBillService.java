/*
 * Writes adjustment bills into the OLAP cube and reads the figures they are checked against.
 * Detail rows are first grouped by their full dimension member key, and each group is handled as
 * one cell. saveData2Olap sums the group and writes the net. getRowBudgetData reads the cell total
 * less occupation and gives that figure to every row of the group. getDimMemberMap builds the cell
 * address from the header members, the first row's members and the audit trail member chosen by
 * the caller, while balance queries go to the budget control caller instead of the cube.
 */
package kd.epm.eb.business.adjust.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillDetail;
import kd.epm.eb.common.adjust.CustomDim;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapTraceServiceHelper;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 全面预算调整单服务：按相同维度成员分组，把调整单的预占与调整数据写入OLAP
 */
public class OverallAdjustBillService implements IAdjustBillService {

    private static final Log log = LogFactory.getLog(OverallAdjustBillService.class);

    /**
     * 写入预占数据：每组扣减的净额，isAdd为false时取反回退
     */
    @Override
    public void saveOccupyData2Olap(AdjustBill adjustBill, boolean isAdd) {
        // Every occupation cell uses the fixed audit trail member "BudgetOccupation".
        saveData2Olap(adjustBill, isAdd, AdjustHelper.BUDGET_OCCUPATION, true);
    }

    /**
     * 写入调整数据：每组非0的调整净额，写入单据的审计维度成员
     */
    @Override
    public void saveBudgetData2Olap(AdjustBill adjustBill, boolean isAdd) {
        // The bill's audit trail member must be set, because its number addresses the cell.
        saveData2Olap(adjustBill, isAdd, adjustBill.getAuditTrail().getNumber(), false);
    }

    /**
     * 预算数 = cube合计(全部审计维度) - 预占
     */
    @Override
    public Map<String, List<Pair<Integer, BigDecimal>>> getRowBudgetData(AdjustBill adjustBill) {
        long modelId = adjustBill.getModel().getId();
        Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetData = new LinkedHashMap<>(16);
        for (Map.Entry<String, List<AdjustBillDetail>> entry : getSameDimRowDataMap(adjustBill.getDetailList()).entrySet()) {
            // All rows of a group share their members, so the first row's dataset and members
            // address the cell.
            AdjustBillDetail billDetail = entry.getValue().get(0);
            // The audit trail entry is given the dimension's own number, which is how the total
            // over all audit trail members is requested.
            Map<String, String> dimMemberMap = getDimMemberMap(adjustBill, billDetail, SysDimensionEnum.AuditTrail.getNumber());
            if (adjustBill.isActual()) {
                // For actual bills the data type becomes Actual before both queries, so the
                // occupation is also read on Actual.
                dimMemberMap.put(SysDimensionEnum.DataType.getNumber(), "Actual");
            }
            BigDecimal total = AdjustHelper.queryCellData(modelId, billDetail.getDatasetId(), dimMemberMap);
            // For example, a cell total of 1000 with 200 occupied gives 800.
            BigDecimal budgetData = total.subtract(AdjustHelper.queryOccupationData(modelId, billDetail.getDatasetId(), dimMemberMap));
            rowBudgetData.put(entry.getKey(), entry.getValue().stream()
                    .map(row -> new Pair<>(row.getRowIndex(), budgetData)).collect(Collectors.toList()));
        }
        return rowBudgetData;
    }

    /**
     * 按各行维度成员(审计维度取查询余额的成员)经预算控制查询余额，带各行的调整数与预算审核金额
     */
    @Override
    public Collection<IBudgetBalance> queryBudgetBalance(AdjustBill adjustBill, List<CompareDataPojo> rows) {
        Long modelId = adjustBill.getModel().getId();
        // The audit trail member comes from the control settings for the model and bill type, not
        // from the bill.
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, adjustBill.getBillType(), ModelUtil.isEbOrBgModel(modelId));
        Set<Map<String, String>> dimMaps = new LinkedHashSet<>(rows.size());
        for (CompareDataPojo row : rows) {
            Map<String, String> dimMap = BudgetAdjustCheckUtils.getMemberMap(row);
            dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
            // The set drops rows whose member maps are equal, so each distinct cell is queried
            // once, in first-seen order.
            dimMaps.add(dimMap);
        }
        // Balances are requested for every control setting type.
        List<String> types = Arrays.stream(BgControlSettingTypeEnum.values()).map(BgControlSettingTypeEnum::getNumber).collect(Collectors.toList());
        String formType = adjustBill.getBillType();
        // The adjust and submit amounts are passed as maps built from the rows by field name and
        // bill type.
        return new BgControlCallerImpl().queryBalance(modelId, new ArrayList<>(dimMaps), types, true, adjustBill.getBizModelId(),
                BudgetAdjustCheckUtils.getAdjustValueMap(rows, "adjustValue", formType), BudgetAdjustCheckUtils.getAdjustValueMap(rows, "submitValue", formType));
    }

    /**
     * @param isOccupy true-只写入扣减的净额(预占) false-写入非0的净额
     */
    private void saveData2Olap(AdjustBill adjustBill, boolean isAdd, String auditTrailNumber, boolean isOccupy) {
        long modelId = adjustBill.getModel().getId();
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);

        List<AdjustBillDetail> billDetailList = adjustBill.getDetailList();
        // 按相同维度值，对调整单分组
        Map<String, List<AdjustBillDetail>> sameDimRowDataMap = getSameDimRowDataMap(billDetailList);

        // Each group of rows makes at most one cube write.
        for (Map.Entry<String, List<AdjustBillDetail>> entry : sameDimRowDataMap.entrySet()) {
            List<AdjustBillDetail> rowList = entry.getValue();
            // 汇总相同维度的多行调整金额
            BigDecimal adjustValue = BigDecimal.ZERO;
            for (AdjustBillDetail row : rowList) {
                // For example, rows of -300 and +100 in one group net to -200. Rows of -100 and
                // +100 net to 0, and nothing is written.
                adjustValue = adjustValue.add(row.getAdjustData());
            }

            // 非扣减或0不占用；调整数据只跳过0
            if (isOccupy ? adjustValue.compareTo(BigDecimal.ZERO) >= 0 : adjustValue.signum() == 0) {
                // For example, an occupation net of +50 is skipped while -200 goes on to be
                // written. A budget write of +50 also goes on.
                continue;
            }

            // 写入金额
            BigDecimal value = adjustValue;
            // Reverting is recomputed from the bill's current rows. It undoes the earlier write
            // only if those rows are unchanged since. For example, a net of -200 is written as
            // -200 on add and as +200 on revert.
            if (!isAdd) {
                // 回退，取反
                value = adjustValue.negate();
            }

            // 同组各行维度相同，取第一条即可
            AdjustBillDetail billDetail = rowList.get(0);
            // The only difference in address between occupation and budget writes is the audit
            // trail member passed in.
            Map<String, String> dimMemberMap = getDimMemberMap(adjustBill, billDetail, auditTrailNumber);

            // cube id
            Long datasetId = billDetail.getDatasetId();

            // OLAP相关组件声明
            IShrekSave shrekSave = null;
            // A save is opened and closed for each group, and the finally block closes it even
            // when add throws. Any failure is rethrown as a KDBizException that carries only the
            // message, which fails the operation.
            try {

                Model model = cacheHelper.getModelobj();
                // The model and dataset are fetched again for every group.
                DynamicObject datasetObj = DatasetServiceHelper.loadDatasets(datasetId);
                Dataset dataset = Dataset.of(datasetObj);
                String[] dimensionNums = cacheHelper.getDimensionNums(datasetId);

                // 组装单元格地址
                String[] metas = AdjustHelper.getCellMeta(dimMemberMap, dimensionNums);

                log.info("OverallAdjustBillService#saveOccupyData2Olap billNumber={}, metas={}, value={}",adjustBill.getBillNumber(), metas, value);

                // OLAP 对象准备
                LogStats stats = new LogStats("budget-shrek-log : ");
                stats.addInfo("begin-saveOccupyData2Olap");
                OlapTraceServiceHelper.setTraceOpInfo(adjustBill.getBillNumber());
                // These are set before the save is opened, so the write is tagged with this bill
                // number and the Adjust audit event.
                OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.Adjust));
                shrekSave = ShrekOlapServiceHelper.saveDataByIncrement(model, dataset, dimensionNums, ShrekIdCodeUtils.getDefaultIdCodes(stats));

                // 写入金额
                shrekSave.add(metas, value);

            } catch (Exception ex) {
                throw new KDBizException(ex.getMessage());
            } finally {
                if (shrekSave != null) {
                    shrekSave.close();
                }
            }
        }
    }

    /**
     * 准备在cube中写入数据的维度成员值：核心维度、内部单位(数据集包含时)与自定义维度
     */
    private Map<String, String> getDimMemberMap(AdjustBill adjustBill, AdjustBillDetail billDetail, String auditTrailNumber) {
        long modelId = adjustBill.getModel().getId();
        // Data type, change type, version and currency come from the header, so they are the same
        // for every group of one bill.
        String dataTypeNumber = adjustBill.getDataType().getNumber();
        String changeTypeNumber = adjustBill.getChangeType().getNumber();
        String versionNumber = adjustBill.getVersion().getNumber();
        String currencyNumber = adjustBill.getCurrency().getNumber();

        // Period, entity, account and metric come from the given row. The operation validator
        // requires all four on every entry.
        String periodNumber = billDetail.getBudgetPeriod().getNumber();
        String entityNumber = billDetail.getEntity().getNumber();
        String accountNumber = billDetail.getAccount().getNumber();
        String metricNumber = billDetail.getMetric().getNumber();

        // 准备在cube中写入数据的核心维度成员值
        Map<String, String> dimMemberMap = new HashMap<>(16);
        dimMemberMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
        dimMemberMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
        dimMemberMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
        dimMemberMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
        dimMemberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
        dimMemberMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);
        dimMemberMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
        dimMemberMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
        // The audit trail is the only member the caller chooses.
        dimMemberMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrailNumber);

        // cube id
        Long datasetId = billDetail.getDatasetId();

        // The internal company member is set only when the dataset has that dimension. A
        // detail without one falls back to "ICNone".
        if (AdjustHelper.isHasInternalCompany(modelId, datasetId)) {
            if (billDetail.getIc() == null) {
                dimMemberMap.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
            } else {
                dimMemberMap.put(SysDimensionEnum.InternalCompany.getNumber(), billDetail.getIc().getNumber());
            }
        }

        List<CustomDim> customDimList = billDetail.getCustomDimList();

        for (CustomDim customDim : customDimList) {
            // Custom members are keyed by the dimension's own number, not by its slot. They are
            // added last, so one sharing a core dimension's number would replace that entry.
            dimMemberMap.put(customDim.getDimNumber(), customDim.getMemberNumber());
        }
        return dimMemberMap;
    }

    /**
     * Groups detail rows whose dimension members match. The key is "dim@member" pairs joined with
     * "!!": period, entity, account, metric, then internal company when the row has a dataset id,
     * then custom dimensions in list order. The same custom members in a different order form a
     * separate group. LinkedHashMap keeps groups in first-seen row order, so cube writes follow
     * the bill's row order. An empty list yields an empty map.
     */
    private Map<String, List<AdjustBillDetail>> getSameDimRowDataMap(List<AdjustBillDetail> billDetailList) {
        Map<String, List<AdjustBillDetail>> sameDimRowDataMap = new LinkedHashMap<>(billDetailList.size());

        // 使用[核心维度+数据集内部维度]的成员值作为分组标识
        StringBuilder rowDimMembers = new StringBuilder();
        for (AdjustBillDetail billDetail : billDetailList) {
            String periodNumber = billDetail.getBudgetPeriod().getNumber();
            String entityNumber = billDetail.getEntity().getNumber();
            String accountNumber = billDetail.getAccount().getNumber();
            String metricNumber = billDetail.getMetric().getNumber();

            rowDimMembers.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@").append(periodNumber)
                    .append("!!")
                    .append(SysDimensionEnum.Entity.getNumber()).append("@").append(entityNumber)
                    .append("!!")
                    .append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber)
                    .append("!!")
                    .append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber);
            if (IDUtils.isNotNull(billDetail.getDatasetId())) {
                // Rows without an internal company are keyed as "ICNone", the same member the cube
                // write uses.
                rowDimMembers.append("!!")
                        .append(SysDimensionEnum.InternalCompany.getNumber()).append("@")
                        .append(billDetail.getIc() == null ? "ICNone" : billDetail.getIc().getNumber());
            }

            List<CustomDim> customDimList = billDetail.getCustomDimList();

            for (CustomDim customDim : customDimList) {
                rowDimMembers.append("!!").append(customDim.getDimNumber()).append("@").append(customDim.getMemberNumber());
            }

            // Rows with an identical key land in one list.
            List<AdjustBillDetail> rowDataList = sameDimRowDataMap.computeIfAbsent(rowDimMembers.toString(), v -> new ArrayList<>(16));
            rowDataList.add(billDetail);

            // 重置，后续循环复用
            rowDimMembers.setLength(0);
        }

        return sameDimRowDataMap;
    }
}
