// Stand-in for the Velocity proxy API, which no registry here serves: only what the plug-in uses.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;

/**
 * Fired once a player has connected and before they join; a denied result turns them away.
 */
public final class LoginEvent implements ResultedEvent {
    private final Player player;
    private ComponentResult result = ComponentResult.allowed();

    public LoginEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public ComponentResult getResult() {
        return result;
    }

    public void setResult(ComponentResult result) {
        this.result = result;
    }
}
