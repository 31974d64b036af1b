/*
 * Holds, per player id, a first-in first-out queue of stacks that could not be delivered, capped
 * at MAX_PER_PLAYER stacks each. MapItems.give fills it through add, and giveAll drains it into
 * the player's inventory. The state lives only in this in-memory map.
 */
package pl.telmelor.item;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Per-player queue of map items that did not fit into the inventory.
 *
 * <p>The cap keeps a full inventory from growing the queue forever.
 */
public final class PendingItems {
    /**
     * The cap counts queued stacks, not the total item amount.
     */
    public static final int MAX_PER_PLAYER = 100;

    private final Map<UUID, Deque<ItemStack>> pending = new HashMap<>();

    /** @return whether the item was accepted into the queue */
    public boolean add(UUID player, ItemStack item) {
        // The queue is created on the first add and survives until giveAll empties it.
        Deque<ItemStack> queue = pending.computeIfAbsent(player, id -> new ArrayDeque<>());
        if (queue.size() >= MAX_PER_PLAYER) {
            return false;
        }
        queue.add(item);
        return true;
    }

    public int size(UUID player) {
        Deque<ItemStack> queue = pending.get(player);
        return queue == null ? 0 : queue.size();
    }

    /**
     * Delivers as much of the queue as the inventory can hold, starting with the
     * oldest items, keeping whatever did not fit in its original order.
     *
     * @return the number of items moved, whole or in part, into the inventory
     */
    public int giveAll(Player player) {
        Deque<ItemStack> queue = pending.get(player.getUniqueId());
        if (queue == null) {
            return 0;
        }
        int delivered = 0;
        while (!queue.isEmpty()) {
            ItemStack next = queue.peek();
            // A clone is offered, so the queued stack keeps its amount until the leftover is
            // known.
            Map<Integer, ItemStack> left = player.getInventory().addItem(next.clone());
            if (left.isEmpty()) {
                queue.poll();
                delivered++;
                continue;
            }
            // Whatever did not fit stays at the head of the queue.
            ItemStack rest = left.values().iterator().next();
            // A partial fit shrinks the head: a stack of 5 with 2 left over becomes 2 and counts
            // as delivered, while 5 left over means nothing fit.
            if (rest.getAmount() != next.getAmount()) {
                next.setAmount(rest.getAmount());
                delivered++;
            }
            // Stopping at the first stack that does not fully fit keeps the remaining items in
            // their original order.
            break;
        }
        if (queue.isEmpty()) {
            // Removing the empty queue frees its entry, and size then reports 0.
            pending.remove(player.getUniqueId());
        }
        return delivered;
    }
}
