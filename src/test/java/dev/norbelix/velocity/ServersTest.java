/*
 * Runs the plug-in and its storage layer against real MariaDB and Redis servers, and starts each
 * proxy through a ProxyRun in a temporary folder. The MariaDB tests drop the plug-in's tables
 * first, so ids and counts start afresh. One of them kills the pool's connections partway through
 * and checks that a ban still turns the player away. The Redis tests first wait until the expected
 * number of clients are subscribed to the sync channel, because Redis pub/sub drops a message for
 * anyone who subscribes after it is published. They then poll the proxy output, or a Listener's
 * kept messages, through await.
 */
package dev.norbelix.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.norbelix.model.Punishment;
import dev.norbelix.model.PunishmentType;
import dev.norbelix.model.Report;
import dev.norbelix.storage.DatabaseSettings;
import dev.norbelix.storage.DatabaseType;
import dev.norbelix.storage.NorbeLixDatabase;

import java.net.URI;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/**
 * MariaDB and Redis on this machine; .ci/run starts them, and NORBELIX_DB_HOST, _PORT, _NAME,
 * _USER, _PASSWORD and NORBELIX_REDIS_URL point elsewhere.
 */
class ServersTest {
    /**
     * The Redis pub/sub channel the proxies relay on; the tests publish to it and listen on it
     * directly.
     */
    static final String CHANNEL = "norbelix:sync";
    static final String REDIS = setting("NORBELIX_REDIS_URL", "redis://127.0.0.1:6379");
    /**
     * A config.yml that sets only the Redis url, so every other setting of the proxy run keeps the
     * plug-in's default.
     */
    static final String REDIS_CONFIG = "redis:\n  url: " + REDIS + "\n";
    static final DatabaseSettings MARIADB = new DatabaseSettings(DatabaseType.MYSQL, null,
            setting("NORBELIX_DB_HOST", "127.0.0.1"), Integer.parseInt(setting("NORBELIX_DB_PORT", "3306")),
            setting("NORBELIX_DB_NAME", "norbelix_test"), setting("NORBELIX_DB_USER", "norbelix"),
            setting("NORBELIX_DB_PASSWORD", "norbelix"), 2);

    @TempDir
    Path root;

    static String setting(String name, String fallback) {
        // A variable that is set to an empty string is kept as empty; the fallback is used only
        // when the variable is absent.
        return System.getenv().getOrDefault(name, fallback);
    }

    static void emptyMariaDb() throws Exception {
        try (Connection connection = DriverManager.getConnection(MARIADB.jdbcUrl(), MARIADB.username(), MARIADB.password());
             Statement statement = connection.createStatement()) {
            // IF EXISTS lets this run on an empty database too; dropping schema_migrations with
            // the data tables means the next init starts from no schema at all.
            statement.execute("DROP TABLE IF EXISTS players, player_ips, punishments, reports, freezes, vanishes, teamchat_toggles, moderation_logs, player_notes, schema_migrations");
        }
    }

    /**
     * Ends every other connection of the test user from the server side, as a wait timeout or a
     * network drop does.
     */
    static void dropMariaDbConnections() throws Exception {
        try (Connection connection = DriverManager.getConnection(MARIADB.jdbcUrl(), MARIADB.username(), MARIADB.password());
             Statement statement = connection.createStatement();
             PreparedStatement kill = connection.prepareStatement("KILL ?")) {
            // Ids are all read before any KILL runs, so the result set is finished before the
            // connection is reused; SUBSTRING_INDEX strips the host from USER() to match the
            // processlist user column, and CONNECTION_ID() spares this session.
            ResultSet ids = statement.executeQuery("SELECT id FROM information_schema.processlist WHERE user = SUBSTRING_INDEX(USER(), '@', 1) AND id <> CONNECTION_ID()");
            List<Long> others = new ArrayList<>();
            while (ids.next()) others.add(ids.getLong(1));
            for (long id : others) {
                kill.setLong(1, id);
                kill.execute();
            }
        }
        // The pool hands out connections used in the last 500 ms without checking them.
        Thread.sleep(600);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 100 times, 50 ms apart, which is about five seconds, and stops early once
        // the condition holds; the final assertTrue checks again, so a timeout fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void pluginOnMariaDbDeniesABannedPlayer() throws Exception {
        emptyMariaDb();
        String config = "database:\n  type: mariadb\n  host: %s\n  port: %d\n  database: %s\n  username: %s\n  password: %s\n"
                .formatted(MARIADB.host(), MARIADB.port(), MARIADB.database(), MARIADB.username(), MARIADB.password());
        try (ProxyRun run = new ProxyRun(root, config)) {
            // ID 1 holds only because emptyMariaDb dropped punishments, so numbering starts again.
            assertTrue(run.run("ban Steve griefing").contains("Steve banned. ID: 1"));
            assertTrue(run.run("login Steve 127.0.0.5").contains("[Steve denied] Reason: griefing"));
            dropMariaDbConnections();
            // The pool's connections were killed from the server side, so this login must get a
            // working connection again before the ban can be found.
            assertTrue(run.run("login Steve 127.0.0.5").contains("[Steve denied] Reason: griefing"));
        }
    }

    @Test
    void mariaDbDialectUpsertsIdsAndPages() throws Exception {
        emptyMariaDb();
        UUID steve = UUID.randomUUID();
        try (NorbeLixDatabase database = new NorbeLixDatabase(MARIADB)) {
            database.init();
            database.cachePlayer(steve, "Steve");
            // The same UUID under a new name must update the one row, and the lookup below finds
            // it with lower-case 'steven'.
            database.cachePlayer(steve, "Steven");
            assertEquals(steve, database.findCachedPlayerByName("steven").get().uuid());
            database.cachePlayerIp(steve, "Steve", "127.0.0.5");
            database.cachePlayerIp(steve, "Steven", "127.0.0.5");
            assertEquals("Steven", database.listAccountsByIp("127.0.0.5", 5).get(0).name());
            // Two saves of one UUID and address leave a single account, and it carries the newer
            // name.
            assertEquals(1, database.listAccountsByIp("127.0.0.5", 5).size());
            database.saveFreeze(steve, "Steve", null, "Console", "a", 1);
            database.saveFreeze(steve, "Steven", null, "Console", "b", 2);
            // Freezes, and vanishes below, are keyed by UUID too: the second save replaces the
            // first.
            assertEquals(Map.of(steve, "Steven"), database.loadFreezes());
            database.saveVanish(steve, "Steve", 1);
            database.saveVanish(steve, "Steven", 2);
            assertEquals(Map.of(steve, "Steven"), database.loadVanishes());
            database.setTeamChatToggled(steve, true);
            assertEquals(Set.of(steve), database.loadTeamChatToggles());
            database.setTeamChatToggled(steve, false);
            assertEquals(Set.of(), database.loadTeamChatToggles());

            long first = database.createPunishment(PunishmentType.BAN, steve, "Steve", null, "Console", "a", 1, null, true);
            long second = database.createPunishment(PunishmentType.TEMP_BAN, steve, "Steve", null, "Console", "b", 2, 99L, true);
            // History comes newest first: the temp ban created second is listed before the
            // permanent ban, and the permanent ban's expiry must read back as null.
            assertEquals(List.of(second, first), database.listHistory(steve, "Steve", 5).stream().map(Punishment::id).toList());
            assertEquals(null, database.listHistory(steve, "Steve", 5).get(1).expiresAt());
            assertTrue(first > 0 && database.createNote(steve, "Steve", null, "Console", "n", "lobby", 1) > 0
                    && database.addLog("BAN", steve, "Steve", null, "Console", "a", 1) > 0);
            long report = 0;
            // Three reports, r1 to r3, are created; report ends as the id of r3.
            for (int i = 1; i <= 3; i++) report = database.createReport(steve, "Steve", steve, "Steve", "r" + i, i);
            // The ids run from report - 2 to report, and this one-result query must return the
            // middle one, report - 1.
            assertEquals(List.of(report - 1), database.listReports("ALL", "ALL", true, 1, 1).stream().map(Report::id).toList());
        }
        // A fresh instance running init over tables that already exist must succeed and still see
        // the name cached above.
        try (NorbeLixDatabase again = new NorbeLixDatabase(MARIADB)) {
            again.init();
            assertEquals("Steven", again.findCachedPlayerByName("Steven").get().name());
        }
    }

    /**
     * Another Redis client on the sync channel, keeping what it hears.
     */
    static final class Listener extends JedisPubSub implements AutoCloseable {
        /**
         * The subscriber thread writes this list and the test thread reads it, so it must be safe
         * to use from both.
         */
        final List<String> messages = new CopyOnWriteArrayList<>();
        final Jedis jedis = new Jedis(URI.create(REDIS));

        Listener() throws InterruptedException {
            // subscribe blocks until unsubscribed, so it runs on its own daemon thread; waiting
            // for isSubscribed keeps messages published right after construction from being
            // missed.
            Thread thread = new Thread(() -> jedis.subscribe(this, CHANNEL));
            thread.setDaemon(true);
            thread.start();
            await(this::isSubscribed);
        }

        @Override
        public void onMessage(String channel, String message) {
            messages.add(message);
        }

        @Override
        public void close() {
            // Unsubscribing makes the blocked subscribe return and ends the thread before the
            // connection closes.
            unsubscribe();
            jedis.close();
        }
    }

    @Test
    void redisRelaysStaffNoticesBetweenProxiesAndEndsAtShutdown() throws Exception {
        try (Listener listener = new Listener(); Jedis publisher = new Jedis(URI.create(REDIS));
             ProxyRun run = new ProxyRun(root, REDIS_CONFIG)) {
            // The two subscribers are this Listener and the proxy; the publisher client does not
            // subscribe.
            await(() -> publisher.pubsubNumSub(CHANNEL).get(CHANNEL) == 2);
            // The player holds norbelix.teamchat, so the relayed notice must reach them as well as
            // the console.
            run.run("login Mod 127.0.0.2 norbelix.teamchat");
            // A message without separators must be dropped unseen, and the well-formed REPORT
            // published after it must still arrive.
            publisher.publish(CHANNEL, "malformed");
            publisher.publish(CHANNEL, "REPORT|lobby|Steve was reported");
            await(() -> run.output().contains("[console] [NorbeLix:lobby] REPORT Steve was reported\n"));
            assertTrue(run.output().contains("[Mod] [NorbeLix:lobby] REPORT Steve was reported\n"));
            assertFalse(run.output().contains("malformed"));

            run.run("tc hello", "sync survival KICK Alex");
            await(() -> listener.messages.contains("KICK|survival|Alex"));
            // In place of a server, team chat carries the sending proxy's own name, velocity-
            // followed by word characters.
            assertTrue(listener.messages.stream().anyMatch(message -> message.matches("TEAMCHAT\\|velocity-\\w+\\|Console\\|hello")));

            run.run("stop");
            // After stop only the Listener is still subscribed, and only the listener and
            // publisher connections stay open, so the proxy closed its Redis clients on shutdown.
            await(() -> publisher.pubsubNumSub(CHANNEL).get(CHANNEL) == 1);
            await(() -> publisher.clientList().lines().count() == 2);
        }
    }

    @Test
    void teamChatReachesAnotherProxyAndIsShownHereOnce() throws Exception {
        try (Jedis publisher = new Jedis(URI.create(REDIS));
             ProxyRun here = new ProxyRun(root.resolve("here"), REDIS_CONFIG);
             ProxyRun other = new ProxyRun(root.resolve("other"), REDIS_CONFIG)) {
            // This test has no Listener: the two subscribers are the two proxies.
            await(() -> publisher.pubsubNumSub(CHANNEL).get(CHANNEL) == 2);
            here.run("tc hello team");
            await(() -> other.output().contains("TEAMCHAT Console|hello team"));
            // The later NOTE arrives after any echo of the team chat, so once it shows, the count
            // below is final.
            publisher.publish(CHANNEL, "NOTE|lobby|last");
            await(() -> here.output().contains("NOTE last"));
            // split with -1 keeps trailing empty parts, so occurrences equal length - 1; for
            // example, "x hello team" splits into 2 parts, which counts 1.
            assertEquals(1, here.output().split("hello team", -1).length - 1);
        }
    }

    @Test
    void withRedisASyncPacketReachesLocalStaffOnce() throws Exception {
        try (Listener listener = new Listener(); Jedis publisher = new Jedis(URI.create(REDIS));
             ProxyRun run = new ProxyRun(root, REDIS_CONFIG)) {
            await(() -> publisher.pubsubNumSub(CHANNEL).get(CHANNEL) == 2);
            // The packet is published to Redis and comes back to this same proxy, which must still
            // show it to local staff only once.
            run.run("sync lobby REPORT Steve");
            await(() -> listener.messages.contains("REPORT|lobby|Steve"));
            publisher.publish(CHANNEL, "NOTE|lobby|last");
            await(() -> run.output().contains("NOTE last"));
            assertEquals(1, run.output().split("REPORT Steve", -1).length - 1);
        }
    }
}
