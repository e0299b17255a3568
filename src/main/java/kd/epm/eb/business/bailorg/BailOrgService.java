/*
 * Finds each entity's default bail org within one model with a single query on eb_bailorg. The
 * query filters by model, the given entity numbers and the default flag, and the result maps each
 * entity number to a bail org id.
 */
package kd.epm.eb.business.bailorg;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 托管组织(eb_bailorg)
 */
public class BailOrgService {

    /**
     * One stateless instance is shared by all callers.
     */
    private static final BailOrgService INSTANCE = new BailOrgService();

    public static BailOrgService getInstance() {
        return INSTANCE;
    }

    /**
     * 组织的默认托管组织
     * @return 组织编码 -> 默认托管组织id；没有默认托管组织的组织不在其中
     */
    public Map<String, Long> getDefaultBailOrgIds(Long modelId, Set<String> entityNumbers) {
        QFilter filter = new QFilter("model", "=", modelId)
                .and(new QFilter("entity.number", "in", entityNumbers))
                .and(new QFilter("isdefault", "=", true));
        Map<String, Long> bailOrgIds = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_bailorg", "entity.number,bailorg", filter.toArray())) {
            // If several default rows exist for one entity, the last row returned wins.
            bailOrgIds.put(row.getString("entity.number"), row.getLong("bailorg"));
        }
        return bailOrgIds;
    }
}
