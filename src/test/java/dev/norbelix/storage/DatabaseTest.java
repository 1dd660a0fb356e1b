/*
 * Exercises NorbeLixDatabase against a real SQLite file: each test gets a fresh file in its own
 * temporary folder, opened and initialised before and closed after, so row ids start at 1 and
 * expected ids can be written out. Rows are created through the database's own methods, and the
 * tests check the lookups, lists, counts and saved toggles it returns, including matches by name
 * without regard to case when the uuid does not match. The last test builds older tables by hand
 * to check that init adds the later columns.
 */
package dev.norbelix.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.norbelix.model.ModerationLog;
import dev.norbelix.model.Punishment;
import dev.norbelix.model.PunishmentType;
import dev.norbelix.model.Report;
import dev.norbelix.model.ReportStatus;
import dev.norbelix.model.StaffActivity;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseTest {
    /**
     * Ban lookups filter by this type set, so mutes and warnings stay outside it.
     */
    static final Set<PunishmentType> BANS = Set.of(PunishmentType.BAN, PunishmentType.TEMP_BAN);
    /**
     * Random per run; other calls pass a fresh random uuid to show a lookup still finds rows by
     * name alone.
     */
    static final UUID STEVE = UUID.randomUUID();
    static final UUID ALEX = UUID.randomUUID();
    static final UUID MOD = UUID.randomUUID();

    @TempDir
    Path folder;
    NorbeLixDatabase database;
    /**
     * Taken once per test, since JUnit makes a new instance for each test method by default.
     */
    long now = System.currentTimeMillis();

    @BeforeEach
    void open() throws Exception {
        // The file sits in a data subfolder the test never creates itself.
        database = new NorbeLixDatabase(folder.resolve("data/norbelix.db"));
        database.init();
    }

    @AfterEach
    void close() {
        database.close();
    }

    /**
     * Records an active punishment by the moderator on server lobby with the given address, which
     * may be empty, and returns its new id.
     */
    long ban(PunishmentType type, UUID uuid, String name, long createdAt, Long expiresAt, String ip) {
        return database.createPunishment(type, uuid, name, MOD, "Mod", "reason", createdAt, expiresAt, true, "lobby", "", ip);
    }

    @Test
    void punishmentsAreFoundByUuidNameAndAddressAndEndByPardonOrExpiry() {
        // Steve's rows get ids 1, 2 and 3 in this order; Alex's warning, through the shorter
        // overload, gets 4.
        long old = ban(PunishmentType.BAN, STEVE, "Steve", now - 3000, null, "");
        long newer = ban(PunishmentType.TEMP_BAN, STEVE, "Steve", now - 2000, now + 60_000, "127.0.0.5");
        ban(PunishmentType.MUTE, STEVE, "Steve", now - 1000, null, "");
        database.createPunishment(PunishmentType.WARN, ALEX, "Alex", null, "Console", "spam", now, null, false);

        // The uuid matches nothing and the name differs in case, yet both active bans match by
        // name; the later created time wins, so the temporary ban is returned.
        Punishment found = database.findActivePunishment(UUID.randomUUID(), "STEVE", BANS).get();
        assertEquals(newer, found.id());
        assertEquals(now + 60_000, found.expiresAt());
        assertEquals("lobby", found.serverName());
        assertEquals(newer, database.findActivePunishment(STEVE, "renamed", BANS).get().id());
        assertTrue(database.findActivePunishment(STEVE, "Steve", Set.of()).isEmpty());
        assertEquals(newer, database.findActiveIpPunishment("127.0.0.5", BANS).get().id());
        // An empty address must not match the ban stored with an empty address.
        assertTrue(database.findActiveIpPunishment("", BANS).isEmpty());
        // History covers every type, the mute included, newest first.
        assertEquals(List.of(3L, 2L, 1L), database.listHistory(STEVE, "Steve", 5).stream().map(Punishment::id).toList());
        assertEquals(1, database.countWarnings(ALEX, "alex"));

        // With the newer ban ended, the older permanent one becomes the active ban found.
        database.expirePunishment(newer);
        assertEquals(old, database.findActivePunishment(STEVE, "Steve", BANS).get().id());
        // Only the old ban is still active among ban types, so one row changes and the mute stays
        // active.
        assertEquals(1, database.deactivateActivePunishments(STEVE, "Steve", BANS, MOD, "Mod", now));
        assertTrue(database.findActivePunishment(STEVE, "Steve", BANS).isEmpty());
        assertTrue(database.findActivePunishment(STEVE, "Steve", Set.of(PunishmentType.MUTE)).isPresent());
    }

    @Test
    void activePunishmentNamesLeaveOutExpiredAndRepeatedNames() {
        ban(PunishmentType.BAN, STEVE, "Steve", now - 3000, null, "");
        // Steve's two bans differ only in the case of the name and Alex's temporary ban ended a
        // millisecond ago, so a single name remains, spelled as in the newer row.
        ban(PunishmentType.TEMP_BAN, STEVE, "steve", now - 2000, now + 60_000, "");
        ban(PunishmentType.TEMP_BAN, ALEX, "Alex", now - 1000, now - 1, "");
        assertEquals(List.of("steve"), database.listActivePunishmentNames(BANS, 10));
        assertEquals(List.of(), database.listActivePunishmentNames(Set.of(), 10));
    }

    @Test
    void playersAndAddressesAreCachedAndLookedUp() throws Exception {
        database.cachePlayer(STEVE, "Steve");
        // The second call renames the cached player, so the old name is no longer found.
        database.cachePlayer(STEVE, "Steven");
        assertEquals(STEVE, database.findCachedPlayerByName("STEVEN").get().uuid());
        assertTrue(database.findCachedPlayerByName("Steve").isEmpty());

        database.cachePlayerIp(STEVE, "Steve", "127.0.0.5");
        // A blank address is expected not to remove Steve from the listing at the real one.
        database.cachePlayerIp(STEVE, "Steve", " ");
        // The pause makes Steve's entry strictly older than the two after it, so Steve is last in
        // the newest-first list.
        Thread.sleep(5);
        database.cachePlayerIp(ALEX, "Alex", "127.0.0.5");
        database.cachePlayerIp(MOD, "Mod", "127.0.0.5");
        assertEquals(List.of("Mod", "Alex", "Steve"), database.listAccountsByIp("127.0.0.5", 5).stream().map(account -> account.name()).toList());
        assertEquals(List.of(), database.listAccountsByIp(" ", 5));

        ban(PunishmentType.BAN, STEVE, "Steve", now, null, "");
        // Alex's ban has already expired, so Alex is left out below; the second argument excludes
        // that uuid and the last caps the count.
        ban(PunishmentType.TEMP_BAN, ALEX, "Alex", now, now - 1, "");
        ban(PunishmentType.BAN, MOD, "Mod", now, null, "");
        assertEquals(List.of("Mod", "Steve"), database.listActiveBannedNamesByIp("127.0.0.5", null, 5));
        assertEquals(List.of("Steve"), database.listActiveBannedNamesByIp("127.0.0.5", MOD, 5));
        assertEquals(List.of("Mod"), database.listActiveBannedNamesByIp("127.0.0.5", null, 1));
        assertEquals(List.of(), database.listActiveBannedNamesByIp("", null, 5));
    }

    @Test
    void bannedNamesOnAnAddressKeepToTheLimit() {
        database.cachePlayerIp(STEVE, "Steve", "127.0.0.5");
        ban(PunishmentType.BAN, STEVE, "Steve", now, null, "");
        // A limit of zero returns nothing rather than meaning no limit.
        assertEquals(List.of(), database.listActiveBannedNamesByIp("127.0.0.5", null, 0));
    }

    @Test
    void reportsAreListedByStatusServerOrderAndPage() {
        long first = database.createReport(STEVE, "Steve", ALEX, "Alex", "fly", 1000, "Lobby", "world", "1,2,3");
        // The shorter overload leaves server and world unset, read back as unknown.
        long second = database.createReport(STEVE, "Steve", ALEX, "Alex", "spam", 2000);
        long third = database.createReport(ALEX, "Alex", STEVE, "Steve", "grief", 3000, "survival", "nether", "0,0,0");
        // Updating returns whether a report was found; id 99 does not exist.
        assertTrue(database.updateReport(second, ReportStatus.CLAIMED, MOD, "Mod", null, 2500));
        assertTrue(database.updateReport(third, ReportStatus.CLOSED, MOD, "Mod", "done", 3500));
        assertFalse(database.updateReport(99, ReportStatus.DENIED, MOD, "Mod", null, 4000));

        Report closed = database.findReport(third).get();
        assertEquals(ReportStatus.CLOSED, closed.status());
        assertEquals("done", closed.closeReason());
        assertEquals("unknown", database.findReport(second).get().worldName());
        assertTrue(database.findReport(99).isEmpty());

        // A null status is expected to give the open reports, as listActiveReports does, newest
        // first, leaving out the closed one.
        assertEquals(List.of(second, first), ids(database.listReports(null, "ALL", true, 0, 10)));
        assertEquals(List.of(second, first), ids(database.listActiveReports()));
        // Status all also takes the closed report; with the flag false the order runs oldest
        // first, and a negative page reads as the first.
        assertEquals(List.of(first, second, third), ids(database.listReports("all", "all", false, -5, 10)));
        assertEquals(List.of(third), ids(database.listReports("closed", "ALL", true, 0, 10)));
        // The server filter matches Lobby without regard to case.
        assertEquals(List.of(first), ids(database.listReports("ACTIVE", "lobby", true, 0, 10)));
        // Page 1 of size 1 skips the newest open report and returns the next.
        assertEquals(List.of(second), ids(database.listReports("ALL", "ALL", true, 1, 1)));
        // Distinct server names, sorted, with unknown coming from the shorter overload.
        assertEquals(List.of("Lobby", "survival", "unknown"), database.listReportServers());
    }

    static List<Long> ids(List<Report> reports) {
        return reports.stream().map(Report::id).toList();
    }

    @Test
    void notesAreListedNewestFirstAndCounted() {
        database.createNote(STEVE, "Steve", MOD, "Mod", "first", "lobby", 1000);
        database.createNote(STEVE, "Steve", null, "Console", "second", "global", 2000);
        database.createNote(ALEX, "Alex", MOD, "Mod", "other", "lobby", 3000);
        // Found by name alone, newest first, and Alex's note is left out.
        assertEquals(List.of("second", "first"), database.listNotes(UUID.randomUUID(), "steve", 10).stream().map(note -> note.note()).toList());
        // Counted by uuid though the name matches nothing.
        assertEquals(2, database.countNotes(STEVE, "x"));
    }

    @Test
    void moderationLogsAreListedAndCountedPerStaff() {
        database.addLog("BAN", STEVE, "Steve", MOD, "Mod", "a", 1000);
        database.addLog("UNBAN", STEVE, "Steve", MOD, "Mod", "b", 2000);
        database.addLog("WARN", ALEX, "Alex", null, "Console", "c", 3000);
        database.addLog("REPORT_CLAIM", null, null, MOD, "Mod", "d", 4000);
        database.addLog("CUSTOM", ALEX, "Alex", MOD, "Mod", "e", 5000);
        database.addLog("KICK", ALEX, "Alex", MOD, "Mod", "f", 9000);

        // Found by uuid, newest first, though the name matches nothing.
        assertEquals(List.of("UNBAN", "BAN"), database.listLogsForTarget(STEVE, "x", 10).stream().map(ModerationLog::action).toList());
        // Console entries have no uuid and match by name without regard to case.
        assertEquals(List.of("WARN"), database.listLogsForStaff(null, "console", 10).stream().map(ModerationLog::action).toList());
        assertEquals(List.of("KICK", "CUSTOM"), database.listRecentLogs(2).stream().map(ModerationLog::action).toList());
        // Between 1000 and 5000 Mod has BAN, UNBAN, REPORT_CLAIM and CUSTOM: both ban actions
        // count as bans, the claim as a report and all four in the total, while the KICK at 9000
        // falls outside; the given name and the range start are echoed back.
        assertEquals(new StaffActivity("mod", 1000, 2, 0, 1, 0, 0, 4), database.staffActivity(UUID.randomUUID(), "mod", 1000, 5000));
        // The console's single WARN counts once, matched by name with a null uuid.
        assertEquals(new StaffActivity("Console", 0, 0, 0, 0, 1, 0, 1), database.staffActivity(null, "Console", 0, 9000));
    }

    @Test
    void freezesVanishesAndTeamChatTogglesAreSavedAndRemoved() {
        database.saveFreeze(STEVE, "Steve", MOD, "Mod", "check", 1000);
        // Saving again for the same uuid replaces the freeze, so only the newest name is loaded.
        database.saveFreeze(STEVE, "Steven", null, "Console", "again", 2000);
        database.saveFreeze(ALEX, "Alex", MOD, "Mod", "check", 1000);
        database.removeFreeze(ALEX);
        assertEquals(Map.of(STEVE, "Steven"), database.loadFreezes());

        database.saveVanish(MOD, "Mod", 1000);
        database.saveVanish(MOD, "Moderator", 2000);
        assertEquals(Map.of(MOD, "Moderator"), database.loadVanishes());
        database.removeVanish(MOD);
        assertEquals(Map.of(), database.loadVanishes());

        database.setTeamChatToggled(MOD, true);
        database.setTeamChatToggled(ALEX, true);
        // Turning a toggle off removes the player from the loaded set.
        database.setTeamChatToggled(ALEX, false);
        assertEquals(Set.of(MOD), database.loadTeamChatToggles());
    }

    @Test
    void olderTablesGainTheLaterColumns() throws Exception {
        // The fixture database is closed first; the field is reassigned below, so the after-test
        // step closes the new one.
        database.close();
        Path file = folder.resolve("old.db");
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file); Statement statement = connection.createStatement()) {
            // These tables lack the server and address columns of punishments and the server,
            // world and location columns of reports.
            statement.execute("CREATE TABLE punishments (id INTEGER PRIMARY KEY AUTOINCREMENT, type VARCHAR(32) NOT NULL, target_uuid VARCHAR(36) NOT NULL, target_name VARCHAR(32) NOT NULL, staff_uuid VARCHAR(36), staff_name VARCHAR(32) NOT NULL, reason TEXT NOT NULL, created_at BIGINT NOT NULL, expires_at BIGINT, active INTEGER NOT NULL, pardoned_at BIGINT, pardon_staff_uuid VARCHAR(36), pardon_staff_name VARCHAR(32))");
            statement.execute("INSERT INTO punishments(type, target_uuid, target_name, staff_name, reason, created_at, active) VALUES ('BAN', '" + STEVE + "', 'Steve', 'Mod', 'old', 1, 1)");
            statement.execute("CREATE TABLE reports (id INTEGER PRIMARY KEY AUTOINCREMENT, target_uuid VARCHAR(36) NOT NULL, target_name VARCHAR(32) NOT NULL, reporter_uuid VARCHAR(36) NOT NULL, reporter_name VARCHAR(32) NOT NULL, reason TEXT NOT NULL, status VARCHAR(16) NOT NULL, created_at BIGINT NOT NULL, updated_at BIGINT NOT NULL, handler_uuid VARCHAR(36), handler_name VARCHAR(32), close_reason TEXT)");
        }
        // Opening the old file, init is expected to add the missing columns, giving old rows
        // server global and an empty address.
        database = new NorbeLixDatabase(file);
        database.init();
        Punishment old = database.findActivePunishment(STEVE, "Steve", BANS).get();
        assertEquals("global", old.serverName());
        assertEquals("", old.ipAddress());
        ban(PunishmentType.BAN, ALEX, "Alex", now, null, "127.0.0.6");
        assertEquals("127.0.0.6", database.findActiveIpPunishment("127.0.0.6", BANS).get().ipAddress());
        long report = database.createReport(STEVE, "Steve", ALEX, "Alex", "fly", now, "lobby", "world", "1,2,3");
        assertEquals("1,2,3", database.findReport(report).get().location());
    }
}
