/*
 * Helpers for the adjust check. They build the cell key that ties detail rows to queried balances,
 * and collect each row's adjust or submitted amount under that key. They also test model
 * parameters and control dimensions, and format member, group and control-type text for messages.
 * getMemberMap turns a detail row into the same dimension map that
 * BgControlCallerImpl.queryBalance takes. Passing the result through getMemberKey on both sides
 * makes their keys equal.
 */
package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.impl.BgControlSetting;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 调整检查
 */
public class BudgetAdjustCheckUtils {

    /**
     * 维度成员标识：审计维度以外的维度成员按维度编码排序，如 Account@A01!!BudgetPeriod@FY2026.M01!!...
     */
    public static String getMemberKey(Map<String, String> dimMembers) {
        StringJoiner key = new StringJoiner("!!");
        // Copying into a TreeMap sorts by dimension number. This makes the key independent of the
        // input map's iteration order, so two maps with the same members always give the same key.
        new TreeMap<>(dimMembers).forEach((dimNumber, member) -> {
            // The audit-trail and billNumber entries are left out, so cells that differ only in
            // those entries share one key. For example, {Entity=E01, Account=A01, AuditTrail=X}
            // gives Account@A01!!Entity@E01.
            if (!SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber) && !"billNumber".equals(dimNumber)) {
                key.add(dimNumber + "@" + member);
            }
        });
        return key.toString();
    }

    /** 明细行的维度成员(不含审计维度) */
    public static Map<String, String> getMemberMap(CompareDataPojo row) {
        // The row's custom dimension map is copied first, so the system dimensions added below do
        // not change it.
        Map<String, String> members = new HashMap<>(row.getCustomdimMemberMap());
        members.put(SysDimensionEnum.Entity.getNumber(), row.getOrgnumber());
        members.put(SysDimensionEnum.Account.getNumber(), row.getAccountNumber());
        members.put(SysDimensionEnum.BudgetPeriod.getNumber(), row.getPreiod());
        members.put(SysDimensionEnum.DataType.getNumber(), row.getDatatypeNumber());
        members.put(SysDimensionEnum.ChangeType.getNumber(), row.getChangetypeNumber());
        members.put(SysDimensionEnum.Version.getNumber(), row.getVersionNumber());
        members.put(SysDimensionEnum.Currency.getNumber(), row.getCurrencyNumber());
        members.put(SysDimensionEnum.Metric.getNumber(), row.getMetricNumber());
        // InternalCompany is only added when the row has one. A row from a dataset without that
        // dimension then keeps the same key as the cube cells.
        if (row.getInternalCompanyNumber() != null) {
            members.put(SysDimensionEnum.InternalCompany.getNumber(), row.getInternalCompanyNumber());
        }
        return members;
    }

    /**
     * 按维度成员标识汇集各行的调整数("adjustValue")或预算审核金额("submitValue")
     */
    public static Map<String, BigDecimal> getAdjustValueMap(List<CompareDataPojo> rows, String valueType, String formType) {
        Map<String, BigDecimal> values = new HashMap<>(16);
        for (CompareDataPojo row : rows) {
            // Any valueType other than "submitValue" takes the adjustment. Rows with the same key
            // overwrite each other, so the last row's amount is kept, not a sum.
            values.put(getMemberKey(getMemberMap(row)), "submitValue".equals(valueType) ? row.getSubmitValue() : row.getAdjustdata());
        }
        return values;
    }

    /** 查询余额的审计维度成员为根成员，或与调整数据写入的成员相同 */
    public static boolean checkAuditTrailParamRelation(Long modelId, String formType) {
        // The EB/BG flag selects which parameter values ControlParamsSettingUtil returns.
        boolean isEbOrBgModel = ModelUtil.isEbOrBgModel(modelId);
        String auditTrailShow = ControlParamsSettingUtil.getAuditTrailShow(modelId, formType, isEbOrBgModel);
        // True when the audit-trail member shown for balances is the dimension's own number, that
        // is its root, or when it equals the member the adjustment is written to.
        return SysDimensionEnum.AuditTrail.getNumber().equals(auditTrailShow)
                || auditTrailShow.equals(ControlParamsSettingUtil.getAuditTrail(modelId, formType, isEbOrBgModel));
    }

    /** 业务模型存在不是控制维度的自定义维度 */
    public static boolean checkCustomDimExist(Long modelId, Long bizModelId) {
        List<String> controlDimensions = queryControlDimensions(modelId, bizModelId);
        // Any custom dimension of the business model that is not listed as a control dimension
        // makes this true. A business model without custom dimensions gives false.
        return AdjustHelper.getCustomDimsByBizModel(modelId, bizModelId).values().stream()
                .anyMatch(dim -> !controlDimensions.contains(dim.getNumber()));
    }

    /** 控制维度编码(eb_bgmcontroldimension) */
    public static List<String> queryControlDimensions(Long modelId, Long bizModelId) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId).and("businessmodel", "=", bizModelId);
        List<String> dimensions = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_bgmcontroldimension", "dimension.number", qfBuilder.toArray())) {
            dimensions.add(row.getString("dimension.number"));
        }
        return dimensions;
    }

    public static String showMemberName(Member member) {
        return member == null ? "" : member.getName();
    }

    public static String showGroupName(BgControlSetting setting) {
        // Both a missing setting and a missing group name give an empty string.
        return setting == null || setting.getGroupName() == null ? "" : setting.getGroupName();
    }

    public static String showCtrlSet(BgControlSetting setting) {
        // A setting that allows exceeding the budget gets the flexible-control label, and any
        // other setting gets the rigid-control label.
        return setting.isBeyond() ? ResManager.loadKDString("柔性控制", "BudgetAdjustCheckUtils_0", "epm-eb-business")
                : ResManager.loadKDString("刚性控制", "BudgetAdjustCheckUtils_1", "epm-eb-business");
    }
}
