/*
 * Base class for single and poster images. It holds the owner, an id kept unique per owner by its
 * callers, and a display name, and leaves the map ids and any extra fields to subclasses.
 * serialize writes the shared fields in a fixed order, then lets the subclass append its own
 * through serializeFields.
 */
package pl.telmelor.map;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * An image on maps, single or a poster from many maps, owned by a player identified by UUID.
 */
public abstract class ImageMap {

    public enum Type { SINGLE, POSTER }

    private final UUID owner;
    private String id;
    private String name;

    protected ImageMap(UUID owner, String id, String name) {
        this.owner = owner;
        this.id = id;
        this.name = name;
    }

    public UUID getOwner() {
        return owner;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Changes id and name together; uniqueness of the id is left to the caller. */
    void rename(String newId, String newName) {
        // rename is visible only inside this package, so ids change only through callers here such
        // as MapManager, which pick a free id first.
        this.id = newId;
        this.name = newName;
    }

    public abstract Type getType();

    public abstract int[] getMapIds();

    public abstract int getMapCount();

    /** Does this image use a map with this id? */
    public abstract boolean managesMap(int mapId);

    /** The first map of the image. */
    public int getFirstMapId() {
        // Expects at least one map id; an empty array throws ArrayIndexOutOfBoundsException.
        return getMapIds()[0];
    }

    /** Serializes the image to a plain map of its fields. */
    public Map<String, Object> serialize() {
        // Insertion order gives the keys id, type, name, then the subclass's keys; type is the
        // enum constant name, for example "POSTER". The owner is not written here, since each
        // owner's images are stored under a file named by that owner.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", id);
        out.put("type", getType().name());
        out.put("name", name);
        serializeFields(out);
        return out;
    }

    protected abstract void serializeFields(Map<String, Object> out);
}
