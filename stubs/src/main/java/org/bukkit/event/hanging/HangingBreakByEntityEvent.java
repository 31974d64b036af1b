/*
 * Stands in for the Minecraft server's API: a hanging entity is about to be broken by an entity,
 * such as a player hitting an empty item frame.
 */
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;

public class HangingBreakByEntityEvent extends HangingBreakEvent {

    private final Entity remover;

    public HangingBreakByEntityEvent(Entity hanging, Entity remover) {
        super(hanging, RemoveCause.ENTITY);
        this.remover = remover;
    }

    public Entity getRemover() {
        return remover;
    }
}
