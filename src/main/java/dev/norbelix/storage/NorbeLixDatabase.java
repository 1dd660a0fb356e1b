/*
 * Stores the moderation data of a player server in SQLite, or in MySQL through a HikariCP pool and
 * the MariaDB driver: player names and IP addresses, punishments, reports, staff notes, an action
 * log, and freeze, vanish and team-chat state. init must run before anything else. It loads the
 * driver, opens the one connection that every later call shares, creates any missing tables and
 * adds the columns that older tables lack. Each public method is synchronized on the instance, so
 * calls run one at a time on that connection, and on MySQL connection() re-checks it before each
 * use. Most lookups match a player by UUID or by name ignoring case, and SQL failures after init
 * come back as IllegalStateException. Private mappers at the end turn each result row into a model
 * record.
 */
package dev.norbelix.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import dev.norbelix.model.CachedPlayer;
import dev.norbelix.model.IpAccount;
import dev.norbelix.model.ModerationLog;
import dev.norbelix.model.PlayerNote;
import dev.norbelix.model.Punishment;
import dev.norbelix.model.PunishmentType;
import dev.norbelix.model.Report;
import dev.norbelix.model.ReportStatus;
import dev.norbelix.model.StaffActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Implements AutoCloseable, so an instance can sit in try-with-resources; close releases the held
 * connection and, on MySQL, the pool.
 */
public final class NorbeLixDatabase implements AutoCloseable {
    /**
     * Version number written to schema_migrations at the end of every init. Because the insert
     * ignores duplicates, a row that already exists for this version is left as it was.
     */
    private static final int SCHEMA_VERSION = 3;
    /**
     * The types that count as a ban when listActiveBannedNamesByIp looks for banned accounts on an
     * address.
     */
    private static final Set<PunishmentType> BAN_TYPES = Set.of(PunishmentType.BAN, PunishmentType.TEMP_BAN);

    private final DatabaseSettings settings;
    /**
     * The single connection that all statements go through. It is null until init runs, so any
     * query before init fails; on MySQL, connection() may replace it.
     */
    private Connection connection;
    /**
     * Pool behind the connection on MySQL. It stays null on SQLite, and that null is how
     * connection() and close() tell the two setups apart.
     */
    private HikariDataSource dataSource;

    /**
     * Shorthand for a SQLite database kept in the given file.
     */
    public NorbeLixDatabase(Path file) {
        this(DatabaseSettings.sqlite(file));
    }

    public NorbeLixDatabase(DatabaseSettings settings) {
        this.settings = settings;
    }

    /**
     * Call once before any other method. A failure while creating the directory or loading the
     * driver, whatever its exception type, is wrapped in one SQLException; failures while
     * connecting or building the schema propagate as SQLException as well.
     */
    public synchronized void init() throws SQLException {
        try {
            if (settings.type() == DatabaseType.SQLITE) {
                // The parent folder of the SQLite file is created first, so that opening the file
                // below does not fail on a missing folder.
                Files.createDirectories(settings.sqlitePath().getParent());
                Class.forName("org.sqlite.JDBC");
            } else {
                // Any type other than SQLITE, MYSQL included, loads the MariaDB driver.
                Class.forName("org.mariadb.jdbc.Driver");
            }
        } catch (Exception e) {
            throw new SQLException("Could not prepare JDBC driver", e);
        }
        // On MySQL the pool is built and one connection is taken from it and kept; connection()
        // swaps it for a fresh pool connection once the server has dropped it.
        if (settings.type() == DatabaseType.MYSQL) {
            HikariConfig config = new HikariConfig();
            config.setJdbcUrl(settings.jdbcUrl());
            config.setUsername(settings.username());
            config.setPassword(settings.password());
            // A configured pool size below 2 is raised to 2, so 1 becomes 2 while 5 stays 5; one
            // pooled connection is held for the whole life of this object.
            config.setMaximumPoolSize(Math.max(2, settings.poolSize()));
            config.setPoolName("NorbeLixPool");
            // Taking a connection from the pool waits at most 10 000 ms before failing with
            // SQLException.
            config.setConnectionTimeout(10_000);
            dataSource = new HikariDataSource(config);
            connection = dataSource.getConnection();
        } else {
            // SQLite has no pool: one plain DriverManager connection is opened on the file's JDBC
            // URL and kept until close.
            connection = DriverManager.getConnection(settings.jdbcUrl());
        }
        try (Statement statement = connection.createStatement()) {
            if (settings.type() == DatabaseType.SQLITE) {
                // SQLite leaves foreign-key enforcement off unless each connection switches it on,
                // so it is set on the freshly opened connection.
                statement.execute("PRAGMA foreign_keys = ON");
            }
            // Tables are created before migrate runs, because migrate alters punishments and
            // reports and then indexes a column that may only exist after its ALTER.
            createSchema(statement);
            migrate(statement);
        }
    }

    /**
     * Every statement uses IF NOT EXISTS. On an existing database only what is missing gets
     * created, and existing tables stay untouched, including those that lack newer columns.
     */
    private void createSchema(Statement statement) throws SQLException {
        // Generated ids need dialect-specific syntax: AUTO_INCREMENT on a BIGINT for MySQL, and
        // AUTOINCREMENT for SQLite, which accepts it only on an INTEGER PRIMARY KEY. The string is
        // spliced into each id table through formatted.
        String idColumn = settings.type() == DatabaseType.MYSQL ? "BIGINT PRIMARY KEY AUTO_INCREMENT" : "INTEGER PRIMARY KEY AUTOINCREMENT";
        statement.execute("""
                CREATE TABLE IF NOT EXISTS players (
                    uuid VARCHAR(36) PRIMARY KEY,
                    name VARCHAR(32) NOT NULL,
                    last_seen BIGINT NOT NULL
                )
                """);
        statement.execute("CREATE INDEX IF NOT EXISTS idx_players_name ON players(name)");
        statement.execute("""
                CREATE TABLE IF NOT EXISTS player_ips (
                    uuid VARCHAR(36) NOT NULL,
                    name VARCHAR(32) NOT NULL,
                    ip_address VARCHAR(64) NOT NULL,
                    last_seen BIGINT NOT NULL,
                    PRIMARY KEY(uuid, ip_address)
                )
                """);
        // Index led by ip_address with last_seen second, the same columns listAccountsByIp filters
        // and sorts on.
        statement.execute("CREATE INDEX IF NOT EXISTS idx_player_ips_ip ON player_ips(ip_address, last_seen)");
        // Punishment rows store active as 1 or 0, times as BIGINT, and a NULL expires_at for
        // entries with no expiry. The pardon columns are filled only by
        // deactivateActivePunishments.
        statement.execute("""
                CREATE TABLE IF NOT EXISTS punishments (
                    id %s,
                    type VARCHAR(32) NOT NULL,
                    target_uuid VARCHAR(36) NOT NULL,
                    target_name VARCHAR(32) NOT NULL,
                    staff_uuid VARCHAR(36),
                    staff_name VARCHAR(32) NOT NULL,
                    reason TEXT NOT NULL,
                    created_at BIGINT NOT NULL,
                    expires_at BIGINT,
                    active INTEGER NOT NULL,
                    server_name VARCHAR(64) NOT NULL DEFAULT 'global',
                    evidence_url TEXT,
                    ip_address VARCHAR(64),
                    pardoned_at BIGINT,
                    pardon_staff_uuid VARCHAR(36),
                    pardon_staff_name VARCHAR(32)
                )
                """.formatted(idColumn));
        statement.execute("CREATE INDEX IF NOT EXISTS idx_punishments_target ON punishments(target_uuid, active)");
        statement.execute("CREATE INDEX IF NOT EXISTS idx_punishments_name ON punishments(target_name, active)");
        // Report status holds the name of a ReportStatus constant; server, world and location
        // default to 'unknown' for rows that don't set them.
        statement.execute("""
                CREATE TABLE IF NOT EXISTS reports (
                    id %s,
                    target_uuid VARCHAR(36) NOT NULL,
                    target_name VARCHAR(32) NOT NULL,
                    reporter_uuid VARCHAR(36) NOT NULL,
                    reporter_name VARCHAR(32) NOT NULL,
                    reason TEXT NOT NULL,
                    status VARCHAR(16) NOT NULL,
                    created_at BIGINT NOT NULL,
                    updated_at BIGINT NOT NULL,
                    handler_uuid VARCHAR(36),
                    handler_name VARCHAR(32),
                    close_reason TEXT,
                    server_name VARCHAR(64) NOT NULL DEFAULT 'unknown',
                    world_name VARCHAR(64) NOT NULL DEFAULT 'unknown',
                    location VARCHAR(96) NOT NULL DEFAULT 'unknown'
                )
                """.formatted(idColumn));
        statement.execute("CREATE INDEX IF NOT EXISTS idx_reports_status ON reports(status, created_at)");
        statement.execute("""
                CREATE TABLE IF NOT EXISTS freezes (
                    uuid VARCHAR(36) PRIMARY KEY,
                    name VARCHAR(32) NOT NULL,
                    staff_uuid VARCHAR(36),
                    staff_name VARCHAR(32) NOT NULL,
                    reason TEXT NOT NULL,
                    created_at BIGINT NOT NULL
                )
                """);
        statement.execute("""
                CREATE TABLE IF NOT EXISTS vanishes (
                    uuid VARCHAR(36) PRIMARY KEY,
                    name VARCHAR(32) NOT NULL,
                    created_at BIGINT NOT NULL
                )
                """);
        // One row per player UUID. setTeamChatToggled turns team chat off by keeping the row with
        // toggled 0, not by deleting it.
        statement.execute("""
                CREATE TABLE IF NOT EXISTS teamchat_toggles (
                    uuid VARCHAR(36) PRIMARY KEY,
                    toggled INTEGER NOT NULL
                )
                """);
        statement.execute("""
                CREATE TABLE IF NOT EXISTS moderation_logs (
                    id %s,
                    action VARCHAR(48) NOT NULL,
                    target_uuid VARCHAR(36),
                    target_name VARCHAR(32),
                    staff_uuid VARCHAR(36),
                    staff_name VARCHAR(32) NOT NULL,
                    detail TEXT NOT NULL,
                    created_at BIGINT NOT NULL
                )
                """.formatted(idColumn));
        statement.execute("CREATE INDEX IF NOT EXISTS idx_logs_target ON moderation_logs(target_uuid, created_at)");
        statement.execute("CREATE INDEX IF NOT EXISTS idx_logs_staff ON moderation_logs(staff_uuid, created_at)");
        statement.execute("""
                CREATE TABLE IF NOT EXISTS player_notes (
                    id %s,
                    target_uuid VARCHAR(36) NOT NULL,
                    target_name VARCHAR(32) NOT NULL,
                    staff_uuid VARCHAR(36),
                    staff_name VARCHAR(32) NOT NULL,
                    note TEXT NOT NULL,
                    server_name VARCHAR(64) NOT NULL DEFAULT 'global',
                    created_at BIGINT NOT NULL
                )
                """.formatted(idColumn));
        statement.execute("CREATE INDEX IF NOT EXISTS idx_notes_target ON player_notes(target_uuid, created_at)");
        // One row per schema version recorded by init, with the time in milliseconds at which it
        // was first written.
        statement.execute("""
                CREATE TABLE IF NOT EXISTS schema_migrations (
                    version INTEGER PRIMARY KEY,
                    applied_at BIGINT NOT NULL
                )
                """);
    }

    /**
     * Each ensureColumn tries ALTER TABLE ADD COLUMN and swallows the error, so these steps can
     * repeat on every start. On a brand-new database all six columns already exist from
     * createSchema, so all six ALTERs fail and are ignored.
     */
    private void migrate(Statement statement) throws SQLException {
        ensureColumn(statement, "punishments", "evidence_url", "TEXT");
        ensureColumn(statement, "punishments", "ip_address", "VARCHAR(64)");
        ensureColumn(statement, "punishments", "server_name", "VARCHAR(64) NOT NULL DEFAULT 'global'");
        ensureColumn(statement, "reports", "server_name", "VARCHAR(64) NOT NULL DEFAULT 'unknown'");
        ensureColumn(statement, "reports", "world_name", "VARCHAR(64) NOT NULL DEFAULT 'unknown'");
        ensureColumn(statement, "reports", "location", "VARCHAR(96) NOT NULL DEFAULT 'unknown'");
        // Indexed only once the column is sure to exist, so an older punishments table can upgrade.
        statement.execute("CREATE INDEX IF NOT EXISTS idx_punishments_ip ON punishments(ip_address, active)");
        // The version and the timestamp are concatenated as numbers. INSERT IGNORE on MySQL, or
        // INSERT OR IGNORE on SQLite, keeps a second start with the same version from failing on
        // the version primary key.
        statement.execute("INSERT " + ignoreKeyword() + " INTO schema_migrations(version, applied_at) VALUES (" + SCHEMA_VERSION + ", " + System.currentTimeMillis() + ")");
    }

    /**
     * Runs on the Statement that init passes in; table, column and definition are concatenated
     * into the SQL exactly as given.
     */
    private void ensureColumn(Statement statement, String table, String column, String definition) {
        try {
            statement.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        } catch (SQLException ignored) {
            // The column may already exist on upgraded servers.
        }
    }

    /**
     * Returns the word placed between INSERT and INTO for an insert that skips rows whose key
     * already exists; on SQLite this produces "INSERT OR IGNORE INTO".
     */
    private String ignoreKeyword() {
        return settings.type() == DatabaseType.MYSQL ? "IGNORE" : "OR IGNORE";
    }

    /**
     * Upsert keyed on uuid. The first call inserts; later calls for the same UUID overwrite the
     * name and refresh last_seen, so a renamed player keeps one row with the newest name. The
     * MySQL branch uses ON DUPLICATE KEY UPDATE and the SQLite branch ON CONFLICT DO UPDATE to the
     * same effect.
     */
    public synchronized void cachePlayer(UUID uuid, String name) {
        String sql = settings.type() == DatabaseType.MYSQL
                ? "INSERT INTO players(uuid, name, last_seen) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE name = VALUES(name), last_seen = VALUES(last_seen)"
                : "INSERT INTO players(uuid, name, last_seen) VALUES (?, ?, ?) ON CONFLICT(uuid) DO UPDATE SET name = excluded.name, last_seen = excluded.last_seen";
        try (PreparedStatement preparedStatement = connection().prepareStatement(sql)) {
            preparedStatement.setString(1, uuid.toString());
            preparedStatement.setString(2, name);
            // last_seen is the current wall-clock time in milliseconds, not a value from the
            // caller.
            preparedStatement.setLong(3, System.currentTimeMillis());
            preparedStatement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not cache player", exception);
        }
    }

    /**
     * Keeps one row per UUID and IP pair. A player seen from three addresses has three rows, and a
     * repeat visit from a known address only refreshes name and last_seen.
     */
    public synchronized void cachePlayerIp(UUID uuid, String name, String ipAddress) {
        // A null or blank address is skipped silently: no row is written and no exception is
        // raised.
        if (ipAddress == null || ipAddress.isBlank()) return;
        String sql = settings.type() == DatabaseType.MYSQL
                ? "INSERT INTO player_ips(uuid, name, ip_address, last_seen) VALUES (?, ?, ?, ?) ON DUPLICATE KEY UPDATE name = VALUES(name), last_seen = VALUES(last_seen)"
                : "INSERT INTO player_ips(uuid, name, ip_address, last_seen) VALUES (?, ?, ?, ?) ON CONFLICT(uuid, ip_address) DO UPDATE SET name = excluded.name, last_seen = excluded.last_seen";
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, name);
            statement.setString(3, ipAddress);
            statement.setLong(4, System.currentTimeMillis());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not cache player IP", exception);
        }
    }

    /**
     * Returns up to limit accounts seen on exactly this address, most recently seen first. A null
     * or blank address returns an immutable empty list without touching the database.
     */
    public synchronized List<IpAccount> listAccountsByIp(String ipAddress, int limit) {
        if (ipAddress == null || ipAddress.isBlank()) return List.of();
        try (PreparedStatement statement = connection().prepareStatement("""
                SELECT uuid, name, ip_address, last_seen FROM player_ips
                WHERE ip_address = ?
                ORDER BY last_seen DESC
                LIMIT ?
                """)) {
            statement.setString(1, ipAddress);
            statement.setInt(2, limit);
            try (ResultSet resultSet = statement.executeQuery()) {
                List<IpAccount> accounts = new ArrayList<>();
                while (resultSet.next()) accounts.add(ipAccount(resultSet));
                return accounts;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not list IP accounts", exception);
        }
    }

    /**
     * Collects the names of accounts on an IP that currently hold a ban. Up to 100 accounts on the
     * address are loaded newest first, excludeUuid is skipped, and each remaining account costs
     * one findActivePunishment query. Calling those synchronized methods from here works because
     * Java monitors are re-entrant.
     */
    public synchronized List<String> listActiveBannedNamesByIp(String ipAddress, UUID excludeUuid, int limit) {
        List<IpAccount> accounts = listAccountsByIp(ipAddress, 100);
        List<String> banned = new ArrayList<>();
        for (IpAccount account : accounts) {
            // The size check runs before each account. A limit of 0 or less therefore returns an
            // empty list, and a limit of 2 stops after the second banned name.
            if (banned.size() >= limit) break;
            if (excludeUuid != null && excludeUuid.equals(account.uuid())) continue;
            // Each account is looked up by its UUID or by its name ignoring case, so a ban stored
            // under another UUID with the same name also counts.
            Optional<Punishment> punishment = findActivePunishment(account.uuid(), account.name(), BAN_TYPES);
            // findActivePunishment does not look at expires_at. A temporary ban that is past its
            // time but still marked active is filtered out here against the current time.
            if (punishment.isPresent() && !punishment.get().isExpired(System.currentTimeMillis())) {
                banned.add(account.name());
            }
        }
        return banned;
    }

    /**
     * Names are compared in lower case. The players table does not keep names unique, so several
     * UUIDs can share one name, and the most recently seen of them wins.
     */
    public synchronized Optional<CachedPlayer> findCachedPlayerByName(String name) {
        try (PreparedStatement statement = connection().prepareStatement("""
                SELECT uuid, name, last_seen FROM players
                WHERE lower(name) = lower(?)
                ORDER BY last_seen DESC LIMIT 1
                """)) {
            statement.setString(1, name);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return Optional.empty();
                }
                return Optional.of(cachedPlayer(resultSet));
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not find cached player", exception);
        }
    }

    /**
     * Creates a punishment with server name "global"; the twelve-argument overload does the
     * insert.
     */
    public synchronized long createPunishment(PunishmentType type, UUID targetUuid, String targetName, UUID staffUuid, String staffName, String reason, long createdAt, Long expiresAt, boolean active) {
        return createPunishment(type, targetUuid, targetName, staffUuid, staffName, reason, createdAt, expiresAt, active, "global");
    }

    public synchronized long createPunishment(PunishmentType type, UUID targetUuid, String targetName, UUID staffUuid, String staffName, String reason, long createdAt, Long expiresAt, boolean active, String serverName) {
        // Evidence URL and IP are stored here as empty strings, not NULL. Such rows can never
        // match findActiveIpPunishment, which rejects a blank address before querying.
        return createPunishment(type, targetUuid, targetName, staffUuid, staffName, reason, createdAt, expiresAt, active, serverName, "", "");
    }

    /**
     * Inserts one punishment row and returns its generated id, or -1 when the driver returns no
     * key. The type is stored by enum name, and a null staffUuid is stored as SQL NULL.
     */
    public synchronized long createPunishment(PunishmentType type, UUID targetUuid, String targetName, UUID staffUuid, String staffName, String reason, long createdAt, Long expiresAt, boolean active, String serverName, String evidenceUrl, String ipAddress) {
        try (PreparedStatement statement = connection().prepareStatement("""
                INSERT INTO punishments(type, target_uuid, target_name, staff_uuid, staff_name, reason, created_at, expires_at, active, server_name, evidence_url, ip_address)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """, Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, type.name());
            statement.setString(2, targetUuid.toString());
            statement.setString(3, targetName);
            statement.setString(4, uuidToString(staffUuid));
            statement.setString(5, staffName);
            statement.setString(6, reason);
            statement.setLong(7, createdAt);
            // A null expiresAt is bound as SQL NULL so the column stays empty; unboxing the Long
            // for setLong would throw NullPointerException.
            if (expiresAt == null) statement.setObject(8, null); else statement.setLong(8, expiresAt);
            statement.setInt(9, active ? 1 : 0);
            statement.setString(10, serverName);
            statement.setString(11, evidenceUrl);
            statement.setString(12, ipAddress);
            statement.executeUpdate();
            try (ResultSet generated = statement.getGeneratedKeys()) {
                return generated.next() ? generated.getLong(1) : -1;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not create punishment", exception);
        }
    }

    /**
     * Finds the newest active punishment of the given types recorded against this exact IP. Empty
     * types, or a null or blank address, return an empty result without running any SQL, which
     * also avoids an empty IN list.
     */
    public synchronized Optional<Punishment> findActiveIpPunishment(String ipAddress, Collection<PunishmentType> types) {
        if (types.isEmpty() || ipAddress == null || ipAddress.isBlank()) return Optional.empty();
        String sql = """
                SELECT * FROM punishments
                WHERE active = 1
                  AND ip_address = ?
                  AND type IN (%s)
                ORDER BY created_at DESC
                LIMIT 1
                """.formatted(placeholders(types.size()));
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            statement.setString(1, ipAddress);
            // The address takes placeholder 1, so type names bind from 2; two types produce "type
            // IN (?,?)" bound at 2 and 3.
            int index = 2;
            for (PunishmentType type : types) statement.setString(index++, type.name());
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? Optional.of(punishment(resultSet)) : Optional.empty();
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not find active IP punishment", exception);
        }
    }

    /**
     * Works like the IP lookup but matches the target by UUID or by name ignoring case. Rows that
     * are active yet past expires_at are still returned, so callers compare the time themselves,
     * as listActiveBannedNamesByIp does.
     */
    public synchronized Optional<Punishment> findActivePunishment(UUID targetUuid, String targetName, Collection<PunishmentType> types) {
        if (types.isEmpty()) {
            return Optional.empty();
        }
        String sql = """
                SELECT * FROM punishments
                WHERE active = 1
                  AND (target_uuid = ? OR lower(target_name) = lower(?))
                  AND type IN (%s)
                ORDER BY created_at DESC
                LIMIT 1
                """.formatted(placeholders(types.size()));
        try (PreparedStatement preparedStatement = connection().prepareStatement(sql)) {
            preparedStatement.setString(1, targetUuid.toString());
            preparedStatement.setString(2, targetName);
            // UUID and name take placeholders 1 and 2, so type names start at 3. With BAN_TYPES
            // the SQL reads "type IN (?,?)" and binds indexes 3 and 4 in the set's iteration
            // order.
            int index = 3;
            for (PunishmentType type : types) {
                preparedStatement.setString(index++, type.name());
            }
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (!resultSet.next()) {
                    return Optional.empty();
                }
                return Optional.of(punishment(resultSet));
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not find active punishment", exception);
        }
    }

    /**
     * Returns a player's punishments whether active or not, newest first and at most limit,
     * matched by UUID or by name ignoring case.
     */
    public synchronized List<Punishment> listHistory(UUID targetUuid, String targetName, int limit) {
        try (PreparedStatement statement = connection().prepareStatement("""
                SELECT * FROM punishments
                WHERE target_uuid = ? OR lower(target_name) = lower(?)
                ORDER BY created_at DESC
                LIMIT ?
                """)) {
            statement.setString(1, targetUuid.toString());
            statement.setString(2, targetName);
            statement.setInt(3, limit);
            try (ResultSet resultSet = statement.executeQuery()) {
                List<Punishment> punishments = new ArrayList<>();
                while (resultSet.next()) {
                    punishments.add(punishment(resultSet));
                }
                return punishments;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not list punishment history", exception);
        }
    }

    /**
     * Lists target names of unexpired active punishments of the given types, newest first. LIMIT
     * applies to rows before names are de-duplicated, so the list can be shorter than limit.
     */
    public synchronized List<String> listActivePunishmentNames(Collection<PunishmentType> types, int limit) {
        if (types.isEmpty()) return List.of();
        String sql = """
                SELECT target_name FROM punishments
                WHERE active = 1
                  AND (expires_at IS NULL OR expires_at > ?)
                  AND type IN (%s)
                ORDER BY created_at DESC
                LIMIT ?
                """.formatted(placeholders(types.size()));
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            // Unlike findActivePunishment, this query filters expiry in SQL: a row counts only
            // when expires_at is NULL or later than the current millisecond time.
            statement.setLong(1, System.currentTimeMillis());
            int index = 2;
            for (PunishmentType type : types) {
                statement.setString(index++, type.name());
            }
            // index has already advanced past the last type, so LIMIT takes the next free
            // placeholder; with two types that is position 4.
            statement.setInt(index, limit);
            try (ResultSet resultSet = statement.executeQuery()) {
                List<String> names = new ArrayList<>();
                while (resultSet.next()) {
                    String name = resultSet.getString("target_name");
                    // Skips null or blank names and any name already present ignoring case,
                    // keeping the first and therefore newest spelling. For example, rows "Steve",
                    // "steve" and "Alex" give ["Steve", "Alex"]. The check scans the growing list
                    // once for every row.
                    if (name != null && !name.isBlank() && names.stream().noneMatch(existing -> existing.equalsIgnoreCase(name))) {
                        names.add(name);
                    }
                }
                return names;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not list active punished names", exception);
        }
    }

    /**
     * Inserts a staff note with the caller's timestamp and returns its generated id, or -1 when no
     * key comes back; a null staffUuid is stored as NULL.
     */
    public synchronized long createNote(UUID targetUuid, String targetName, UUID staffUuid, String staffName, String note, String serverName, long now) {
        try (PreparedStatement statement = connection().prepareStatement("""
                INSERT INTO player_notes(target_uuid, target_name, staff_uuid, staff_name, note, server_name, created_at)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                """, Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, targetUuid.toString());
            statement.setString(2, targetName);
            statement.setString(3, uuidToString(staffUuid));
            statement.setString(4, staffName);
            statement.setString(5, note);
            statement.setString(6, serverName);
            statement.setLong(7, now);
            statement.executeUpdate();
            try (ResultSet generated = statement.getGeneratedKeys()) {
                return generated.next() ? generated.getLong(1) : -1;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not create note", exception);
        }
    }

    /**
     * Returns notes newest first, at most limit, matched by UUID or by name ignoring case, just as
     * the punishment history is.
     */
    public synchronized List<PlayerNote> listNotes(UUID targetUuid, String targetName, int limit) {
        try (PreparedStatement statement = connection().prepareStatement("""
                SELECT * FROM player_notes
                WHERE target_uuid = ? OR lower(target_name) = lower(?)
                ORDER BY created_at DESC
                LIMIT ?
                """)) {
            statement.setString(1, targetUuid.toString());
            statement.setString(2, targetName);
            statement.setInt(3, limit);
            try (ResultSet resultSet = statement.executeQuery()) {
                List<PlayerNote> notes = new ArrayList<>();
                while (resultSet.next()) {
                    notes.add(note(resultSet));
                }
                return notes;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not list notes", exception);
        }
    }

    /**
     * Pardons every active punishment of the given types for the player, stamps the pardon time
     * and staff, and returns how many rows changed; empty types return 0 with no query. Because
     * the match is UUID or name ignoring case, rows under another UUID with the same name are
     * cleared as well.
     */
    public synchronized int deactivateActivePunishments(UUID targetUuid, String targetName, Collection<PunishmentType> types, UUID staffUuid, String staffName, long now) {
        if (types.isEmpty()) {
            return 0;
        }
        String sql = """
                UPDATE punishments
                SET active = 0, pardoned_at = ?, pardon_staff_uuid = ?, pardon_staff_name = ?
                WHERE active = 1
                  AND (target_uuid = ? OR lower(target_name) = lower(?))
                  AND type IN (%s)
                """.formatted(placeholders(types.size()));
        try (PreparedStatement preparedStatement = connection().prepareStatement(sql)) {
            preparedStatement.setLong(1, now);
            preparedStatement.setString(2, uuidToString(staffUuid));
            preparedStatement.setString(3, staffName);
            preparedStatement.setString(4, targetUuid.toString());
            preparedStatement.setString(5, targetName);
            // Five fixed placeholders come first, so type names bind from 6; two types use indexes
            // 6 and 7.
            int index = 6;
            for (PunishmentType type : types) {
                preparedStatement.setString(index++, type.name());
            }
            return preparedStatement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not deactivate punishment", exception);
        }
    }

    /**
     * Clears active on one row by id and leaves the pardon columns untouched, which keeps an
     * expiry distinct from a pardon. An unknown id changes nothing and raises no error.
     */
    public synchronized void expirePunishment(long id) {
        try (PreparedStatement statement = connection().prepareStatement("UPDATE punishments SET active = 0 WHERE id = ?")) {
            statement.setLong(1, id);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not expire punishment", exception);
        }
    }

    /**
     * Creates a report with server, world and location all set to "unknown".
     */
    public synchronized long createReport(UUID targetUuid, String targetName, UUID reporterUuid, String reporterName, String reason, long now) {
        return createReport(targetUuid, targetName, reporterUuid, reporterName, reason, now, "unknown", "unknown", "unknown");
    }

    /**
     * Inserts a report that starts OPEN, with created_at and updated_at both set to now, and
     * returns its generated id, or -1 when no key comes back. Target and reporter UUIDs must not
     * be null, since toString is called on them.
     */
    public synchronized long createReport(UUID targetUuid, String targetName, UUID reporterUuid, String reporterName, String reason, long now, String serverName, String worldName, String location) {
        try (PreparedStatement statement = connection().prepareStatement("""
                INSERT INTO reports(target_uuid, target_name, reporter_uuid, reporter_name, reason, status, created_at, updated_at, server_name, world_name, location)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """, Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, targetUuid.toString());
            statement.setString(2, targetName);
            statement.setString(3, reporterUuid.toString());
            statement.setString(4, reporterName);
            statement.setString(5, reason);
            statement.setString(6, ReportStatus.OPEN.name());
            statement.setLong(7, now);
            statement.setLong(8, now);
            statement.setString(9, serverName);
            statement.setString(10, worldName);
            statement.setString(11, location);
            statement.executeUpdate();
            try (ResultSet generated = statement.getGeneratedKeys()) {
                return generated.next() ? generated.getLong(1) : -1;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not create report", exception);
        }
    }

    /**
     * Looks up a report by id; a missing row gives an empty Optional.
     */
    public synchronized Optional<Report> findReport(long id) {
        try (PreparedStatement statement = connection().prepareStatement("SELECT * FROM reports WHERE id = ?")) {
            statement.setLong(1, id);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? Optional.of(report(resultSet)) : Optional.empty();
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not find report", exception);
        }
    }

    /**
     * First page of open and claimed reports from every server, newest first, at most 25.
     */
    public synchronized List<Report> listActiveReports() {
        return listReports("ACTIVE", "ALL", true, 0, 25);
    }

    /**
     * Builds the WHERE clause from the two filters, collecting the conditions and their values in
     * matching order so the binding loop below can fill the placeholders in sequence.
     */
    public synchronized List<Report> listReports(String statusFilter, String serverFilter, boolean newestFirst, int offset, int limit) {
        // A null filter means active reports on every server. The status is upper-cased with the
        // root locale, so "claimed" matches the stored CLAIMED, and a letter such as i never turns
        // into a locale-specific capital.
        String status = statusFilter == null ? "ACTIVE" : statusFilter.toUpperCase(Locale.ROOT);
        String server = serverFilter == null ? "ALL" : serverFilter;
        List<String> conditions = new ArrayList<>();
        List<String> values = new ArrayList<>();
        // "ACTIVE" means OPEN or CLAIMED and "ALL" adds no status condition. Any other value is
        // compared literally, so an unknown word simply matches no rows.
        if ("ACTIVE".equals(status)) {
            conditions.add("status IN (?, ?)");
            values.add(ReportStatus.OPEN.name());
            values.add(ReportStatus.CLAIMED.name());
        } else if (!"ALL".equals(status)) {
            conditions.add("status = ?");
            values.add(status);
        }
        // The server filter "ALL" is checked ignoring case; any other value is compared against
        // server_name with both sides lower-cased.
        if (!"ALL".equalsIgnoreCase(server)) {
            conditions.add("lower(server_name) = lower(?)");
            values.add(server);
        }
        String where = conditions.isEmpty() ? "" : "WHERE " + String.join(" AND ", conditions);
        String order = newestFirst ? "DESC" : "ASC";
        // Example: status "closed", server "Lobby" and newestFirst false give "SELECT * FROM
        // reports WHERE status = ? AND lower(server_name) = lower(?) ORDER BY created_at ASC LIMIT
        // ? OFFSET ?", with CLOSED and Lobby at 1 and 2, limit at 3 and offset at 4. Only ASC or
        // DESC is spliced into the SQL; every value goes through a placeholder.
        String sql = "SELECT * FROM reports " + where + " ORDER BY created_at " + order + " LIMIT ? OFFSET ?";
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            int index = 1;
            for (String value : values) statement.setString(index++, value);
            statement.setInt(index++, limit);
            // A negative offset is raised to 0; limit is passed through as given.
            statement.setInt(index, Math.max(0, offset));
            try (ResultSet resultSet = statement.executeQuery()) {
                List<Report> reports = new ArrayList<>();
                while (resultSet.next()) reports.add(report(resultSet));
                return reports;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not list reports", exception);
        }
    }

    /**
     * Distinct, non-empty server names from reports in alphabetical order, at most 25.
     */
    public synchronized List<String> listReportServers() {
        try (PreparedStatement statement = connection().prepareStatement("""
                SELECT DISTINCT server_name FROM reports
                WHERE server_name IS NOT NULL AND server_name != ''
                ORDER BY server_name ASC
                LIMIT 25
                """); ResultSet resultSet = statement.executeQuery()) {
            List<String> servers = new ArrayList<>();
            while (resultSet.next()) servers.add(resultSet.getString("server_name"));
            return servers;
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not list report servers", exception);
        }
    }

    /**
     * Writes status, handler and close reason in one statement and bumps updated_at; a null
     * handler or reason clears that column. Returns false when no report has that id. The current
     * status is not checked, so any status can replace any other.
     */
    public synchronized boolean updateReport(long id, ReportStatus status, UUID handlerUuid, String handlerName, String closeReason, long now) {
        try (PreparedStatement statement = connection().prepareStatement("""
                UPDATE reports
                SET status = ?, updated_at = ?, handler_uuid = ?, handler_name = ?, close_reason = ?
                WHERE id = ?
                """)) {
            statement.setString(1, status.name());
            statement.setLong(2, now);
            statement.setString(3, uuidToString(handlerUuid));
            statement.setString(4, handlerName);
            statement.setString(5, closeReason);
            statement.setLong(6, id);
            return statement.executeUpdate() > 0;
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not update report", exception);
        }
    }

    /**
     * Appends one log entry and returns its id, or -1 when no key is generated. Target and staff
     * UUIDs may be null and are then stored as NULL. action is stored as given, and staffActivity
     * groups only the action names it lists.
     */
    public synchronized long addLog(String action, UUID targetUuid, String targetName, UUID staffUuid, String staffName, String detail, long now) {
        try (PreparedStatement statement = connection().prepareStatement("""
                INSERT INTO moderation_logs(action, target_uuid, target_name, staff_uuid, staff_name, detail, created_at)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                """, Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, action);
            statement.setString(2, uuidToString(targetUuid));
            statement.setString(3, targetName);
            statement.setString(4, uuidToString(staffUuid));
            statement.setString(5, staffName);
            statement.setString(6, detail);
            statement.setLong(7, now);
            statement.executeUpdate();
            try (ResultSet generated = statement.getGeneratedKeys()) {
                return generated.next() ? generated.getLong(1) : -1;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not add moderation log", exception);
        }
    }

    /**
     * Log entries about a player, newest first, at most limit, matched by UUID or by name ignoring
     * case.
     */
    public synchronized List<ModerationLog> listLogsForTarget(UUID targetUuid, String targetName, int limit) {
        try (PreparedStatement statement = connection().prepareStatement("""
                SELECT * FROM moderation_logs
                WHERE target_uuid = ? OR lower(target_name) = lower(?)
                ORDER BY created_at DESC
                LIMIT ?
                """)) {
            statement.setString(1, targetUuid.toString());
            statement.setString(2, targetName);
            statement.setInt(3, limit);
            return logs(statement);
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not list target logs", exception);
        }
    }

    /**
     * Log entries written by a staff member, newest first, at most limit, matched by staff UUID or
     * by staff name ignoring case.
     */
    public synchronized List<ModerationLog> listLogsForStaff(UUID staffUuid, String staffName, int limit) {
        try (PreparedStatement statement = connection().prepareStatement("""
                SELECT * FROM moderation_logs
                WHERE staff_uuid = ? OR lower(staff_name) = lower(?)
                ORDER BY created_at DESC
                LIMIT ?
                """)) {
            // A null staff UUID is bound as an empty string rather than as NULL.
            statement.setString(1, staffUuid == null ? "" : staffUuid.toString());
            statement.setString(2, staffName);
            statement.setInt(3, limit);
            return logs(statement);
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not list staff logs", exception);
        }
    }

    /**
     * The most recent log entries across all players and staff, at most limit.
     */
    public synchronized List<ModerationLog> listRecentLogs(int limit) {
        try (PreparedStatement statement = connection().prepareStatement("""
                SELECT * FROM moderation_logs
                ORDER BY created_at DESC
                LIMIT ?
                """)) {
            statement.setInt(1, limit);
            return logs(statement);
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not list recent logs", exception);
        }
    }

    /**
     * Counts log entries per action for one staff member between since and until, both ends
     * included, then folds the counts into categories. Example: BAN 2, UNBAN 1, KICK 3 and one
     * NOTE give bans 3, kicks 3 and total 7, because total counts every action, including those
     * that belong to no category.
     */
    public synchronized StaffActivity staffActivity(UUID staffUuid, String staffName, long since, long until) {
        try (PreparedStatement statement = connection().prepareStatement("""
                SELECT action, COUNT(*) AS count FROM moderation_logs
                WHERE created_at >= ? AND created_at <= ?
                  AND (staff_uuid = ? OR lower(staff_name) = lower(?))
                GROUP BY action
                """)) {
            statement.setLong(1, since);
            statement.setLong(2, until);
            statement.setString(3, staffUuid == null ? "" : staffUuid.toString());
            statement.setString(4, staffName);
            // The LinkedHashMap keeps actions in the order the rows arrive; sum reads it only by
            // key.
            Map<String, Integer> counts = new LinkedHashMap<>();
            int total = 0;
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    int count = resultSet.getInt("count");
                    counts.put(resultSet.getString("action"), count);
                    total += count;
                }
            }
            // Action names are matched exactly as stored; an action absent from the range adds 0
            // through getOrDefault.
            int bans = sum(counts, "BAN", "TEMP_BAN", "UNBAN");
            int mutes = sum(counts, "MUTE", "TEMP_MUTE", "VOICE_MUTE", "TEMP_VOICE_MUTE", "UNMUTE", "VOICE_UNMUTE");
            int reports = sum(counts, "REPORT_CREATE", "REPORT_CLAIM", "REPORT_CLOSE", "REPORT_DENY");
            int warns = sum(counts, "WARN");
            int kicks = sum(counts, "KICK");
            // Only since is passed on; until limits the query but is not part of the result.
            return new StaffActivity(staffName, since, bans, mutes, reports, warns, kicks, total);
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not calculate staff activity", exception);
        }
    }

    /**
     * Counts every WARN punishment recorded for the player, active or pardoned, matched by UUID or
     * by name ignoring case.
     */
    public synchronized int countWarnings(UUID targetUuid, String targetName) {
        return countPunishments(targetUuid, targetName, Set.of(PunishmentType.WARN));
    }

    /**
     * Counts the player's notes by UUID or by name ignoring case, returning 0 when there are none.
     */
    public synchronized int countNotes(UUID targetUuid, String targetName) {
        try (PreparedStatement statement = connection().prepareStatement("""
                SELECT COUNT(*) AS count FROM player_notes
                WHERE target_uuid = ? OR lower(target_name) = lower(?)
                """)) {
            statement.setString(1, targetUuid.toString());
            statement.setString(2, targetName);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getInt("count") : 0;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not count notes", exception);
        }
    }

    /**
     * Shared counter for punishments of the given types whether active or not; type names bind
     * from placeholder 3.
     */
    private synchronized int countPunishments(UUID targetUuid, String targetName, Collection<PunishmentType> types) {
        String sql = """
                SELECT COUNT(*) AS count FROM punishments
                WHERE (target_uuid = ? OR lower(target_name) = lower(?))
                  AND type IN (%s)
                """.formatted(placeholders(types.size()));
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            statement.setString(1, targetUuid.toString());
            statement.setString(2, targetName);
            int index = 3;
            for (PunishmentType type : types) statement.setString(index++, type.name());
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getInt("count") : 0;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not count punishments", exception);
        }
    }

    /**
     * Upsert keyed on the frozen player's UUID. Freezing the same player again replaces staff,
     * reason and created_at instead of adding a second row.
     */
    public synchronized void saveFreeze(UUID uuid, String name, UUID staffUuid, String staffName, String reason, long now) {
        String sql = settings.type() == DatabaseType.MYSQL
                ? "INSERT INTO freezes(uuid, name, staff_uuid, staff_name, reason, created_at) VALUES (?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE name = VALUES(name), staff_uuid = VALUES(staff_uuid), staff_name = VALUES(staff_name), reason = VALUES(reason), created_at = VALUES(created_at)"
                : "INSERT INTO freezes(uuid, name, staff_uuid, staff_name, reason, created_at) VALUES (?, ?, ?, ?, ?, ?) ON CONFLICT(uuid) DO UPDATE SET name = excluded.name, staff_uuid = excluded.staff_uuid, staff_name = excluded.staff_name, reason = excluded.reason, created_at = excluded.created_at";
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, name);
            statement.setString(3, uuidToString(staffUuid));
            statement.setString(4, staffName);
            statement.setString(5, reason);
            statement.setLong(6, now);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not save freeze", exception);
        }
    }

    /**
     * Deleting a UUID that is not frozen affects no rows and raises no error.
     */
    public synchronized void removeFreeze(UUID uuid) {
        deleteByUuid("freezes", uuid);
    }

    /**
     * Returns frozen players as UUID to name; staff, reason and time are not loaded.
     */
    public synchronized Map<UUID, String> loadFreezes() {
        return loadUuidNameTable("freezes");
    }

    /**
     * Upsert keyed on UUID; vanishing the same player again replaces name and created_at.
     */
    public synchronized void saveVanish(UUID uuid, String name, long now) {
        String sql = settings.type() == DatabaseType.MYSQL
                ? "INSERT INTO vanishes(uuid, name, created_at) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE name = VALUES(name), created_at = VALUES(created_at)"
                : "INSERT INTO vanishes(uuid, name, created_at) VALUES (?, ?, ?) ON CONFLICT(uuid) DO UPDATE SET name = excluded.name, created_at = excluded.created_at";
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, name);
            statement.setLong(3, now);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not save vanish", exception);
        }
    }

    public synchronized void removeVanish(UUID uuid) {
        deleteByUuid("vanishes", uuid);
    }

    /**
     * Returns vanished players as UUID to name, in the order the database returns them.
     */
    public synchronized Map<UUID, String> loadVanishes() {
        return loadUuidNameTable("vanishes");
    }

    /**
     * Upsert keyed on UUID that stores 1 or 0, so switching off keeps a row with 0.
     */
    public synchronized void setTeamChatToggled(UUID uuid, boolean toggled) {
        String sql = settings.type() == DatabaseType.MYSQL
                ? "INSERT INTO teamchat_toggles(uuid, toggled) VALUES (?, ?) ON DUPLICATE KEY UPDATE toggled = VALUES(toggled)"
                : "INSERT INTO teamchat_toggles(uuid, toggled) VALUES (?, ?) ON CONFLICT(uuid) DO UPDATE SET toggled = excluded.toggled";
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setInt(2, toggled ? 1 : 0);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not save team chat toggle", exception);
        }
    }

    /**
     * Returns only rows with toggled = 1. Each stored value must parse as a UUID, or
     * UUID.fromString throws IllegalArgumentException.
     */
    public synchronized Set<UUID> loadTeamChatToggles() {
        try (PreparedStatement statement = connection().prepareStatement("SELECT uuid FROM teamchat_toggles WHERE toggled = 1");
             ResultSet resultSet = statement.executeQuery()) {
            Set<UUID> toggles = new HashSet<>();
            while (resultSet.next()) {
                toggles.add(UUID.fromString(resultSet.getString("uuid")));
            }
            return toggles;
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not load team chat toggles", exception);
        }
    }

    /**
     * Runs an already bound statement and maps every row. The caller owns and closes the statement
     * and wraps any SQLException.
     */
    private List<ModerationLog> logs(PreparedStatement statement) throws SQLException {
        try (ResultSet resultSet = statement.executeQuery()) {
            List<ModerationLog> logs = new ArrayList<>();
            while (resultSet.next()) {
                logs.add(log(resultSet));
            }
            return logs;
        }
    }

    /**
     * The table name is concatenated into the SQL, and the only callers pass the literals
     * "freezes" and "vanishes"; the UUID goes through a placeholder.
     */
    private void deleteByUuid(String table, UUID uuid) {
        try (PreparedStatement statement = connection().prepareStatement("DELETE FROM " + table + " WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not delete from " + table, exception);
        }
    }

    /**
     * Reads uuid and name from the given table into a LinkedHashMap. There is no ORDER BY, so
     * entries keep whatever order the database returns.
     */
    private Map<UUID, String> loadUuidNameTable(String table) {
        try (PreparedStatement statement = connection().prepareStatement("SELECT uuid, name FROM " + table);
             ResultSet resultSet = statement.executeQuery()) {
            Map<UUID, String> values = new LinkedHashMap<>();
            while (resultSet.next()) {
                values.put(UUID.fromString(resultSet.getString("uuid")), resultSet.getString("name"));
            }
            return values;
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not load " + table, exception);
        }
    }

    private static CachedPlayer cachedPlayer(ResultSet resultSet) throws SQLException {
        return new CachedPlayer(
                UUID.fromString(resultSet.getString("uuid")),
                resultSet.getString("name"),
                resultSet.getLong("last_seen")
        );
    }

    /**
     * Maps a punishments row. type and target_uuid must hold a valid enum name and UUID, or
     * valueOf and fromString throw. staff_uuid and expires_at may be NULL, and a NULL evidence_url
     * or ip_address becomes an empty string.
     */
    private static Punishment punishment(ResultSet resultSet) throws SQLException {
        return new Punishment(
                resultSet.getLong("id"),
                PunishmentType.valueOf(resultSet.getString("type")),
                UUID.fromString(resultSet.getString("target_uuid")),
                resultSet.getString("target_name"),
                uuid(resultSet.getString("staff_uuid")),
                resultSet.getString("staff_name"),
                resultSet.getString("reason"),
                resultSet.getLong("created_at"),
                longObject(resultSet, "expires_at"),
                resultSet.getInt("active") == 1,
                resultSet.getString("server_name"),
                nullableString(resultSet, "evidence_url"),
                nullableString(resultSet, "ip_address")
        );
    }

    /**
     * Maps a player_notes row; a NULL staff_uuid maps to a null UUID.
     */
    private static PlayerNote note(ResultSet resultSet) throws SQLException {
        return new PlayerNote(
                resultSet.getLong("id"),
                UUID.fromString(resultSet.getString("target_uuid")),
                resultSet.getString("target_name"),
                uuid(resultSet.getString("staff_uuid")),
                resultSet.getString("staff_name"),
                resultSet.getString("note"),
                resultSet.getString("server_name"),
                resultSet.getLong("created_at")
        );
    }

    /**
     * Maps a reports row. A status string that is not a ReportStatus constant throws
     * IllegalArgumentException, and the handler columns and close_reason stay null until
     * updateReport sets them.
     */
    private static Report report(ResultSet resultSet) throws SQLException {
        return new Report(
                resultSet.getLong("id"),
                UUID.fromString(resultSet.getString("target_uuid")),
                resultSet.getString("target_name"),
                UUID.fromString(resultSet.getString("reporter_uuid")),
                resultSet.getString("reporter_name"),
                resultSet.getString("reason"),
                ReportStatus.valueOf(resultSet.getString("status")),
                resultSet.getLong("created_at"),
                resultSet.getLong("updated_at"),
                uuid(resultSet.getString("handler_uuid")),
                resultSet.getString("handler_name"),
                resultSet.getString("close_reason"),
                resultSet.getString("server_name"),
                resultSet.getString("world_name"),
                resultSet.getString("location")
        );
    }

    /**
     * Maps a moderation_logs row, in which both UUID columns may be NULL.
     */
    private static ModerationLog log(ResultSet resultSet) throws SQLException {
        return new ModerationLog(
                resultSet.getLong("id"),
                resultSet.getString("action"),
                uuid(resultSet.getString("target_uuid")),
                resultSet.getString("target_name"),
                uuid(resultSet.getString("staff_uuid")),
                resultSet.getString("staff_name"),
                resultSet.getString("detail"),
                resultSet.getLong("created_at")
        );
    }

    /**
     * Maps a player_ips row; uuid must parse as a UUID.
     */
    private static IpAccount ipAccount(ResultSet resultSet) throws SQLException {
        return new IpAccount(
                UUID.fromString(resultSet.getString("uuid")),
                resultSet.getString("name"),
                resultSet.getString("ip_address"),
                resultSet.getLong("last_seen")
        );
    }

    /**
     * Adds up the counts for the given action names, treating a missing name as 0. For example,
     * BAN 2 and UNBAN 1 summed over BAN, TEMP_BAN and UNBAN give 3.
     */
    private static int sum(Map<String, Integer> counts, String... keys) {
        int total = 0;
        for (String key : keys) total += counts.getOrDefault(key, 0);
        return total;
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull is checked afterwards to tell a stored 0 from a
     * missing value. A punishment with no expiry thus keeps expiresAt null instead of 0.
     */
    private static Long longObject(ResultSet resultSet, String column) throws SQLException {
        long value = resultSet.getLong(column);
        return resultSet.wasNull() ? null : value;
    }

    /**
     * Parses a nullable column, returning null for NULL; a non-null string that is not a UUID
     * still throws.
     */
    private static UUID uuid(String value) {
        return value == null ? null : UUID.fromString(value);
    }

    private static String uuidToString(UUID uuid) {
        return uuid == null ? null : uuid.toString();
    }

    /**
     * Turns SQL NULL into an empty string, so a Punishment's evidence and IP are never null,
     * whether the row holds NULL or an empty string.
     */
    private static String nullableString(ResultSet resultSet, String column) throws SQLException {
        String value = resultSet.getString(column);
        return value == null ? "" : value;
    }

    /**
     * Builds the comma-separated placeholder list for IN clauses: 3 gives "?,?,?" and 0 gives an
     * empty string.
     */
    private static String placeholders(int size) {
        return String.join(",", Collections.nCopies(size, "?"));
    }

    /**
     * On MySQL the held connection is checked before each statement, and one that the server has
     * closed (wait timeout, network drop) is evicted from the pool and replaced.
     */
    private Connection connection() throws SQLException {
        // isValid waits up to 2 seconds for the server to answer. On SQLite dataSource is null, so
        // the check is skipped and the held connection is returned as it is. Only synchronized
        // methods reach here, so the swap cannot overlap another query on this object.
        if (dataSource != null && !connection.isValid(2)) {
            dataSource.evictConnection(connection);
            connection = dataSource.getConnection();
        }
        return connection;
    }

    /**
     * Closes the held connection first, which on MySQL returns it to the pool, then shuts the pool
     * down; an error while closing the connection is ignored. The fields are not reset, so queries
     * after close fail unless init runs again.
     */
    @Override
    public synchronized void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
            }
        }
        if (dataSource != null) {
            dataSource.close();
        }
    }
}
