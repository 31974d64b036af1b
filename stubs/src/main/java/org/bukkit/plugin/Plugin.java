/*
 * Stands in for the Minecraft server's API: a loaded plug-in, as other code sees it.
 */
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {

    String getName();

    boolean isEnabled();

    Logger getLogger();
}
