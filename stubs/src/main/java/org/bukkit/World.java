/*
 * Stands in for the Minecraft server's API: a world, as far as the plug-in looks into it: its
 * entities and the sounds played in it.
 */
package org.bukkit;

import java.util.Collection;
import java.util.function.Predicate;

import org.bukkit.entity.Entity;
import org.bukkit.util.BoundingBox;

public interface World {

    /** The entities standing inside the box that pass the filter. */
    Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<Entity> filter);

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type);

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);
}
