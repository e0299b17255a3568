/*
 * Keeps a per-thread operation string that OLAP writes on the same thread can read; get returns
 * null until it is set on that thread.
 */
package kd.epm.eb.common.olapdao;

/**
 * 当前线程的OLAP写数来源(单据编号)，写数时随数据记录
 */
public class OlapTraceServiceHelper {

    private static final ThreadLocal<String> TRACE_OP_INFO = new ThreadLocal<>();

    public static void setTraceOpInfo(String opInfo) {
        TRACE_OP_INFO.set(opInfo);
    }

    public static String getTraceOpInfo() {
        return TRACE_OP_INFO.get();
    }
}
