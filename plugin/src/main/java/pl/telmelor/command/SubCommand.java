/*
 * Base for each subcommand, holding its name, aliases and plugin access plus helpers shared by
 * implementations. mapRef turns a range of parsed tokens into an optional owner and a query;
 * resolveMap applies ownership and permission rules to find the map and then runs the action,
 * possibly later through PlayerLookup's asynchronous path; completeMaps offers suggestions in the
 * owner:"map id" form that ArgParser reads back into the same tokens.
 */
package pl.telmelor.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.Perm;
import pl.telmelor.i18n.Messages;
import pl.telmelor.map.ImageMap;
import pl.telmelor.map.MapManager;

/**
 * One subcommand or standalone command.
 */
public abstract class SubCommand {

    protected final ImageOnMapReborn plugin;
    private final String name;
    private final List<String> aliases;

    protected SubCommand(ImageOnMapReborn plugin, String name, String... aliases) {
        this.plugin = plugin;
        this.name = name;
        this.aliases = List.of(aliases);
    }

    public String name() {
        return name;
    }

    public List<String> aliases() {
        return aliases;
    }

    /**
     * The router calls this before dispatch, when listing help, and before tab completion.
     */
    public abstract boolean canUse(CommandSender sender);

    public abstract void execute(CommandSender sender, String label, String[] args);

    /** Next-token completion suggestions (args = tokens after the subcommand). */
    public List<String> complete(CommandSender sender, String[] args) {
        return Collections.emptyList();
    }

    protected Messages messages() {
        return plugin.messages();
    }

    protected MapManager maps() {
        return plugin.mapManager();
    }

    /**
     * Returns null after telling the sender, so callers must stop when they get null.
     */
    protected Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player) {
            return (Player) sender;
        }
        messages().send(sender, "general.player-only");
        return null;
    }

    protected void usage(CommandSender sender) {
        // Reads the same command.<name>.usage key the help listing uses.
        messages().send(sender, "general.usage", messages().get(sender, "command." + name + ".usage"));
    }

    // ---- map reference: [owner:] query -------------------------------------------------------

    public record MapRef(String owner, String query) {
    }

    /** "owner:rest" (will not capture an http URL) → owner-qualified reference. */
    protected static MapRef mapRef(ArgParser.Parsed parsed, int from, int to) {
        // An empty range gives an empty query, which resolveMap answers with the usage message.
        if (from >= to) {
            return new MapRef(null, "");
        }
        ArgParser.Token first = parsed.get(from);
        // Only the first token can be the owner; for tokens a: b: c the result is owner "a" and
        // query "b c".
        if (first.qualifier()) {
            return new MapRef(first.value(), parsed.join(from + 1, to));
        }
        return new MapRef(null, parsed.join(from, to));
    }

    /**
     * Resolves a map reference and runs the action, handling ownership rules:
     * a player needs {@code otherPermission} (if given) for another player's map.
     */
    protected void resolveMap(CommandSender sender, MapRef ref, Perm otherPermission,
                              BiConsumer<ImageMap, OfflinePlayer> action) {
        if (ref.query().isBlank()) {
            usage(sender);
            return;
        }
        Player self = sender instanceof Player ? (Player) sender : null;

        if (ref.owner() != null) {
            // Naming oneself, in any case, resolves among own maps with no permission check.
            boolean own = self != null && ref.owner().equalsIgnoreCase(self.getName());
            if (!own) {
                if (self != null) {
                    // Maybe it is actually an own map whose name starts with "word:"?
                    ImageMap ownMap = maps().findMap(self.getUniqueId(), ref.owner() + ":" + ref.query());
                    if (ownMap != null) {
                        action.accept(ownMap, self);
                        return;
                    }
                    // A null permission means none is needed; senders that are not players, such
                    // as the console, skip this check.
                    if (otherPermission != null && !otherPermission.has(self)) {
                        messages().send(sender, "general.no-permission");
                        return;
                    }
                }
                // The action may run after resolveMap returns, once the owner lookup completes on
                // the main thread.
                PlayerLookup.find(plugin, ref.owner(), owner -> {
                    if (owner == null) {
                        messages().send(sender, "general.player-not-found", ref.owner());
                        return;
                    }
                    ImageMap map = maps().findMap(owner.getUniqueId(), ref.query());
                    if (map == null) {
                        messages().send(sender, "general.map-not-found");
                        return;
                    }
                    action.accept(map, owner);
                });
                return;
            }
            // owner:rest matched own name — resolve among own maps.
            if (self == null) {
                messages().send(sender, "general.owner-required");
                return;
            }
            ImageMap map = maps().findMap(self.getUniqueId(), ref.query());
            if (map == null) {
                messages().send(sender, "general.map-not-found");
                return;
            }
            action.accept(map, self);
            return;
        }

        // Without a qualifier only the sender's own maps are searched, so a non-player must name
        // an owner.
        if (self == null) {
            messages().send(sender, "general.owner-required");
            return;
        }
        ImageMap map = maps().findMap(self.getUniqueId(), ref.query());
        if (map == null) {
            messages().send(sender, "general.map-not-found");
            return;
        }
        action.accept(map, self);
    }

    // ---- completion of owner:mapname ---------------------------------------------------------

    /** Tab completion for a map reference: own maps, "owner:" prefixes of online players, and their maps. */
    protected List<String> completeMaps(CommandSender sender, String prefix, Perm otherPermission) {
        List<String> options = new ArrayList<>();
        Player self = sender instanceof Player ? (Player) sender : null;
        // Non-players and commands without an other-player permission may complete any online
        // player's maps.
        boolean others = self == null || otherPermission == null || otherPermission.has(sender);
        int colon = prefix.indexOf(':');
        // With a non-empty owner part, only that online player's maps, found by exact name, are
        // suggested; the sender's own maps are allowed without the permission.
        if (colon > 0) {
            String ownerName = prefix.substring(0, colon);
            Player owner = Bukkit.getPlayerExact(ownerName);
            if (owner != null && (others || owner == self)) {
                for (ImageMap map : maps().getMaps(owner.getUniqueId())) {
                    // The player's own name casing is used; the case-insensitive filter still
                    // keeps the option for a prefix typed in another case.
                    options.add(owner.getName() + ":" + quoteIfNeeded(map.getId()));
                }
            }
            return filter(options, prefix);
        }
        if (self != null) {
            for (ImageMap map : maps().getMaps(self.getUniqueId())) {
                options.add(quoteIfNeeded(map.getId()));
            }
        }
        if (others) {
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (other != self) {
                    options.add(other.getName() + ":");
                }
            }
        }
        return filter(options, prefix);
    }

    protected static String quoteIfNeeded(String value) {
        // Quoting a space or colon makes ArgParser keep the id as one plain token, so e.g. "a:b"
        // is not split into a qualifier.
        return value.indexOf(' ') >= 0 || value.indexOf(':') >= 0 ? "\"" + value + "\"" : value;
    }

    protected static List<String> filter(Collection<String> options, String prefix) {
        // Case-insensitive prefix match that keeps the options' casing and order; an empty prefix
        // returns every option.
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) {
                out.add(option);
            }
        }
        return out;
    }

    protected static List<String> onlinePlayers(String prefix) {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return filter(names, prefix);
    }
}
