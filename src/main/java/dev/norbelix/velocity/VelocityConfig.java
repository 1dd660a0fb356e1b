/*
 * Reads settings from config.yml in a data directory, copying a bundled default there when the
 * file is absent, and flattens it into a map of dotted keys. Instances come only from load. Each
 * accessor reads that map and falls back to a fixed default when a key is missing.
 * databaseSettings picks MySQL or a SQLite file in the same directory.
 */
package dev.norbelix.velocity;

import dev.norbelix.storage.DatabaseSettings;
import dev.norbelix.storage.DatabaseType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public final class VelocityConfig {

    private final Path dataDirectory;
    private final Map<String, String> values;

    private VelocityConfig(Path dataDirectory, Map<String, String> values) {
        this.dataDirectory = dataDirectory;
        this.values = values;
    }

    /**
     * The directory is created first so the copy can succeed. If no bundled resource exists, no
     * file is written and reading it then throws an IOException.
     */
    public static VelocityConfig load(Path dataDirectory) throws IOException {
        Files.createDirectories(dataDirectory);
        Path config = dataDirectory.resolve("config.yml");
        if (Files.notExists(config)) {
            try (InputStream input = VelocityConfig.class.getClassLoader().getResourceAsStream("config.yml")) {
                if (input != null) Files.copy(input, config);
            }
        }
        return new VelocityConfig(dataDirectory, parse(config));
    }

    public String prefix() { return get("prefix", "[NorbeLix]"); }
    public String appealDiscord() { return get("appeal-discord", "https://discord.example.com"); }

    public DatabaseSettings databaseSettings() {
        // Any type other than MYSQL ends in the SQLite branch below.
        DatabaseType type = DatabaseType.from(get("database.type", "sqlite"));
        if (type == DatabaseType.MYSQL) {
            return new DatabaseSettings(DatabaseType.MYSQL, null,
                    get("database.host", "localhost"),
                    Integer.parseInt(get("database.port", "3306")),
                    get("database.database", "norbelix"),
                    get("database.username", "root"),
                    get("database.password", "password"),
                    Integer.parseInt(get("database.pool-size", "10")));
        }
        return DatabaseSettings.sqlite(dataDirectory.resolve("norbelix.db"));
    }

    public String redisUrl() { return get("redis.url", ""); }

    private String get(String key, String fallback) {
        return values.getOrDefault(key, fallback);
    }

    // Minimal YAML reader: a top-level key without a value opens a section,
    // indented keys below it are stored as "section.key".
    private static Map<String, String> parse(Path path) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        String section = "";
        for (String rawLine : Files.readAllLines(path)) {
            String line = rawLine.stripTrailing();
            if (line.isBlank() || line.stripLeading().startsWith("#")) continue;
            // Indentation is counted on the raw line, so each tab or space counts as one
            // character.
            int indent = rawLine.length() - rawLine.stripLeading().length();
            String trimmed = line.strip();
            if (!trimmed.contains(":")) continue;
            String[] split = trimmed.split(":", 2);
            String key = split[0].trim();
            // A trailing " # comment" is dropped, then every double quote is removed, not only
            // surrounding ones.
            String value = split[1].replaceFirst("\\s+#[^\"]*$", "").trim().replace("\"", "");
            // For example, "database:" opens a section, so an indented "host: x" below it is
            // stored as "database.host". A top-level key that has a value does not close the
            // section.
            if (indent == 0 && value.isBlank()) {
                section = key;
            } else if (indent > 0 && !section.isBlank()) {
                values.put(section + "." + key, value);
            } else {
                values.put(key, value);
            }
        }
        return values;
    }
}
