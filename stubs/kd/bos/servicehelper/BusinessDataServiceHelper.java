// Stand-in for the host platform's business data service: whole rows from the in-memory store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** The stand-in loads every field of a row, whatever fields are named. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.query(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }
}
