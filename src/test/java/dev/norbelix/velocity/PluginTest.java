/*
 * Runs the plugin end to end inside ProxyRun, a closeable harness built on the temporary folder
 * and optional config text, and steers it with script lines passed to run, whose returned text
 * tags each message with the player or console that got it. Script lines as used here log players
 * in with an address and permissions, run commands as console or as a player, send sync packets
 * and stop the proxy. Where rows must be seeded or checked, a second database handle opens the
 * same SQLite file in the run's data folder.
 */
package dev.norbelix.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import dev.norbelix.model.PunishmentType;
import dev.norbelix.storage.NorbeLixDatabase;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginTest {
    /**
     * The single channel the plugin is expected to register; the events below are fired on it.
     */
    static final MinecraftChannelIdentifier SYNC = MinecraftChannelIdentifier.from("norbelix:sync");
    static final Set<PunishmentType> BANS = Set.of(PunishmentType.BAN, PunishmentType.TEMP_BAN);

    @TempDir
    Path root;

    /**
     * Declared in the same try-with-resources as the run, so it is closed before the run.
     */
    static NorbeLixDatabase open(ProxyRun run) throws Exception {
        NorbeLixDatabase database = new NorbeLixDatabase(run.dataDirectory.resolve("norbelix.db"));
        database.init();
        return database;
    }

    @Test
    void startWritesConfigAndRegistersCommandsAndChannel() throws Exception {
        try (ProxyRun run = new ProxyRun(root, null)) {
            // With no config text a default file naming SQLite is written, and each command
            // registers together with its aliases.
            assertTrue(Files.readString(run.dataDirectory.resolve("config.yml")).contains("type: sqlite"));
            assertEquals(Set.of("ban", "ipban", "tempban", "unban", "history", "tc", "teamchat", "norbelix", "pb", "sendstaff"), run.proxy.registeredCommands());
            assertEquals(Set.of(SYNC), run.proxy.registeredChannels());
        }
    }

    @Test
    void startWithUnreachableDatabaseRegistersNothingAndTheProxyGoesOn() throws Exception {
        int port;
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so the MySQL connection must fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        try (ProxyRun run = new ProxyRun(root, "database:\n  type: mysql\n  host: 127.0.0.1\n  port: " + port + "\n")) {
            // A failed start registers no commands or channel, and the proxy keeps running and
            // rejects ban as unknown.
            assertEquals(Set.of(), run.proxy.registeredCommands());
            assertEquals(Set.of(), run.proxy.registeredChannels());
            assertTrue(run.run("ban Steve").contains("unknown command: ban"));
        }
    }

    @Test
    void loginCachesThePlayerAndDeniesANameBanUntilUnbanOrExpiry() throws Exception {
        try (ProxyRun run = new ProxyRun(root, null); NorbeLixDatabase database = open(run)) {
            run.run("ban Steve griefing");
            // A denied login shows the full ban screen: reason, staff, duration, ban id and the
            // appeal line from the default config.
            String denied = run.run("login Steve 127.0.0.5");
            assertTrue(denied.contains("[Steve denied] Reason: griefing\n"), denied);
            assertTrue(denied.contains("[Steve denied] Punished by: Console\n[Steve denied] Duration: Permanent\n[Steve denied] Ban ID: 1\n"));
            assertTrue(denied.contains("[Steve denied] https://discord.example.com\n"));
            assertTrue(run.proxy.getPlayer("Steve").isEmpty());
            // Even a denied login caches the player's name and address.
            assertEquals("127.0.0.5", database.listAccountsByIp("127.0.0.5", 5).get(0).ipAddress());
            assertTrue(database.findCachedPlayerByName("steve").isPresent());

            run.run("unban Steve");
            assertTrue(run.run("login Steve 127.0.0.5").contains("[Steve joined]"));

            long now = System.currentTimeMillis();
            // Carl's temporary ban ended a second ago yet is still marked active, so the login
            // must let Carl in and mark the row inactive.
            database.createPunishment(PunishmentType.TEMP_BAN, UUID.randomUUID(), "Carl", null, "Console", "spam", now - 2000, now - 1000, true);
            assertTrue(run.run("login Carl 127.0.0.8").contains("[Carl joined]"));
            assertFalse(database.listHistory(UUID.randomUUID(), "Carl", 1).get(0).active());
        }
    }

    @Test
    void anExpiredTimedBanDoesNotHideAnOlderBanOrAnIpBan() throws Exception {
        try (ProxyRun run = new ProxyRun(root, null); NorbeLixDatabase database = open(run)) {
            // Alex's login gives the IP ban its address.
            run.run("ban Steve griefing", "login Alex 127.0.0.6", "ipban Alex alts");
            for (String name : new String[]{"Steve", "Bob"}) {
                // These expired temporary bans have created times later than the earlier bans; the
                // logins check they do not shadow Steve's permanent name ban or the IP ban on
                // Bob's address.
                database.createPunishment(PunishmentType.TEMP_BAN, UUID.randomUUID(), name, null, "Console", "spam", System.currentTimeMillis() + 1, System.currentTimeMillis() - 1, true);
            }
            assertTrue(run.run("login Steve 127.0.0.5").contains("[Steve denied] Reason: griefing"));
            assertTrue(run.run("login Bob 127.0.0.6").contains("[Bob denied] Reason: alts"));
        }
    }

    @Test
    void banDisconnectsTheOnlineTargetWithTheBanScreenAndLogsIt() throws Exception {
        try (ProxyRun run = new ProxyRun(root, null); NorbeLixDatabase database = open(run)) {
            // Steve must be online for the ban to disconnect him.
            run.run("login Steve 127.0.0.5");
            String output = run.run("ban Steve grief and theft");
            assertTrue(output.contains("[Steve disconnected] Reason: grief and theft\n"), output);
            assertTrue(output.contains("[Steve disconnected] Duration: Permanent\n"));
            assertTrue(output.contains("[console] [NorbeLix] Steve banned. ID: 1\n"));
            assertTrue(run.proxy.getPlayer("Steve").isEmpty());
            assertEquals("BAN", database.listLogsForTarget(UUID.randomUUID(), "Steve", 1).get(0).action());
            // Without a reason, the default reason text is stored.
            assertTrue(run.run("ban Alex").contains("Alex banned. ID: 2"));
            assertEquals("No reason specified", database.findActivePunishment(UUID.randomUUID(), "Alex", BANS).get().reason());
        }
    }

    @Test
    void ipBanStoresTheAddressAndDeniesOtherAccountsFromIt() throws Exception {
        try (ProxyRun run = new ProxyRun(root, null); NorbeLixDatabase database = open(run)) {
            // Offline, the IP ban is refused; after login it stores the login address and blocks
            // any name from it.
            assertTrue(run.run("ipban Alex").contains("IP bans require the target to be online."));
            run.run("login Alex 127.0.0.6");
            assertTrue(run.run("ipban Alex alts").contains("[Alex disconnected] Reason: alts"));
            assertEquals("127.0.0.6", database.findActiveIpPunishment("127.0.0.6", BANS).get().ipAddress());
            assertTrue(run.run("login Bob 127.0.0.6").contains("[Bob denied] Reason: alts"));
            assertTrue(run.run("login Bob 127.0.0.9").contains("[Bob joined]"));
        }
    }

    @Test
    void tempBanShowsTheTimeLeft() throws Exception {
        try (ProxyRun run = new ProxyRun(root, null); NorbeLixDatabase database = open(run)) {
            // A few milliseconds pass before login, so under 7,200 seconds remain: 7,199 seconds
            // format as 1h 59m 59s, and the check uses only the stable start.
            run.run("tempban Alex 2h spam");
            assertTrue(run.run("login Alex 127.0.0.6").contains("[Alex denied] Duration: 1h 59m"));
            assertEquals(PunishmentType.TEMP_BAN, database.findActivePunishment(UUID.randomUUID(), "Alex", BANS).get().type());
        }
    }

    @Test
    void unbanEndsEveryActiveBanAndLogsTheCount() throws Exception {
        try (ProxyRun run = new ProxyRun(root, null); NorbeLixDatabase database = open(run)) {
            // Two active bans for Steve, one permanent and one for a day.
            run.run("ban Steve", "tempban Steve 1d");
            assertTrue(run.run("unban Steve").contains("[console] [NorbeLix] Removed 2 active ban(s)."));
            assertTrue(database.findActivePunishment(UUID.randomUUID(), "Steve", BANS).isEmpty());
            assertEquals("Removed 2 active ban(s)", database.listLogsForTarget(UUID.randomUUID(), "Steve", 1).get(0).detail());
        }
    }

    @Test
    void historyListsTheLastTenNewestFirst() throws Exception {
        try (ProxyRun run = new ProxyRun(root, null); NorbeLixDatabase database = open(run)) {
            for (int i = 1; i <= 12; i++) {
                // Twelve warnings with created times 1 to 12 get ids 1 to 12, so newest first is
                // reverse order.
                database.createPunishment(PunishmentType.WARN, UUID.randomUUID(), "Steve", null, "Mod", "warning " + i, i, null, false);
            }
            // Only ten lines come back, so warnings 2 and 1 are left out.
            String[] lines = run.run("history steve").split("\n");
            assertEquals(10, lines.length);
            assertEquals("[console] #12 Warn by Mod: warning 12", lines[0]);
            assertEquals("[console] #3 Warn by Mod: warning 3", lines[9]);
        }
    }

    @Test
    void teamChatAndSendStaffReachStaffAndConsoleOnly() throws Exception {
        try (ProxyRun run = new ProxyRun(root, null)) {
            // Permissions follow the address: Mod holds the team chat and send staff ones, Admin
            // only the admin one yet still receives both kinds of message, and Joe none.
            run.run("login Mod 127.0.0.2 norbelix.teamchat norbelix.sendstaff", "login Admin 127.0.0.3 norbelix.admin", "login Joe 127.0.0.4");
            String chat = run.run("as Mod teamchat hello team");
            assertTrue(chat.contains("[Mod] [TeamChat] Mod: hello team\n"));
            assertTrue(chat.contains("[Admin] [TeamChat] Mod: hello team\n"));
            assertTrue(chat.contains("[console] [TeamChat] Mod: hello team\n"));
            assertFalse(chat.contains("[Joe]"));
            String notice = run.run("as Mod sendstaff lobby restart soon");
            assertTrue(notice.contains("[Admin] [Staff:lobby] Mod: restart soon\n"));
            assertTrue(notice.contains("[console] [Staff:lobby] Mod: restart soon\n"));
            assertFalse(notice.contains("[Joe]"));
        }
    }

    @Test
    void commandsRefuseWithoutPermissionAndShowTheirUsage() throws Exception {
        try (ProxyRun run = new ProxyRun(root, null)) {
            run.run("login Joe 127.0.0.4");
            // Every command, aliases included, is refused for Joe with the same line.
            for (String command : new String[]{"ban A", "ipban A", "tempban A 1h", "unban A", "history A", "tc hi", "sendstaff a b", "norbelix reload", "pb activity"}) {
                assertEquals("[Joe] [NorbeLix] No permission.\n", run.run("as Joe " + command), command);
            }
            // Run from console with short or unknown arguments, each command yields one usage line
            // in order, tempban needing a time and norbelix a known subcommand.
            assertEquals("""
                    [console] [NorbeLix] Usage: /ban <player> [reason]
                    [console] [NorbeLix] Usage: /ban <player> [reason]
                    [console] [NorbeLix] Usage: /tempban <player> <time> [reason]
                    [console] [NorbeLix] Usage: /unban <player>
                    [console] [NorbeLix] Usage: /history <player>
                    [console] [NorbeLix] Usage: /tc <message>
                    [console] [NorbeLix] Usage: /sendstaff <server> <message>
                    [console] [NorbeLix] Usage: /norbelix <reload|activity>
                    [console] [NorbeLix] Usage: /norbelix <reload|activity>
                    """, run.run("ban", "ipban", "tempban Steve", "unban", "history", "tc", "sendstaff lobby", "norbelix", "norbelix list"));
        }
    }

    @Test
    void reloadReadsTheChangedConfig() throws Exception {
        try (ProxyRun run = new ProxyRun(root, null)) {
            // The reload reply and later messages already use the new prefix from the rewritten
            // file.
            Files.writeString(run.dataDirectory.resolve("config.yml"), "prefix: \"[Mods]\"\n");
            assertEquals("[console] [Mods] Reloaded Velocity config.\n", run.run("pb reload"));
            assertTrue(run.run("unban").startsWith("[console] [Mods] Usage"));
        }
    }

    @Test
    void activityCountsTodaysLogEntries() throws Exception {
        try (ProxyRun run = new ProxyRun(root, null)) {
            // Mod bans Steve, and the console tempbans and unbans Alex; both console actions count
            // as bans, giving 2, while Mod's one ban counts 1.
            run.run("login Mod 127.0.0.2 norbelix.activity norbelix.ban", "as Mod ban Steve", "tempban Alex 1h", "unban Alex");
            assertEquals("[console] [NorbeLix] Activity today for Console: bans=2, mutes=0, reports=0, warns=0, kicks=0, total=2\n", run.run("norbelix activity"));
            assertEquals("[Mod] [NorbeLix] Activity today for Mod: bans=1, mutes=0, reports=0, warns=0, kicks=0, total=1\n", run.run("as Mod norbelix activity"));
            // An argument names the staff member whose activity is shown.
            assertTrue(run.run("norbelix activity Mod").contains("Activity today for Mod: bans=1"));
        }
    }

    @Test
    void syncPacketsFromBackendsReachStaffAndOthersAreSwallowed() throws Exception {
        try (ProxyRun run = new ProxyRun(root, null)) {
            run.run("login Mod 127.0.0.2 norbelix.teamchat", "login Joe 127.0.0.4");
            // A backend sync message goes to staff with team chat permission and to the console,
            // tagged with its server.
            assertEquals("""
                    [Mod] [NorbeLix:lobby] REPORT Steve was reported
                    [console] [NorbeLix:lobby] REPORT Steve was reported
                    """, run.run("sync lobby REPORT Steve was reported"));

            // Holds only the type string, too short for the three strings a sync packet carries.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF("REPORT");
            // Output taken before the three events must stay unchanged.
            String before = run.output();
            // A packet from a player and a short packet from a backend are both kept from
            // forwarding and print nothing, while a packet on another channel is left forwarded.
            PluginMessageEvent fromPlayer = run.proxy.fire(new PluginMessageEvent(run.proxy.getPlayer("Joe").get(), SYNC, packet("A", "lobby", "x")));
            PluginMessageEvent shortPacket = run.proxy.fire(new PluginMessageEvent(new ServerConnection() { }, SYNC, bytes.toByteArray()));
            PluginMessageEvent otherChannel = run.proxy.fire(new PluginMessageEvent(new ServerConnection() { }, MinecraftChannelIdentifier.from("other:channel"), packet("A", "lobby", "x")));
            assertEquals(before, run.output());
            assertFalse(fromPlayer.getResult().forwarded());
            assertFalse(shortPacket.getResult().forwarded());
            assertTrue(otherChannel.getResult().forwarded());
        }
    }

    /**
     * Writes type, server and payload in that order, each as modified UTF-8 behind a two-byte
     * length, as DataOutputStream.writeUTF does.
     */
    static byte[] packet(String type, String server, String payload) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeUTF(type);
        data.writeUTF(server);
        data.writeUTF(payload);
        return bytes.toByteArray();
    }

    @Test
    void shutdownClosesTheDatabase() throws Exception {
        try (ProxyRun run = new ProxyRun(root, null)) {
            // After stop, a ban gets no success reply, as the database is expected to be closed.
            assertFalse(run.run("stop", "ban Late").contains("banned"));
        }
    }
}
