/*
 * Save plugin for report scheme groups: it has the parent and sequence fields loaded, then, before
 * the save transaction, gives each new group the next sequence under its parent and sets status C
 * on every saved group. The stored maximum per parent comes from a query on eb_rptscheme_group.
 */
package kd.epm.eb.opplugin.schemegroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;

/***
 * 报表方案组保存操作
 */
public class ReportSchemeGroupSaveOp extends AbstractOperationServicePlugIn {
    private static final String ENTITY_RPTSCHEME_GROUP = "eb_rptscheme_group";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds parent and sequence to the loaded fields so the later step can read parent.id and
        // write sequence.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("parent");
        fieldKeys.add("sequence");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Last sequence given in this batch under each parent; the stored maximum is read once
        // per parent.
        Map<Long, Integer> batchSeqs = new HashMap<>(4);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Only entities without an id, that is new ones, get a sequence; existing groups keep
            // theirs.
            if (IDUtils.isNull(dataEntity.getLong("id"))) {//如果新增
                Long parentId = dataEntity.getLong("parent.id");
                int seq;
                // Next slot under the same parent: siblings at 1, 2 and 5 give 6; no siblings
                // gives 1. A second new sibling in the same batch gives 7.
                seq = (batchSeqs.containsKey(parentId) ? batchSeqs.get(parentId) : getMaxSequenceUnderParent(parentId)) + 1;
                batchSeqs.put(parentId, seq);
                dataEntity.set("sequence", seq);
            }

            // Runs for new and existing groups alike.
            dataEntity.set("status", "C");
        }
    }

    /**
     * Sorts this parent's groups by sequence descending and reads the first row; returns 0 when
     * there are no rows.
     */
    private int getMaxSequenceUnderParent(Long parentId) {
        QFilter parentFilter = new QFilter("parent", "=", parentId);
        DynamicObjectCollection results = QueryServiceHelper.query(ENTITY_RPTSCHEME_GROUP,
                "sequence", parentFilter.toArray(), "sequence desc");
        if (CollectionUtils.isNotEmpty(results)) {
            String strSeq = results.iterator().next().getString("sequence");
            // A null or empty value counts as 0, so the next slot becomes 1.
            return ((strSeq != null && !strSeq.isEmpty())) ? Integer.parseInt(strSeq) : 0;
        }
        return 0;
    }
}
