package dev.norbelix.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginTest {
    @TempDir
    Path root;

    @Test
    void startWritesConfigAndRegistersCommandsAndChannel() throws Exception {
        try (ProxyRun run = new ProxyRun(root, null)) {
            assertTrue(Files.readString(run.dataDirectory.resolve("config.yml")).contains("type: sqlite"));
            assertEquals(Set.of("ban", "ipban", "tempban", "unban", "history", "tc", "teamchat", "norbelix", "pb", "sendstaff"), run.proxy.registeredCommands());
            assertEquals(Set.of(MinecraftChannelIdentifier.from("norbelix:sync")), run.proxy.registeredChannels());
        }
    }
}
