// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;

    PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
        this.executor = owner;
    }

    /** Hands the command to its executor; a false answer shows the usage from plugin.yml. */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // A disabled plugin gives false here, where Bukkit throws CommandException; nor is any
        // permission tested.
        if (!owner.isEnabled()) return false;
        boolean ok = executor.onCommand(sender, this, commandLabel, args);
        if (!ok && !getUsage().isEmpty()) sender.sendMessage(getUsage().replace("<command>", commandLabel));
        return ok;
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor == null ? owner : executor; }
}
