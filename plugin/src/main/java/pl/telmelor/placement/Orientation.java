/*
 * Pure functions that turn a clicked frame's facing, plus either the player's facing or the
 * frame's stored rotation, into the grid's column axis, row axis and rotation step 0 to 3.
 * forPlacement is used when a poster is built, and forFrame recovers the same axes from a frame
 * alone. The two lookup tables link each rotation step to the compass direction the image's top
 * points to. clockwise and counterClockwise turn compass directions and leave every other face
 * unchanged.
 */
package pl.telmelor.placement;

import org.bukkit.block.BlockFace;

/**
 * How a placed multi-map image relates to the blocks around it: the direction of its columns
 * ({@link #right}), the direction of its rows ({@link #up}) and the item frame rotation the
 * renderings need so they face their viewers — the pure math behind placement and restoration.
 */
public record Orientation(BlockFace right, BlockFace up, int rotation) {

    /** Top direction of a floor frame's image for each rotation step. */
    private static final BlockFace[] FLOOR_TOP = {
            BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};
    /** {@link #FLOOR_TOP} mirrored, for ceiling frames (ceiling art reads from below). */
    private static final BlockFace[] CEILING_TOP = {
            BlockFace.SOUTH, BlockFace.EAST, BlockFace.NORTH, BlockFace.WEST};

    /** Orientation of a poster placed by {@code player} against the {@code frame} they clicked. */
    public static Orientation forPlacement(BlockFace frame, BlockFace playerFacing) {
        BlockFace looking = horizontal(playerFacing);
        switch (frame) {
            case UP: // floor frame: the image's top points where the player looks
                // Example: a player looking EAST at a floor frame gets right = SOUTH, up = EAST
                // and rotation 1, the index of EAST in FLOOR_TOP.
                return new Orientation(clockwise(looking), looking, indexOf(FLOOR_TOP, looking));
            case DOWN: // ceiling frame: the image's top points back towards the player
                BlockFace top = looking.getOppositeFace();
                // Example: a player looking NORTH at a ceiling frame gets top = SOUTH, right =
                // EAST and rotation 0, the index of SOUTH in CEILING_TOP.
                return new Orientation(clockwise(looking), top, indexOf(CEILING_TOP, top));
            default: // wall frames: rows go straight up
                return forWall(frame);
        }
    }

    /**
     * Reconstructs the orientation from a frame alone: floor and ceiling frames map their
     * rotation back onto the image axes, and wall frames assume the rows run straight up.
     */
    public static Orientation forFrame(BlockFace frame, int rotation) {
        // floorMod keeps negative rotations in 0..3, so -1 becomes 3.
        int steps = Math.floorMod(rotation, 4);
        switch (frame) {
            case UP:
                BlockFace up = FLOOR_TOP[steps];
                return new Orientation(clockwise(up), up, steps);
            case DOWN:
                BlockFace top = CEILING_TOP[steps];
                // counterClockwise(top) equals clockwise of the direction the player looked when
                // placing, because top is that direction's opposite. The axes therefore match what
                // forPlacement produced.
                return new Orientation(counterClockwise(top), top, steps);
            default:
                return forWall(frame);
        }
    }

    private static Orientation forWall(BlockFace frame) {
        // Example: a frame facing NORTH has its columns running WEST, which is the right-hand side
        // of a viewer facing the frame from the north.
        return new Orientation(counterClockwise(frame), BlockFace.UP, 0);
    }

    /** Collapses a facing onto its horizontal compass direction; other faces read as north. */
    static BlockFace horizontal(BlockFace face) {
        switch (face) {
            case NORTH:
            case EAST:
            case SOUTH:
            case WEST:
                return face;
            default:
                // UP, DOWN and diagonal faces all read as NORTH, so every later table lookup finds
                // a horizontal direction.
                return BlockFace.NORTH;
        }
    }

    /** The compass direction 90 degrees clockwise: north to east, east to south, and so on. */
    static BlockFace clockwise(BlockFace face) {
        switch (face) {
            case NORTH: return BlockFace.EAST;
            case EAST: return BlockFace.SOUTH;
            case SOUTH: return BlockFace.WEST;
            case WEST: return BlockFace.NORTH;
            default: return face;
        }
    }

    static BlockFace counterClockwise(BlockFace face) {
        switch (face) {
            case NORTH: return BlockFace.WEST;
            case WEST: return BlockFace.SOUTH;
            case SOUTH: return BlockFace.EAST;
            case EAST: return BlockFace.NORTH;
            default: return face;
        }
    }

    private static int indexOf(BlockFace[] faces, BlockFace face) {
        for (int index = 0; index < faces.length; index++) {
            if (faces[index] == face) {
                return index;
            }
        }
        // Both tables hold all four horizontal directions, so the lookups made by forPlacement
        // always find a match.
        return 0; // fallback for faces not in the table
    }
}
