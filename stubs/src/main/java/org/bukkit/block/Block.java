/*
 * Stands in for the Minecraft server's API: the block at one position of a world, and the blocks
 * next to it.
 */
package org.bukkit.block;

import org.bukkit.World;

/**
 * A final value class in this stub, while Bukkit's Block is an interface that the server
 * implements.
 */
public final class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face, 1);
    }

    public Block getRelative(BlockFace face, int distance) {
        return new Block(world, x + face.getModX() * distance, y + face.getModY() * distance,
                z + face.getModZ() * distance);
    }

    @Override
    public boolean equals(Object other) {
        // Worlds are compared by reference, so blocks from two different World objects are never
        // equal.
        return other instanceof Block that && that.world == world && that.x == x && that.y == y && that.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }
}
