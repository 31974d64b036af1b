/*
 * Stands in for the Minecraft server's API: the meta of a filled map: the id of the map it shows
 * and the tint of the item.
 */
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.Color;

public class MapMeta extends ItemMeta {

    private Integer mapId;
    private Color color;

    public boolean hasMapId() {
        return mapId != null;
    }

    public int getMapId() {
        return mapId;
    }

    public void setMapId(int id) {
        mapId = id;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(mapId, ((MapMeta) other).mapId)
                && color == ((MapMeta) other).color;
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(mapId);
    }
}
