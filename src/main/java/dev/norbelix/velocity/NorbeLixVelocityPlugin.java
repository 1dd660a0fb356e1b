/*
 * Runs the network moderation module on a Velocity proxy: it blocks banned players at login,
 * registers staff commands for banning, unbanning, history and team chat, and relays staff notices
 * between backend servers and other proxies. Startup loads the config, opens the database and
 * optionally subscribes to Redis before any command is registered. Backend servers send sync
 * packets on a plugin channel, which are rebroadcast to staff here and published to Redis, while
 * Redis messages from elsewhere are shown to local staff. Every command reads the shared config,
 * database and Redis fields set at startup, so it relies on startup having succeeded.
 */
package dev.norbelix.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import dev.norbelix.model.Punishment;
import dev.norbelix.model.PunishmentType;
import dev.norbelix.model.StaffActivity;
import dev.norbelix.storage.NorbeLixDatabase;
import dev.norbelix.storage.RedisPubSubService;
import dev.norbelix.util.DurationParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.slf4j.Logger;

@Plugin(id = "norbelix-velocity", name = "NorbeLix-Velocity", version = "1.0.0", description = "Velocity proxy module for NorbeLix network moderation.", authors = {"ExampleDev"})
public final class NorbeLixVelocityPlugin {
    // Permanent and timed bans are handled alike: the login check, the kick after a new ban and
    // /unban all match either type.
    private static final Set<PunishmentType> BAN_TYPES = Set.of(PunishmentType.BAN, PunishmentType.TEMP_BAN);
    // The same channel name must be used by the backend servers that send sync packets, or their
    // packets are never matched in onPluginMessage.
    private static final ChannelIdentifier SYNC_CHANNEL = MinecraftChannelIdentifier.from("norbelix:sync");

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    // Replaced as a whole by /norbelix reload, so code that reads config picks up the new values
    // on its next call.
    private VelocityConfig config;
    private NorbeLixDatabase database;
    // Stays null when no Redis URL is configured, and publishRedis and onShutdown check for that.
    private RedisPubSubService redis;
    // The server name this proxy's team chat carries on Redis, its own on every proxy, so
    // handleRedisMessage drops only this proxy's messages when they come back.
    private final String proxyName = "velocity-" + UUID.randomUUID().toString().substring(0, 8);

    @Inject
    public NorbeLixVelocityPlugin(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onInitialize(ProxyInitializeEvent event) {
        // Any failure here returns before the commands and the sync channel are registered, so the
        // proxy runs with none of them.
        try {
            this.config = VelocityConfig.load(dataDirectory);
            this.database = new NorbeLixDatabase(config.databaseSettings());
            this.database.init();
            // Redis is optional: a missing or blank URL leaves sync limited to this proxy's own
            // staff.
            if (config.redisUrl() != null && !config.redisUrl().isBlank()) {
                this.redis = new RedisPubSubService(config.redisUrl());
                this.redis.subscribe(this::handleRedisMessage);
                logger.info("Redis Pub/Sub sync enabled.");
            }
        } catch (IOException | SQLException exception) {
            logger.error("Could not initialize NorbeLix-Velocity", exception);
            // The config may be null when VelocityConfig.load itself threw, so the database
            // settings are only logged if loading got that far.
            if (config != null) {
                logger.error("Database settings: {}", config.databaseSettings().describe());
            }
            return;
        }

        register("tc", new TeamChatCommand(), "teamchat");
        register("norbelix", new NorbeLixCommand(), "pb");
        register("sendstaff", new SendStaffCommand());
        register("ban", new ProxyPunishmentCommand(PunishmentType.BAN));
        register("ipban", new ProxyPunishmentCommand(PunishmentType.BAN, true));
        register("tempban", new ProxyPunishmentCommand(PunishmentType.TEMP_BAN));
        register("unban", new ProxyUnbanCommand());
        register("history", new ProxyHistoryCommand());
        logger.info("NorbeLix-Velocity enabled.");
        server.getChannelRegistrar().register(SYNC_CHANNEL);
    }

    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        // Plugin messages on other channels pass through untouched for other plugins and servers.
        if (!event.getIdentifier().equals(SYNC_CHANNEL)) {
            return;
        }
        // Marking the message handled keeps it from being forwarded to the other side of the
        // connection; this happens before the source check, so packets sent on this channel by
        // players are also swallowed.
        event.setResult(PluginMessageEvent.ForwardResult.handled());
        // Only a backend server connection may send sync packets; anything else is dropped without
        // being read.
        if (!(event.getSource() instanceof ServerConnection)) {
            return;
        }
        try (DataInputStream input = new DataInputStream(event.dataAsInputStream())) {
            // The three UTF strings are read in a fixed order (type, server name, payload), which
            // must match the order the backend writes them, and a short packet fails with an
            // IOException that ends up in the warning below.
            String type = input.readUTF();
            String serverName = input.readUTF();
            String payload = input.readUTF();
            publishRedis(type, serverName, payload);
            // With Redis, local staff see the notice when this publish comes back, as every other
            // proxy does, so it is shown here only without Redis.
            if (redis == null) {
                Component message = Component.text("[NorbeLix:" + serverName + "] ", NamedTextColor.RED)
                        .append(Component.text(type + " " + payload, NamedTextColor.GRAY));
                broadcastStaff(message);
            }
        } catch (IOException exception) {
            logger.warn("Invalid NorbeLix sync packet", exception);
        }
    }

    // PostOrder.FIRST runs this before other login listeners, so the player is cached and a ban
    // result is set early in the login.
    @Subscribe(order = PostOrder.FIRST)
    public void onLogin(LoginEvent event) {
        // The name and UUID are cached on every login, even when the player turns out to be banned
        // and is denied.
        database.cachePlayer(event.getPlayer().getUniqueId(), event.getPlayer().getUsername());
        if (event.getPlayer().getRemoteAddress().getAddress() != null) {
            database.cachePlayerIp(event.getPlayer().getUniqueId(), event.getPlayer().getUsername(), event.getPlayer().getRemoteAddress().getAddress().getHostAddress());
        }
        // An empty address makes activeBan skip the IP lookup and check only the UUID and name.
        String ipAddress = event.getPlayer().getRemoteAddress().getAddress() != null
                ? event.getPlayer().getRemoteAddress().getAddress().getHostAddress()
                : "";
        Optional<Punishment> ban = activeBan(event.getPlayer().getUniqueId(), event.getPlayer().getUsername(), ipAddress);
        // Setting a denied result with the ban screen stops the login and shows the player why;
        // with no active ban the result is left as it was.
        ban.ifPresent(punishment -> event.setResult(ResultedEvent.ComponentResult.denied(banScreen(punishment))));
    }

    @Subscribe
    public void onShutdown(ProxyShutdownEvent event) {
        // Both resources may be null if startup failed or Redis was disabled, so each is closed
        // only when it was created.
        if (database != null) {
            database.close();
        }
        if (redis != null) {
            redis.close();
        }
    }

    private void register(String name, SimpleCommand command, String... aliases) {
        // The command is tied to this plugin and registered under its main name plus any aliases,
        // e.g. "tc" with alias "teamchat".
        CommandMeta meta = server.getCommandManager().metaBuilder(name).aliases(aliases).plugin(this).build();
        server.getCommandManager().register(meta, command);
    }

    // Checks by UUID and name only, with no IP lookup; used after a new ban to find the ban to
    // kick the player with.
    private Optional<Punishment> activeBan(UUID uuid, String name) {
        return activeBan(uuid, name, "");
    }

    // Looks up a ban by UUID and name first and only falls back to an IP ban when none was found.
    // A ban that has already expired is marked expired in the database and the lookup runs again,
    // so timed bans are closed lazily the next time they are checked, and an older ban or an IP
    // ban still in force is found behind it.
    private Optional<Punishment> activeBan(UUID uuid, String name, String ipAddress) {
        Optional<Punishment> punishment = database.findActivePunishment(uuid, name, BAN_TYPES);
        if (punishment.isEmpty() && ipAddress != null && !ipAddress.isBlank()) {
            punishment = database.findActiveIpPunishment(ipAddress, BAN_TYPES);
        }
        if (punishment.isPresent() && punishment.get().isExpired(System.currentTimeMillis())) {
            database.expirePunishment(punishment.get().id());
            return activeBan(uuid, name, ipAddress);
        }
        return punishment;
    }

    // A null expiry means a permanent ban; otherwise the remaining time is measured from now, so
    // the screen shows how long is left rather than the original length.
    private Component banScreen(Punishment punishment) {
        String duration = punishment.expiresAt() == null
                ? "Permanent"
                : DurationParser.formatRemaining(punishment.expiresAt(), System.currentTimeMillis());
        return Component.text()
                .append(Component.text("================================", NamedTextColor.DARK_GRAY)).append(Component.newline())
                .append(Component.newline())
                .append(Component.text("NORBELIX", NamedTextColor.RED)).append(Component.newline())
                .append(Component.text("You are banned from this network.", NamedTextColor.WHITE)).append(Component.newline())
                .append(Component.newline())
                .append(Component.text("Reason: ", NamedTextColor.GRAY)).append(Component.text(punishment.reason(), NamedTextColor.WHITE)).append(Component.newline())
                .append(Component.text("Punished by: ", NamedTextColor.GRAY)).append(Component.text(punishment.staffName(), NamedTextColor.WHITE)).append(Component.newline())
                .append(Component.text("Duration: ", NamedTextColor.GRAY)).append(Component.text(duration, NamedTextColor.WHITE)).append(Component.newline())
                .append(Component.text("Ban ID: ", NamedTextColor.GRAY)).append(Component.text(Long.toString(punishment.id()), NamedTextColor.WHITE)).append(Component.newline())
                .append(Component.newline())
                .append(Component.text("Appeal on Discord:", NamedTextColor.GRAY)).append(Component.newline())
                .append(Component.text(config.appealDiscord(), NamedTextColor.AQUA)).append(Component.newline())
                .append(Component.newline())
                .append(Component.text("================================", NamedTextColor.DARK_GRAY))
                .build();
    }

    // An online player yields their real UUID; for anyone else a name-based UUID is built from
    // "NorbeLix:" plus the lowercased name, e.g. "Steve" and "steve" both hash "NorbeLix:steve" to
    // the same UUID. That derived UUID differs from the real one of a player who is offline, which
    // is why the database calls also receive the name.
    private UUID targetUuid(String name) {
        return server.getPlayer(name)
                .map(Player::getUniqueId)
                .orElseGet(() -> UUID.nameUUIDFromBytes(("NorbeLix:" + name.toLowerCase()).getBytes(StandardCharsets.UTF_8)));
    }

    // Non-player sources, such as the console, act as "Console".
    private String staffName(SimpleCommand.Invocation invocation) {
        return invocation.source() instanceof Player player ? player.getUsername() : "Console";
    }

    // Non-player sources have no UUID, so database calls get null as the staff UUID.
    private UUID staffUuid(SimpleCommand.Invocation invocation) {
        return invocation.source() instanceof Player player ? player.getUniqueId() : null;
    }

    // Sends team chat to every player with the team chat or admin permission and to the console,
    // then publishes it so other proxies can show it.
    private final class TeamChatCommand implements SimpleCommand {
        @Override
        public void execute(Invocation invocation) {
            if (!invocation.source().hasPermission("norbelix.teamchat")) {
                invocation.source().sendMessage(Component.text(config.prefix() + " No permission.", NamedTextColor.RED));
                return;
            }
            if (invocation.arguments().length == 0) {
                invocation.source().sendMessage(Component.text(config.prefix() + " Usage: /tc <message>", NamedTextColor.RED));
                return;
            }
            String message = String.join(" ", invocation.arguments());
            Component formatted = Component.text("[TeamChat] ", NamedTextColor.DARK_AQUA)
                    .append(Component.text(staffName(invocation) + ": ", NamedTextColor.WHITE))
                    .append(Component.text(message, NamedTextColor.AQUA));
            server.getAllPlayers().stream()
                    .filter(player -> player.hasPermission("norbelix.teamchat") || player.hasPermission("norbelix.admin"))
                    .forEach(player -> player.sendMessage(formatted));
            server.getConsoleCommandSource().sendMessage(formatted);
            // The server name proxyName makes handleRedisMessage here drop this message when it
            // comes back, and the payload keeps the staff name and text joined by "|".
            publishRedis("TEAMCHAT", proxyName, staffName(invocation) + "|" + message);
        }
    }

    private final class NorbeLixCommand implements SimpleCommand {
        @Override
        public void execute(Invocation invocation) {
            String[] args = invocation.arguments();
            if (args.length == 0) {
                invocation.source().sendMessage(Component.text(config.prefix() + " Usage: /norbelix <reload|activity>", NamedTextColor.RED));
                return;
            }
            if (args[0].equalsIgnoreCase("reload")) {
                if (!invocation.source().hasPermission("norbelix.admin")) {
                    invocation.source().sendMessage(Component.text(config.prefix() + " No permission.", NamedTextColor.RED));
                    return;
                }
                try {
                    // If loading throws, config keeps its previous value, so the failure message
                    // below still has a prefix to use.
                    config = VelocityConfig.load(dataDirectory);
                    invocation.source().sendMessage(Component.text(config.prefix() + " Reloaded Velocity config.", NamedTextColor.GREEN));
                } catch (IOException exception) {
                    invocation.source().sendMessage(Component.text(config.prefix() + " Reload failed: " + exception.getMessage(), NamedTextColor.RED));
                }
                return;
            }
            if (args[0].equalsIgnoreCase("activity")) {
                if (!invocation.source().hasPermission("norbelix.activity") && !invocation.source().hasPermission("norbelix.admin")) {
                    invocation.source().sendMessage(Component.text(config.prefix() + " No permission.", NamedTextColor.RED));
                    return;
                }
                // Without a second argument the caller's own activity is shown; for the console
                // that means the name "Console" and a null UUID.
                String name = args.length >= 2 ? args[1] : staffName(invocation);
                UUID uuid = args.length >= 2 ? targetUuid(name) : staffUuid(invocation);
                // Start of the current local day, e.g. any time on a given day gives that day's
                // 00:00 in the system zone, so the counts cover "today" only.
                long since = ZonedDateTime.now().toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                StaffActivity activity = database.staffActivity(uuid, name, since, System.currentTimeMillis());
                invocation.source().sendMessage(Component.text(config.prefix() + " Activity today for " + name
                        + ": bans=" + activity.bans()
                        + ", mutes=" + activity.mutes()
                        + ", reports=" + activity.reports()
                        + ", warns=" + activity.warns()
                        + ", kicks=" + activity.kicks()
                        + ", total=" + activity.total(), NamedTextColor.GRAY));
                return;
            }
            invocation.source().sendMessage(Component.text(config.prefix() + " Usage: /norbelix <reload|activity>", NamedTextColor.RED));
        }
    }

    // The server argument is used only in the label; the message goes to every staff player on
    // this proxy and to the console, not just to that server.
    private final class SendStaffCommand implements SimpleCommand {
        @Override
        public void execute(Invocation invocation) {
            if (!invocation.source().hasPermission("norbelix.sendstaff")) {
                invocation.source().sendMessage(Component.text(config.prefix() + " No permission.", NamedTextColor.RED));
                return;
            }
            if (invocation.arguments().length < 2) {
                invocation.source().sendMessage(Component.text(config.prefix() + " Usage: /sendstaff <server> <message>", NamedTextColor.RED));
                return;
            }
            String targetServer = invocation.arguments()[0];
            String message = String.join(" ", Arrays.copyOfRange(invocation.arguments(), 1, invocation.arguments().length));
            broadcastStaff(Component.text("[Staff:" + targetServer + "] " + staffName(invocation) + ": " + message, NamedTextColor.AQUA));
        }
    }

    // Shared by sync packets, Redis messages and /sendstaff, and uses the same recipient rule as
    // team chat: the teamchat or admin permission.
    private void broadcastStaff(Component message) {
        server.getAllPlayers().stream()
                .filter(player -> player.hasPermission("norbelix.teamchat") || player.hasPermission("norbelix.admin"))
                .forEach(player -> player.sendMessage(message));
        server.getConsoleCommandSource().sendMessage(message);
    }

    // Messages are flattened to "type|server|payload", the same layout handleRedisMessage splits
    // apart.
    private void publishRedis(String type, String serverName, String payload) {
        if (redis != null) {
            redis.publish(type + "|" + serverName + "|" + payload);
        }
    }

    private void handleRedisMessage(String message) {
        // The limit of 3 keeps any "|" inside the payload, e.g. "TEAMCHAT|lobby|Alice|hi" splits
        // into "TEAMCHAT", "lobby" and "Alice|hi".
        String[] parts = message.split("\\|", 3);
        // Ignore malformed messages and those published by this proxy itself
        if (parts.length < 3 || parts[1].equals(proxyName)) {
            return;
        }
        broadcastStaff(Component.text("[NorbeLix:" + parts[1] + "] ", NamedTextColor.RED)
                .append(Component.text(parts[0] + " " + parts[2], NamedTextColor.GRAY)));
    }

    // One class serves /ban, /ipban and /tempban; the type and IP flag chosen at registration
    // select the permission, the arguments and whether an address is stored.
    private final class ProxyPunishmentCommand implements SimpleCommand {
        private final PunishmentType type;
        private final boolean ipPunishment;

        private ProxyPunishmentCommand(PunishmentType type) {
            this(type, false);
        }

        private ProxyPunishmentCommand(PunishmentType type, boolean ipPunishment) {
            this.type = type;
            this.ipPunishment = ipPunishment;
        }

        @Override
        public void execute(Invocation invocation) {
            // The IP flag takes precedence, so /ipban checks norbelix.ipban even though its type
            // is BAN.
            String permission = ipPunishment ? "norbelix.ipban"
                    : (type == PunishmentType.BAN ? "norbelix.ban" : "norbelix.tempban");
            if (!invocation.source().hasPermission(permission)) {
                invocation.source().sendMessage(Component.text(config.prefix() + " No permission.", NamedTextColor.RED));
                return;
            }
            // A timed ban needs both a player and a duration, e.g. "/tempban Steve 1d"; the others
            // need only the player.
            int min = type == PunishmentType.TEMP_BAN ? 2 : 1;
            if (invocation.arguments().length < min) {
                // The command name comes from the type, so TEMP_BAN prints "/tempban <player>
                // <time> [reason]" and both BAN commands print "/ban <player> [reason]".
                invocation.source().sendMessage(Component.text(config.prefix() + " Usage: /" + type.name().toLowerCase().replace("_", "") + " <player> " + (type == PunishmentType.TEMP_BAN ? "<time> " : "") + "[reason]", NamedTextColor.RED));
                return;
            }
            String targetName = invocation.arguments()[0];
            Optional<Player> targetPlayer = server.getPlayer(targetName);
            // The address is taken from the live connection, so an IP ban cannot be issued for an
            // offline player; this check is what makes targetPlayer.get() below safe to reach.
            if (ipPunishment && targetPlayer.isEmpty()) {
                invocation.source().sendMessage(Component.text(config.prefix() + " IP bans require the target to be online.", NamedTextColor.RED));
                return;
            }
            Duration duration = null;
            int reasonStart = 1;
            if (type == PunishmentType.TEMP_BAN) {
                duration = DurationParser.parse(invocation.arguments()[1]);
                reasonStart = 2;
            }
            // With no words after the player (or after the duration for /tempban) a default reason
            // is stored; otherwise the remaining arguments are joined with spaces.
            String reason = invocation.arguments().length <= reasonStart
                    ? "No reason specified"
                    : String.join(" ", Arrays.copyOfRange(invocation.arguments(), reasonStart, invocation.arguments().length));
            UUID targetUuid = targetUuid(targetName);
            long now = System.currentTimeMillis();
            // For a timed ban the expiry is absolute, e.g. a one-hour duration stores now plus
            // 3,600,000 ms; other bans get null, which banScreen shows as permanent.
            Long expiresAt = duration == null ? null : now + duration.toMillis();
            // Only IP bans record an address; ordinary bans store an empty string.
            String ipAddress = ipPunishment && targetPlayer.get().getRemoteAddress().getAddress() != null
                    ? targetPlayer.get().getRemoteAddress().getAddress().getHostAddress()
                    : "";
            long id = database.createPunishment(type, targetUuid, targetName, staffUuid(invocation), staffName(invocation), reason, now, expiresAt, true, "velocity", "", ipAddress);
            database.addLog(type.name(), targetUuid, targetName, staffUuid(invocation), staffName(invocation), reason, now);
            // After storing, the ban is looked up again by UUID and name and, if the target is
            // online, they are disconnected with its ban screen; the ban shown is whichever active
            // one the lookup returns first.
            activeBan(targetUuid, targetName).ifPresent(punishment -> server.getPlayer(targetUuid).ifPresent(player -> player.disconnect(banScreen(punishment))));
            invocation.source().sendMessage(Component.text(config.prefix() + " " + targetName + " banned. ID: " + id, NamedTextColor.GREEN));
        }
    }

    // Deactivates every active permanent or timed ban for the player and logs the removal with the
    // number of bans affected.
    private final class ProxyUnbanCommand implements SimpleCommand {
        @Override
        public void execute(Invocation invocation) {
            if (!invocation.source().hasPermission("norbelix.unban")) {
                invocation.source().sendMessage(Component.text(config.prefix() + " No permission.", NamedTextColor.RED));
                return;
            }
            if (invocation.arguments().length != 1) {
                invocation.source().sendMessage(Component.text(config.prefix() + " Usage: /unban <player>", NamedTextColor.RED));
                return;
            }
            String targetName = invocation.arguments()[0];
            UUID uuid = targetUuid(targetName);
            int count = database.deactivateActivePunishments(uuid, targetName, BAN_TYPES, staffUuid(invocation), staffName(invocation), System.currentTimeMillis());
            // The log entry is written even when nothing was removed, recording a count of 0.
            database.addLog("UNBAN", uuid, targetName, staffUuid(invocation), staffName(invocation), "Removed " + count + " active ban(s)", System.currentTimeMillis());
            invocation.source().sendMessage(Component.text(config.prefix() + " Removed " + count + " active ban(s).", NamedTextColor.GREEN));
        }
    }

    // Lists the player's history, limited to 10 entries, one message per punishment with ID, type,
    // staff name and reason.
    private final class ProxyHistoryCommand implements SimpleCommand {
        @Override
        public void execute(Invocation invocation) {
            if (!invocation.source().hasPermission("norbelix.history")) {
                invocation.source().sendMessage(Component.text(config.prefix() + " No permission.", NamedTextColor.RED));
                return;
            }
            if (invocation.arguments().length != 1) {
                invocation.source().sendMessage(Component.text(config.prefix() + " Usage: /history <player>", NamedTextColor.RED));
                return;
            }
            String targetName = invocation.arguments()[0];
            UUID uuid = targetUuid(targetName);
            // An empty history sends nothing, so the caller gets no reply at all.
            database.listHistory(uuid, targetName, 10).forEach(punishment -> invocation.source().sendMessage(Component.text("#" + punishment.id() + " " + punishment.type().displayName() + " by " + punishment.staffName() + ": " + punishment.reason(), NamedTextColor.GRAY)));
        }
    }
}
