/*
 * Stands in for the Minecraft server's API: a hanging entity such as an item frame is about to
 * break off its wall; cancelled, it stays.
 */
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class HangingBreakEvent extends Event implements Cancellable {

    /** Why it breaks. */
    public enum RemoveCause {
        ENTITY, EXPLOSION
    }

    private final Entity hanging;
    private final RemoveCause cause;
    private boolean cancelled;

    public HangingBreakEvent(Entity hanging, RemoveCause cause) {
        this.hanging = hanging;
        this.cause = cause;
    }

    public Entity getEntity() {
        return hanging;
    }

    public RemoveCause getCause() {
        return cause;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
