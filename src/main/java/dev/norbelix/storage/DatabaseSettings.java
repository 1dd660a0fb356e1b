/*
 * Connection settings for SQLite or MySQL/MariaDB, turned into a JDBC URL and a readable summary.
 */
package dev.norbelix.storage;

import java.nio.file.Path;

public record DatabaseSettings(
        DatabaseType type,
        Path sqlitePath,
        String host,
        int port,
        String database,
        String username,
        String password,
        int poolSize
) {
    /**
     * For SQLite only the path is read by jdbcUrl and describe; the other fields are filled in so
     * the record is complete, with a pool size of 1.
     */
    public static DatabaseSettings sqlite(Path path) {
        return new DatabaseSettings(DatabaseType.SQLITE, path, "localhost", 3306, "norbelix", "", "", 1);
    }

    /**
     * MYSQL builds a MariaDB-driver URL with UTF-8 and SSL off; any other type yields SQLite, e.g.
     * path data/db.sqlite gives jdbc:sqlite:data/db.sqlite.
     */
    public String jdbcUrl() {
        if (type == DatabaseType.MYSQL) {
            return "jdbc:mariadb://%s:%d/%s?useUnicode=true&characterEncoding=utf8&useSSL=false".formatted(host, port, database);
        }
        return "jdbc:sqlite:" + sqlitePath;
    }

    /**
     * The password is left out of the summary.
     */
    public String describe() {
        if (type == DatabaseType.MYSQL) {
            return "mysql host=" + host + " port=" + port + " database=" + database + " user=" + username + " poolSize=" + poolSize;
        }
        return "sqlite path=" + sqlitePath;
    }
}
