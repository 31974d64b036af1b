/*
 * Keeps every player's images in memory, with one PlayerMapStore per owner plus a reverse index
 * from Minecraft map id to image, and persists them to disk. loadAll rebuilds both from the files
 * in the storage directory. addMap, removeMap, rename and merge change a store, keep the index in
 * step and call markDirty, which schedules one delayed flush. flush serializes dirty stores on the
 * calling thread and hands the text to the plugin's I/O executor, while saveAllNow writes
 * synchronously. The two collections are unsynchronized; write, the only method that runs on the
 * executor, touches neither of them.
 */
package pl.telmelor.map;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.scheduler.BukkitTask;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.image.RenderException;
import pl.telmelor.storage.MapStorage;
import pl.telmelor.util.Tasks;

/**
 * Owns the map registry: who has which maps, which map number belongs to which image,
 * and persisting it all to disk off the main thread.
 */
public final class MapManager {

    /** Batches burst saves: several map operations close together hit the disk once. */
    private static final long SAVE_DELAY_TICKS = 100L; // 5 s

    /**
     * sanitizeName cuts names to this many chars.
     */
    private static final int MAX_NAME_LENGTH = 64;

    private final ImageOnMapReborn plugin;
    private final MapStorage storage;
    private final Logger logger;

    /**
     * Insertion-ordered, so flush and saveAllNow visit owners in the order they were loaded or
     * created.
     */
    private final Map<UUID, PlayerMapStore> stores = new LinkedHashMap<>();
    /** Minecraft map id -> image. */
    private final Map<Integer, ImageMap> byMapId = new HashMap<>();

    /**
     * Holds the pending delayed flush, or null when none is pending; markDirty checks it so at
     * most one flush is scheduled at a time.
     */
    private BukkitTask saveTask;

    public MapManager(ImageOnMapReborn plugin, MapStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
        this.logger = plugin.getLogger();
    }

    public MapStorage getStorage() {
        return storage;
    }

    // -------------------------------------------------------------- load
    public void loadAll() {
        // Both collections are cleared first, so a reload drops images from the previous load.
        stores.clear();
        byMapId.clear();
        // Only files whose names parse as UUIDs are read. listFiles returns null when the
        // directory is missing or cannot be read, and then nothing is loaded.
        File[] files = storage.getMapsDir().listFiles((dir, name) -> MapStorage.uuidFromFileName(name) != null);
        if (files == null) {
            return;
        }
        for (File file : files) {
            UUID owner = MapStorage.uuidFromFileName(file.getName());
            try {
                PlayerMapStore store = MapStorage.read(file, owner, defaultName(), logger);
                stores.put(owner, store);
                for (ImageMap map : store.getMaps()) {
                    index(map);
                }
            } catch (Exception ex) {
                // The broken file is renamed, not deleted, so a later save does not overwrite it.
                File backup = new File(file.getParentFile(), file.getName()
                        + ".broken-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()));
                // A file that fails to read leaves its owner without a store, and loading goes on
                // with the next file.
                boolean renamed = file.renameTo(backup);
                logger.log(Level.SEVERE, "Cannot read map file " + file.getName()
                        + (renamed ? "; it was renamed to " + backup.getName() + " so it is not overwritten."
                        : "; it could not be renamed, fix or remove it manually."), ex);
            }
        }
    }

    /**
     * Merges the maps of an incoming store into the registry. Ids are made unique within the owner;
     * an image is skipped when any of its maps is already managed.
     * @return number of images imported, number of maps imported, number of images skipped
     */
    public int[] merge(PlayerMapStore incoming) {
        int imported = 0;
        int importedMaps = 0;
        int skipped = 0;
        // The store is created lazily, so an incoming store whose images are all skipped creates
        // no empty store and schedules no save.
        PlayerMapStore store = null;
        for (ImageMap map : incoming.getMaps()) {
            // Each imported image is indexed at once, so a later image in the same incoming store
            // that reuses one of its map ids is skipped too.
            if (isAnyManaged(map)) {
                skipped++;
                continue;
            }
            if (store == null) {
                store = getOrCreateStore(incoming.getOwner());
            }
            // For example, an incoming "logo" whose owner already has "logo" and "logo-1" gets the
            // id "logo-2"; its name stays the same.
            String id = store.nextAvailableId(map.getId(), null);
            if (!id.equals(map.getId())) {
                map.rename(id, map.getName());
            }
            store.add(map);
            index(map);
            imported++;
            importedMaps += map.getMapCount();
        }
        if (store != null) {
            markDirty(store);
        }
        // The array holds, in order, imported images, imported maps and skipped images.
        return new int[]{imported, importedMaps, skipped};
    }

    /** Is any of the image's maps already registered? */
    private boolean isAnyManaged(ImageMap map) {
        for (int id : map.getMapIds()) {
            if (byMapId.containsKey(id)) {
                return true;
            }
        }
        return false;
    }

    private void index(ImageMap map) {
        for (int id : map.getMapIds()) {
            // putIfAbsent keeps the first image for each id; indexing the same object twice gives
            // no warning.
            ImageMap previous = byMapId.putIfAbsent(id, map);
            if (previous != null && previous != map) {
                logger.warning("Minecraft map #" + id + " is used by two images ("
                        + previous.getOwner() + "/" + previous.getId() + " and "
                        + map.getOwner() + "/" + map.getId() + "); the first one wins.");
            }
        }
    }

    private void unindex(ImageMap map) {
        for (int id : map.getMapIds()) {
            // The two-argument remove clears an id only while it still maps to this image, so an
            // image that lost a conflict in index leaves the winner's entry intact.
            byMapId.remove(id, map);
        }
    }

    /** The default image name in the server's language. */
    public String defaultName() {
        return plugin.messages().getIn(plugin.messages().serverLocale(), "map.default-name");
    }

    // ----------------------------------------------------------- queries
    public boolean isManaged(int mapId) {
        return byMapId.containsKey(mapId);
    }

    public ImageMap getByMapId(int mapId) {
        return byMapId.get(mapId);
    }

    /**
     * Does this image still exist in the registry?
     *
     * <p>An identity check: true only if this exact object is still registered for its first map.
     */
    public boolean exists(ImageMap map) {
        // A removed image returns false, and so does one whose first map id was already held by
        // another image when it was indexed.
        return byMapId.get(map.getFirstMapId()) == map;
    }

    public PlayerMapStore getStore(UUID owner) {
        return stores.get(owner);
    }

    public PlayerMapStore getOrCreateStore(UUID owner) {
        return stores.computeIfAbsent(owner, PlayerMapStore::new);
    }

    public Collection<PlayerMapStore> getStores() {
        return Collections.unmodifiableCollection(stores.values());
    }

    public List<ImageMap> getMaps(UUID owner) {
        PlayerMapStore store = stores.get(owner);
        // The result is a copy, so callers may iterate it while the store changes.
        return store == null ? Collections.emptyList() : new ArrayList<>(store.getMaps());
    }

    public ImageMap findMap(UUID owner, String query) {
        PlayerMapStore store = stores.get(owner);
        return store == null ? null : store.find(query);
    }

    /** Map objects a player has - what counts against the map limit. */
    public int getMapCount(UUID owner) {
        PlayerMapStore store = stores.get(owner);
        return store == null ? 0 : store.getMapCount();
    }

    /** Images a player has - what counts against the image limit. A poster counts once. */
    public int getImageCount(UUID owner) {
        PlayerMapStore store = stores.get(owner);
        return store == null ? 0 : store.getImageCount();
    }

    public int getTotalMapCount() {
        int total = 0;
        for (PlayerMapStore store : stores.values()) {
            total += store.getMapCount();
        }
        return total;
    }

    public int getTotalImageCount() {
        int total = 0;
        for (PlayerMapStore store : stores.values()) {
            total += store.getImageCount();
        }
        return total;
    }

    /**
     * The id a player's next image with this base id would get.
     */
    public String nextId(UUID owner, String name) {
        PlayerMapStore store = stores.get(owner);
        // Without a store the base id is free, so it is returned unchanged.
        return store == null ? name : store.nextAvailableId(name, null);
    }

    /**
     * There is no duplicate check: the image is appended, and index warns about any map ids
     * already held by other images.
     */
    public void addMap(ImageMap map) {
        PlayerMapStore store = getOrCreateStore(map.getOwner());
        store.add(map);
        index(map);
        markDirty(store);
    }

    public boolean removeMap(ImageMap map) {
        PlayerMapStore store = stores.get(map.getOwner());
        // Returns false, without touching the index or saving, when the owner has no store or the
        // store does not hold this image.
        if (store == null || !store.remove(map)) {
            return false;
        }
        unindex(map);
        markDirty(store);
        return true;
    }

    /** Renames under a new id - ids must not collide within one player. */
    public void rename(ImageMap map, String newName) {
        PlayerMapStore store = stores.get(map.getOwner());
        if (store == null) {
            return;
        }
        // Passing the map itself as except lets it keep its current id when the new name matches
        // it. Renaming "a" to "b" while "b" exists gives the id "b-1".
        String newId = store.nextAvailableId(newName, map);
        map.rename(newId, newName);
        markDirty(store);
    }

    /** Strips colors, quotes, section signs and control characters, collapses whitespace and caps the length. */
    public static String sanitizeName(String input) {
        if (input == null) {
            return "";
        }
        // stripColor runs first, so whole color codes go; the loop then drops any remaining
        // section signs, double quotes and control characters.
        String stripped = ChatColor.stripColor(input);
        StringBuilder out = new StringBuilder(stripped.length());
        for (char c : stripped.toCharArray()) {
            if (c == '"' || c == '§' || Character.isISOControl(c)) {
                continue;
            }
            out.append(c);
        }
        // Runs of whitespace become one space, so "  red   fox " becomes "red fox". A tab was
        // already dropped in the loop as a control character, so "a\tb" becomes "ab", not "a b".
        String result = out.toString().trim().replaceAll("\\s+", " ");
        if (result.length() > MAX_NAME_LENGTH) {
            // The result is trimmed again because the cut at 64 characters may end on a space.
            result = result.substring(0, MAX_NAME_LENGTH).trim();
        }
        return result;
    }

    /**
     * Throws unless the owner may create {@code newMaps} more maps under the given limits.
     */
    public void checkCreateLimits(UUID owner, int newMaps, LimitContext limits) throws RenderException {
        // The Quota is built from the plugin settings and these limits. It is checked against the
        // new map count, the owner's current map and image counts, and the server-wide map total.
        Quota.of(plugin.settings(), limits).check(
                newMaps, getMapCount(owner), getImageCount(owner), getTotalMapCount());
    }

    // ------------------------------------------------------------- save
    /** Marks a player for saving and schedules a batched write - the main thread does the serialization, disk is elsewhere. */
    public void markDirty(PlayerMapStore store) {
        store.setDirty(true);
        // No new task is scheduled while one is pending, so a burst of changes within the delay
        // ends in one flush. Once the plugin is disabled nothing is scheduled, and only the dirty
        // flag remains for saveAllNow.
        if (saveTask == null && plugin.isEnabled()) {
            saveTask = Bukkit.getScheduler().runTaskLater(plugin, this::flush, SAVE_DELAY_TICKS);
        }
    }

    /** Serializes dirty players now and writes them off-thread. */
    public void flush() {
        // The task field is cleared first, so a markDirty during or after this flush schedules a
        // new one.
        saveTask = null;
        for (PlayerMapStore store : stores.values()) {
            if (!store.isDirty()) {
                continue;
            }
            // The text is produced before the hand-off, so the executor writes a snapshot and
            // never reads the live store.
            String yaml = storage.serialize(store);
            File file = storage.fileFor(store.getOwner());
            // The flag is cleared before the write, so a change made while the write runs marks
            // the store dirty again and is saved later.
            store.setDirty(false);
            try {
                plugin.ioExecutor().execute(() -> write(file, yaml, store));
            } catch (RejectedExecutionException ex) {
                // A rejected task falls back to writing on this thread, so the snapshot is still
                // written.
                write(file, yaml, store); // executor no longer accepts tasks - write synchronously
            }
        }
    }

    private void write(File file, String yaml, PlayerMapStore store) {
        try {
            MapStorage.writeAtomic(file, yaml);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Cannot save " + file.getName() + ", will retry", ex);
            // Re-mark as dirty so it tries again, otherwise the data is lost if this is the last save.
            Tasks.sync(() -> markDirty(store));
        }
    }

    /** Writes all dirty players synchronously, e.g. on shutdown. */
    public void saveAllNow() {
        // The pending flush is cancelled because this method saves every dirty store itself.
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
        for (PlayerMapStore store : stores.values()) {
            if (!store.isDirty()) {
                continue;
            }
            try {
                File file = storage.fileFor(store.getOwner());
                MapStorage.writeAtomic(file, storage.serialize(store));
                // The flag is cleared only after a successful write, so a store that fails to save
                // stays dirty.
                store.setDirty(false);
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "Cannot save maps of " + store.getOwner(), ex);
            }
        }
    }
}
