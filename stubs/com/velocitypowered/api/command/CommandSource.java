// Stand-in for the Velocity proxy API, which no registry here serves: only what the plug-in uses.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

/**
 * Whoever runs a command: a player or the console.
 */
public interface CommandSource extends Audience {
    boolean hasPermission(String permission);
}
