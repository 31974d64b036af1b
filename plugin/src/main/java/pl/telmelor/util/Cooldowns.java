/*
 * Tracks a cooldown end instant for each player, taken from a nanosecond clock. `start` records
 * now plus the duration. `remainingSeconds` reads the time left, rounds it up and drops an entry
 * once it has expired. When the map reaches 64 entries, the next `start` first removes every
 * finished entry.
 */
package pl.telmelor.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * Map of cooldown expiration instants. An absent player, a non-positive duration or an elapsed instant all mean no
 * cooldown; the caller never chooses a sentinel value.
 */
public final class Cooldowns {
    /** Map size at which finished entries are pruned when a new cooldown starts. */
    private static final int PRUNE_AT = 64;

    private final Map<UUID, Long> ends = new HashMap<>();
    private final LongSupplier clock;

    public Cooldowns() {
        this(System::nanoTime);
    }

    /**
     * The clock can be swapped so that time can be controlled without real waiting.
     */
    Cooldowns(LongSupplier clock) {
        this.clock = clock;
    }

    /** Starts a fresh cooldown for {@code player}; a non-positive {@code seconds} is ignored. */
    public void start(UUID player, int seconds) {
        if (seconds <= 0) {
            return;
        }
        long now = clock.getAsLong();
        if (ends.size() >= PRUNE_AT) {
            // Subtracting before comparing keeps the check correct even if `nanoTime` wraps
            // around.
            ends.values().removeIf(end -> end - now <= 0L);
        }
        ends.put(player, now + TimeUnit.SECONDS.toNanos(seconds));
    }

    /** Whole seconds left rounded up, so a 0.2s remainder reads as 1 rather than 0. */
    public long remainingSeconds(UUID player) {
        Long end = ends.get(player);
        if (end == null) {
            return 0L;
        }
        long left = end - clock.getAsLong();
        if (left <= 0L) {
            ends.remove(player);
            return 0L;
        }
        // This is ceiling division. With 1.2e9 ns left, (1.2e9 + 1e9 − 1) / 1e9 gives 2.
        return (left + TimeUnit.SECONDS.toNanos(1L) - 1L) / TimeUnit.SECONDS.toNanos(1L);
    }

    public void clear() {
        ends.clear();
    }

    int size() {
        return ends.size();
    }
}
