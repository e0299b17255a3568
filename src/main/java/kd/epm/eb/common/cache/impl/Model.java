/*
 * Holds a model's id and report type, read from a data row.
 */
package kd.epm.eb.common.cache.impl;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 体系(模型)
 */
public class Model {

    private Long id;

    private String reportType;

    public Model(DynamicObject row) {
        this.id = row.getLong("id");
        this.reportType = row.getString("reporttype");
    }

    public Long getId() {
        return id;
    }

    public String getReportType() {
        return reportType;
    }

    public boolean isModelByEB() {
        // Compares against the constant first, so a null report type gives false, as does any
        // value other than exactly EB.
        return "EB".equals(reportType);
    }
}
