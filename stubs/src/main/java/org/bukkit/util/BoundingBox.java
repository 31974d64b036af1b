/*
 * Stands in for the Minecraft server's API: an axis-aligned box in a world, such as the space of
 * one block.
 */
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.block.Block;

public final class BoundingBox {

    private final double minX;
    private final double minY;
    private final double minZ;
    private final double maxX;
    private final double maxY;
    private final double maxZ;

    private BoundingBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    public static BoundingBox of(Block block) {
        return new BoundingBox(block.getX(), block.getY(), block.getZ(),
                block.getX() + 1, block.getY() + 1, block.getZ() + 1);
    }

    /** Whether the point lies inside the box, its faces included. */
    public boolean contains(Location point) {
        return point.getX() >= minX && point.getX() <= maxX && point.getY() >= minY && point.getY() <= maxY
                && point.getZ() >= minZ && point.getZ() <= maxZ;
    }
}
