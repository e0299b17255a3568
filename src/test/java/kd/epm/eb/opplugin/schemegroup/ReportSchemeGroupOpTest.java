/*
 * Runs the save and upgrade operations of eb_rptscheme_group through OperationServiceHelper on the
 * groups that example/schemegroup.json puts in the store before each test. After each operation,
 * the test reloads the groups by id so that it checks what was stored, not what was set on the
 * objects passed in. The helpers load a group by id, build an unsaved group numbered GNEW under a
 * given parent, and pass any number of groups to one operation call.
 */
package kd.epm.eb.opplugin.schemegroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.ScenarioRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.common.utils.UpdateRecordHelper;

class ReportSchemeGroupOpTest {

    private static final String GROUP = "eb_rptscheme_group";

    @BeforeEach
    void loadExample() throws Exception {
        ScenarioRunner.load("example/schemegroup.json");
    }

    private static DynamicObject group(long id) {
        return BusinessDataServiceHelper.loadSingle(GROUP, "*", new QFilter("id", "=", id).toArray());
    }

    private static DynamicObject newGroup(Long parentId) {
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject(GROUP);
        group.set("number", "GNEW");
        // A null parent id leaves the parent empty instead of loading a group with that id.
        group.set("parent", parentId == null ? null : group(parentId));
        return group;
    }

    private static OperationResult operate(String operationKey, DynamicObject... groups) {
        return OperationServiceHelper.executeOperate(operationKey, GROUP, groups);
    }

    @Test
    void saveGivesNewGroupTheNextSequenceAndKeepsAnExistingOne() {
        DynamicObject created = newGroup(1L);
        // A new group under group 1 and the existing group 12 are saved in one call, so that one
        // operation has to handle a group without a sequence and a group that already has one.
        assertTrue(operate("save", created, group(12)).isSuccess());

        // The test relies on save writing the new id back onto created, since that id is the only
        // way to find the stored row again.
        DynamicObject saved = group(created.getLong("id"));
        assertEquals(6L, saved.getLong("sequence"));
        assertEquals("C", saved.getString("status"));
        // Group 12 keeps its stored 2, so save does not renumber an existing group, while the new
        // group gets 6.
        assertEquals(2L, group(12).getLong("sequence"));
        assertEquals("C", group(12).getString("status"));
    }

    @Test
    void newGroupWithoutSiblingsGetsOne() {
        // Group 13 is the parent here, which the test name says has no other children, so the
        // first sequence given is 1.
        DynamicObject created = newGroup(13L);
        assertTrue(operate("save", created).isSuccess());
        assertEquals(1L, group(created.getLong("id")).getLong("sequence"));
    }

    @Test
    void upgradeGivesGroupsWithoutSequenceTheNextOneAndRecordsIt() {
        // upgrade is passed no groups, so it works on stored groups without a sequence, such as
        // group 14. It gives group 14 the next sequence, 6, and leaves the record
        // RPT_SCHEME_GROUP_UPGRADE, which the next assertion checks.
        assertTrue(operate("upgrade").isSuccess());
        assertEquals(6L, group(14).getLong("sequence"));
        assertTrue(UpdateRecordHelper.isExistRecord("RPT_SCHEME_GROUP_UPGRADE"));
    }
}
