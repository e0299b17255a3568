/*
 * Shared lookups for adjustment bills. It finds the dataset an account belongs to and the
 * dimensions a dataset or business model carries, turns a map of dimension-to-member numbers into
 * a cube address, and reads cube totals. Custom dimensions are keyed by the entry slot name
 * customdimN, which ties the dataset definition to the bill's entry fields and to the controlkey
 * built for form controls. The cell queries put members in the model cache's dimension order for
 * the dataset. queryOccupationData reuses queryCellData with the audit trail fixed to the
 * occupation member.
 */
package kd.epm.eb.business.adjust;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.business.adjust.service.OverallAdjustBillService;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * 调整单公共方法
 */
public class AdjustHelper {

    /**
     * One instance of the overall service, which has no instance fields, is shared by all callers.
     */
    private static final IAdjustBillService OVERALL_SERVICE = new OverallAdjustBillService();

    /** 预占数据的审计维度成员 */
    public static final String BUDGET_OCCUPATION = "BudgetOccupation";

    /**
     * The type argument is not read, so every call returns the same shared service.
     */
    public static IAdjustBillService getInstance(AdjustBillEnum type) {
        return OVERALL_SERVICE;
    }

    /** 科目所属数据集 */
    public static Long getDatasetId(Long accountId) {
        // The account member tree is queried by id. The result is null when no account has that
        // id.
        DynamicObject account = BusinessDataServiceHelper.loadSingle(SysDimensionEnum.Account.getMemberTreemodel(), "id,dataset",
                new QFilter("id", "=", accountId).toArray());
        return account == null ? null : account.getLong("dataset.id");
    }

    /** 数据集是否包含内部单位维度 */
    public static boolean isHasInternalCompany(Long modelId, Long datasetId) {
        return Arrays.asList(ModelCacheContext.getOrCreate(modelId).getDimensionNums(datasetId))
                .contains(SysDimensionEnum.InternalCompany.getNumber());
    }

    public static boolean isHasInternalCompany(Long modelId, Long datasetId, Map<Long, Boolean> hasICDatasets) {
        // The answer is cached per dataset in the caller's map, which is changed in place.
        // Repeated rows of one dataset therefore hit the model cache only once.
        return hasICDatasets.computeIfAbsent(datasetId, id -> isHasInternalCompany(modelId, id));
    }

    /** 单元格地址：按cube中的维度顺序排列的成员编码 */
    public static String[] getCellMeta(Map<String, String> dimMemberMap, String[] dimensionNums) {
        String[] metas = new String[dimensionNums.length];
        for (int i = 0; i < dimensionNums.length; i++) {
            // A dimension missing from the map leaves null at its position, so the array always
            // matches dimensionNums in length and order. For example, dimensionNums [Account,
            // Entity] with a map holding only Entity gives [null, entityNumber].
            metas[i] = dimMemberMap.get(dimensionNums[i]);
        }
        return metas;
    }

    /** 数据集的自定义维度：分录槽位(customdimN) -> 维度，按cube中的维度顺序 */
    static Map<String, Dimension> getUserDefinedDims(Long datasetId) {
        Map<String, Dimension> dims = new LinkedHashMap<>(16);
        for (DynamicObject dimEntry : DatasetServiceHelper.loadDatasets(datasetId).getDynamicObjectCollection("dimentry")) {
            Dimension dim = new Dimension(dimEntry.getDynamicObject("dimension"));
            // Only sequence numbers 1 to 50 map to entry slots, and any other sequence is left
            // out. For example, a dimension with sequence 3 is stored under customdim3.
            if (dim.getDseq() >= 1 && dim.getDseq() <= 50) {
                dims.put("customdim" + dim.getDseq(), dim);
            }
        }
        return dims;
    }

    /** 单据均为已提交或审核中 */
    public static boolean verifyBillStatus(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            String billStatus = bill.getString("billstatus");
            if (!AdjustBillStateEnum.SUBMIT.getShortNumber().equals(billStatus) && !AdjustBillStateEnum.AUDITING.getShortNumber().equals(billStatus)) {
                return false;
            }
        }
        return true;
    }

    /** 业务模型的自定义维度：分录槽位(customdimN) -> 维度 */
    public static Map<String, Dimension> getCustomDimsByBizModel(Long modelId, Long bizModelId) {
        Map<String, Dimension> dims = new LinkedHashMap<>(16);
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("businessmodel", "=", bizModelId));
        for (DynamicObject dataset : BusinessDataServiceHelper.load("eb_dataset", "id", filter.toArray())) {
            // Datasets are merged in load order. When two datasets put different dimensions in the
            // same slot, the later dataset's dimension wins.
            dims.putAll(getUserDefinedDims(dataset.getLong("id")));
        }
        return dims;
    }

    /** 业务模型自定义维度中数据集包含的部分 */
    public static Map<String, Dimension> getCustomDimsByDataset(Long modelId, Long datasetId, Map<String, Dimension> customDimMap) {
        Map<String, Dimension> dims = new LinkedHashMap<>(16);
        // The modelId argument is not read. The result keeps only the slots the dataset defines
        // that also exist in customDimMap. Order follows the dataset, and each Dimension comes
        // from customDimMap.
        for (String key : getUserDefinedDims(datasetId).keySet()) {
            if (customDimMap.containsKey(key)) {
                dims.put(key, customDimMap.get(key));
            }
        }
        return dims;
    }

    /** 业务模型的自定义维度信息：number、shortnumber、controlkey(adj + 分录槽位) */
    public static DynamicInfoCollection buildCustomDimInfo(Long modelId, Long bizModelId) {
        DynamicInfoCollection info = new DynamicInfoCollection();
        for (Map.Entry<String, Dimension> dim : getCustomDimsByBizModel(modelId, bizModelId).entrySet()) {
            Map<String, Object> props = new HashMap<>(4);
            props.put("number", dim.getValue().getNumber());
            props.put("shortnumber", dim.getValue().getShortNumber());
            // For example, slot customdim3 gives controlkey adjcustomdim3. isDimMemberSame strips
            // the first three characters to get the slot back.
            props.put("controlkey", "adj" + dim.getKey());
            info.getValues().add(new DynamicInfoCollection.InfoObject(props));
        }
        return info;
    }

    /** 自定义维度信息中数据集包含的部分 */
    public static DynamicInfoCollection getRowCustomDimInfo(DynamicInfoCollection customDimInfo, Long modelId, Long datasetId) {
        List<String> dimNumbers = Arrays.asList(ModelCacheContext.getOrCreate(modelId).getDimensionNums(datasetId));
        DynamicInfoCollection rowInfo = new DynamicInfoCollection();
        for (DynamicInfoCollection.InfoObject in : customDimInfo.getValues()) {
            // Entries are matched by dimension number against the dataset's dimension list from
            // the model cache. The kept InfoObject instances are the same objects as in the input.
            if (dimNumbers.contains((String) in.getValueByPropName("number"))) {
                rowInfo.getValues().add(in);
            }
        }
        return rowInfo;
    }

    /** 分录的自定义维度字段按id换为其维度的完整成员 */
    public static void refactorDynamicObject(DynamicObject bill, List<String> entryEntityKeys, Map<String, Dimension> customDims) {
        for (DynamicObject row : bill.getDynamicObjectCollection("adjdetailentity")) {
            for (String key : entryEntityKeys) {
                long memberId = row.getLong(key + ".id");
                // Keys with no matching custom dimension, and fields whose id reads as 0, are left
                // untouched.
                if (customDims.containsKey(key) && memberId != 0L) {
                    // Each field loads its member with its own query, so the number of queries
                    // grows with rows times keys.
                    row.set(key, BusinessDataServiceHelper.loadSingle(customDims.get(key).getMemberModel(), "id,number,name",
                            new QFilter("id", "=", memberId).toArray()));
                }
            }
        }
    }

    /** 余额与明细行的科目、组织、期间一致，未启用新调整映射时行上已填的自定义维度成员也一致 */
    public static boolean isDimMemberSame(IBudgetBalance balance, CompareDataPojo row, DynamicInfoCollection customDimInfo, boolean isNewAdjustMapping) {
        // Account, org unit and period numbers from the balance must equal the row's. Any mismatch
        // ends the comparison.
        if (!balance.getAccount(false).getNumber().equals(row.getAccountNumber()) || !balance.getOrgUnit(false).getNumber().equals(row.getOrgnumber())
                || !balance.getPeriod(false).getNumber().equals(row.getPreiod())) {
            return false;
        }
        if (!isNewAdjustMapping) {
            for (DynamicInfoCollection.InfoObject in : customDimInfo.getValues()) {
                // The controlkey minus its adj prefix is the slot name that the row's custom
                // member map is keyed by.
                String customMember = row.getCustomdimMap().get(((String) in.getValueByPropName("controlkey")).substring(3));
                Member member = balance.getMember(true, (String) in.getValueByPropName("number"));
                // An empty slot on the row, or a balance with no member for that dimension, counts
                // as a match. Only two differing member numbers fail.
                if (StringUtils.isNotEmpty(customMember) && member != null && !customMember.equals(member.getNumber())) {
                    return false;
                }
            }
        }
        return true;
    }

    /** 审计维度成员id */
    public static Long getAuditTrailId(Long modelId, String auditTrailNumber) {
        Member member = ModelCacheContext.getOrCreate(modelId).getMember(SysDimensionEnum.AuditTrail.getNumber(), null, auditTrailNumber);
        // An unknown audit trail number gives 0 rather than null.
        return member == null ? 0L : member.getId();
    }

    /** cube中与维度成员匹配的数据合计；根成员匹配维度的全部成员 */
    public static BigDecimal queryCellData(Long modelId, Long datasetId, Map<String, String> dimMemberMap) {
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        String[] dimensionNums = cacheHelper.getDimensionNums(datasetId);
        // The same dimension order from the model cache builds both the dimension list and the
        // address.
        return ShrekOlapServiceHelper.queryData(cacheHelper.getModelobj(), Dataset.of(DatasetServiceHelper.loadDatasets(datasetId)),
                dimensionNums, getCellMeta(dimMemberMap, dimensionNums));
    }

    /** cube中与维度成员匹配的预占数据合计(审计维度取预占成员) */
    public static BigDecimal queryOccupationData(Long modelId, Long datasetId, Map<String, String> dimMemberMap) {
        // The map is copied so the caller's audit trail entry is not overwritten.
        Map<String, String> occupation = new HashMap<>(dimMemberMap);
        occupation.put(SysDimensionEnum.AuditTrail.getNumber(), BUDGET_OCCUPATION);
        return queryCellData(modelId, datasetId, occupation);
    }
}
