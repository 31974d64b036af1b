/*
 * Bukkit command handler that routes the first argument to a registered subcommand by name or
 * alias, or in direct mode passes every argument to one subcommand. The constructor builds the
 * lookup once; onCommand and onTabComplete both check canUse before delegating and catch runtime
 * exceptions, so a failing subcommand yields an error message or no suggestions rather than an
 * exception. Help lists only usable subcommands, with texts from message keys command.<name>.usage
 * and .description.
 */
package pl.telmelor.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

import pl.telmelor.ImageOnMapReborn;

/**
 * Dispatches subcommands and tab completion.
 */
public final class CommandRouter implements TabExecutor {

    private final ImageOnMapReborn plugin;
    private final List<SubCommand> subcommands;
    /**
     * Filled in registration order: names overwrite, aliases use putIfAbsent, so an alias never
     * replaces an earlier entry. Input is lower-cased before lookup, so names and aliases must be
     * registered in lower case to be reachable.
     */
    private final Map<String, SubCommand> lookup = new LinkedHashMap<>();
    private final SubCommand direct; // non-null for "direct mode" commands

    private CommandRouter(ImageOnMapReborn plugin, List<SubCommand> subcommands, SubCommand direct) {
        this.plugin = plugin;
        this.subcommands = subcommands;
        this.direct = direct;
        for (SubCommand sub : subcommands) {
            lookup.put(sub.name(), sub);
            for (String alias : sub.aliases()) {
                lookup.putIfAbsent(alias, sub);
            }
        }
    }

    public static CommandRouter of(ImageOnMapReborn plugin, List<SubCommand> subcommands) {
        // List.copyOf takes an immutable snapshot, so later changes to the caller's list do not
        // affect routing.
        return new CommandRouter(plugin, List.copyOf(subcommands), null);
    }

    /** Direct mode: the label itself addresses a single subcommand. */
    public static CommandRouter direct(ImageOnMapReborn plugin, SubCommand subcommand) {
        // The constructor still registers the subcommand, so get(name) works in direct mode too.
        return new CommandRouter(plugin, List.of(subcommand), subcommand);
    }

    public SubCommand get(String name) {
        return lookup.get(name);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (direct != null) {
            dispatch(direct, sender, label, args);
            return true;
        }
        // Help is reached by no arguments, "help" in any case, or a literal "?", so a subcommand
        // registered as "help" is never dispatched.
        if (args.length == 0 || args[0].equalsIgnoreCase("help") || args[0].equals("?")) {
            sendHelp(sender, label);
            return true;
        }
        SubCommand sub = lookup.get(args[0].toLowerCase(Locale.ROOT));
        if (sub == null) {
            plugin.messages().send(sender, "general.unknown-subcommand", label);
            return true;
        }
        // The label grows by the subcommand word as typed, e.g. /img place gives "img place", so
        // error logs show the full invocation, while the subcommand receives only the arguments
        // after its name.
        dispatch(sub, sender, label + " " + args[0], Arrays.copyOfRange(args, 1, args.length));
        return true;
    }

    /**
     * Only RuntimeException is caught; it is logged with its stack trace and the sender gets a
     * generic message.
     */
    private void dispatch(SubCommand sub, CommandSender sender, String label, String[] args) {
        if (!sub.canUse(sender)) {
            plugin.messages().send(sender, "general.no-permission");
            return;
        }
        try {
            sub.execute(sender, label, args);
        } catch (RuntimeException ex) {
            plugin.getLogger().log(Level.SEVERE, "Error while running /" + label, ex);
            plugin.messages().send(sender, "general.internal-error");
        }
    }

    private void sendHelp(CommandSender sender, String label) {
        plugin.messages().send(sender, "command.help.header", plugin.getDescription().getVersion());
        for (SubCommand sub : subcommands) {
            if (!sub.canUse(sender)) {
                continue;
            }
            plugin.messages().send(sender, "command.help.entry",
                    plugin.messages().get(sender, "command." + sub.name() + ".usage"),
                    plugin.messages().get(sender, "command." + sub.name() + ".description"));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        try {
            if (direct != null) {
                return direct.canUse(sender) ? direct.complete(sender, args) : Collections.emptyList();
            }
            // Zero or one argument means the subcommand name is still being typed; "help" is
            // always offered, "?" never.
            if (args.length <= 1) {
                List<String> names = new ArrayList<>();
                for (SubCommand sub : subcommands) {
                    if (sub.canUse(sender)) {
                        names.add(sub.name());
                    }
                }
                names.add("help");
                return SubCommand.filter(names, args.length == 0 ? "" : args[0]);
            }
            SubCommand sub = lookup.get(args[0].toLowerCase(Locale.ROOT));
            if (sub == null || !sub.canUse(sender)) {
                return Collections.emptyList();
            }
            return sub.complete(sender, Arrays.copyOfRange(args, 1, args.length));
        } catch (RuntimeException ex) {
            return Collections.emptyList();
        }
    }
}
