/*
 * Immutable report on a target player with reporter, status, handler, close reason and server,
 * world and location fields.
 */
package dev.norbelix.model;

import java.util.UUID;

public record Report(long id, UUID targetUuid, String targetName, UUID reporterUuid, String reporterName, String reason, ReportStatus status, long createdAt, long updatedAt, UUID handlerUuid, String handlerName, String closeReason, String serverName, String worldName, String location) {
}
