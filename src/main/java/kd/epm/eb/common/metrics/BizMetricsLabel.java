/*
 * Labels a metrics entry with a bill id and a model id, both kept as strings.
 */
package kd.epm.eb.common.metrics;

/**
 * 业务度量标签：单据与体系
 */
public class BizMetricsLabel {

    private final String billId;

    private final String modelId;

    public BizMetricsLabel(String billId, String modelId) {
        this.billId = billId;
        this.modelId = modelId;
    }

    @Override
    public String toString() {
        // Appears as billId=..., modelId=... in the metrics log line.
        return "billId=" + billId + ", modelId=" + modelId;
    }
}
