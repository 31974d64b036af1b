/*
 * Orientation: the axes and rotation forPlacement gives on a floor, a ceiling and walls, and
 * forFrame recovering exactly those from the frame's rotation for every direction looked in.
 */
package pl.telmelor.placement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bukkit.block.BlockFace;
import org.junit.jupiter.api.Test;

class OrientationTest {

    /**
     * The list index is the rotation expected for a floor frame looked at in that direction.
     */
    private static final List<BlockFace> COMPASS = List.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST);

    @Test
    void placementAxes() {
        // A floor looked at eastward gives SOUTH and EAST with rotation 1, and looking DOWN gives
        // EAST and NORTH with rotation 0.
        assertEquals(new Orientation(BlockFace.SOUTH, BlockFace.EAST, 1), Orientation.forPlacement(BlockFace.UP, BlockFace.EAST));
        assertEquals(new Orientation(BlockFace.EAST, BlockFace.NORTH, 0), Orientation.forPlacement(BlockFace.UP, BlockFace.DOWN));
        assertEquals(new Orientation(BlockFace.EAST, BlockFace.SOUTH, 0), Orientation.forPlacement(BlockFace.DOWN, BlockFace.NORTH));
        // A north-facing wall gives WEST and UP with rotation 0.
        assertEquals(new Orientation(BlockFace.WEST, BlockFace.UP, 0), Orientation.forPlacement(BlockFace.NORTH, BlockFace.EAST));
        // On a wall, forFrame gives rotation 0 even when the frame rotation is 3.
        assertEquals(new Orientation(BlockFace.NORTH, BlockFace.UP, 0), Orientation.forFrame(BlockFace.EAST, 3));
    }

    @Test
    void forFrameRecoversEveryPlacement() {
        for (BlockFace frame : List.of(BlockFace.UP, BlockFace.DOWN)) {
            for (BlockFace looking : COMPASS) {
                Orientation placed = Orientation.forPlacement(frame, looking);
                int index = COMPASS.indexOf(looking);
                // Floor rotations follow the compass: N 0, E 1, S 2, W 3. On a ceiling, east and
                // west swap, giving 0, 3, 2, 1.
                assertEquals(frame == BlockFace.UP ? index : (4 - index) % 4, placed.rotation(), frame + " " + looking);
                assertEquals(placed, Orientation.forFrame(frame, placed.rotation()), frame + " " + looking);
                // Rotations shifted by -4 or +8 give the same result, so forFrame takes the
                // rotation modulo 4, negatives included.
                assertEquals(placed, Orientation.forFrame(frame, placed.rotation() - 4), frame + " " + looking);
                assertEquals(placed, Orientation.forFrame(frame, placed.rotation() + 8), frame + " " + looking);
            }
        }
    }
}
