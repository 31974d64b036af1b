/*
 * Stands in for the Minecraft server's API: draws a map's canvas whenever the server renders the
 * map for a player. A contextual renderer gets a canvas of its own per player; otherwise one canvas
 * serves everybody.
 */
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {

    private final boolean contextual;

    protected MapRenderer(boolean contextual) {
        this.contextual = contextual;
    }

    public final boolean isContextual() {
        return contextual;
    }

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
