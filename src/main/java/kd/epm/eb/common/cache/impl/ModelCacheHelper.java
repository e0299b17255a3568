/*
 * Answers model cache requests for one model by querying the database on every call; nothing
 * loaded is kept between calls. Dataset questions go through DatasetServiceHelper.loadDatasets and
 * walk its dimension entries. Member lookups go through loadMember, which first finds the
 * dimension to learn which entity holds its members and then queries that entity.
 */
package kd.epm.eb.common.cache.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;

/**
 * 一个体系的模型缓存，取数时读取体系、维度、数据集与成员数据。维度在数据集中的视图即该维度自身的成员树，
 * 视图id为维度id。
 */
public class ModelCacheHelper implements IModelCacheHelper {

    private final Long modelId;

    public ModelCacheHelper(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public Model getModelobj() {
        // Loads the model row on each call and wraps it in a new Model.
        return new Model(BusinessDataServiceHelper.loadSingle("epm_model", "id,number,reporttype", new QFilter("id", "=", modelId).toArray()));
    }

    @Override
    public String[] getDimensionNums(Long datasetId) {
        // Index i of the result matches entry i of dimentry, so the dataset's dimension order is
        // kept.
        DynamicObjectCollection dimEntry = DatasetServiceHelper.loadDatasets(datasetId).getDynamicObjectCollection("dimentry");
        String[] dimensionNums = new String[dimEntry.size()];
        for (int i = 0; i < dimensionNums.length; i++) {
            dimensionNums[i] = dimEntry.get(i).getString("dimension.number");
        }
        return dimensionNums;
    }

    @Override
    public Long getViewByDataSetAndDimNumber(Long datasetId, String dimNumber) {
        // Scans the entries in order and returns the first one whose dimension number matches; a
        // dimension absent from the dataset yields null.
        for (DynamicObject dim : DatasetServiceHelper.loadDatasets(datasetId).getDynamicObjectCollection("dimentry")) {
            if (dimNumber.equals(dim.getString("dimension.number"))) {
                return dim.getLong("dimension.id");
            }
        }
        return null;
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, Long memberId) {
        return loadMember(dimNumber, new QFilter("id", "=", memberId));
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, String memberNumber) {
        return loadMember(dimNumber, new QFilter("number", "=", memberNumber));
    }

    /** 根成员的编码即维度编码 */
    @Override
    public Member getRootMember(String dimNumber, Long viewId) {
        // Example: for dimension Account this looks up the Account member whose number is Account.
        return getMember(dimNumber, viewId, dimNumber);
    }

    private Member loadMember(String dimNumber, QFilter filter) {
        // Both queries are limited to this model, because dimension and member numbers are looked
        // up per model.
        QFilter dimFilter = new QFilter("model", "=", modelId).and(new QFilter("number", "=", dimNumber));
        DynamicObject dimension = BusinessDataServiceHelper.loadSingle("epm_dimension", "id,membermodel", dimFilter.toArray());
        if (dimension == null) {
            return null;
        }
        // The dimension row names the entity that stores its members, so this one method serves
        // every dimension.
        DynamicObject member = BusinessDataServiceHelper.loadSingle(dimension.getString("membermodel"), "id,number,name,dataset",
                filter.and(new QFilter("model", "=", modelId)).toArray());
        // Null when no member matches; a missing dimension has already returned null above.
        return member == null ? null : new Member(member);
    }
}
