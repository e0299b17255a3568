/*
 * Audit events for OLAP writes; Adjust is the only event declared.
 */
package kd.epm.eb.common.elasticsearch;

/**
 * OLAP写数的审计事件
 */
public enum OlapDataAuditEventEnum {
    Adjust
}
