/*
 * Maps a configured storage name to a backend type.
 */
package dev.norbelix.storage;

import java.util.Locale;

public enum DatabaseType {
    SQLITE,
    MYSQL;

    /**
     * Matching ignores case, so "MySQL" or "MariaDB" give MYSQL; null or any other value falls
     * back to SQLITE.
     */
    public static DatabaseType from(String value) {
        if (value == null) {
            return SQLITE;
        }
        String normalized = value.toLowerCase(Locale.ROOT);
        if (normalized.equals("mysql") || normalized.equals("mariadb")) {
            return MYSQL;
        }
        return SQLITE;
    }
}
