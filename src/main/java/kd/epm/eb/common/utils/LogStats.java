/*
 * Builds a timing line in which each addInfo appends the step name and the milliseconds since
 * creation.
 */
package kd.epm.eb.common.utils;

/**
 * 耗时日志：按步骤记录距创建时的毫秒数
 */
public class LogStats {

    private final long start = System.currentTimeMillis();

    private final StringBuilder info;

    public LogStats(String prefix) {
        this.info = new StringBuilder(prefix);
    }

    public void addInfo(String step) {
        // Times count from the start, not from the previous step. Example: steps at 12 and 30 ms
        // give load=12ms;save=30ms; after the prefix.
        info.append(step).append('=').append(System.currentTimeMillis() - start).append("ms;");
    }

    @Override
    public String toString() {
        return info.toString();
    }
}
