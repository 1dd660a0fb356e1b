// Stand-in for the Velocity proxy API, which no registry here serves: only what the plug-in uses.
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}
