// Stand-in for the OLAP server client's id codes: the codes a save takes, opaque here.
package kd.epm.eb.common.shrek.util;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.utils.LogStats;

public class ShrekIdCodeUtils {

    public static Map<String, Long> getDefaultIdCodes(LogStats stats) {
        stats.addInfo("getDefaultIdCodes");
        return new HashMap<>(0);
    }
}
