/*
 * Asks the server's other listeners for permission by firing synthetic events and reading whether
 * they were cancelled. mayPlace probes with interaction events and mayTakeOut with attack damage
 * events. Both skip the clicked frame and stop at the first denial. While a probe is being
 * dispatched it is stored in check, so listeners can tell it apart from real player actions
 * through isCheck.
 */
package pl.telmelor.placement;

import java.util.Collection;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Server-side protection decisions for item frame manipulation: fires probe events and treats a
 * cancelled probe as a denial.
 *
 * <p>The probe event currently being fired is remembered, so listeners can recognize it through
 * {@link #isCheck}.
 */
public final class Protection {

    /**
     * The sink that dispatches probes. The public constructor sends them to the Bukkit plugin
     * manager, and the package-level constructor accepts any consumer.
     */
    private final Consumer<Event> events;
    /** The probe event currently in {@link #allowed}, or null. */
    private Event check;

    public Protection() {
        this(event -> Bukkit.getPluginManager().callEvent(event));
    }

    /** Fires the probe events through {@code events}. */
    Protection(Consumer<Event> events) {
        this.events = events;
    }

    /**
     * Compares by identity, so only the exact probe instance being dispatched matches.
     */
    public boolean isCheck(Event event) {
        return event == check;
    }

    /** Whether {@code player} may interact with every frame of {@code frames} except {@code clicked}. */
    public boolean mayPlace(Player player, EquipmentSlot hand, Collection<ItemFrame> frames, ItemFrame clicked) {
        for (ItemFrame frame : frames) {
            // The clicked frame is never probed; every other frame must pass.
            if (frame != clicked && !allowed(new PlayerInteractEntityEvent(player, frame, hand))) {
                return false;
            }
        }
        return true;
    }

    public boolean mayTakeOut(Player player, Collection<ItemFrame> frames, ItemFrame clicked) {
        for (ItemFrame frame : frames) {
            if (frame != clicked && !allowed(hit(player, frame))) {
                return false;
            }
        }
        return true;
    }

    private static Event hit(Player player, ItemFrame frame) {
        try {
            // Probes with a one-damage melee hit from the player, as if the player had struck the
            // frame.
            return new EntityDamageByEntityEvent(player, frame, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1.0);
        } catch (LinkageError removed) {
            // Fall back to an interaction probe where this event constructor is unavailable.
            return new PlayerInteractEntityEvent(player, frame);
        }
    }

    private boolean allowed(Event event) {
        // check is set before dispatch and cleared in finally, so it is reset even when a listener
        // throws.
        check = event;
        try {
            events.accept(event);
        } finally {
            check = null;
        }
        // Both probe types used here are cancellable, so the cast holds for them. A cancelled
        // probe means a denial.
        return !((Cancellable) event).isCancelled();
    }
}
