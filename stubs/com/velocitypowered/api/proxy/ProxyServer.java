// Stand-in for the Velocity proxy API, which no registry here serves: only what the plug-in uses.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public interface ProxyServer {
    CommandManager getCommandManager();

    ChannelRegistrar getChannelRegistrar();

    Optional<Player> getPlayer(String name);

    Optional<Player> getPlayer(UUID uuid);

    Collection<Player> getAllPlayers();

    CommandSource getConsoleCommandSource();
}
