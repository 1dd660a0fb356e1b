/*
 * Stand-in for the Velocity proxy, which cannot be had here: it does the host's part and no more.
 * It finds the plug-in through velocity-plugin.json on the classpath, builds it with Guice, hands
 * events to its @Subscribe methods and takes typed lines in place of players, backend servers and
 * the console:
 *   login <name> <ip> [permission ...]   a player connects (offline-mode UUID from the name)
 *   as <name> <command> [args]           that online player runs a command
 *   <command> [args]                     the console runs a command (it holds every permission)
 *   sync <server> <type> <payload...>    a backend server sends a packet on norbelix:sync
 *   stop                                 ProxyShutdownEvent, then exit (also at the end of input)
 * Every message and disconnect prints as plain-text lines that start with the receiver in brackets.
 */
package standin;

import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInProxy implements ProxyServer, CommandManager, ChannelRegistrar {
    private static final Logger LOGGER = LoggerFactory.getLogger("stand-in-proxy");
    private static final ChannelIdentifier SYNC_CHANNEL = MinecraftChannelIdentifier.from("norbelix:sync");

    private final Path root;
    private final PrintStream out;
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
    private final Set<ChannelIdentifier> channels = ConcurrentHashMap.newKeySet();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final CommandSource console = new Source("console", Set.of());
    private Object plugin;

    /**
     * The plug-in's data folder is root/plugins/id, and all output goes to out.
     */
    public StandInProxy(Path root, PrintStream out) {
        this.root = root;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(Path.of(""), System.out);
        proxy.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        boolean running = true;
        String line;
        while (running && (line = reader.readLine()) != null) {
            running = proxy.handle(line);
        }
        if (running) {
            proxy.handle("stop");
        }
        System.exit(0);
    }

    public void start() throws IOException, ClassNotFoundException {
        String descriptor;
        try (InputStream input = StandInProxy.class.getClassLoader().getResourceAsStream("velocity-plugin.json")) {
            if (input == null) {
                throw new IOException("No velocity-plugin.json on the classpath");
            }
            descriptor = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        String id = field(descriptor, "id");
        Class<?> main = Class.forName(field(descriptor, "main"));
        Path dataDirectory = root.resolve("plugins").resolve(id);
        // Only these three bindings exist, so the plug-in can inject nothing else; Velocity also
        // injects its plug-in container, its managers and an executor.
        plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
        }).getInstance(main);
        fire(new ProxyInitializeEvent());
    }

    private static String field(String json, String name) throws IOException {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!matcher.find()) {
            throw new IOException("velocity-plugin.json has no " + name);
        }
        return matcher.group(1);
    }

    /**
     * Takes one input line; returns false once the proxy has shut down.
     */
    public boolean handle(String line) {
        String[] words = line.strip().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "stop" -> {
                    fire(new ProxyShutdownEvent());
                    return false;
                }
                case "login" -> login(words[1], words[2], Arrays.copyOfRange(words, 3, words.length));
                case "as" -> getPlayer(words[1]).ifPresentOrElse(
                        player -> run(player, Arrays.copyOfRange(words, 2, words.length)),
                        () -> out.println("[proxy] " + words[1] + " is not online"));
                case "sync" -> sync(words[1], words[2], String.join(" ", Arrays.copyOfRange(words, 3, words.length)));
                default -> run(console, words);
            }
        } catch (IOException | RuntimeException exception) {
            out.println("[proxy] could not handle '" + line + "': " + exception);
        }
        return true;
    }

    /**
     * Hands the event to each of the plug-in's @Subscribe methods for its type, in PostOrder; a
     * handler that throws is logged and the others still run.
     */
    public <E> E fire(E event) {
        // Handlers run one after another on the caller's thread and fire returns the event itself,
        // whereas Velocity's EventManager.fire runs handlers on its own threads and returns a
        // CompletableFuture.
        List<Method> handlers = Arrays.stream(plugin.getClass().getMethods())
                .filter(method -> method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(method -> method.getAnnotation(Subscribe.class).order()))
                .toList();
        for (Method handler : handlers) {
            try {
                handler.invoke(plugin, event);
            } catch (InvocationTargetException exception) {
                LOGGER.error("{} failed on {}", handler.getName(), event.getClass().getSimpleName(), exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return event;
    }

    private void login(String name, String ip, String[] permissions) throws IOException {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // The remote port is always 0 here.
        StandInPlayer player = new StandInPlayer(name, uuid, new InetSocketAddress(InetAddress.getByName(ip), 0), Set.copyOf(List.of(permissions)));
        // Only LoginEvent is fired, while Velocity also fires pre-login and post-login events
        // around it.
        LoginEvent event = fire(new LoginEvent(player));
        if (!event.getResult().isAllowed()) {
            print(name + " denied", event.getResult().reason());
            return;
        }
        players.put(name.toLowerCase(Locale.ROOT), player);
        out.println("[" + name + " joined]");
    }

    private void run(CommandSource source, String[] words) {
        SimpleCommand command = commands.get(words[0].replaceFirst("^/", "").toLowerCase(Locale.ROOT));
        if (command == null) {
            out.println("[proxy] unknown command: " + words[0]);
            return;
        }
        try {
            command.execute(new Call(source, Arrays.copyOfRange(words, 1, words.length)));
        } catch (RuntimeException exception) {
            LOGGER.error("Command {} failed", words[0], exception);
        }
    }

    private void sync(String server, String type, String payload) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream data = new DataOutputStream(bytes)) {
            data.writeUTF(type);
            data.writeUTF(server);
            data.writeUTF(payload);
        }
        if (channels.contains(SYNC_CHANNEL)) {
            fire(new PluginMessageEvent(new Backend(server), SYNC_CHANNEL, bytes.toByteArray()));
        }
    }

    private void print(String receiver, Component message) {
        PlainTextComponentSerializer.plainText().serialize(message).lines()
                .forEach(line -> out.println("[" + receiver + "] " + line));
    }

    public Set<String> registeredCommands() {
        return Set.copyOf(commands.keySet());
    }

    public Set<ChannelIdentifier> registeredChannels() {
        return Set.copyOf(channels);
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return this;
    }

    @Override
    public Optional<Player> getPlayer(String name) {
        return Optional.ofNullable(players.get(name.toLowerCase(Locale.ROOT)));
    }

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst();
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public CommandSource getConsoleCommandSource() {
        return console;
    }

    @Override
    public CommandMeta.Builder metaBuilder(String name) {
        return new CommandMeta.Builder(name);
    }

    @Override
    public void register(CommandMeta meta, SimpleCommand command) {
        meta.aliases().forEach(alias -> commands.put(alias.toLowerCase(Locale.ROOT), command));
    }

    @Override
    public void register(ChannelIdentifier... identifiers) {
        channels.addAll(List.of(identifiers));
    }

    private record Call(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }

    private record Backend(String name) implements ServerConnection {
    }

    /**
     * A player or the console; the console holds every permission.
     */
    private class Source implements CommandSource {
        final String name;
        final Set<String> permissions;

        Source(String name, Set<String> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        @Override
        public boolean hasPermission(String permission) {
            return this == console || permissions.contains(permission);
        }

        @Override
        public void sendMessage(Component message) {
            print(name, message);
        }
    }

    private final class StandInPlayer extends Source implements Player {
        private final UUID uuid;
        private final InetSocketAddress address;

        StandInPlayer(String name, UUID uuid, InetSocketAddress address, Set<String> permissions) {
            super(name, permissions);
            this.uuid = uuid;
            this.address = address;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public InetSocketAddress getRemoteAddress() {
            return address;
        }

        @Override
        public void disconnect(Component reason) {
            // The player leaves the online map at once and no DisconnectEvent is fired, unlike
            // Velocity, which fires one when the connection closes.
            players.remove(name.toLowerCase(Locale.ROOT), this);
            print(name + " disconnected", reason);
        }
    }
}
