/*
 * Stands in for an item frame entity of the Minecraft server: it hangs in a block, against the
 * neighbour block opposite its facing, and holds at most one item. The host can blow it up.
 */
package org.bukkit.standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Rotation;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ItemFrame;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.inventory.ItemStack;

public final class StandInFrame implements ItemFrame {

    private final StandInWorld world;
    private final UUID id = UUID.randomUUID();
    private final Location location;
    private final BlockFace facing;
    private volatile ItemStack item;
    private volatile Rotation rotation = Rotation.NONE;
    private volatile boolean visible = true;
    private volatile boolean fixed;

    StandInFrame(StandInWorld world, int x, int y, int z, BlockFace facing) {
        this.world = world;
        this.facing = facing;
        double offset = 0.46875;
        this.location = new Location(world, x + 0.5 - facing.getModX() * offset,
                y + 0.5 - facing.getModY() * offset, z + 0.5 - facing.getModZ() * offset);
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public BlockFace getFacing() {
        return facing;
    }

    /** A copy of the item shown; AIR when empty. */
    @Override
    public ItemStack getItem() {
        ItemStack shown = item;
        return shown == null ? new ItemStack(Material.AIR) : shown.clone();
    }

    /** Shows one of the item (none for null or air). */
    @Override
    public void setItem(ItemStack item, boolean playSound) {
        if (item == null || item.getType().isAir()) {
            this.item = null;
        } else {
            ItemStack one = item.clone();
            one.setAmount(1);
            this.item = one;
        }
        world.server.activity();
    }

    public Rotation getRotation() {
        return rotation;
    }

    @Override
    public void setRotation(Rotation rotation) {
        this.rotation = rotation;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /**
     * An explosion hits the frame: it is damaged (EntityDamageEvent, ENTITY_EXPLOSION), then breaks
     * (HangingBreakEvent, EXPLOSION); a cancelled event stops it there. Broken, it is gone and its
     * item with it.
     */
    public void explode() {
        EntityDamageEvent damage = new EntityDamageEvent(this, EntityDamageEvent.DamageCause.ENTITY_EXPLOSION, 4);
        world.server.callEvent(damage);
        if (damage.isCancelled()) {
            return;
        }
        HangingBreakEvent breaking = new HangingBreakEvent(this, HangingBreakEvent.RemoveCause.EXPLOSION);
        world.server.callEvent(breaking);
        if (!breaking.isCancelled()) {
            world.remove(this);
        }
    }

    @Override
    public String toString() {
        return "item frame at " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ()
                + " facing " + facing;
    }
}
