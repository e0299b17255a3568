// Stand-in for the host platform's save service: stores the rows, giving new rows (id 0) the next id.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DataStore.save(dataEntity);
        }
        return dataEntities;
    }
}
