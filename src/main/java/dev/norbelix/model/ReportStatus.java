/*
 * States a report can take: open, claimed, closed or denied.
 */
package dev.norbelix.model;

public enum ReportStatus {
    OPEN,
    CLAIMED,
    CLOSED,
    DENIED
}
