/*
 * Lists the plugin's permissions, each holding its node under imageonmap., and checks them for a
 * command sender. numericLimit reads numbered nodes such as imageonmap.maplimit.10 from the
 * sender's effective permissions. The nodes and their defaults are declared in plugin.yml.
 */
package pl.telmelor;

import java.util.OptionalInt;

import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * The permissions checked by commands, GUIs and listeners.
 */
public enum Perm {
    ADMINISTRATIVE("imageonmap.administrative"),
    ANIMATED("imageonmap.animated"),
    BYPASS_COOLDOWN("imageonmap.bypasscooldown"),
    BYPASS_IMAGE_LIMIT("imageonmap.bypassimagelimit"),
    BYPASS_MAP_LIMIT("imageonmap.bypassmaplimit"),
    BYPASS_SIZE("imageonmap.bypasssize"),
    BYPASS_WHITELIST("imageonmap.bypasswhitelist"),
    DELETE("imageonmap.delete"),
    DELETE_OTHER("imageonmap.deleteother"),
    EXPLORE("imageonmap.explore"),
    EXPLORE_OTHER("imageonmap.exploreother"),
    GET("imageonmap.get"),
    GET_OTHER("imageonmap.getother"),
    GIVE("imageonmap.give"),
    LIST("imageonmap.list"),
    LIST_OTHER("imageonmap.listother"),
    LOCAL_FILES("imageonmap.localfiles"),
    NEW("imageonmap.new"),
    NOTIFY_UPDATE("imageonmap.notifyupdate"),
    PLACE_INVISIBLE_SPLATTER("imageonmap.placeinvisiblesplatter"),
    PLACE_SPLATTER("imageonmap.placesplatter"),
    REMOVE_SPLATTER("imageonmap.removesplatter"),
    RENAME("imageonmap.rename"),
    RENAME_OTHER("imageonmap.renameother"),
    UPDATE("imageonmap.update"),
    UPDATE_OTHER("imageonmap.updateother");

    private final String node;

    Perm(String node) {
        this.node = node;
    }

    public boolean has(CommandSender sender) {
        return sender.hasPermission(node);
    }

    /**
     * The highest number among the sender's granted nodes of the form prefix + number, e.g. 10 for
     * imageonmap.maplimit.10 with the prefix imageonmap.maplimit.; empty when none is granted.
     */
    public static OptionalInt numericLimit(CommandSender sender, String prefix) {
        OptionalInt best = OptionalInt.empty();
        for (PermissionAttachmentInfo info : sender.getEffectivePermissions()) {
            String permission = info.getPermission();
            // Nodes set to false, other prefixes and suffixes that are not plain digits are
            // skipped, so imageonmap.maplimit.-1 and imageonmap.maplimit.ten count for nothing.
            if (!info.getValue() || !permission.regionMatches(true, 0, prefix, 0, prefix.length())) {
                continue;
            }
            String digits = permission.substring(prefix.length());
            if (digits.isEmpty() || !digits.chars().allMatch(c -> c >= '0' && c <= '9')) {
                continue;
            }
            int value;
            try {
                value = Integer.parseInt(digits);
            } catch (NumberFormatException e) {
                value = Integer.MAX_VALUE; // too many digits for an int
            }
            if (best.isEmpty() || value > best.getAsInt()) {
                best = OptionalInt.of(value);
            }
        }
        return best;
    }
}
