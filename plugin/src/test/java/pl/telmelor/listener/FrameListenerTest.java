/*
 * Maps in item frames. A map right-clicked into an empty floor frame goes in turned to the
 * player; a splatter map spreads its poster over a grid of empty frames or, short of frames, says
 * so; a sneaking hit takes the whole poster down and gives it back. Frames with image maps are
 * shielded from explosions, and the grindstone gives nothing for a splatter map.
 */
package pl.telmelor.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Rotation;
import org.bukkit.block.BlockFace;
import org.bukkit.standin.StandInWorld;
import org.junit.jupiter.api.Test;

import pl.telmelor.ServerTest;
import pl.telmelor.item.MapItems;
import pl.telmelor.map.PosterMap;

class FrameListenerTest extends ServerTest {

    @Test
    void mapsGoIntoFramesAndPostersComeDownWhole() throws Exception {
        var alex = op("Alex");
        upload("a.png", picture(256, 256));
        var single = tomap(alex, "file:a.png resize 1 1");
        var poster = (PosterMap) tomap(alex, "file:a.png resize 2 2");
        var inventory = alex.getInventory();
        StandInWorld world = server.world();

        alex.setFacing(BlockFace.EAST);
        var floor = world.placeFrame(0, 60, 0, BlockFace.UP);
        alex.use(floor);
        assertEquals(single.getFirstMapId(), MapItems.getMapId(floor.getItem()));
        assertEquals(Rotation.CLOCKWISE_45, floor.getRotation());
        assertNull(inventory.getItem(0));

        // A wall facing north: columns run west, rows up, the clicked frame is the bottom left.
        world.placeFrame(0, 64, 5, BlockFace.NORTH);
        world.placeFrame(-1, 64, 5, BlockFace.NORTH);
        world.placeFrame(0, 65, 5, BlockFace.NORTH);
        alex.hold(1);
        alex.use(world.frameAt(0, 64, 5, null));
        assertTrue(alex.messages().contains("[action bar] Not enough empty item frames: the poster needs 2 x 2."));
        assertNotNull(inventory.getItem(1));
        world.placeFrame(-1, 65, 5, BlockFace.NORTH);
        alex.use(world.frameAt(0, 64, 5, null));
        assertNull(inventory.getItem(1));
        int[][] cells = {{0, 65}, {-1, 65}, {0, 64}, {-1, 64}};
        for (int i = 0; i < cells.length; i++) {
            assertEquals(poster.getMapIdAt(i), MapItems.getMapId(world.frameAt(cells[i][0], cells[i][1], 5, null).getItem()));
        }

        alex.setSneaking(true);
        alex.hit(world.frameAt(-1, 65, 5, null));
        for (int[] cell : cells) {
            assertTrue(world.frameAt(cell[0], cell[1], 5, null).getItem().getType().isAir());
        }
        assertTrue(plugin.mapItems().isSplatter(inventory.getItem(0)));
    }

    @Test
    void explosionsAndTheGrindstoneAreRefused() throws Exception {
        var alex = op("Alex");
        upload("a.png", picture(256, 128));
        tomap(alex, "file:a.png resize 2 1");
        var splatter = alex.getInventory().getItem(0);
        var frame = server.world().placeFrame(0, 64, 0, BlockFace.NORTH);
        frame.setItem(plugin.mapItems().frameItem(MapItems.getMapId(splatter)), false);

        frame.explode();
        assertSame(frame, server.world().frameAt(0, 64, 0, null));
        assertEquals(MapItems.getMapId(splatter), MapItems.getMapId(frame.getItem()));
        assertNull(server.grindstone(splatter, null));
    }
}
