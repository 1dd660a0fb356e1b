/*
 * Immutable log entry holding an action string, target and staff member, detail text and creation
 * time.
 */
package dev.norbelix.model;

import java.util.UUID;

public record ModerationLog(long id, String action, UUID targetUuid, String targetName, UUID staffUuid, String staffName, String detail, long createdAt) {
}
