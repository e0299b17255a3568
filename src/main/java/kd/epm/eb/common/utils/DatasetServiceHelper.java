/*
 * Loads a dataset row by id, with its model, business model and dimension entries; the model cache
 * reads dataset dimensions from these entries.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DatasetServiceHelper {

    /** 数据集，含维度分录(dimentry，按cube中的维度顺序) */
    public static DynamicObject loadDatasets(Long datasetId) {
        return BusinessDataServiceHelper.loadSingle("eb_dataset", "id,number,model,businessmodel,dimentry.dimension",
                new QFilter("id", "=", datasetId).toArray());
    }
}
