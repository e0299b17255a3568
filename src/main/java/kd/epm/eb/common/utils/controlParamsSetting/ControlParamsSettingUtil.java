/*
 * Reads control parameter values for a model from eb_controlparam and turns them into flags,
 * member numbers and lists. Every public method calls getParam with a parameter number. Methods
 * keyed by bill type pass a null business model, and methods keyed by business model pass a null
 * bill type; getParam treats a null argument as matching any row.
 */
package kd.epm.eb.common.utils.controlParamsSetting;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * 控制参数设置(eb_controlparam)：按体系、单据类型、业务模型取参数值；单据类型或业务模型为空的参数适用于全部
 */
public class ControlParamsSettingUtil {

    private static final String ENTITY_CONTROL_PARAM = "eb_controlparam";

    /** 是否启用扣减单据(提交时以调整数作为预算审核金额) */
    public static boolean isOpenReduceBill(Long modelId, String billType) {
        // The raw value goes to Convert.toBool with false as the fallback; the other flag methods
        // follow the same pattern.
        return Convert.toBool(getParam(modelId, billType, null, "isopenreducebill"), false);
    }

    /** 调整数据写入的审计维度成员 */
    public static String getAuditTrail(Long modelId, String billType, boolean isEbOrBgModel) {
        String auditTrail = getParam(modelId, billType, null, "audittrail");
        // An absent or empty value falls back to the member EntityInput.
        return StringUtils.isEmpty(auditTrail) ? "EntityInput" : auditTrail;
    }

    /** 查询余额时的审计维度成员 */
    public static String getAuditTrailShow(Long modelId, String billType, boolean isEbOrBgModel) {
        String auditTrail = getParam(modelId, billType, null, "audittrailshow");
        // An absent or empty value falls back to AuditTrail, the dimension's own number.
        return StringUtils.isEmpty(auditTrail) ? SysDimensionEnum.AuditTrail.getNumber() : auditTrail;
    }

    public static boolean isNewAdjustMapping(Long modelId, Long bizModelId) {
        return Convert.toBool(getParam(modelId, null, bizModelId, "isnewadjustmapping"), false);
    }

    public static boolean isAdjustByMapping(Long modelId, Long bizModelId) {
        return Convert.toBool(getParam(modelId, null, bizModelId, "isadjustbymapping"), false);
    }

    /** 已选的调整映射维度，逗号分隔 */
    public static List<String> getAdjustDimensions(Long modelId, Long bizModelId) {
        List<String> dimensions = new ArrayList<>(16);
        String value = getParam(modelId, null, bizModelId, "adjustdimensions");
        // Blank items are dropped and the rest trimmed. Example: Account, Entity,, gives [Account,
        // Entity].
        for (String dimension : value == null ? new String[0] : value.split(",")) {
            if (!dimension.trim().isEmpty()) {
                dimensions.add(dimension.trim());
            }
        }
        return dimensions;
    }

    public static boolean isAdjustInternalCompany(Long modelId, String billType) {
        return Convert.toBool(getParam(modelId, billType, null, "isadjustinternalcompany"), false);
    }

    public static boolean isShowBudgetBalance(Long modelId, String billType, boolean isBgModel) {
        return Convert.toBool(getParam(modelId, billType, null, "isshowbudgetbalance"), false);
    }

    public static boolean isShowLimitBalance(Long modelId, String billType, boolean isBgModel) {
        return Convert.toBool(getParam(modelId, billType, null, "isshowlimitbalance"), false);
    }

    private static String getParam(Long modelId, String billType, Long bizModelId, String number) {
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("number", "=", number));
        for (DynamicObject param : QueryServiceHelper.query(ENTITY_CONTROL_PARAM, "billtype,businessmodel,value", filter.toArray())) {
            String paramBillType = param.getString("billtype");
            long paramBizModelId = param.getLong("businessmodel");
            // A row matches when its bill type is empty or equal, or when the caller passed no
            // bill type. The same holds for the business model, where an id of null or 0 counts as
            // empty.
            if ((StringUtils.isEmpty(paramBillType) || billType == null || paramBillType.equals(billType))
                    && (IDUtils.isNull(paramBizModelId) || bizModelId == null || paramBizModelId == bizModelId)) {
                // The first matching row in query order wins, so a row for all bill types can be
                // returned before one for the requested type. Example: rows (empty, true) and
                // (adjust, false) queried for adjust give true if the empty row comes first.
                return param.getString("value");
            }
        }
        // Null when no row matches; callers supply their own defaults.
        return null;
    }
}
