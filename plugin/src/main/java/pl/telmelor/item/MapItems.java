/*
 * Builds and inspects filled-map stacks for images. The factories stamp a map id, a localized
 * title, a color and hidden tooltip flags, while getMapId and getImage read the id back and
 * resolve it through the plugin's map manager. A grid poster is handed out as one splatter stack,
 * flagged in the persistent data container and given a glint, and isSplatter recognizes it again
 * through several fallbacks. Delivery builds the stacks for an image, adds them to the inventory,
 * and pushes leftovers into the plugin's shared PendingItems queue, telling the player when that
 * queue refuses them.
 */
package pl.telmelor.item;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.persistence.PersistentDataType;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.i18n.Messages;
import pl.telmelor.map.ImageMap;
import pl.telmelor.map.PosterMap;
import pl.telmelor.map.SingleMap;

/**
 * Answers everything about the map item itself: which image a stack holds, the
 * display name (i18n aware), the glint/enchantment marker used to tell a
 * splatter stack apart from a plain part, and inventory delivery with a pending
 * queue for players with no room.
 */
public final class MapItems {
    /*
     * The glint override is looked up reflectively, since not every server API
     * has it; where it is missing, a Mending enchantment is added instead.
     */
    private static final Method SET_GLINT_OVERRIDE = findMethod("setEnchantmentGlintOverride", Boolean.class);
    /**
     * Either handle is null when ItemMeta lacks that public method, so addGlint and isSplatter
     * check for null before invoking.
     */
    private static final Method HAS_GLINT_OVERRIDE = findMethod("hasEnchantmentGlintOverride");

    private final ImageOnMapReborn plugin;
    /**
     * Key of the byte flag that splatterItem writes and isSplatter checks first; stacks already
     * carrying the flag are only recognized while the name stays "splatter".
     */
    private final NamespacedKey splatterKey;

    public MapItems(ImageOnMapReborn plugin) {
        this.plugin = plugin;
        this.splatterKey = new NamespacedKey(plugin, "splatter");
    }

    /**
     * Returns null instead of throwing, so loading this class never fails on an API without the
     * method.
     */
    private static Method findMethod(String name, Class<?>... parameters) {
        try {
            return ItemMeta.class.getMethod(name, parameters);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private Messages messages() {
        return plugin.messages();
    }

    /** The map id an item is bound to, or {@code -1} if it is not a map. */
    @SuppressWarnings("deprecation")
    public static int getMapId(ItemStack item) {
        // A null stack, any other material, missing meta or a map without an id all give -1, which
        // callers treat as "not a map".
        if (item == null || item.getType() != Material.FILLED_MAP || !item.hasItemMeta()) {
            return -1;
        }
        ItemMeta meta = item.getItemMeta();
        return meta instanceof MapMeta mapMeta && mapMeta.hasMapId() ? mapMeta.getMapId() : -1;
    }

    /** The image a filled-map stack is bound to, or {@code null} if it is not one of ours. */
    public ImageMap getImage(ItemStack item) {
        int mapId = getMapId(item);
        // Negative ids skip the manager lookup entirely.
        return mapId < 0 ? null : plugin.mapManager().getByMapId(mapId);
    }

    // ---------------- Factories ----------------

    /** A single image's one green map, named after the image. */
    public ItemStack singleItem(SingleMap map, CommandSender viewer) {
        return mapItem(map.getMapId(), messages().get(viewer, "item.single.name", map.getName()),
                Color.GREEN, null);
    }

    /** A poster part, named after its position in the poster. */
    public ItemStack partItem(PosterMap map, int index, CommandSender viewer) {
        return mapItem(map.getMapIdAt(index), partTitle(map, index, viewer), Color.LIME, null);
    }

    /** A grid poster's glowing starter map: the whole image, every column and row. */
    public ItemStack splatterItem(PosterMap map, CommandSender viewer) {
        int cols = map.getColumns();
        int rows = map.getRows();
        // The splatter reuses part 0's map id; the last lore argument is the part count, so a
        // poster with 4 columns and 3 rows passes 12.
        ItemStack item = mapItem(map.getMapIdAt(0),
                messages().get(viewer, "item.splatter.name", map.getName(), cols, rows),
                Color.GREEN,
                messages().lines(viewer, "item.splatter.lore", map.getId(), cols, rows, cols * rows));
        ItemMeta meta = item.getItemMeta();
        // The PDC marker is the first thing isSplatter checks; the glint is a further hint.
        meta.getPersistentDataContainer().set(splatterKey, PersistentDataType.BYTE, (byte) 1);
        // The glint is added after the flag and before setItemMeta, so both reach the stack in one
        // write.
        addGlint(meta);
        item.setItemMeta(meta);
        return item;
    }

    /** With a null lore, the item's lore is left unset. */
    private ItemStack mapItem(int mapId, String title, Color color, List<String> lore) {
        ItemStack item = new ItemStack(Material.FILLED_MAP);
        // The cast holds because a FILLED_MAP stack's meta is a MapMeta.
        MapMeta meta = (MapMeta) item.getItemMeta();
        meta.setMapId(mapId);
        meta.setDisplayName(title);
        if (lore != null) {
            meta.setLore(lore);
        }
        meta.setColor(color);
        // Hide every tooltip section, including the fallback enchantment.
        meta.addItemFlags(ItemFlag.values());
        item.setItemMeta(meta);
        return item;
    }

    /** A clean map an empty frame takes: the map id only, no name, no lore. */
    public ItemStack frameItem(int mapId) {
        // Unlike mapItem, this stack gets no title, color or flags.
        ItemStack item = new ItemStack(Material.FILLED_MAP);
        MapMeta meta = (MapMeta) item.getItemMeta();
        meta.setMapId(mapId);
        item.setItemMeta(meta);
        return item;
    }

    /** A single-map copy of the held stack, with its display name removed. */
    public ItemStack frameCopy(ItemStack held) {
        // Cloning leaves the held stack untouched, and the amount is forced to 1 whatever the held
        // amount was.
        ItemStack copy = held.clone();
        copy.setAmount(1);
        ItemMeta meta = copy.getItemMeta();
        // With no meta or no name, the clone is returned unchanged.
        if (meta != null && meta.hasDisplayName()) {
            meta.setDisplayName(null);
            copy.setItemMeta(meta);
        }
        return copy;
    }

    /**
     * A copy of a frame's item, keeping its map id and named after the part it
     * shows, or after the image for a single map.
     */
    public ItemStack withTitle(ItemStack frameItem, ImageMap map, CommandSender viewer) {
        int mapId = getMapId(frameItem);
        String title;
        if (map instanceof PosterMap poster) {
            // A negative index is clamped to 0, so the title then names the first part.
            int part = Math.max(0, poster.indexOf(mapId));
            title = partTitle(poster, part, viewer);
        } else {
            title = messages().get(viewer, "item.single.name", map.getName());
        }
        ItemStack copy = frameItem.clone();
        ItemMeta meta = copy.getItemMeta();
        // Without meta the clone is returned untitled.
        if (meta == null) {
            return copy;
        }
        meta.setDisplayName(title);
        meta.addItemFlags(ItemFlag.values());
        copy.setItemMeta(meta);
        return copy;
    }

    private String partTitle(PosterMap map, int index, CommandSender viewer) {
        // Indexes are 0-based, so the +1 makes titles 1-based: index 0 becomes part 1, or row 1
        // and column 1 for a grid.
        return map.hasColumnData()
                ? messages().get(viewer, "item.part.name-grid", map.getName(),
                map.rowOf(index) + 1, map.columnOf(index) + 1)
                : messages().get(viewer, "item.part.name-index", map.getName(), index + 1);
    }

    // ---------------- Splatter ----------------

    /**
     * Is this the grid poster's starter map?
     *
     * <p>Any one of these counts: the PDC flag, the part-0 map id together with
     * at least three lore lines, an enchantment, or a glint override.
     */
    public boolean isSplatter(ItemStack item) {
        ImageMap map = getImage(item);
        // Only grid posters have a splatter, so single maps and index-only posters always return
        // false here.
        if (!(map instanceof PosterMap poster) || !poster.hasColumnData()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }
        if (meta.getPersistentDataContainer().has(splatterKey, PersistentDataType.BYTE)) {
            return true;
        }
        // Without the flag, a stack showing part 0 with three or more lore lines still counts.
        if (getMapId(item) == poster.getMapIdAt(0) && meta.hasLore()
                && meta.getLore().size() >= 3) {
            return true;
        }
        // Any enchantment counts, which covers the Mending fallback that addGlint uses.
        if (meta.hasEnchants()) {
            return true;
        }
        if (HAS_GLINT_OVERRIDE != null) {
            try {
                // The returned Boolean is unboxed by the cast; any invocation failure counts as
                // not a splatter.
                return (boolean) HAS_GLINT_OVERRIDE.invoke(meta);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return false;
            }
        }
        return false;
    }

    /** Does the player carry this poster's starter map anywhere in the inventory? */
    public boolean hasSplatter(Player player, PosterMap poster) {
        // Empty slots come back as null, and getMapId turns them into -1, so they are skipped;
        // managesMap restricts the match to this poster's own ids.
        for (ItemStack stack : player.getInventory().getContents()) {
            int mapId = getMapId(stack);
            if (mapId >= 0 && poster.managesMap(mapId) && isSplatter(stack)) {
                return true;
            }
        }
        return false;
    }

    private static void addGlint(ItemMeta meta) {
        // The override is preferred; if invoking it fails, the enchantment below is used instead.
        if (SET_GLINT_OVERRIDE != null) {
            try {
                SET_GLINT_OVERRIDE.invoke(meta, Boolean.TRUE);
                return;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // fall through to the enchantment fallback
            }
        }
        // If the registry has no Mending, the stack gets no glint and the data-container flag
        // remains its only marker.
        Enchantment mending = Registry.ENCHANTMENT.get(NamespacedKey.minecraft("mending"));
        if (mending != null) {
            meta.addEnchant(mending, 1, true);
        }
    }

    // ---------------- Delivery ----------------

    /** The stacks that make up an image: one map, a poster's starter, or every part. */
    public List<ItemStack> itemsFor(ImageMap map, CommandSender viewer) {
        List<ItemStack> items = new ArrayList<>();
        // A grid poster yields one splatter, other posters one stack per part in index order, and
        // any other ImageMap type an empty list.
        if (map instanceof SingleMap single) {
            items.add(singleItem(single, viewer));
        } else if (map instanceof PosterMap poster) {
            if (poster.hasColumnData()) {
                items.add(splatterItem(poster, viewer));
            } else {
                for (int i = 0; i < poster.getMapCount(); i++) {
                    items.add(partItem(poster, i, viewer));
                }
            }
        }
        return items;
    }

    /** Gives a whole image to a player. */
    public boolean give(Player player, ImageMap map) {
        // The player is also the viewer, so titles and lore use the player's language.
        return give(player, itemsFor(map, player));
    }

    /** @return whether anything landed in the pending queue */
    public boolean give(Player player, List<ItemStack> items) {
        PendingItems pending = plugin.pendingItems();
        boolean overflow = false;
        boolean dropped = false;
        boolean given = false;
        for (ItemStack item : items) {
            int requested = item.getAmount();
            // Each call adds one stack, so the leftover map holds at most that stack's unfitted
            // remainder.
            Map<Integer, ItemStack> left = player.getInventory().addItem(item);
            int remaining = 0;
            for (ItemStack rest : left.values()) {
                remaining += rest.getAmount();
                // Leftovers the queue refuses are not kept; only the pending-full message below
                // reports them.
                if (pending.add(player.getUniqueId(), rest)) {
                    overflow = true;
                } else {
                    dropped = true;
                }
            }
            // Any partial fit counts as given: a requested amount of 1 with nothing left over sets
            // the flag.
            if (remaining < requested) {
                given = true;
            }
        }
        if (given) {
            // One pickup sound plays per call, however many stacks went in.
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, SoundCategory.PLAYERS, 1f, 1f);
        }
        if (dropped) {
            messages().send(player, "general.pending-full");
        }
        return overflow;
    }
}
