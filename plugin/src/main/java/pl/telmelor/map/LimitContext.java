/*
 * Records which create limits bind a command sender. of reads them from permissions for players
 * and returns UNLIMITED for anyone else. MapManager.checkCreateLimits hands the result, together
 * with the config, to Quota.
 */
package pl.telmelor.map;

import java.util.OptionalInt;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.telmelor.Perm;

/**
 * Which limits bind a command sender: permission immunities and numeric permission limits.
 *
 * @param bypassMapLimit  sender ignores the map limit
 * @param bypassImageLimit sender ignores the image limit
 * @param mapLimit numeric limit from {@code imageonmap.maplimit.<n>} permissions, when set
 * @param imageLimit numeric limit from {@code imageonmap.imagelimit.<n>} permissions, when set
 */
public record LimitContext(boolean bypassMapLimit, boolean bypassImageLimit,
                           OptionalInt mapLimit, OptionalInt imageLimit) {

    /** No personal limits; used for senders that are not players. */
    public static final LimitContext UNLIMITED =
            new LimitContext(true, true, OptionalInt.empty(), OptionalInt.empty());

    /** No immunities and no permission limits: only the config counts. */
    public static final LimitContext CONFIG_ONLY =
            new LimitContext(false, false, OptionalInt.empty(), OptionalInt.empty());

    /** Reads the immunities and the numeric limits of a player from Bukkit's permissions. */
    public static LimitContext of(CommandSender sender) {
        // The console and command blocks are not players, so they get UNLIMITED and skip both
        // limits.
        if (!(sender instanceof Player)) {
            return UNLIMITED;
        }
        // Each field is read separately, so a player may bypass one limit while a numeric
        // permission sets the other. An empty OptionalInt leaves that limit to the config.
        return new LimitContext(
                Perm.BYPASS_MAP_LIMIT.has(sender),
                Perm.BYPASS_IMAGE_LIMIT.has(sender),
                Perm.numericLimit(sender, "imageonmap.maplimit."),
                Perm.numericLimit(sender, "imageonmap.imagelimit."));
    }
}
