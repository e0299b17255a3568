/*
 * isNotNull is true only for an id that is neither null nor zero.
 */
package kd.epm.eb.common.utils;

/**
 * id判空：null或0视为空
 */
public class IDUtils {

    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }
}
