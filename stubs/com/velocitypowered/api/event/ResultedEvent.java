// Stand-in for the Velocity proxy API, which no registry here serves: only what the plug-in uses.
package com.velocitypowered.api.event;

import net.kyori.adventure.text.Component;

public interface ResultedEvent {
    /**
     * Lets the event go on, or stops it with a reason shown to the player.
     */
    final class ComponentResult {
        private static final ComponentResult ALLOWED = new ComponentResult(null);
        private final Component reason;

        private ComponentResult(Component reason) {
            this.reason = reason;
        }

        public static ComponentResult allowed() {
            return ALLOWED;
        }

        public static ComponentResult denied(Component reason) {
            return new ComponentResult(reason);
        }

        public boolean isAllowed() {
            return reason == null;
        }

        public Component reason() {
            return reason;
        }
    }
}
