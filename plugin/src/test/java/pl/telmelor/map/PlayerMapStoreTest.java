/*
 * PlayerMapStore: the four lookup passes of find, each over the whole list before the next, and
 * the -1, -2, ... suffixes of nextAvailableId, with the excepted map's own id counting as free.
 */
package pl.telmelor.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class PlayerMapStoreTest {

    private final PlayerMapStore store = new PlayerMapStore(UUID.randomUUID());

    /**
     * The map number is the list size before adding, so maps get 0, 1, 2 and so on.
     */
    private SingleMap add(String id, String name) {
        SingleMap map = new SingleMap(store.getOwner(), id, name, store.getMaps().size());
        store.add(map);
        return map;
    }

    @Test
    void findTriesIdThenIdIgnoringCaseThenNameThenNameIgnoringCase() {
        SingleMap upper = add("Sky", "a");
        SingleMap lower = add("sky", "b");
        SingleMap sea = add("sea", "Sunset");
        SingleMap sun = add("sun", "sunset");
        SingleMap named = add("x", "SKY2");
        // The input is trimmed, and the exact id sky wins over Sky, which matches only when case
        // is ignored.
        assertSame(lower, store.find(" sky "));
        // No id equals SKY, so the case-blind id pass returns Sky, the first match in the list.
        assertSame(upper, store.find("SKY"));
        assertSame(sun, store.find("sunset"));
        // SUNSET equals no name exactly, so the case-blind name pass finds sea's Sunset before
        // sun's sunset.
        assertSame(sea, store.find("SUNSET"));
        assertSame(named, store.find("sky2"));
        assertNull(store.find("none"));
        assertNull(store.find(null));
    }

    @Test
    void nextAvailableIdCountsUpFromOne() {
        SingleMap sunset = add("sunset", "Sunset");
        assertEquals("moon", store.nextAvailableId("moon", null));
        // Passing the map itself frees its own id.
        assertEquals("sunset", store.nextAvailableId("sunset", sunset));
        assertEquals("sunset-1", store.nextAvailableId("sunset", null));
        add("sunset-1", "x");
        add("sunset-3", "x");
        // The lowest free suffix is used, so the gap at 2 is filled.
        assertEquals("sunset-2", store.nextAvailableId("sunset", null));
        // Sunset differs from the stored sunset only in case, and it comes back unchanged.
        assertEquals("Sunset", store.nextAvailableId("Sunset", null));
    }
}
