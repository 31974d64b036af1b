/*
 * Stands in for the Minecraft server's API: a map of the world with its id and the renderers that
 * draw it, in drawing order.
 */
package org.bukkit.map;

import java.util.List;

public interface MapView {

    int getId();

    List<MapRenderer> getRenderers();

    void addRenderer(MapRenderer renderer);

    boolean removeRenderer(MapRenderer renderer);
}
