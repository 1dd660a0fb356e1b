/*
 * Immutable value tying a player's UUID and name to an IP address and last-seen timestamp.
 */
package dev.norbelix.model;

import java.util.UUID;

public record IpAccount(UUID uuid, String name, String ipAddress, long lastSeen) {
}
