/*
 * Stands in for the Minecraft server's API: the 128 x 128 pixels a map renderer draws on, each a
 * map palette colour byte (0 = transparent).
 */
package org.bukkit.map;

public interface MapCanvas {

    void setPixel(int x, int y, byte color);
}
