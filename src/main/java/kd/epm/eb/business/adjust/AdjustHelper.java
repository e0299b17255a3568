package kd.epm.eb.business.adjust;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.business.adjust.service.OverallAdjustBillService;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;

/**
 * 调整单公共方法
 */
public class AdjustHelper {

    private static final IAdjustBillService OVERALL_SERVICE = new OverallAdjustBillService();

    public static IAdjustBillService getInstance(AdjustBillEnum type) {
        return OVERALL_SERVICE;
    }

    /** 科目所属数据集 */
    public static Long getDatasetId(Long accountId) {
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
        return hasICDatasets.computeIfAbsent(datasetId, id -> isHasInternalCompany(modelId, id));
    }

    /** 单元格地址：按cube中的维度顺序排列的成员编码 */
    public static String[] getCellMeta(Map<String, String> dimMemberMap, String[] dimensionNums) {
        String[] metas = new String[dimensionNums.length];
        for (int i = 0; i < dimensionNums.length; i++) {
            metas[i] = dimMemberMap.get(dimensionNums[i]);
        }
        return metas;
    }

    /** 数据集的自定义维度：分录槽位(customdimN) -> 维度，按cube中的维度顺序 */
    static Map<String, Dimension> getUserDefinedDims(Long datasetId) {
        Map<String, Dimension> dims = new LinkedHashMap<>(16);
        for (DynamicObject dimEntry : DatasetServiceHelper.loadDatasets(datasetId).getDynamicObjectCollection("dimentry")) {
            Dimension dim = new Dimension(dimEntry.getDynamicObject("dimension"));
            if (dim.getDseq() >= 1 && dim.getDseq() <= 50) {
                dims.put("customdim" + dim.getDseq(), dim);
            }
        }
        return dims;
    }
}
