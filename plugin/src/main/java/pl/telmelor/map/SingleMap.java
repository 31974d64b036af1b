/*
 * Stores the single map id of a one-map image and answers ImageMap's questions about it: the count
 * is fixed at one, getMapIds builds a fresh one-element array on each call, and serialization
 * writes the id under "mapID".
 */
package pl.telmelor.map;

import java.util.Map;
import java.util.UUID;

/** An image contained in a single map. */
public final class SingleMap extends ImageMap {

    private final int mapId;

    public SingleMap(UUID owner, String id, String name, int mapId) {
        super(owner, id, name);
        this.mapId = mapId;
    }

    public int getMapId() {
        return mapId;
    }

    @Override
    public Type getType() {
        return Type.SINGLE;
    }

    @Override
    public int[] getMapIds() {
        // A new array on each call, so a caller cannot change the stored id through it.
        return new int[] {mapId};
    }

    @Override
    public int getMapCount() {
        return 1;
    }

    @Override
    public boolean managesMap(int mapId) {
        return this.mapId == mapId;
    }

    @Override
    protected void serializeFields(Map<String, Object> target) {
        target.put("mapID", mapId);
    }
}
