// Stand-in for the Velocity proxy API, which no registry here serves: only what the plug-in uses.
package com.velocitypowered.api.proxy;

/**
 * The proxy's connection to a backend server.
 */
public interface ServerConnection {
}
