/*
 * Immutable punishment record whose expiry time may be null and is checked against a clock value
 * the caller passes in.
 */
package dev.norbelix.model;

import java.util.UUID;

public record Punishment(long id, PunishmentType type, UUID targetUuid, String targetName, UUID staffUuid, String staffName, String reason, long createdAt, Long expiresAt, boolean active, String serverName, String evidenceUrl, String ipAddress) {
    /**
     * A null expiresAt never expires, and the check is inclusive, so expiresAt equal to nowMillis
     * already counts as expired.
     */
    public boolean isExpired(long nowMillis) {
        return expiresAt != null && expiresAt <= nowMillis;
    }
}
