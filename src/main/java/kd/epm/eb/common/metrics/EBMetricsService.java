/*
 * Reports business metrics by writing one info log line per call, through a single shared
 * instance.
 */
package kd.epm.eb.common.metrics;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 业务度量：每次上报记一行日志
 */
public class EBMetricsService {

    private static final Log log = LogFactory.getLog(EBMetricsService.class);

    private static final EBMetricsService INSTANCE = new EBMetricsService();

    public static EBMetricsService getInstance() {
        return INSTANCE;
    }

    public void bizMetrics(String appnum, BizMetricsTypeEnum type, BizMetricsLabel label, long cost) {
        // cost is logged in milliseconds, as returned by MetricsTimer.cost.
        log.info("bizMetrics app={}, type={}, {}, cost={}ms", appnum, type, label, cost);
    }
}
