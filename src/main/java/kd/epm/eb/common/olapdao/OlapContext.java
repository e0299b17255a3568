/*
 * Holds the save-data context for the current thread, so OLAP writes on that thread can read which
 * audit event they belong to.
 */
package kd.epm.eb.common.olapdao;

/**
 * 当前线程的OLAP写数上下文，写数时随数据记录
 */
public class OlapContext {

    private static final ThreadLocal<SaveDataContext> SAVE_DATA_CONTEXT = new ThreadLocal<>();

    public static void setSaveDataContext(SaveDataContext context) {
        SAVE_DATA_CONTEXT.set(context);
    }

    public static SaveDataContext getSaveDataContext() {
        // Returns null on a thread where no context was set.
        return SAVE_DATA_CONTEXT.get();
    }
}
