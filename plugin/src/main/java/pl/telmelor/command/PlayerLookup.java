/*
 * Resolves an owner argument to an OfflinePlayer through a callback, trying an exact then
 * case-insensitive online name, then UUID text, then an asynchronous offline-name lookup. The
 * first two paths call back before find returns; the last calls back later on the main thread
 * through Tasks.sync, so callers must not assume the callback has run when find returns.
 */
package pl.telmelor.command;

import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.util.Tasks;

/**
 * Resolves an "owner" argument used for cross-player access.
 * Accepts an online name (case-insensitive), a UUID string, or the name of an offline player
 * who has played before or has stored maps.
 */
public final class PlayerLookup {

    private PlayerLookup() {
    }

    /**
     * Finds a player by the given name. Passes null (on the main thread) when no such player or
     * record exists. Offline name lookups run off the main thread.
     */
    public static void find(ImageOnMapReborn plugin, String name, Consumer<OfflinePlayer> callback) {
        Player online = Bukkit.getPlayerExact(name);
        if (online == null) {
            // Falls back to a linear scan; the first case-insensitive match wins.
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().equalsIgnoreCase(name)) {
                    online = player;
                    break;
                }
            }
        }
        if (online != null) {
            callback.accept(online);
            return;
        }
        UUID uuid = parseUuid(name);
        // A UUID is accepted without checking that the player ever joined, unlike the name path
        // below.
        if (uuid != null) {
            callback.accept(Bukkit.getOfflinePlayer(uuid));
            return;
        }
        // Offline name lookup may block, so run it off the main thread and deliver the
        // result back on the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            OfflinePlayer found;
            try {
                found = Bukkit.getOfflinePlayer(name);
            } catch (RuntimeException ex) {
                found = null;
            }
            final OfflinePlayer result = found;
            Tasks.sync(() -> {
                if (result == null) {
                    callback.accept(null);
                    return;
                }
                // A name lookup only counts if the player has played before, is online, or has
                // stored maps; otherwise the callback gets null.
                boolean known = result.hasPlayedBefore()
                        || result.isOnline()
                        || plugin.mapManager().getStore(result.getUniqueId()) != null;
                callback.accept(known ? result : null);
            });
        });
    }

    private static UUID parseUuid(String value) {
        // UUID.fromString also accepts shortened forms such as "1-1-1-1-1", so requiring the
        // canonical 36 characters keeps short names from being read as UUIDs.
        if (value.length() != 36) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** Owner name to display, or the fallback when the player has no known name. */
    public static String nameOf(OfflinePlayer player, String fallback) {
        // getName can be null for an offline player with no known name.
        String name = player.getName();
        return name != null && !name.isEmpty() ? name : fallback;
    }
}
