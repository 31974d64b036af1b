/*
 * Stands in for the one world of the Minecraft server: the online players stand at its spawn, and
 * the host hangs item frames in it.
 */
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.util.BoundingBox;

public final class StandInWorld implements World {

    final StandInServer server;
    private final List<StandInFrame> frames = new CopyOnWriteArrayList<>();

    StandInWorld(StandInServer server) {
        this.server = server;
    }

    /** Every entity: the online players, then the frames. */
    List<Entity> entities() {
        List<Entity> entities = new ArrayList<>(server.getOnlinePlayers());
        entities.addAll(frames);
        return entities;
    }

    @Override
    public Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<Entity> filter) {
        return entities().stream().filter(entity -> box.contains(entity.getLocation()) && filter.test(entity)).toList();
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        return entities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
    }

    /** Hangs an empty item frame in the block, facing away from the wall it hangs on. */
    public StandInFrame placeFrame(int x, int y, int z, BlockFace facing) {
        StandInFrame frame = new StandInFrame(this, x, y, z, facing);
        frames.add(frame);
        return frame;
    }

    /** The frame in the block (with that facing, unless null), or null. */
    public StandInFrame frameAt(int x, int y, int z, BlockFace facing) {
        return frames.stream().filter(frame -> frame.getLocation().getBlockX() == x
                && frame.getLocation().getBlockY() == y && frame.getLocation().getBlockZ() == z
                && (facing == null || frame.getFacing() == facing)).findFirst().orElse(null);
    }

    List<StandInFrame> frames() {
        return frames;
    }

    void remove(StandInFrame frame) {
        frames.remove(frame);
        server.activity();
    }
}
