/*
 * Stands in for the Minecraft server's API: entities were loaded into a world.
 */
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntitiesLoadEvent extends Event {

    private final List<Entity> entities;

    public EntitiesLoadEvent(List<Entity> entities) {
        this.entities = List.copyOf(entities);
    }

    public List<Entity> getEntities() {
        return entities;
    }
}
