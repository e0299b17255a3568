/*
 * Measures wall-clock milliseconds since the timer was created.
 */
package kd.epm.eb.common.metrics;

/**
 * 计时器：创建后经过的毫秒数
 */
public class MetricsTimer {

    private final long start = System.currentTimeMillis();

    public long cost() {
        return System.currentTimeMillis() - start;
    }
}
