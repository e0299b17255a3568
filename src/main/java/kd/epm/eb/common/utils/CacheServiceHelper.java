/*
 * Reads member mappings for one model and business model into nested maps keyed by dimension
 * number.
 */
package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class CacheServiceHelper {

    /**
     * 维度成员映射(eb_membermapping)
     * @return 维度编码 -> 叶子成员id -> 映射到的汇总成员id
     */
    public static Map<String, Map<Long, Long>> queryCacheNotLeafMemberMapping(Long modelId, Long bizModelId) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId).and("businessmodel", "=", bizModelId);
        Map<String, Map<Long, Long>> mapping = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_membermapping", "dimension.number,member,mappedmember", qfBuilder.toArray())) {
            // Groups rows by dimension number; a second row for the same member in a dimension
            // overwrites the first. Example: rows (Account, 11, 20) and (Account, 12, 20) give
            // Account -> {11=20, 12=20}.
            mapping.computeIfAbsent(row.getString("dimension.number"), k -> new HashMap<>(16)).put(row.getLong("member"), row.getLong("mappedmember"));
        }
        return mapping;
    }
}
