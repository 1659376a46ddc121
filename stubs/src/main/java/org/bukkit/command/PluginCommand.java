// Stand-in for Bukkit's PluginCommand: a command declared in plugin.yml, whose permission is checked before its executor runs.
package org.bukkit.command;

import java.util.List;

public final class PluginCommand extends Command {
    private final String permission;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String permission) {
        super(name);
        this.permission = permission;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        // Unlike Bukkit, a missing executor does nothing instead of falling back to the plugin,
        // and a false result sends no usage message.
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (completer == null || permission != null && !sender.hasPermission(permission)) return List.of();
        return completer.onTabComplete(sender, this, alias, args);
    }
}
