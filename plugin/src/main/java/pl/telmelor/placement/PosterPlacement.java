/*
 * place builds a poster in three passes: it finds an empty same-facing frame for every grid cell,
 * asks Protection whether the player may use all of them, and only then fills them. A missing
 * frame or a denial therefore leaves the world unchanged. collectPosterFrames runs a breadth-first
 * search over neighbouring blocks to gather the frames showing one poster's maps. findFrame and
 * isEmpty are the shared frame lookups. The single Protection instance is owned here and handed
 * out through protection().
 */
package pl.telmelor.placement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Rotation;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.item.MapItems;
import pl.telmelor.map.PosterMap;

/** Places multi-map images as rectangular item frame grids and collects placed poster grids. */
public final class PosterPlacement {

    /** Search directions between neighbouring floor and ceiling frames. */
    private static final BlockFace[] HORIZONTAL = {
            BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};

    /**
     * NOT_ENOUGH_SPACE covers both missing frames and occupied frames. PROTECTED means a probe
     * event was cancelled.
     */
    public enum Result { PLACED, NOT_ENOUGH_SPACE, PROTECTED }

    private final ImageOnMapReborn plugin;

    public PosterPlacement(ImageOnMapReborn plugin) {
        this.plugin = plugin;
    }

    /** Builds the grid around the clicked frame, anchoring the bottom-left map on it. */
    public Result place(Player player, ItemFrame anchor, EquipmentSlot hand, PosterMap poster,
            boolean invisibleItemFrame) {
        BlockFace facing = anchor.getFacing();
        Orientation orientation = Orientation.forPlacement(facing, player.getFacing());
        // Posters without a valid grid size are laid out as one row holding every map.
        int columns = poster.layoutColumns(), rows = poster.layoutRows();
        Block base = anchor.getLocation().getBlock();

        ItemFrame[] frames = new ItemFrame[columns * rows];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                ItemFrame frame;
                // Row 0 is the top row, so column 0 of the last row is the bottom-left cell that
                // the anchor occupies. Example: in a 3x2 poster, cell (2, 0) lies 2 blocks along
                // right and 1 block along up from the anchor.
                if (column == 0 && row == rows - 1) {
                    frame = anchor;
                } else { // the frame at this grid cell, counted from the anchor block along the grid axes
                    Block block = base.getRelative(orientation.right(), column)
                                      .getRelative(orientation.up(), rows - 1 - row);
                    frame = findFrame(block, facing, PosterPlacement::isEmpty);
                }
                // The anchor itself must also be empty; any unusable cell aborts before anything
                // is changed.
                if (frame == null || !isEmpty(frame)) {
                    return Result.NOT_ENOUGH_SPACE;
                }
                // Uses the same row-major index as PosterMap, so getMapIdAt(index) below puts each
                // map on its own cell.
                frames[row * columns + column] = frame;
            }
        }
        // Runs before any frame is touched, so a denial changes nothing.
        if (!protection().mayPlace(player, hand, Arrays.asList(frames), anchor)) {
            return Result.PROTECTED;
        }
        // Picks the Rotation constant at the orientation's step index, and all frames share it.
        Rotation rotation = Rotation.values()[orientation.rotation()];
        MapItems items = plugin.mapItems();
        for (int index = 0; index < frames.length; index++) {
            int mapId = poster.getMapIdAt(index);
            // The false argument keeps each frame silent; a single sound is played once all frames
            // are filled.
            frames[index].setItem(items.frameItem(mapId), false);
            frames[index].setRotation(rotation);
            if (invisibleItemFrame) {
                frames[index].setVisible(false);
            }
            // Makes sure a renderer exists for every placed map.
            plugin.rendererManager().ensure(mapId);
        }
        anchor.getWorld().playSound(anchor.getLocation(), Sound.ENTITY_ITEM_FRAME_ADD_ITEM,
                SoundCategory.BLOCKS, 1.0f, 1.0f);
        return Result.PLACED;
    }

    /** The item frame rotation a poster placed by {@code player} on {@code frame} gets. */
    public static Rotation rotationFor(ItemFrame frame, Player player) {
        // Gives the same rotation that place would apply for this frame and player.
        return Rotation.values()[Orientation.forPlacement(frame.getFacing(), player.getFacing()).rotation()];
    }

    /**
     * Collects the poster grid containing {@code start} by spreading from it over adjacent blocks
     * holding same-facing frames with maps of the poster. Stops as soon as every map has been
     * found or no further matching frame is adjacent.
     */
    public List<ItemFrame> collectPosterFrames(ItemFrame start, PosterMap poster) {
        BlockFace facing = start.getFacing();
        // Neighbours of floor and ceiling frames lie on the horizontal plane. Neighbours of wall
        // frames lie above, below and to either side along the wall.
        BlockFace[] directions = facing == BlockFace.UP || facing == BlockFace.DOWN
                ? HORIZONTAL
                : new BlockFace[] {
                        BlockFace.UP, BlockFace.DOWN,
                        Orientation.clockwise(facing), Orientation.counterClockwise(facing)};
        // Being a set, this tracks each map id once, so a poster that repeats an id collects only
        // one frame for it.
        Set<Integer> remaining = new HashSet<>();
        for (int mapId : poster.getMapIds()) {
            remaining.add(mapId);
        }
        List<ItemFrame> found = new ArrayList<>();
        Deque<ItemFrame> frontier = new ArrayDeque<>();
        Set<Block> visited = new HashSet<>();
        // The start frame is always included, even if its map is not part of the poster.
        remaining.remove(MapItems.getMapId(start.getItem()));
        found.add(start);
        frontier.add(start);
        visited.add(start.getLocation().getBlock());
        // Stops as soon as every map has a frame, which keeps the search small.
        while (!frontier.isEmpty() && !remaining.isEmpty()) {
            Block block = frontier.poll().getLocation().getBlock();
            for (BlockFace direction : directions) {
                Block next = block.getRelative(direction);
                // Marks each block as seen even if it holds no matching frame, so no block is
                // searched twice.
                if (!visited.add(next)) {
                    continue;
                }
                // Only frames whose map is still missing count, so each map id is taken by at most
                // one frame.
                ItemFrame frame = findFrame(next, facing,
                        entry -> remaining.contains(MapItems.getMapId(entry.getItem())));
                if (frame != null) {
                    remaining.remove(MapItems.getMapId(frame.getItem()));
                    found.add(frame);
                    frontier.add(frame);
                }
            }
        }
        return found;
    }

    /** First item frame in {@code block} facing {@code facing} and matching {@code filter}, or null. */
    public static ItemFrame findFrame(Block block, BlockFace facing, Predicate<ItemFrame> filter) {
        // A block's bounding box can also touch frames hanging in adjacent blocks, so the facing
        // and the exact block coordinates are checked as well.
        for (Entity entity : block.getWorld().getNearbyEntities(BoundingBox.of(block),
                entity -> entity instanceof ItemFrame)) {
            ItemFrame frame = (ItemFrame) entity;
            if (frame.getFacing() == facing && sameBlock(frame, block)
                    && filter.test(frame)) {
                return frame;
            }
        }
        return null;
    }

    private static boolean sameBlock(ItemFrame frame, Block block) {
        return frame.getLocation().getBlockX() == block.getX()
                && frame.getLocation().getBlockY() == block.getY()
                && frame.getLocation().getBlockZ() == block.getZ();
    }

    public static boolean isEmpty(ItemFrame frame) {
        ItemStack item = frame.getItem();
        // Fixed frames count as occupied. A null or air item means the frame is empty.
        return !frame.isFixed() && (item == null || item.getType().isAir());
    }

    /** Server-side protection decisions for item frame manipulation — see {@link Protection}. */
    private final Protection protection = new Protection();

    public Protection protection() {
        return protection;
    }
}
