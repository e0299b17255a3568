/*
 * Classifies a model by its report type, read from the model cache. isEbOrBgModel accepts EB or
 * BG, and isBGModel accepts only BG.
 */
package kd.epm.eb.model.utils;

import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * 体系类型：按体系的报表类型(EB、BG)判断
 */
public class ModelUtil {

    public static boolean isEbOrBgModel(Long modelId) {
        String reportType = ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();
        return "EB".equals(reportType) || "BG".equals(reportType);
    }

    public static boolean isBGModel(Long modelId) {
        return "BG".equals(ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType());
    }
}
