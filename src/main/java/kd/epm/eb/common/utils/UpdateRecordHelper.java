/*
 * Marks one-time upgrades as done by storing a record whose number is the upgrade key. A caller
 * checks isExistRecord, runs its work, then calls addRecord.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 升级记录：一个编码一条记录，记录存在表示该升级已执行
 */
public class UpdateRecordHelper {

    private static final String ENTITY_UPDATE_RECORD = "eb_updaterecord";

    public static boolean isExistRecord(String key) {
        return QueryServiceHelper.exists(ENTITY_UPDATE_RECORD, new QFilter("number", "=", key).toArray());
    }

    public static void addRecord(String key) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY_UPDATE_RECORD);
        record.set("number", key);
        // Saves a new record on every call; callers such as the scheme group upgrade check
        // isExistRecord first.
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    public static void delRecord(String key) {
        // Removes every record with this key, so the upgrade it gates runs again on its next call.
        DeleteServiceHelper.delete(ENTITY_UPDATE_RECORD, new QFilter("number", "=", key).toArray());
    }
}
