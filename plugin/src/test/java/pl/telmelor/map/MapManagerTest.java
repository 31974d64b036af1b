/*
 * MapManager: sanitizeName's stripping, whitespace collapsing and 64-character cut, and merge on
 * the stand-in server (ids made unique within the owner, images with an already managed map
 * skipped, including a map taken by an image merged just before, and no store for an owner whose
 * images were all skipped).
 */
package pl.telmelor.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import pl.telmelor.ServerTest;

class MapManagerTest extends ServerTest {

    @Test
    void sanitizeNameStripsCollapsesAndCuts() {
        assertEquals("Red foxcub", MapManager.sanitizeName("  \u00a7aRed \n  \"fox\"\tcub\u00a7 "));
        assertEquals("", MapManager.sanitizeName(null));
        String a63 = "a".repeat(63);
        assertEquals(a63, MapManager.sanitizeName(a63 + " bcd"));
        assertEquals(a63 + "b", MapManager.sanitizeName(a63 + "bcd"));
    }

    @Test
    void mergeRenumbersIdsAndSkipsManagedMaps() {
        MapManager manager = plugin.mapManager();
        UUID owner = UUID.randomUUID();
        manager.addMap(new SingleMap(owner, "logo", "Logo", 9001));
        manager.addMap(new SingleMap(owner, "logo-1", "Logo", 9002));

        PlayerMapStore incoming = new PlayerMapStore(owner);
        incoming.add(new SingleMap(owner, "logo", "Logo", 9003));
        incoming.add(new SingleMap(owner, "dup", "Dup", 9001));
        incoming.add(new PosterMap(owner, "wall", "Wall", new int[] {9004, 9003}, 2, 1));
        incoming.add(new PosterMap(owner, "p", "P", new int[] {9005, 9006}, 2, 1));
        assertArrayEquals(new int[] {2, 3, 2}, manager.merge(incoming));
        assertEquals(List.of("logo", "logo-1", "logo-2", "p"),
                manager.getMaps(owner).stream().map(ImageMap::getId).toList());
        assertEquals("logo-2", manager.getByMapId(9003).getId());
        assertNull(manager.getByMapId(9004));

        UUID other = UUID.randomUUID();
        PlayerMapStore skipped = new PlayerMapStore(other);
        skipped.add(new SingleMap(other, "x", "X", 9005));
        assertArrayEquals(new int[] {0, 0, 1}, manager.merge(skipped));
        assertNull(manager.getStore(other));
    }
}
