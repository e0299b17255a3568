/*
 * Audits budget adjustment bills within the operation framework. It loads the header and entry
 * fields it needs, refuses batches above a configured size, and after the transaction body runs
 * the audit under a distributed lock plus a database row lock. For each bill, adjust rebuilds the
 * custom-dimension info, merges entry rows that share dimension members, and builds a dimension
 * map per row. It can also query budget balances grouped by period type, and it passes the results
 * to IsSuperPassBudgetValidator. It then backfills budget data and balances onto the rows, marks
 * the bill approved, saves it and writes budget and occupied amounts to OLAP. Per-bill results
 * move between steps through instance fields; the amount maps and check flag are static so that
 * the static balance query can read them.
 */
package kd.epm.eb.opplugin.Adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.adjust.AdjustBillConvertor;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.metrics.BizMetricsLabel;
import kd.epm.eb.common.metrics.BizMetricsTypeEnum;
import kd.epm.eb.common.metrics.EBMetricsService;
import kd.epm.eb.common.metrics.MetricsTimer;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.calc.impl.LimitBalance;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 预算调整单审核，触发控制
 */
public class BgmAuditOp extends AbstractOperationServicePlugIn {
    protected static final Log log = LogFactory.getLog(BgmAuditOp.class);
    /**
     * Key of the adjustment detail entry collection; every per-row loop here reads rows through
     * it, and the entry field keys in onPreparePropertys use the same prefix.
     */
    private static final String ADJENTRYENTITY = "adjdetailentity";


    /**
     * Merged rows of the bill being audited, rebuilt by adjust for each bill.
     * updateBillInfoAfterChange reads it, so it must be set before that call, and an empty list
     * makes that method return without saving.
     */
    private List<CompareDataPojo> finalDataByPeriodAndOrg;

    /**
     * Custom-dimension info of the current bill, reassigned per bill in adjust and reused by the
     * balance query and by row matching in updateBillInfoAfterChange.
     */
    private DynamicInfoCollection customDimInfoList;

    /**
     * One dimension-member map per entry row of the current bill, built without skipping zero
     * adjustments; IsExitMixturePeriod counts its period types and updateBillInfoAfterChange
     * rewrites its audit-trail values.
     */
    private List<Map<String, String>> dimList;
    //预算调整金额
    private static Map<String,BigDecimal> adjustValueMap;
    //业务单据金额
    private static Map<String,BigDecimal> submitValueMap;

    /**
     * Dimension maps sent to the balance query. Unlike dimList, rows whose adjustment is exactly
     * zero are left out, and each map carries the bill number; adjust resets it per bill, and
     * queryBalance appends to it and removes duplicates.
     */
    private List<Map<String, String>> checkBalance;

    /**
     * Set to true by adjust. While it is true, queryBalanceByType uses the overload that also
     * receives the static adjustValueMap and submitValueMap, which adjust fills from the nonzero
     * rows just before balances are queried.
     */
    private static Boolean adjustCheckFlag = false;


    /**
     * 需要动态添加业务动态属性值单据体属性列表
     */
    protected List<String> entryEntityKeys = new ArrayList<>(Arrays.asList(
            "customdim1",
            "customdim2",
            "customdim3",
            "customdim4",
            "customdim5",
            "customdim6",
            "customdim7",
            "customdim8",
            "customdim9",
            "customdim10",
            "customdim11",
            "customdim12",
            "customdim13",
            "customdim14",
            "customdim15",
            "customdim16",
            "customdim17",
            "customdim18",
            "customdim19",
            "customdim20",
            "customdim21",
            "customdim22",
            "customdim23",
            "customdim24",
            "customdim25",
            "customdim26",
            "customdim27",
            "customdim28",
            "customdim29",
            "customdim30",
            "customdim31",
            "customdim32",
            "customdim33",
            "customdim34",
            "customdim35",
            "customdim36",
            "customdim37",
            "customdim38",
            "customdim39",
            "customdim40",
            "customdim41",
            "customdim42",
            "customdim43",
            "customdim44",
            "customdim45",
            "customdim46",
            "customdim47",
            "customdim48",
            "customdim49",
            "customdim50"
    ));
    /**
     * 准备需要查询或使用的字段属性
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the header and entry fields that adjust and its helpers read, so the platform loads
        // them onto the bills; a key left out here would leave that property unavailable to the
        // later steps.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("model");
        fieldKeys.add("version");
        fieldKeys.add("changetype");
        fieldKeys.add("currency");
        fieldKeys.add("budgetperiods");//账期
        fieldKeys.add("bizmodel");
        fieldKeys.add("audittrail");
        // The fifty custom-dimension entry keys below match entryEntityKeys, which adjust passes
        // to refactorDynamicObject.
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
        fieldKeys.add("adjdetailentity.groupnum");
        fieldKeys.add("adjdetailentity.budgetbalance");
        fieldKeys.add("adjdetailentity.limitbalance");
        fieldKeys.add("adjdetailentity.limitbalanceshow");
        fieldKeys.add("adjdetailentity.beyond");
        fieldKeys.add("adjdetailentity.budgetdata");
        fieldKeys.add("adjdetailentity.adjustdata");
        fieldKeys.add("adjdetailentity.finaldata");
        fieldKeys.add("adjdetailentity.limitbalance");
        fieldKeys.add("adjdetailentity.beyond");
        fieldKeys.add("adjdetailentity.adjexplain");
        fieldKeys.add("adjdetailentity.budgetperiod");
        fieldKeys.add("adjdetailentity.ordersign");
        fieldKeys.add("adjdetailentity.submitvalue");
        // datatype, version, currency and changetype are read as header members when each row's
        // dimension map is built.
        fieldKeys.add("datatype");//数据类型
        fieldKeys.add("billtype");
        fieldKeys.add("applier");//申请人

    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // A failed status check cancels the operation but does not return, so the batch-size check
        // below still runs and can set the cancel message.
        if(!AdjustHelper.verifyBillStatus(dataEntities)){
            e.setCancel(true);
        }
        // Maximum bills per audit, loaded from the ADJUST_BILL_AUDIT_MAXSIZE parameter with 10, 1
        // and 50 passed as further arguments. For example, with a limit of 10 an audit of 12 bills
        // is cancelled with a message naming 10.
        int maxSize = BgParamUtils.loadIntParam("ADJUST_BILL_AUDIT_MAXSIZE", 10, 1, 50);
        if (dataEntities.length > maxSize) {
            e.setCancelMessage(ResManager.loadResFormat("1次审核的单据数量不能超过%1个。", "BgmAuditOp_4", "epm-eb-opplugin", maxSize));
            e.setCancel(true);
            return;
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The timer starts before locking and auditing, so the reported cost includes the time
        // spent waiting for the locks.
        MetricsTimer stats = new MetricsTimer();
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The whole batch is audited here, after the transaction body, under one lock; an
        // exception from lock propagates and fails the operation.
        lock(dataEntities);

        try {
            // Only the first bill's id and model id are reported to the metrics service, and any
            // failure in reporting is swallowed so metrics cannot fail a completed audit.
            DynamicObject bill = dataEntities[0];
            DynamicObject model = bill.getDynamicObject("model");
            // 业务度量
            EBMetricsService.getInstance().bizMetrics(ApplicationTypeEnum.BGM.getAppnum(), BizMetricsTypeEnum.ADJUST_BGM_AUDIT,
                    new BizMetricsLabel(String.valueOf(bill.getLong("id")),  model != null ? String.valueOf(model.getLong("id")) : null), stats.cost());
        } catch (Exception ignore) {
        }
    }

    /**
     * Runs the audit of the whole batch under a distributed lock and then a database row lock, and
     * converts any failure inside into a KDBizException that carries the request trace id.
     */
    private void lock(DynamicObject[] dataEntities) {
        if (StringUtils.isEmpty("audit/control")) {
            throw new KDBizException("error lock key.");
        }
        // 预算调整单申请，提交、控制（暂时用同一把锁）
        DLock lock = DLock.create("eb/audit/control/9999");
        try {
            // Waits up to 30000 ms for the lock; on timeout the audit fails with a lock error
            // before any bill is processed.
            if (!lock.tryLock(30000L)) {
                throw new KDBizException(ResManager.loadKDString("预算调整单申请锁失败。", "BgmAuditOp_3", "epm-eb-opplugin"));
            }
            try {
                // The database lock is taken before adjust, so the counter row stays locked while
                // the bills are processed.
                dbLock();
                adjust(dataEntities);
            } catch (Exception ex) {
                // Logs the full exception, then rethrows with only its message and the trace id,
                // so the user sees the failure and the log entry can be found.
                log.info("[OverallBudgetAuditOp] audit error: {}", ex);
                throw new KDBizException("audit failed:" + ex.getMessage() + ", traceId: " + RequestContext.get().getTraceId());
            }
        } finally {
            // Released in finally, so an audit failure still frees the distributed lock for the
            // next batch.
            lock.unlock();
        }
    }



    /**
     * Audits each bill in turn. The steps share state through fields, so the order below matters:
     * custom dims and merged rows come first, then dimension maps and amount maps, then the
     * balance query and validator, and only then the write-back and OLAP save.
     */
    public void adjust(DynamicObject[] dataEntities){
        for(DynamicObject doc : dataEntities) {
            String billNo = doc.getString("billno");
            log.info("[OverallBudgetAuditOp] adjust==>start, billNo={}", billNo);
            Long modelId = doc.getDynamicObject("model").getLong("id");
            Long bizModelId = doc.getDynamicObject("bizmodel").getLong("id");
            // Rebuilt per bill, because bills in one batch can belong to different models or
            // business models.
            customDimInfoList = AdjustHelper.buildCustomDimInfo(modelId, bizModelId);
            Map<String, Dimension> customDimJsonMap = AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId);
            // Reshapes the bill's custom-dimension entry properties for this model before any row
            // is read, so the later loops find members under the entryEntityKeys names.
            AdjustHelper.refactorDynamicObject(doc, entryEntityKeys,customDimJsonMap);

            // Both lists are cleared per bill, so maps from an earlier bill in the batch do not
            // reach this bill's query or write-back.
            dimList = new ArrayList<>();
            checkBalance = new ArrayList<>();
            this.finalDataByPeriodAndOrg = getFinalDataByPeriodAndOrgByEnd(doc);
            // Only rows with a nonzero merged adjustment feed the amount maps. Because merging
            // copies the group total onto each row, either every row of a group passes or none
            // does.
            List<CompareDataPojo> checkByPeriodAndOrg = new ArrayList<>(finalDataByPeriodAndOrg.size());
            for (CompareDataPojo com : finalDataByPeriodAndOrg) {
                if (com.getAdjustdata().compareTo(BigDecimal.ZERO) != 0) {
                    checkByPeriodAndOrg.add(com);
                }
            }
            // Fills dimList with every row, zero adjustments included, using leaf or mapped
            // members; IsExitMixturePeriod reads it later.
            getDimQueryListByEnd(doc,customDimInfoList, dimList, false, false);
            //无公式维度调整数检查
            String formType =doc.getString("billtype") ;
            // The static maps and the flag must be set before queryBalance, because the static
            // queryBalanceByType reads them to choose its overload.
            adjustValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg,"adjustValue",formType);
            submitValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg,"submitValue",formType);
            adjustCheckFlag = true;
            Collection<IBudgetBalance> checkIBudgetBalances = new ArrayList<>(16);
            // Balances are queried only when the audit-trail parameter relation holds for this
            // model and bill type; otherwise the validator receives an empty collection.
            if (BudgetAdjustCheckUtils.checkAuditTrailParamRelation(modelId,formType)){
                checkIBudgetBalances = queryBalance(customDimInfoList, doc);
            }
            IsSuperPassBudgetValidator isSuperPassBudgetValidator = new IsSuperPassBudgetValidator(customDimInfoList, finalDataByPeriodAndOrg, checkIBudgetBalances);
            isSuperPassBudgetValidator.bgmIsAdjustment();

            // Write-back comes before the OLAP save. It saves the bill as approved, and
            // saveDataToOlap then converts the updated bill.
            this.updateBillInfoAfterChange(doc);
            this.saveDataToOlap(doc);
            log.info("[OverallBudgetAuditOp] adjust==>end, billNo={}", billNo);
        }
    }
    /**
     * Registers no validators; the status and batch-size checks happen in
     * beforeExecuteOperationTransaction.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    /**
     * Converts the audited bill and writes it to OLAP through the overall adjustment service:
     * budget data first with flag true, then occupied data with flag false.
     */
    public void saveDataToOlap(DynamicObject doc){
        AdjustBill adjustBill = AdjustBillConvertor.dynamic2AdjustBill(doc, true);
        IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.OVERALL);
        adjustBillService.saveBudgetData2Olap(adjustBill, true);
        adjustBillService.saveOccupyData2Olap(adjustBill, false);
    }

    /**
     * 查询预算余额，用于预算控制
     */
    public Collection<IBudgetBalance> queryBalance(DynamicInfoCollection customDimInfoList, DynamicObject doc){
        // Builds the deduplicated checkBalance maps and queries balances, either once for a single
        // period type or once per period type when types are mixed. A null bill type falls back to
        // the adjust bill type.
        Long modelId = doc.getDynamicObject("model").getLong("id");
        Long bizModelId = doc.getDynamicObject("bizmodel").getLong("id");
        String formType =doc.getString("billtype") ;
        if(formType == null){
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }
        // The balance query uses this displayed audit-trail member, which replaces the member that
        // getDimQueryListByEnd wrote into the maps.
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
        // Starts empty; IsExitMixturePeriod adds the single period type, or getAllIbCollection
        // adds one type per group.
        Collection<String> type = new ArrayList<>();
        // The first pass adds the rows' own members, skips zero adjustments and tags each map with
        // the bill number.
        getDimQueryListByEnd(doc,customDimInfoList, checkBalance, true, false);
        //检查是否存在自定义切分
        if(BudgetAdjustCheckUtils.checkCustomDimExist(modelId,bizModelId)){
            // The second pass adds the same rows with custom dimensions rolled up to root or
            // mapped members, so balances are queried at both levels.
            getDimQueryListByEnd(doc,customDimInfoList, checkBalance, true, true);
        }
        // Removes maps that are equal key by key, for example when both passes produce the same
        // members for a row.
        checkBalance = checkBalance.stream().distinct().collect(Collectors.toList());
        // IsExitMixturePeriod returns false when dimList holds more than one period type or none,
        // and in that case each type is queried separately.
        if(!IsExitMixturePeriod(type)){//混合账期，按账期类型分别查询
            return getAllIbCollection(null, type, modelId, auditTrail);
        }else{//单一账期类型
            List<Map<String, String>> tempList = new ArrayList<>(checkBalance.size());
            for(Map<String, String> map : checkBalance){
                // Overwrites in place, so checkBalance itself keeps the displayed audit trail; the
                // copy made next is what the query receives.
                if(map.containsKey(SysDimensionEnum.AuditTrail.getNumber())){
                    map.put(SysDimensionEnum.AuditTrail.getNumber(),auditTrail);
                }
                tempList.add(getStringMap(map));
            }
            // The single-type path passes the business model id, while getAllIbCollection passes
            // null for it.
            return queryBalanceByType(null, tempList, type, modelId, bizModelId);
        }

    }

    /**
     * Splits checkBalance by the period code in BudgetPeriod, queries each nonempty group with its
     * own control type and concatenates the results. Maps whose period contains none of .Q, .HF or
     * .M are not queried at all.
     */
    public Collection<IBudgetBalance> getAllIbCollection(IDataModel dataModel, Collection<String> type, Long modelId, String auditTrail){
        Collection<IBudgetBalance> cl = new ArrayList<>();
        List<Map<String, String>> qlist = new ArrayList<>();
        List<Map<String, String>> hlist = new ArrayList<>();
        List<Map<String, String>> mlist = new ArrayList<>();
        for(Map<String, String> map : checkBalance){
            if(map.containsKey(SysDimensionEnum.AuditTrail.getNumber())){
                map.put(SysDimensionEnum.AuditTrail.getNumber(),auditTrail);
            }
            // The period must be non-null here; getDimQueryListByEnd puts the row's period number
            // into each map it builds.
            String bperiod = map.get("BudgetPeriod");
            // The tests run in the order .Q, .HF, .M, and a period goes only to the first group it
            // matches.
            if (bperiod.contains(".Q")) {
                qlist.add(getStringMap(map));
            }
            else if (bperiod.contains(".HF")) {
                hlist.add(getStringMap(map));
            }
            else if (bperiod.contains(".M")) {
                mlist.add(getStringMap(map));
            }
        }
        if(qlist.size() != 0){
            type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBalanceByType(dataModel,qlist, type,modelId, null);
            cl.addAll(budgetBalances);
            // type is cleared after each query so the next group sees only its own type; with
            // quarter and month groups, the two calls receive QUARTER and then MONTH.
            type.clear();
        }
        if(hlist.size() != 0){
            type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBalanceByType(dataModel, hlist, type,modelId, null);
            cl.addAll(budgetBalances);
            type.clear();
        }
        if(mlist.size() != 0){
            type.add(BgControlSettingTypeEnum.MONTH.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBalanceByType(dataModel, mlist, type,modelId, null);
            cl.addAll(budgetBalances);
            type.clear();
        }
        return cl;
    }
    /**
     * Returns a fresh HashMap copy, so later in-place edits of checkBalance entries do not reach
     * the maps handed to the query.
     */
    public Map<String, String> getStringMap(Map<String, String> map){
        Map<String, String> stringMap = new HashMap<>(16);
        for(Map.Entry<String, String> entry : map.entrySet()){
            stringMap.put(entry.getKey(), entry.getValue());
        }
        return stringMap;
    }
    /**
     * Static wrapper over BgControlCallerImpl.queryBalance. With no data model the given model id
     * is used; otherwise the id is read from the data model's model field. The adjust and submit
     * maps are passed only while adjustCheckFlag is true, and any failure is rethrown as a
     * KDBizException with the original message.
     */
    public static Collection<IBudgetBalance> queryBalanceByType(IDataModel dataModel, List<Map<String, String>> tempDimList,
                                                                Collection<String> type, Long modelId, Long bussModelId){
        BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
        try {
            return dataModel == null ? (adjustCheckFlag == true ? bgControlCaller.queryBalance(modelId, tempDimList, type,true,bussModelId,adjustValueMap,submitValueMap) : bgControlCaller.queryBalance(modelId, tempDimList, type,true,bussModelId)):
                            (adjustCheckFlag == true ? bgControlCaller.queryBalance(((DynamicObject)dataModel.getValue("model")).getLong("id"), tempDimList, type,true,bussModelId,adjustValueMap,submitValueMap) :bgControlCaller.queryBalance(((DynamicObject)dataModel.getValue("model")).getLong("id"), tempDimList, type,true,bussModelId));
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 根据情况增加需要查询的控制周期；仅有一种账期类型时返回 true
     * @param type
     */
    public boolean IsExitMixturePeriod(Collection<String> type){
        // Counts quarter, half-year and month periods across dimList. If exactly one counter is
        // nonzero, its control type is added to type and the method returns true; otherwise
        // nothing is added and it returns false. For example, X.Q1 and X.Q2 give i=2 and add
        // QUARTER, while X.Q1 and X.M01 return false.
        int i = 0,j = 0,z = 0;
        for(Map<String, String> map : dimList){
            for(Map.Entry<String, String> entry : map.entrySet()){
                if("BudgetPeriod".equals(entry.getKey())){
                    String value = entry.getValue();
                    // Quarter is tested before half-year and month, and this half-year test
                    // matches .H while getAllIbCollection groups on .HF.
                    if (value.indexOf(".Q") >= 0) {
                        i++;
                    }
                    else if (value.indexOf(".H") >= 0) {
                        j++;
                    }
                    else if (value.indexOf(".M") >= 0) {
                        z++;
                    }
                }
            }
        }
        if(i != 0 && j == 0 && z == 0){
            type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
        }
        else if(i == 0 && j != 0 && z == 0) {
            type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
        }
        else if(i == 0 && j == 0 && z != 0) {
            type.add(BgControlSettingTypeEnum.MONTH.getNumber());
        }
        else{
            // Also reached when dimList is empty or no period matches, so such a bill takes the
            // per-type path.
            return false;
        }
        return true;
    }
    /**
     * Appends one dimension-member map per entry row to the given list. checkFlag skips rows whose
     * adjustment is exactly zero and adds the bill number. customTotalFlag replaces custom
     * dimensions with root or mapped parent members. Entity and account can be swapped for mapped
     * parent members when adjustment mapping is enabled.
     */
    public void getDimQueryListByEnd(DynamicObject doc, DynamicInfoCollection dynamicInfoCollection,
                                     List<Map<String, String>> dimList,boolean checkFlag, boolean customTotalFlag) {
        Long modelId = doc.getDynamicObject("model").getLong("id");
        String formType =doc.getString("billtype") ;
        String billNumber = doc.getString("billno");
        // A null bill type defaults to the adjust type before the audit-trail lookup, as in
        // queryBalance.
        if(formType == null){
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }
        // 审计维度成员
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
        // Model cache used below for views, root members and mapped members.
        IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(modelId);
        List<String> controlDimensions = null;//控制维度
        boolean isAdjustMapping = false;//是否启用调整后维度成员
        List<String> adjustDimensions = Collections.emptyList();
        Map<String, Map<Long, Long>> memberMapping = null;
        Long businessModelId = 0L;
        // Control dimensions and member mapping apply only to non-EB models. For EB models
        // controlDimensions and memberMapping stay null and adjustDimensions stays empty, so
        // custom dimensions keep leaf members unless customTotalFlag is set.
        if (!modelcache.getModelobj().isModelByEB()) {
            DynamicObject bussmodel = doc.getDynamicObject("bizmodel");
            if (bussmodel != null && bussmodel.getLong("id") != 0L) {
                businessModelId = bussmodel.getLong("id");
            }

            // businessModelId stays 0 when the bill has no business model.
            controlDimensions = BudgetAdjustCheckUtils.queryControlDimensions(modelId, businessModelId);
            // 是否启用维度成员映射
            boolean isAdjustNewMapping = ControlParamsSettingUtil.isNewAdjustMapping(modelId, businessModelId);
            // Mapping is loaded only for the rolled-up pass or when new adjust mapping is on;
            // otherwise memberMapping stays null and no member is replaced by a mapped parent.
            if (customTotalFlag || isAdjustNewMapping) {
                // 是否启用调整后维度成员映射
                isAdjustMapping = ControlParamsSettingUtil.isAdjustByMapping(modelId, businessModelId);
                if (isAdjustMapping) {
                    memberMapping = CacheServiceHelper.queryCacheNotLeafMemberMapping(modelId,businessModelId);
                    adjustDimensions = ControlParamsSettingUtil.getAdjustDimensions(modelId, businessModelId);// 已选维度
                    // Normalized to an empty list; below, an empty list means every dimension
                    // counts as selected.
                    if (adjustDimensions == null) {
                        adjustDimensions = Collections.emptyList();
                    }
                }

            }
        }
        DynamicObjectCollection entryEntity = doc.getDynamicObjectCollection(ADJENTRYENTITY);
        for (DynamicObject entryDynamicObject : entryEntity) {
            // 检查时判断调整源金额是否为0
            if(checkFlag){
                BigDecimal adjustValue = entryDynamicObject.getBigDecimal("adjustdata");
                // 跳过调整源金额为0
                if(adjustValue != null && adjustValue.compareTo(BigDecimal.ZERO) == 0){
                    // Only an exact zero is skipped; a null adjustment is still added.
                    continue;
                }
            }
            Long accountId = entryDynamicObject.getLong("account.id");
            Long datasetId = AdjustHelper.getDatasetId(accountId);
            // Custom dimensions are resolved per row's dataset, so rows for different accounts can
            // carry different custom dimensions.
            DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(dynamicInfoCollection, modelId, datasetId);
            Map<String, String> dimMap = new HashMap<>(16);
            DynamicObject entryDyna = (DynamicObject) entryDynamicObject.get("entity");
            String entityNumber = entryDyna.getString("number");
            dimMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);
            String accountNumber = ((DynamicObject) entryDynamicObject.get("account")).getString("number");
            dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
            dimMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), ((DynamicObject) entryDynamicObject.get("budgetperiod")).getString("number"));
            String datatypeNumber = ((DynamicObject) doc.get("datatype")).getString("number");
            dimMap.put(SysDimensionEnum.DataType.getNumber(), datatypeNumber);
            String versionNumber = ((DynamicObject) doc.get("version")).getString("number");
            dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
            String currencyNumber = ((DynamicObject) doc.get("currency")).getString("number");
            dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
            String changetypeNumber = ((DynamicObject) doc.get("changetype")).getString("number");
            dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changetypeNumber);

            String metricNumber = ((DynamicObject) entryDynamicObject.get("metric")).getString("number");
            dimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);

            // Each map gets the audit-trail member for this model and bill type; queryBalance and
            // updateBillInfoAfterChange may overwrite it later.
            dimMap.put(SysDimensionEnum.AuditTrail.getNumber(),auditTrail);
            //内部单位
            if (AdjustHelper.isHasInternalCompany(modelId, datasetId)) {
                // Rows whose dataset has an internal company dimension get ICNone. This becomes
                // ICTotal below when mapping covers that dimension and it is selected or nothing
                // is selected.
                dimMap.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
            }
            if (memberMapping != null
                    && memberMapping.containsKey(SysDimensionEnum.InternalCompany.getNumber())
                    && dimMap.containsKey(SysDimensionEnum.InternalCompany.getNumber())) {
                // 如果没选中，默认全选
                if (adjustDimensions.isEmpty() || adjustDimensions.contains(SysDimensionEnum.InternalCompany.getNumber())) {
                    dimMap.put(SysDimensionEnum.InternalCompany.getNumber(), "ICTotal");
                }
            }

            /*
                启用调整后维度成员映射时，用叶子成员映射到的汇总成员编码替换实体、科目维度
             */
            if (isAdjustMapping) {
                // The rolled-up pass maps entity and account when nothing is selected or the
                // dimension is selected; the leaf pass maps only explicitly selected dimensions.
                if (customTotalFlag) {
                    if (memberMapping != null) {
                        // 实体维度
                        if ((adjustDimensions.isEmpty() || adjustDimensions.contains(SysDimensionEnum.Entity.getNumber()))
                                && memberMapping.containsKey(SysDimensionEnum.Entity.getNumber())
                                && (memberMapping.get(SysDimensionEnum.Entity.getNumber()) != null
                                && memberMapping.get(SysDimensionEnum.Entity.getNumber()).containsKey(entryDyna.getLong("id")))) {
                            Long entryId = memberMapping.get(SysDimensionEnum.Entity.getNumber()).get(entryDyna.getLong("id"));
                            // Entity members are looked up in this dataset's view, and accounts
                            // without a view. A member not found leaves the leaf number in place.
                            Long viewId = modelcache.getViewByDataSetAndDimNumber(datasetId, SysDimensionEnum.Entity.getNumber());
                            Member entryMember = modelcache.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entryId);
                            if (entryMember != null) {
                                dimMap.put(SysDimensionEnum.Entity.getNumber(), entryMember.getNumber());
                            }
                        }
                        // 科目维度
                        if ((adjustDimensions.isEmpty() || adjustDimensions.contains(SysDimensionEnum.Account.getNumber()))
                                && memberMapping.containsKey(SysDimensionEnum.Account.getNumber())
                                && (memberMapping.get(SysDimensionEnum.Account.getNumber()) != null
                                && memberMapping.get(SysDimensionEnum.Account.getNumber()).containsKey(accountId))) {
                            Long accountMappingId = memberMapping.get(SysDimensionEnum.Account.getNumber()).get(accountId);
                            Member accountMember = modelcache.getMember(SysDimensionEnum.Account.getNumber(), null, accountMappingId);
                            if (accountMember != null) {
                                dimMap.put(SysDimensionEnum.Account.getNumber(), accountMember.getNumber());
                            }
                        }
                    }
                } else if (!adjustDimensions.isEmpty()) {
                    // 实体维度
                    if (adjustDimensions.contains(SysDimensionEnum.Entity.getNumber())
                            && memberMapping != null
                            && memberMapping.containsKey(SysDimensionEnum.Entity.getNumber())
                            && (memberMapping.get(SysDimensionEnum.Entity.getNumber()) != null
                            && memberMapping.get(SysDimensionEnum.Entity.getNumber()).containsKey(entryDyna.getLong("id")))) {
                        Long entryId = memberMapping.get(SysDimensionEnum.Entity.getNumber()).get(entryDyna.getLong("id"));
                        Long viewId = modelcache.getViewByDataSetAndDimNumber(datasetId, SysDimensionEnum.Entity.getNumber());
                        Member entryMember = modelcache.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entryId);
                        if (entryMember != null) {
                            dimMap.put(SysDimensionEnum.Entity.getNumber(), entryMember.getNumber());
                        }
                    }
                    // 科目维度
                    if (adjustDimensions.contains(SysDimensionEnum.Account.getNumber())
                            && memberMapping != null
                            && memberMapping.containsKey(SysDimensionEnum.Account.getNumber())
                            && (memberMapping.get(SysDimensionEnum.Account.getNumber()) != null
                            && memberMapping.get(SysDimensionEnum.Account.getNumber()).containsKey(accountId))) {
                        Long accountMappingId = memberMapping.get(SysDimensionEnum.Account.getNumber()).get(accountId);
                        Member accountMember = modelcache.getMember(SysDimensionEnum.Account.getNumber(), null, accountMappingId);
                        if (accountMember != null) {
                            dimMap.put(SysDimensionEnum.Account.getNumber(), accountMember.getNumber());
                        }
                    }
                }
            }
            // Each custom dimension of the row takes one of three routes: the rolled-up pass,
            // widening of non-control dimensions, or selected mapped dimensions. The fallback is
            // the leaf member or a None member.
            if (!rowCustomDims.isEmpty()) {
                for (DynamicInfoCollection.InfoObject in : rowCustomDims.getValues()) {
                    String dimNumber = (String) in.getValueByPropName("number");
                    String controlkey = (String) in.getValueByPropName("controlkey");
                    // The entry property key is the control key without its first three
                    // characters, so the control key must be at least three characters long.
                    controlkey = controlkey.substring(3);
                    DynamicObject leafMemberDyna =  (DynamicObject)entryDynamicObject.get(controlkey);
                    // 汇总的自定义维度插入 维度下汇总成员
                    if (customTotalFlag) {
                        // The rolled-up pass starts from the dimension's root member in the
                        // dataset's view, and falls back to the dimension number itself when there
                        // is no view or root.
                        Long viewId = modelcache.getViewByDataSetAndDimNumber(datasetId, dimNumber);
                        if (IDUtils.isNotNull(viewId)) {
                            Member m = modelcache.getRootMember(dimNumber, viewId);
                            dimMap.put(dimNumber, m == null ? dimNumber : m.getNumber());
                        } else {
                            dimMap.put(dimNumber, dimNumber);
                        }
                        // With mapping on and nothing selected, each custom dimension whose leaf
                        // has a mapped parent uses that parent instead of the root.
                        if (isAdjustMapping && adjustDimensions.isEmpty()) {// 已启用，未选择，全选
                            if (leafMemberDyna != null
                                    && memberMapping != null
                                    && memberMapping.containsKey(dimNumber)) {
                                if (memberMapping.get(dimNumber) != null
                                        && memberMapping.get(dimNumber).containsKey(leafMemberDyna.getLong("id"))) {
                                    Long notLeafMem = memberMapping.get(dimNumber).get(leafMemberDyna.getLong("id"));
                                    Long viewId2 = modelcache.getViewByDataSetAndDimNumber(datasetId, dimNumber);
                                    Member member = modelcache.getMember(dimNumber, viewId2, notLeafMem);
                                    if (member != null) {
                                        dimMap.put(dimNumber, member.getNumber());
                                    }
                                }
                            }

                        } else if (isAdjustMapping && !adjustDimensions.isEmpty() && adjustDimensions.contains(dimNumber)) {
                            // For a selected dimension the mapped parent is used when one exists;
                            // otherwise the row's leaf member replaces the root.
                            if (leafMemberDyna != null
                                    && memberMapping != null
                                    && memberMapping.containsKey(dimNumber)
                                    && memberMapping.get(dimNumber) != null
                                    && memberMapping.get(dimNumber).containsKey(leafMemberDyna.getLong("id"))) {
                                Long notLeafMem = memberMapping.get(dimNumber).get(leafMemberDyna.getLong("id"));
                                Long viewId2 = modelcache.getViewByDataSetAndDimNumber(datasetId, dimNumber);
                                Member member = modelcache.getMember(dimNumber, viewId2, notLeafMem);
                                if (member != null) {
                                    dimMap.put(dimNumber, member.getNumber());
                                }
                            } else {
                                if (leafMemberDyna != null) {
                                    dimMap.put(dimNumber, leafMemberDyna.getString("number"));
                                }
                            }
                        }
                        // Rolled-up maps skip the leaf-pass rules below.
                        continue;
                    }
                    // 非控制维度插入 维度根成员
                    if (!adjustDimensions.isEmpty() && controlDimensions != null && !controlDimensions.contains(dimNumber)) {
                        // In the leaf pass, a dimension outside the control dimensions is widened
                        // to its root member, but only when some adjust dimensions are selected.
                        Long viewId = modelcache.getViewByDataSetAndDimNumber(datasetId, dimNumber);
                        if (IDUtils.isNotNull(viewId)) {
                            Member m = modelcache.getRootMember(dimNumber, viewId);
                            if (m != null) {
                                dimMap.put(dimNumber, m.getNumber());
                            }
                        }
                    } else if (!adjustDimensions.isEmpty() && adjustDimensions.contains(dimNumber)) {
                        // Selected dimension: the leaf member is written first, then replaced by
                        // its mapped parent if the mapping has one.
                        if (leafMemberDyna!= null) {
                            dimMap.put(dimNumber, leafMemberDyna.getString("number"));
                        }
                        Long viewId = modelcache.getViewByDataSetAndDimNumber(datasetId, dimNumber);
                        if (leafMemberDyna != null
                                && memberMapping != null
                                && memberMapping.containsKey(dimNumber)
                                && (memberMapping.get(dimNumber) != null
                                && memberMapping.get(dimNumber).containsKey(leafMemberDyna.getLong("id")))) {
                            Long notLeafMem = memberMapping.get(dimNumber).get(leafMemberDyna.getLong("id"));
                            Member member = modelcache.getMember(dimNumber, viewId, notLeafMem);
                            if (member != null) {
                                dimMap.put(dimNumber, member.getNumber());
                            }
                        }
                    } else {
                        // Otherwise, which includes every case where nothing is selected, the
                        // row's own leaf member is used.
                        if (leafMemberDyna!= null) {
                            dimMap.put(dimNumber, leafMemberDyna.getString("number"));
                        } else {
                            // A row with no member for this custom dimension gets the dimension's
                            // short number followed by None.
                            dimMap.put(dimNumber, in.getValueByPropName("shortnumber") + "None");
                        }
                    }
                }
            }
            // Only maps built for the balance check carry the bill number.
            if(checkFlag){
                dimMap.put("billNumber",billNumber);
            }
            dimList.add(dimMap);
        }
    }



    /**
     * Turns each entry row into a CompareDataPojo and merges rows whose period, entity, account,
     * metric, custom dimensions and internal company all coincide. Each row of a group ends with
     * the group's summed adjustment, the final value of the group's last row and a shared submit
     * value. The returned list keeps one pojo per entry row, grouped by key.
     */
    public List<CompareDataPojo> getFinalDataByPeriodAndOrgByEnd(DynamicObject doc) {
        List<CompareDataPojo> rowData = new ArrayList<>(16);
        DynamicObjectCollection entryEntity = doc.getDynamicObjectCollection(ADJENTRYENTITY);
        String versionNumber  = ((DynamicObject)doc.get("version")).getString("number");
        String currencyNumber = ((DynamicObject)doc.get("currency")).getString("number");
        String datatypeNumber = ((DynamicObject)doc.get("datatype")).getString("number");
        String changetypeNumber = ((DynamicObject)doc.get("changetype")).getString("number");
        Long modelId = doc.getDynamicObject("model").getLong("id");
        Long bizModelId = doc.getDynamicObject("bizmodel").getLong("id");
        String formType =doc.getString("billtype") ;
        String billNumber = doc.getString("billno");
        if(formType == null){
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }
        Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId);
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
        // Key builder reused for each row and reset at the end of each iteration. The key has the
        // form dimension@member joined by !!, with custom dimensions and then internal company
        // appended.
        StringBuilder rowDimMembers = new StringBuilder();
        // First pojo seen for each key; it accumulates the group totals.
        Map<String, CompareDataPojo> rowAdjustDataMap = new HashMap<>(16);
        // All pojos per key in entry order, the first one included.
        Map<String, List<CompareDataPojo>> rowListMap = new HashMap<>(16);
        // Declared outside the loop, so a row whose ordersign has no colon keeps the previous
        // row's number, or 0 before any colon has been seen.
        int row = 0;
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            Long accountId = entry.getLong("account.id");
            Long datasetId = AdjustHelper.getDatasetId(accountId);
            Map<String, Dimension> rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(modelId, datasetId, customDimMap);
            String orgNumber = ((DynamicObject)entry.get("entity")).getString("number");
            String accountNumber = ((DynamicObject)entry.get("account")).getString("number");
            String metricNumber = ((DynamicObject) entry.get("metric")).getString("number");
            String periodName = ((DynamicObject)entry.get("budgetperiod")).getString("name");
            String period = ((DynamicObject)entry.get("budgetperiod")).getString("number");
            rowDimMembers.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@")
                    .append(period).append("!!")
                    .append(SysDimensionEnum.Entity.getNumber()).append("@")
                    .append(orgNumber).append("!!")
                    .append(SysDimensionEnum.Account.getNumber()).append("@")
                    .append(accountNumber).append("!!")
            .append(SysDimensionEnum.Metric.getNumber()).append("@")
            .append(metricNumber);
            String ordersign = entry.getString("ordersign");

            // The group number is the integer before the first colon; for example, ordersign 3:A
            // gives 3.
            if (ordersign.indexOf(":") != -1) {
                String substring = ordersign.substring(0, ordersign.indexOf(":"));
                row = Integer.parseInt(substring);
            }

            // 调整数
            BigDecimal adjadjustdata = (BigDecimal)entry.get("adjustdata");
            // 调整后预算数
            BigDecimal finaldata = (BigDecimal)entry.get("finaldata");
            BigDecimal submitValue = (BigDecimal) entry.get("submitvalue");
            BigDecimal limitbalance = (BigDecimal)entry.get("limitbalance");
            // true is passed as the conversion default for the beyond flag.
            boolean isbeyond = Convert.toBool(entry.get("beyond"),true);//是否超限
            Map<String, String> customdimMap = new HashMap<>(16);
            Map<String, String> customDimMemberMap = new HashMap<>(16);
            for (Map.Entry<String, Dimension> customEntry : rowCustomDimMap.entrySet()) {
                String dimKey = customEntry.getKey();
                Dimension customDim = customEntry.getValue();
                DynamicObject customDimObj = entry.getDynamicObject(dimKey);
                String customDimMem ;
                if(customDimObj != null){
                    customDimMem = customDimObj.getString("number");
                }else{
                    // An empty custom dimension uses the dimension's none member number, both in
                    // the pojo maps and in the key.
                    customDimMem = customDim.getNoneNumber();
                }
                customdimMap.put(dimKey, customDimMem);
                customDimMemberMap.put(customDim.getNumber(), customDimMem);
                rowDimMembers.append("!!").append(customDim.getNumber()).append("@").append(customDimMem);
            }
            CompareDataPojo com = new CompareDataPojo(periodName, finaldata, adjadjustdata, limitbalance,
                    isbeyond, orgNumber, accountNumber,row);
            com.setSubmitValue(submitValue);
            com.setPreiod(period);
            com.setRowIndex(i);
            com.setCurrencyNumber(currencyNumber);
            com.setVersionNumber(versionNumber);
            com.setChangetypeNumber(changetypeNumber);
            com.setDatatypeNumber(datatypeNumber);
            com.setAuditTrailNumber(auditTrail);
            com.setMetricNumber(metricNumber);
            //内部单位
            if(AdjustHelper.isHasInternalCompany(modelId, datasetId)){
                if(entry.get("internalcompany") == null){
                    com.setInternalCompanyNumber("ICNone");
                }else{
                    com.setInternalCompanyNumber(((DynamicObject)entry.get("internalcompany")).getString("number"));
                }
                rowDimMembers.append("!!").append(SysDimensionEnum.InternalCompany.getNumber()).append("@")
                        .append(com.getInternalCompanyNumber());
            }
            com.setCustomdimMap(customdimMap);
            com.setCustomdimMemberMap(customDimMemberMap);
            com.setModel(modelId);
            com.setBizmodel(bizModelId);
            com.setBillNumber(billNumber);
            // Merging: for rows A (adjust 100, submit 50) and B (adjust -30, submit 20) with one
            // key, A becomes adjust 70 and submit 70 and takes B's finaldata, while B stays
            // unchanged until the loop below.
            if(rowAdjustDataMap.containsKey(rowDimMembers.toString())){
                CompareDataPojo data = rowAdjustDataMap.get(rowDimMembers.toString());
                BigDecimal adjustData = data.getAdjustdata().add(adjadjustdata);
                BigDecimal newSubmitValue = data.getSubmitValue().add(submitValue);
                data.setAdjustdata(adjustData);
                data.setFinaldata(finaldata);
                data.setSubmitValue(newSubmitValue);
            }else{
                rowAdjustDataMap.put(rowDimMembers.toString(), com);
            }
            List<CompareDataPojo> dataList = rowListMap.computeIfAbsent(rowDimMembers.toString(), v -> new ArrayList<>(16));
            dataList.add(com);
            // The reset is required because the builder is reused; without it each key would
            // extend the previous row's key.
            rowDimMembers.setLength(0);
        }
        // Spreads each group's totals to every row of the group. HashMap iteration decides the
        // order of groups in the result, while rows within a group keep entry order.
        for(Map.Entry<String, List<CompareDataPojo>> rowListEntry : rowListMap.entrySet()){
            CompareDataPojo dataPojo = rowAdjustDataMap.get(rowListEntry.getKey());
            List<CompareDataPojo> dataList = rowListEntry.getValue();
            for(CompareDataPojo data : dataList){
                BigDecimal submitValue = dataPojo.getSubmitValue();
                // A positive group submit total is zeroed on the first pojo in the first pass, so
                // every row of that group ends with submit 0; a total of -70 is copied as -70 to
                // every row. In the example above, the first pass zeroes A's submit, and the
                // second pass reads 0 and sets B to 0.
                if(submitValue.compareTo(BigDecimal.ZERO) > 0){
                    dataPojo.setSubmitValue(BigDecimal.ZERO);
                }else{
                    data.setSubmitValue(submitValue);
                }
                // Adjust and final values come from the first pojo, which already holds the group
                // total and the last row's final value.
                data.setAdjustdata(dataPojo.getAdjustdata());
                data.setFinaldata(dataPojo.getFinaldata());
                rowData.add(data);
            }
        }
        return rowData;
    }

    /**
     * 调整单单据审核后修改单据信息
     * @param billObj
     */
    public  void updateBillInfoAfterChange(DynamicObject billObj){
        // With no merged rows the method returns at once, so the bill is neither marked approved
        // nor saved here.
        if(this.finalDataByPeriodAndOrg.isEmpty()){
            return;
        }
        DynamicObjectCollection entityRows = billObj.getDynamicObjectCollection(ADJENTRYENTITY);
        AdjustBill adjustBill = AdjustBillConvertor.dynamic2AdjustBill(billObj, true);
        // Fills ICNone into rows with no internal company, but only when the model shows internal
        // company for this bill type and the row's account dataset has that dimension.
        boolean isShowIC = ControlParamsSettingUtil.isAdjustInternalCompany(adjustBill.getModel().getId(), adjustBill.getBillType());
        QFBuilder qfBuilder = new QFBuilder("model", "=", adjustBill.getModel().getId());
        qfBuilder.and("number", "=", "ICNone");
        // The ICNone member is loaded once per bill and shared by every row that needs it.
        DynamicObject icObj = BusinessDataServiceHelper.loadSingle(SysDimensionEnum.InternalCompany.getMemberTreemodel(), "id,number,name", qfBuilder.toArray());
        IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(adjustBill.getModel().getId());
        if(entityRows != null && !entityRows.isEmpty()){
            // Caches the per-dataset internal company answer across rows.
            Map<Long, Boolean> hasICDatasets = new HashMap<>(16);
            for(DynamicObject entityRow : entityRows){
                boolean iscontainsic = entityRow.containsProperty("internalcompany");
                if(isShowIC && iscontainsic && entityRow.get("internalcompany") == null && entityRow.get("account") != null) {
                    Member account = modelcache.getMember(SysDimensionEnum.Account.getNumber(), 0L, entityRow.getLong("account.id"));
                    if ( account!= null && AdjustHelper.isHasInternalCompany(adjustBill.getModel().getId(), account.getDatasetId(), hasICDatasets)) {
                        entityRow.set("internalcompany", icObj);
                    }
                }
            }
        }

        IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.OVERALL);
        // Refreshes budget data per row. Each pair holds an entry row index and its budget amount,
        // and finaldata becomes budget plus adjustment; for example, 1000 and -200 give 800.
        Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetData = adjustBillService.getRowBudgetData(adjustBill);
        for (List<Pair<Integer, BigDecimal>> rowValueList : rowBudgetData.values()) {
            for (Pair<Integer, BigDecimal> rowValue : rowValueList) {
                DynamicObject entityObj = entityRows.get(rowValue.getKey());
                BigDecimal budgetData = rowValue.getValue();
                entityObj.set("budgetdata", budgetData);
                entityObj.set("finaldata", budgetData.add(entityObj.getBigDecimal("adjustdata")));
            }
        }

        // 适配控制维度参数
        Long modelId = billObj.getDynamicObject("model").getLong("id");
        Long bizModelId =  billObj.getDynamicObject("bizmodel").getLong("id");
        String formType = billObj.getString("billtype") ;
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId, formType, ModelUtil.isEbOrBgModel(modelId));
        // 判断是否查询预算余额,是否启用限制余额
        boolean isEbParam = ModelUtil.isBGModel(modelId);
        boolean isShowBudgetBalance = ControlParamsSettingUtil.isShowBudgetBalance(modelId, formType, isEbParam);
        boolean isShowLimitBalance = ControlParamsSettingUtil.isShowLimitBalance(modelId, formType, isEbParam);
        boolean isNewAdjustMapping = ControlParamsSettingUtil.isNewAdjustMapping(modelId, bizModelId);
        QFilter modelQF = new QFilter("model", "=", modelId);
        QFilter bizModelQF = new QFilter("businessmodel", "=", bizModelId);
        // Whether a control-dimension setting exists for this model and business model decides how
        // balances are backfilled.
        boolean exists = QueryServiceHelper.exists("eb_bgmcontroldimension", new QFilter[] { modelQF, bizModelQF });
        // Balance columns are updated only when the bill type shows budget or limit balance;
        // otherwise only status, audit trail and handler change below.
        if (isShowBudgetBalance || isShowLimitBalance) {
            if (exists) {
                LimitBalance limitCalc = new LimitBalance();
                // With a control-dimension setting, balances come from the service and are matched
                // to rows by dimension members. A balance can match several rows, and each
                // matching row receives it.
                Collection<IBudgetBalance> budgetBalances = adjustBillService.queryBudgetBalance(adjustBill, finalDataByPeriodAndOrg);
                for(IBudgetBalance budgetBalance : budgetBalances){
                    for (CompareDataPojo compareDataPojo : finalDataByPeriodAndOrg) {
                        if(AdjustHelper.isDimMemberSame(budgetBalance, compareDataPojo, customDimInfoList, isNewAdjustMapping)){
                            BigDecimal balance = budgetBalance.getBalance();
                            log.info("[OverallBudgetAuditOp] row={}, budget balance==>{}", compareDataPojo.getRowIndex(), balance);
                            // A missing balance is written as zero.
                            if (balance == null) {
                                balance = BigDecimal.ZERO;
                            }
                            // 存在控制维度设置，回填余额
                            DynamicObject entityObj = entityRows.get(compareDataPojo.getRowIndex());
                            if(isShowBudgetBalance){
                                // 预算余额
                                entityObj.set("budgetbalance", balance);
                            }
                            if(isShowLimitBalance) {
                                // 限制项余额
                                BigDecimal limitbalance = limitCalc.calc(budgetBalance,entityObj.get("budgetdata"));
                                // The limit balance is computed from the balance and the row's
                                // budget data refreshed above, so it depends on that refresh
                                // running first.
                                if(limitbalance == null){
                                    limitbalance = BigDecimal.ZERO;
                                }
                                // 是否超预算控制
                                boolean isBeyond =(budgetBalance == null  || budgetBalance.getSetting() == null )|| budgetBalance.getSetting().isBeyond();
                                // beyond is true when there is no balance setting; otherwise it
                                // takes the setting's beyond flag.
                                entityObj.set("limitbalance", limitbalance);
                                entityObj.set("beyond", isBeyond);
                            }
                        }
                    }
                }
            }else{
                if(isShowBudgetBalance){
                    // Without a control-dimension setting, the bill is flagged actual and the row
                    // query runs again. Each row's balance is its refreshed budget data minus the
                    // returned amount; for example, 1000 minus 300 gives 700.
                    adjustBill.setActual(true);
                    Map<String, List<Pair<Integer, BigDecimal>>> rowActualData = adjustBillService.getRowBudgetData(adjustBill);
                    for (List<Pair<Integer, BigDecimal>> rowValueList : rowActualData.values()) {
                        for (Pair<Integer, BigDecimal> rowValue : rowValueList) {
                            DynamicObject entityObj = entityRows.get(rowValue.getKey());
                            BigDecimal budgetData = entityObj.getBigDecimal("budgetdata");
                            entityObj.set("budgetbalance", budgetData.subtract(rowValue.getValue()));
                        }
                    }
                }
            }
            //更换审计维度
            for(Map<String, String> map : dimList){
                // Replaces the audit-trail member in each dimList map, only inside the balance
                // branch.
                if(map.containsKey(SysDimensionEnum.AuditTrail.getNumber())){
                    map.put(SysDimensionEnum.AuditTrail.getNumber(),auditTrail);
                }
            }
        }

        // The approved state, the audit-trail id and a cleared handler are saved together; a save
        // failure is rethrown with its message.
        billObj.set("billstatus",  AdjustBillStateEnum.PASS.getShortNumber());// 已审批
        billObj.set("audittrail", AdjustHelper.getAuditTrailId(modelId, auditTrail));
        billObj.set("handler", 0L);//处理人清空
        try {
            SaveServiceHelper.save(new DynamicObject[] {billObj});
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 事务级锁表
     */
    private static void dbLock() {
        // Takes a row lock on a counter in t_eb_transaction through the epm route.
        DBRoute eb = DBRoute.of("epm");
        // Inserts the counter row with id 8888 and count 0 only when no row with that id exists,
        // so the update below has a row to change.
        DB.execute(eb, "insert into t_eb_transaction (fid, fcount)  select a.fid, a.fcount FROM  (select fid, fcount from t_eb_transaction UNION select ?, 0) as a  where a.fid not in (select fid from t_eb_transaction)", new Object[] { 8888L });
        // In a transactional database, incrementing the row takes a row lock held until the
        // surrounding transaction ends, so concurrent audits wait here.
        DB.execute(eb, "update t_eb_transaction set fcount = fcount + 1 where fid = ?", new Object[] { 8888L });
    }
}
