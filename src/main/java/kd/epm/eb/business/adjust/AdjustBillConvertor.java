/*
 * Builds an AdjustBill value object from a stored adjustment bill record. Header members are read
 * once, and each detail entry becomes an AdjustBillDetail carrying its row index, member
 * references, dataset and custom dimension members. Member fields pass through toMember, so an
 * empty reference field stays null on the result. Custom dimension slots come from the dataset of
 * each row's account, and are loaded once per dataset and reused for later rows of that dataset.
 */
package kd.epm.eb.business.adjust;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillDetail;
import kd.epm.eb.common.adjust.CustomDim;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;

/**
 * 调整单数据包转换为调整单对象
 */
public class AdjustBillConvertor {

    public static AdjustBill dynamic2AdjustBill(DynamicObject bill, boolean isAll) {
        Long modelId = bill.getLong("model.id");
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        AdjustBill adjustBill = new AdjustBill();
        adjustBill.setBillNumber(bill.getString("billno"));
        adjustBill.setBillType(bill.getString("billtype"));
        adjustBill.setModel(cacheHelper.getModelobj());
        adjustBill.setBizModelId(bill.getLong("bizmodel.id"));
        adjustBill.setDataType(toMember(bill.getDynamicObject("datatype")));
        adjustBill.setChangeType(toMember(bill.getDynamicObject("changetype")));
        adjustBill.setVersion(toMember(bill.getDynamicObject("version")));
        adjustBill.setCurrency(toMember(bill.getDynamicObject("currency")));
        // 审核时审计维度按id回写
        Object auditTrail = bill.get("audittrail");
        // The audit trail field can hold either a loaded record or only an id. In the id case the
        // member is resolved through the model cache.
        adjustBill.setAuditTrail(auditTrail instanceof DynamicObject ? toMember((DynamicObject) auditTrail)
                : cacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(), null, bill.getLong("audittrail")));

        DynamicObjectCollection rows = bill.getDynamicObjectCollection("adjdetailentity");
        // 数据集 -> 其自定义维度，同一数据集只读取一次
        Map<Long, Map<String, Dimension>> datasetDims = new HashMap<>(4);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            AdjustBillDetail detail = new AdjustBillDetail();
            // The row index is the entry's position, starting at 0. getRowBudgetData reports its
            // figures against this index.
            detail.setRowIndex(i);
            detail.setBudgetPeriod(toMember(row.getDynamicObject("budgetperiod")));
            detail.setEntity(toMember(row.getDynamicObject("entity")));
            detail.setAccount(toMember(row.getDynamicObject("account")));
            detail.setMetric(toMember(row.getDynamicObject("metric")));
            detail.setIc(toMember(row.getDynamicObject("internalcompany")));
            // The dataset is looked up from the account id with one query per row. An unknown
            // account gives a null dataset id, and that null also becomes the key in the dimension
            // cache.
            Long datasetId = AdjustHelper.getDatasetId(row.getLong("account.id"));
            detail.setDatasetId(datasetId);
            List<CustomDim> customDimList = new ArrayList<>(16);
            for (Map.Entry<String, Dimension> dim : datasetDims.computeIfAbsent(datasetId, AdjustHelper::getUserDefinedDims).entrySet()) {
                DynamicObject member = row.getDynamicObject(dim.getKey());
                // An empty slot takes the dimension's none member, so every custom dimension of
                // the dataset appears in the list, in the dataset's order. These pairs later feed
                // both the grouping keys and the cube addresses.
                customDimList.add(new CustomDim(dim.getValue().getNumber(), member == null ? dim.getValue().getNoneNumber() : member.getString("number")));
            }
            detail.setCustomDimList(customDimList);
            detail.setAdjustData(row.getBigDecimal("adjustdata"));
            adjustBill.getDetailList().add(detail);
        }
        return adjustBill;
    }

    private static Member toMember(DynamicObject member) {
        // Only id, number and name are copied, and a null record gives null.
        return member == null ? null : new Member(member.getLong("id"), member.getString("number"), member.getString("name"));
    }
}
