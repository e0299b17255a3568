/*
 * Gives every report scheme group whose sequence is zero a number after the largest sequence
 * already used under its parent, and does this once per database. The upgrade record keyed by
 * RECORD_KEY gates the work: upgrade checks for it first and adds it only after the changed groups
 * are saved, so a run that fails before that point is tried again on the next call.
 */
package kd.epm.eb.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.UpdateRecordHelper;

/**
 * 报表方案组升级：为没有序号的方案组补齐序号
 */
public class ReportSchemeGroupUpgradeService {

    private static final Log log = LogFactory.getLog(ReportSchemeGroupUpgradeService.class);

    private static final String RECORD_KEY = "RPT_SCHEME_GROUP_UPGRADE";

    private static final ReportSchemeGroupUpgradeService INSTANCE = new ReportSchemeGroupUpgradeService();

    public static ReportSchemeGroupUpgradeService getInstance() {
        return INSTANCE;
    }

    /**
     * Unless the upgrade record exists, each group without a sequence gets the next one under its
     * parent, in id order; then the record is added.
     */
    public void upgrade() {
        if (UpdateRecordHelper.isExistRecord(RECORD_KEY)) {
            log.info("upgrade skipped, record {} exists", RECORD_KEY);
            return;
        }
        // Loads all groups in one query with no filter; both passes below walk this same array.
        DynamicObject[] groups = BusinessDataServiceHelper.load("eb_rptscheme_group", "id,parent,sequence", null);
        // 各父级下的最大序号
        Map<Long, Long> maxSequence = new HashMap<>(16);
        for (DynamicObject group : groups) {
            // The first pass finds the largest sequence under each parent id. Zero sequences count
            // too, so a parent whose groups are all zero starts from 0.
            maxSequence.merge(group.getLong("parent.id"), group.getLong("sequence"), Math::max);
        }
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject group : groups) {
            if (group.getLong("sequence") == 0L) {
                // merge adds 1 to the stored maximum and returns the new value, so each zero group
                // takes the next free number. Example: a parent with sequences 3, 0, 0 has maximum
                // 3; the first zero group gets 4 and the second gets 5, in the order load returned
                // them.
                group.set("sequence", maxSequence.merge(group.getLong("parent.id"), 1L, Long::sum));
                changed.add(group);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        // Written after the save, so the record is never added when saving throws.
        UpdateRecordHelper.addRecord(RECORD_KEY);
        log.info("upgrade done, {} groups given a sequence", changed.size());
    }
}
