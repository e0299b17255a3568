/*
 * Reads an integer system parameter from eb_bgparam by its number. A missing or empty value falls
 * back to the default, and the result is then clamped to the given range.
 */
package kd.epm.eb.common.utils.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 系统参数(eb_bgparam)
 */
public class BgParamUtils {

    /** 整数参数，限制在[min, max]内；未设置时取默认值 */
    public static int loadIntParam(String key, int defaultValue, int min, int max) {
        DynamicObject param = BusinessDataServiceHelper.loadSingle("eb_bgparam", "number,value", new QFilter("number", "=", key).toArray());
        String value = param == null ? null : param.getString("value");
        // Text that is not an integer makes Integer.parseInt throw NumberFormatException, and no
        // default is applied in that case.
        int intValue = StringUtils.isEmpty(value) ? defaultValue : Integer.parseInt(value.trim());
        // The default is clamped as well. With min 1 and max 100, a stored "0" gives 1 and "500"
        // gives 100.
        return Math.max(min, Math.min(max, intValue));
    }
}
