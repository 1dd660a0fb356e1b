/*
 * Checks the plugin's pure rules without a proxy: duration parsing and formatting, reading
 * config.yml with its defaults, database type names, settings and JDBC URLs, and punishment expiry
 * and type families. Only the config test touches disk, in a temporary folder JUnit makes fresh
 * for each test.
 */
package dev.norbelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.norbelix.model.Punishment;
import dev.norbelix.model.PunishmentType;
import dev.norbelix.storage.DatabaseSettings;
import dev.norbelix.storage.DatabaseType;
import dev.norbelix.util.DurationParser;
import dev.norbelix.velocity.VelocityConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {
    @TempDir
    Path folder;

    @Test
    void durationsParseUnitsAndPairsAndRejectAnythingElse() {
        assertEquals(Duration.ofSeconds(45), DurationParser.parse("45s"));
        assertEquals(Duration.ofMinutes(30), DurationParser.parse("30m"));
        // "1d" ends at index 2, where "12h" begins, and the last match ends at 5, the full length,
        // so the total is 24 + 12 = 36 hours.
        assertEquals(Duration.ofHours(36), DurationParser.parse("1d12h"));
        // "w" falls to the default branch, which counts seven days per unit.
        assertEquals(Duration.ofDays(14).plusMinutes(1), DurationParser.parse("2w1m"));
        // "", "10", "h" and "5x" never match; "-1h" and "1.5h" match only past index 0, so end
        // stays 0; "1h " and "1h30" leave a tail past end; ten digits cannot fit the nine-digit
        // group at index 0, so the only match starts at index 1 and end stays 0.
        for (String bad : new String[]{"", "10", "h", "5x", "1h ", "1h30", "-1h", "1.5h", "9999999999s"}) {
            IllegalArgumentException exception = assertThrows(IllegalArgumentException.class, () -> DurationParser.parse(bad), bad);
            assertEquals("Invalid duration: " + bad, exception.getMessage());
        }
    }

    @Test
    void remainingTimeLeavesOutZeroParts() {
        long day = 86_400_000;
        // 93,900 seconds: 1 day, 26 hours mod 24 = 2 hours, 1,565 minutes mod 60 = 5 minutes, and
        // 0 seconds, which is left out.
        assertEquals("1d 2h 5m", DurationParser.formatRemaining(day + 7_500_000, 0));
        assertEquals("1h 59m 59s", DurationParser.formatRemaining(7_200_000, 1000));
        // Integer division cuts 7,999 ms to 7 seconds, and the zero hour and minute parts between
        // are dropped.
        assertEquals("3d 7s", DurationParser.formatRemaining(3 * day + 7999, 0));
        assertEquals("0s", DurationParser.formatRemaining(500, 0));
        // An expiry already passed is clamped to zero by Math.max, so it formats like the
        // sub-second case.
        assertEquals("0s", DurationParser.formatRemaining(1000, 5000));
    }

    @Test
    void configReadsSectionsQuotesAndCommentsAndFallsBack() throws Exception {
        // Comment lines, even one indented inside the database section, must be skipped, quotes
        // stripped and the MariaDB alias read as MYSQL; keys left unset take the defaults seen in
        // the expected settings.
        Files.writeString(folder.resolve("config.yml"), """
                # comment: ignored
                prefix: "[Mods]"
                database:
                  # type: sqlite
                  type: MariaDB
                  host: "db.local"
                  port: 3307
                  pool-size: 4
                redis:
                  url: redis://127.0.0.1:6379
                """);
        VelocityConfig config = VelocityConfig.load(folder);
        assertEquals("[Mods]", config.prefix());
        assertEquals("https://discord.example.com", config.appealDiscord());
        assertEquals("redis://127.0.0.1:6379", config.redisUrl());
        assertEquals(new DatabaseSettings(DatabaseType.MYSQL, null, "db.local", 3307, "norbelix", "root", "password", 4), config.databaseSettings());

        // With only a prefix set, storage falls back to SQLite in the data folder and the Redis
        // URL stays empty.
        Files.writeString(folder.resolve("config.yml"), "prefix: x\n");
        VelocityConfig fallback = VelocityConfig.load(folder);
        assertEquals(DatabaseSettings.sqlite(folder.resolve("norbelix.db")), fallback.databaseSettings());
        assertEquals("", fallback.redisUrl());

        // A folder with no config yet is expected to get a default config.yml written and the
        // default prefix.
        Path fresh = folder.resolve("fresh");
        assertEquals("[NorbeLix]", VelocityConfig.load(fresh).prefix());
        assertTrue(Files.exists(fresh.resolve("config.yml")));
    }

    @Test
    void databaseTypeAndSettings() {
        // Names match without regard to case, MariaDB is an alias, and unknown or null names fall
        // back to SQLite.
        assertEquals(DatabaseType.MYSQL, DatabaseType.from("mysql"));
        assertEquals(DatabaseType.MYSQL, DatabaseType.from("MariaDB"));
        assertEquals(DatabaseType.SQLITE, DatabaseType.from("postgres"));
        assertEquals(DatabaseType.SQLITE, DatabaseType.from(null));

        DatabaseSettings mysql = new DatabaseSettings(DatabaseType.MYSQL, null, "127.0.0.1", 3306, "nb", "user", "secret", 5);
        assertEquals("jdbc:mariadb://127.0.0.1:3306/nb?useUnicode=true&characterEncoding=utf8&useSSL=false", mysql.jdbcUrl());
        assertEquals("mysql host=127.0.0.1 port=3306 database=nb user=user poolSize=5", mysql.describe());
        assertFalse(mysql.describe().contains("secret"));
        DatabaseSettings sqlite = DatabaseSettings.sqlite(Path.of("data/nb.db"));
        assertEquals("jdbc:sqlite:data/nb.db", sqlite.jdbcUrl());
        assertEquals("sqlite path=data/nb.db", sqlite.describe());
    }

    @Test
    void punishmentExpiryAndTypeFamilies() {
        Punishment timed = new Punishment(1, PunishmentType.TEMP_BAN, null, "Steve", null, "Mod", "r", 0, 100L, true, "global", "", "");
        // Expiry is inclusive: a punishment ending at 100 is in force at 99 and expired at exactly
        // 100.
        assertFalse(timed.isExpired(99));
        assertTrue(timed.isExpired(100));
        // A null expiry means permanent, so even the largest time does not expire it.
        assertFalse(new Punishment(2, PunishmentType.BAN, null, "Steve", null, "Mod", "r", 0, null, true, "global", "", "").isExpired(Long.MAX_VALUE));

        assertTrue(PunishmentType.TEMP_BAN.isBan() && PunishmentType.TEMP_MUTE.isMute() && PunishmentType.TEMP_VOICE_MUTE.isVoiceMute());
        assertFalse(PunishmentType.VOICE_MUTE.isMute() || PunishmentType.MUTE.isBan());
        assertTrue(PunishmentType.FREEZE.isActiveState() && PunishmentType.VOICE_MUTE.isActiveState());
        assertFalse(PunishmentType.WARN.isActiveState() || PunishmentType.KICK.isActiveState());
        assertEquals("TempVoiceMute", PunishmentType.TEMP_VOICE_MUTE.displayName());
    }
}
