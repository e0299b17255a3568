/*
 * Turns loose setting values into booleans: a Boolean is returned as is, and any number other than
 * zero counts as true. Text "true" or "1" means true, and "false" or "0" means false, ignoring
 * case and outer spaces. Anything else, including null, falls back to the default.
 */
package kd.epm.eb.common.utils.convert;

/**
 * 类型转换
 */
public class Convert {

    /** true/false、1/0 与数字(非0为真)转为布尔，空值或无法识别时取默认值 */
    public static boolean toBool(Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        // Null becomes empty text, which matches neither word and so yields the default. For
        // example "yes" gives the default, 2.5 gives true and 0.0 gives false.
        String text = value == null ? "" : value.toString().trim();
        if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
            return true;
        }
        return "false".equalsIgnoreCase(text) || "0".equals(text) ? false : defaultValue;
    }
}
