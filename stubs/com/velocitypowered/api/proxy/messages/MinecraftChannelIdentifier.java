// Stand-in for the Velocity proxy API, which no registry here serves: only what the plug-in uses.
package com.velocitypowered.api.proxy.messages;

/**
 * A channel named "namespace:name", equal to any other with the same two parts.
 */
public record MinecraftChannelIdentifier(String namespace, String name) implements ChannelIdentifier {
    public static MinecraftChannelIdentifier from(String id) {
        int colon = id.indexOf(':');
        if (colon < 1) {
            throw new IllegalArgumentException("Channel needs namespace:name, got " + id);
        }
        return new MinecraftChannelIdentifier(id.substring(0, colon), id.substring(colon + 1));
    }
}
