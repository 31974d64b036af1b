/*
 * The files the maps are kept in. An owner's store comes back from MapStorage as it was
 * written, an entry it cannot read kept; an animation comes back from ImageStorage with equal
 * frames stored once. /maptool import merges a folder laid out as the older plug-in's, copies
 * its pictures and reports the counts; a second import skips everything.
 */
package pl.telmelor.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import pl.telmelor.ServerTest;
import pl.telmelor.image.Animation;
import pl.telmelor.map.PlayerMapStore;
import pl.telmelor.map.PosterMap;
import pl.telmelor.map.SingleMap;

class StorageTest extends ServerTest {

    @Test
    void aStoreRoundTripsWithAnEntryItCannotRead() throws Exception {
        // The store holds one single map (id 3), a 2x2 poster (ids 4 to 7) and one raw entry of a
        // type the reader does not know.
        UUID owner = UUID.randomUUID();
        PlayerMapStore store = new PlayerMapStore(owner);
        store.add(new SingleMap(owner, "logo", "Logo", 3));
        store.add(new PosterMap(owner, "wall", "Big wall", new int[] {4, 5, 6, 7}, 2, 2));
        store.addPreserved(Map.of("id", "future", "type", "HOLOGRAM"));
        MapStorage storage = new MapStorage(folder);
        String text = storage.serialize(store);
        // read takes a file, so the serialized text is written where fileFor points.
        Files.writeString(storage.fileFor(owner).toPath(), text);

        PlayerMapStore read = MapStorage.read(storage.fileFor(owner), owner, "picture", Logger.getLogger("test"));
        // The maps come back in the order they were added: index 0 is the single map and index 1
        // is the poster.
        var poster = (PosterMap) read.getMaps().get(1);
        assertEquals(3, ((SingleMap) read.getMaps().get(0)).getMapId());
        // Id, name and size are checked in one string, here "wall Big wall 2x2".
        assertEquals("wall Big wall 2x2", poster.getId() + " " + poster.getName() + " " + poster.getColumns() + "x" + poster.getRows());
        assertArrayEquals(new int[] {4, 5, 6, 7}, poster.getMapIds());
        // The unknown entry is kept as preserved rather than dropped.
        assertEquals(1, read.getPreservedEntries().size());
        // Serializing again gives the same text, so nothing was reordered or lost.
        assertEquals(text, storage.serialize(read));
    }

    @Test
    void anAnimationRoundTripsWithEqualFramesStoredOnce() throws Exception {
        // 16384 is 128 times 128, one byte for each pixel of a frame.
        byte[] red = new byte[16384];
        byte[] blue = new byte[16384];
        Arrays.fill(red, (byte) 18);
        Arrays.fill(blue, (byte) 50);
        ImageStorage images = new ImageStorage(folder);
        // The third frame equals the first in content but is a different array, so the frames are
        // deduplicated by content.
        images.writeAnimation(7, new Animation(new byte[][] {red, blue, red.clone()}, new int[] {100, 200, 300}));
        // Only two frames are stored: 2 * 16384 = 32768 pixel bytes, plus 3 * 8 = 24 for the three
        // frames, plus 13, giving 32805 bytes.
        assertEquals(4 + 1 + 4 + 4 + 2 * 16384 + 3 * 8, new File(folder, "map7.anim").length());

        Animation read = images.readAnimation(7);
        assertEquals(2, read.uniqueFrameCount());
        // After reading, equal frames share a single array instance.
        assertSame(read.frame(0), read.frame(2));
        assertArrayEquals(blue, read.frame(1));
        assertArrayEquals(red, read.frame(2));
        // Each frame keeps its own delay even when its pixels are shared.
        assertEquals(300, read.delay(2));
    }

    @Test
    void importMergesTheOlderPluginsFolderOnce() throws Exception {
        // The older plug-in's folder sits under plugins and is named OldMaps, the name given to
        // the command below.
        File old = new File(folder, "plugins/OldMaps");
        new File(old, "maps").mkdirs();
        new File(old, "images").mkdirs();
        UUID owner = UUID.randomUUID();
        // Two entries use three map ids: 0 for the single map, and 1 and 2 for the poster.
        Files.writeString(new File(old, "maps/" + owner + ".yml").toPath(), String.join("\n", "PlayerMapStore:",
                "- {id: logo, type: SINGLE, name: Logo, mapID: 0}",
                "- {id: wall, type: POSTER, name: Wall, columns: 2, rows: 1, mapsIDs: [1, 2]}", ""));
        // One PNG for each map id, which is why the first import reports three files copied.
        for (int id = 0; id < 3; id++) {
            ImageIO.write(picture(128, 128), "png", new File(old, "images/map" + id + ".png"));
        }

        server.command(server.console(), "maptool import OldMaps");
        // The second run finds both entries already present and skips them.
        server.command(server.console(), "maptool import OldMaps");
        assertEquals(List.of("Import done. Players: 1, images: 2, maps: 3, skipped: 0, files copied: 3, errors: 0",
                "Import done. Players: 1, images: 0, maps: 0, skipped: 2, files copied: 0, errors: 0"),
                server.console().messages().stream().filter(line -> line.startsWith("Import done")).toList());
        // Two images, not four, so the second import added nothing.
        assertEquals(2, plugin.mapManager().getImageCount(owner));
        // map2.png is the poster's second map, copied into the plug-in's own images folder.
        assertTrue(new File(dataFolder(), "images/map2.png").isFile());
    }
}
