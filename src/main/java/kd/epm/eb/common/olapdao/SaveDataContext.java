/*
 * Names the audit event for one OLAP write; the event is fixed when the context is built.
 */
package kd.epm.eb.common.olapdao;

import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;

/**
 * OLAP写数上下文：本次写数的审计事件
 */
public class SaveDataContext {

    private final OlapDataAuditEventEnum event;

    public SaveDataContext(OlapDataAuditEventEnum event) {
        this.event = event;
    }

    public OlapDataAuditEventEnum getEvent() {
        return event;
    }
}
