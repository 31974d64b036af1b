/*
 * Holds one owner's images in insertion order, the raw entries kept as they were handed in, and a
 * dirty flag that MapManager sets on change and clears when it saves. Lookups by id or name, and
 * id generation, scan the list linearly.
 */
package pl.telmelor.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One player's maps. Plain POJO: no Bukkit types.
 */
public final class PlayerMapStore {

    private final UUID owner;
    private final List<ImageMap> maps = new ArrayList<>();

    /** Raw entries that were not read as images, kept as they were handed in. */
    private final List<Map<String, Object>> preservedEntries = new ArrayList<>();

    private boolean dirty;

    public PlayerMapStore(UUID owner) {
        this.owner = owner;
    }

    public UUID getOwner() {
        return owner;
    }

    public List<ImageMap> getMaps() {
        // Returns a read-only view; changes go through add and remove, which MapManager pairs with
        // its map-id index.
        return Collections.unmodifiableList(maps);
    }

    public List<Map<String, Object>> getPreservedEntries() {
        return Collections.unmodifiableList(preservedEntries);
    }

    public boolean isEmpty() {
        // Preserved entries count here, so a store holding only unread entries is not empty.
        return maps.isEmpty() && preservedEntries.isEmpty();
    }

    public int getImageCount() {
        // Counts one per image, so a poster counts once here, while getMapCount sums the maps of
        // every image.
        return maps.size();
    }

    public int getMapCount() {
        int count = 0;
        for (ImageMap map : maps) {
            count += map.getMapCount();
        }
        return count;
    }

    public void add(ImageMap map) {
        maps.add(map);
    }

    boolean remove(ImageMap map) {
        // List removal matches by equals and removes the first match only.
        return maps.remove(map);
    }

    public void addPreserved(Map<String, Object> raw) {
        preservedEntries.add(raw);
    }

    /** Finds by exact id, then id ignoring case, then exact name, then name ignoring case. */
    public ImageMap find(String query) {
        if (query == null) {
            return null;
        }
        // The query is trimmed, and each pass runs over the whole list before the next begins.
        // With ids "Sky" and "sky" in that order, "sky" finds the second by exact id, while "SKY"
        // finds the first.
        String q = query.trim();
        for (ImageMap map : maps) {
            if (map.getId().equals(q)) {
                return map;
            }
        }
        for (ImageMap map : maps) {
            if (map.getId().equalsIgnoreCase(q)) {
                return map;
            }
        }
        for (ImageMap map : maps) {
            if (map.getName().equals(q)) {
                return map;
            }
        }
        for (ImageMap map : maps) {
            if (map.getName().equalsIgnoreCase(q)) {
                return map;
            }
        }
        return null;
    }

    public boolean idExists(String id, ImageMap except) {
        for (ImageMap map : maps) {
            // except is skipped by identity, so a map's own id does not count as taken.
            if (map != except && map.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** Appends -1, -2, ... to the id until it is free within this player's maps. */
    public String nextAvailableId(String baseId, ImageMap except) {
        if (!idExists(baseId, except)) {
            return baseId;
        }
        // With "sunset" and "sunset-1" taken, the loop tries "sunset-1" and then returns
        // "sunset-2".
        int n = 0;
        String candidate;
        do {
            candidate = baseId + "-" + (++n);
        } while (idExists(candidate, except));
        return candidate;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
