// Stand-in for the Velocity proxy API, which no registry here serves: only what the plug-in uses.
package com.velocitypowered.api.command;

public interface SimpleCommand {
    void execute(Invocation invocation);

    /**
     * One run of a command: who ran it and the words after its name.
     */
    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}
