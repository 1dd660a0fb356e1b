// Stand-in for the Velocity proxy API, which no registry here serves: only what the plug-in uses.
package com.velocitypowered.api.command;

public interface CommandManager {
    CommandMeta.Builder metaBuilder(String name);

    void register(CommandMeta meta, SimpleCommand command);
}
