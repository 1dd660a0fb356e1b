// Stand-in for the Velocity proxy API, which no registry here serves: only what the plug-in uses.
package com.velocitypowered.api.command;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The names a command answers to (its main name first) and the plug-in that owns it.
 */
public record CommandMeta(Set<String> aliases, Object plugin) {
    public static final class Builder {
        private final Set<String> aliases = new LinkedHashSet<>();
        private Object plugin;

        public Builder(String name) {
            aliases.add(name);
        }

        public Builder aliases(String... names) {
            aliases.addAll(List.of(names));
            return this;
        }

        public Builder plugin(Object owner) {
            this.plugin = owner;
            return this;
        }

        public CommandMeta build() {
            return new CommandMeta(Set.copyOf(aliases), plugin);
        }
    }
}
