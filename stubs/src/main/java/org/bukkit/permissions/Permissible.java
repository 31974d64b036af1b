/*
 * Stands in for the Minecraft server's API: someone who holds permissions: operator status, the
 * defaults plug-ins declare and the grants the server makes.
 */
package org.bukkit.permissions;

import java.util.Set;

public interface Permissible {

    boolean isOp();

    boolean hasPermission(String node);

    /** Every permission set for this holder, with its value. */
    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
