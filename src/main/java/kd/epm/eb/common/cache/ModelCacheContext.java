/*
 * Keeps one model cache per model id for the life of the process.
 */
package kd.epm.eb.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.cache.impl.ModelCacheHelper;

/**
 * 按体系取模型缓存，每个体系一个
 */
public class ModelCacheContext {

    private static final Map<Long, IModelCacheHelper> CACHES = new ConcurrentHashMap<>(16);

    public static IModelCacheHelper getOrCreate(Long modelId) {
        // computeIfAbsent builds a ModelCacheHelper only on the first request for an id.
        // ConcurrentHashMap rejects a null key, so a null modelId throws.
        return CACHES.computeIfAbsent(modelId, ModelCacheHelper::new);
    }
}
