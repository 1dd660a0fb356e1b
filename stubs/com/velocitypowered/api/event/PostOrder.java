// Stand-in for the Velocity proxy API, which no registry here serves: only what the plug-in uses.
package com.velocitypowered.api.event;

/**
 * Handlers run in the order of these constants.
 */
public enum PostOrder {
    FIRST,
    NORMAL
}
