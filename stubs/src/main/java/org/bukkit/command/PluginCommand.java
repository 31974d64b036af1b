/*
 * Stands in for the Minecraft server's API: a command declared in a plug-in's plugin.yml (aliases,
 * permission, usage), bound to the executor and tab completer the plug-in sets. The server runs
 * and completes it through execute and tabComplete.
 */
package org.bukkit.command;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class PluginCommand extends Command {

    private final List<String> aliases;
    private final String permission;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** A command named {@code name} with its plugin.yml entry (may be null). */
    public PluginCommand(String name, Map<?, ?> declaration) {
        super(name.toLowerCase(Locale.ROOT));
        Map<?, ?> entry = declaration == null ? Map.of() : declaration;
        Object alias = entry.get("aliases");
        this.aliases = alias instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                : alias == null ? List.of() : List.of(String.valueOf(alias));
        this.permission = entry.get("permission") == null ? null : String.valueOf(entry.get("permission"));
        this.usage = entry.get("usage") == null ? null : String.valueOf(entry.get("usage"));
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Whether the label typed names this command or one of its aliases. */
    public boolean matches(String label) {
        return getName().equalsIgnoreCase(label) || aliases.stream().anyMatch(label::equalsIgnoreCase);
    }

    private boolean permitted(CommandSender sender) {
        return permission == null || sender.hasPermission(permission);
    }

    /** Runs the command as the server does: permission, executor, then usage on false. */
    public void execute(CommandSender sender, String label, String[] args) {
        if (!permitted(sender)) {
            sender.sendMessage("\u00a7cYou do not have permission to use this command.");
        } else if (executor == null || !executor.onCommand(sender, this, label, args)) {
            if (usage != null && !usage.isEmpty()) {
                sender.sendMessage(usage.replace("<command>", label));
            }
        }
    }

    /** The completer's list, or null when the server's default (player names) applies. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (!permitted(sender)) {
            return List.of();
        }
        return completer == null ? null : completer.onTabComplete(sender, this, alias, args);
    }
}
