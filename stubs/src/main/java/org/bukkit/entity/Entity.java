/*
 * Stands in for the Minecraft server's API: something that exists in a world at a location.
 */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;

public interface Entity {

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    /** The face the entity looks towards (a player: the horizontal one; a frame: away from its wall). */
    BlockFace getFacing();
}
