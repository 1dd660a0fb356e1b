/*
 * Immutable note a staff member wrote about a target player, with server name and creation time.
 */
package dev.norbelix.model;

import java.util.UUID;

public record PlayerNote(long id, UUID targetUuid, String targetName, UUID staffUuid, String staffName, String note, String serverName, long createdAt) {
}
