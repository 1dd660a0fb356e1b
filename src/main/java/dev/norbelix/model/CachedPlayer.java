/*
 * Immutable value pairing a player's UUID and name with a last-seen timestamp.
 */
package dev.norbelix.model;

import java.util.UUID;

public record CachedPlayer(UUID uuid, String name, long lastSeen) {
}
