/*
 * Reads model data for one model: the model itself, a dataset's dimension numbers and views, and
 * members looked up by id, by number or as the root of a dimension.
 */
package kd.epm.eb.common.cache;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/**
 * 模型缓存：体系、数据集维度、维度视图与成员
 */
public interface IModelCacheHelper {

    Model getModelobj();

    /** 数据集的维度编码，按cube中的维度顺序 */
    String[] getDimensionNums(Long datasetId);

    /** 数据集中维度的视图；数据集没有该维度时为null */
    Long getViewByDataSetAndDimNumber(Long datasetId, String dimNumber);

    /**
     * The two overloads find a member either by its id or by its number within the dimension.
     */
    Member getMember(String dimNumber, Long viewId, Long memberId);

    Member getMember(String dimNumber, Long viewId, String memberNumber);

    Member getRootMember(String dimNumber, Long viewId);
}
