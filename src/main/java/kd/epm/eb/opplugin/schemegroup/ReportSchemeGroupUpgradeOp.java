/*
 * Once the operation's transaction ends, deletes the RPT_SCHEME_GROUP_UPGRADE update record and
 * then runs the report scheme group upgrade service, in that order.
 */
package kd.epm.eb.opplugin.schemegroup;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.epm.eb.business.upgrade.ReportSchemeGroupUpgradeService;
import kd.epm.eb.common.utils.UpdateRecordHelper;

public class ReportSchemeGroupUpgradeOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        UpdateRecordHelper.delRecord("RPT_SCHEME_GROUP_UPGRADE");
        ReportSchemeGroupUpgradeService.getInstance().upgrade();
    }
}
