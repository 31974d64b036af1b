/*
 * Combines the server-wide limits from the config with a player's permission limits and answers
 * three questions: whether any cap applies, how many maps remain, and whether a planned render
 * fits. For serverMaps and playerMaps, 0 means no cap; for the permission fields, an empty
 * OptionalInt means no cap. The factory clears the per-player caps of players who bypass them, and
 * the server cap still applies to them. check reports the first cap exceeded as a RenderException
 * carrying a message key and its arguments.
 */
package pl.telmelor.map;

import java.util.OptionalInt;

import pl.telmelor.config.PluginConfig;
import pl.telmelor.image.RenderException;

/**
 * Map creation quotas: the server-wide limits from {@link PluginConfig} combined with a player's
 * permission-based {@link LimitContext}.
 *
 * @param playerMaps global per-player map cap; {@code 0} = no global cap
 * @param permissionMaps per-player map cap granted by permission, empty = unlimited
 * @param permissionImages per-player image cap granted by permission, empty = unlimited
 */
public record Quota(int serverMaps, int playerMaps,
        OptionalInt permissionMaps, OptionalInt permissionImages) {

    /** Builds the quota for {@code context}; players bypassing the map limit get no per-player map cap. */
    public static Quota of(PluginConfig config, LimitContext context) {
        boolean bypassMaps = context.bypassMapLimit();
        return new Quota(config.mapGlobalLimit(),
                bypassMaps ? 0 : config.mapPlayerLimit(),
                bypassMaps ? OptionalInt.empty() : context.mapLimit(),
                context.bypassImageLimit() ? OptionalInt.empty() : context.imageLimit());
    }

    /** Whether any map or image cap applies to the player. */
    public boolean hasLimits() {
        // A bypassing player still counts as limited while a server cap exists.
        return serverMaps > 0 || playerMapLimit().isPresent() || permissionImages.isPresent();
    }

    /** The strictest per-player map cap, or empty when the player may create unlimited maps. */
    public OptionalInt playerMapLimit() {
        // When both caps exist, the smaller one wins. Example: playerMaps 50 and a permission cap
        // of 30 give 30.
        if (playerMaps > 0 && permissionMaps.isPresent()) {
            return OptionalInt.of(Math.min(playerMaps, permissionMaps.getAsInt()));
        }
        return playerMaps > 0 ? OptionalInt.of(playerMaps) : permissionMaps;
    }

    /** Maps the player can still create, empty when unlimited. */
    public OptionalInt mapsLeft(int playerMapCount, int serverMapCount) {
        // Long.MAX_VALUE marks "no cap seen yet". It cannot result from int caps, and the long
        // arithmetic keeps a subtraction from overflowing.
        long left = Long.MAX_VALUE;
        if (serverMaps > 0) {
            left = (long) serverMaps - serverMapCount;
        }
        OptionalInt playerLimit = playerMapLimit();
        if (playerLimit.isPresent()) {
            left = Math.min(left, (long) playerLimit.getAsInt() - playerMapCount);
        }
        // Example: a server cap of 100 with 98 maps used and a player cap of 10 with 3 used gives
        // min(2, 7) = 2. A negative result, such as when usage is already over the cap, is clamped
        // to 0.
        return left == Long.MAX_VALUE ? OptionalInt.empty() : OptionalInt.of((int) Math.max(0, left));
    }

    /** Validates adding {@code mapsToAdd} maps and one new image, or throws {@link RenderException}. */
    public void check(int mapsToAdd, int playerMapCount, int playerImageCount, int serverMapCount)
            throws RenderException {
        // The order of the checks decides which message the player sees: the server cap first,
        // then images, then the config player cap, then the permission map cap. The long sums
        // avoid int overflow.
        if (serverMaps > 0 && (long) serverMapCount + mapsToAdd > serverMaps) {
            throw new RenderException("error.limit-server-maps");
        }
        // Always counts exactly one new image, whatever mapsToAdd is. Example: a cap of 5 with 5
        // images already made gives 6 > 5 and throws.
        if (permissionImages.isPresent() && playerImageCount + 1L > permissionImages.getAsInt()) {
            throw new RenderException("error.limit-permission-images", permissionImages.getAsInt(), playerImageCount);
        }
        if (playerMaps > 0 && (long) playerMapCount + mapsToAdd > playerMaps) {
            throw new RenderException("error.limit-player-maps", playerMaps);
        }
        if (permissionMaps.isPresent() && (long) playerMapCount + mapsToAdd > permissionMaps.getAsInt()) {
            throw new RenderException("error.limit-permission-maps", permissionMaps.getAsInt(), playerMapCount);
        }
    }
}
