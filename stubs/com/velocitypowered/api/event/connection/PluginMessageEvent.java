// Stand-in for the Velocity proxy API, which no registry here serves: only what the plug-in uses.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A plug-in message on its way through the proxy; the source is a player or a backend server
 * connection.
 */
public final class PluginMessageEvent {
    private final Object source;
    private final ChannelIdentifier identifier;
    private final byte[] data;
    private ForwardResult result = ForwardResult.forward();

    public PluginMessageEvent(Object source, ChannelIdentifier identifier, byte[] data) {
        this.source = source;
        this.identifier = identifier;
        this.data = data;
    }

    public Object getSource() {
        return source;
    }

    public ChannelIdentifier getIdentifier() {
        return identifier;
    }

    public InputStream dataAsInputStream() {
        return new ByteArrayInputStream(data);
    }

    public ForwardResult getResult() {
        return result;
    }

    public void setResult(ForwardResult result) {
        this.result = result;
    }

    /**
     * Whether the message goes on to the other side of the connection.
     */
    public record ForwardResult(boolean forwarded) {
        public static ForwardResult forward() {
            return new ForwardResult(true);
        }

        public static ForwardResult handled() {
            return new ForwardResult(false);
        }
    }
}
