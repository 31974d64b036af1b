/*
 * Holds a poster's map ids in row-major order together with the grid size it was built with, and
 * answers the layout questions placement asks. When the stored size does not match the map count,
 * layoutColumns and layoutRows fall back to a single row. The index, column and row conversions
 * always use the stored column count. The id array is copied both on construction and in
 * getMapIds, so no caller can change the poster's maps. Serialization writes the size and the id
 * list under fixed keys.
 */
package pl.telmelor.map;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** A poster: several related maps placed as a rectangular grid of item frames. */
public final class PosterMap extends ImageMap {

    /**
     * Row-major ids: index = row * columns + column, with row 0 as the top row. The constructor
     * rejects an empty array, so index 0 always exists.
     */
    private final int[] mapIds;
    /** Columns (frames per row) of the size used to build the poster, or 0 if unknown. */
    private final int columns;
    /** Rows of the size used to build the poster, or 0 if unknown. */
    private final int rows;

    public PosterMap(UUID owner, String id, String name, int[] mapIds, int columns, int rows) {
        super(owner, id, name);
        if (mapIds.length == 0) {
            throw new IllegalArgumentException("A poster needs at least one map");
        }
        this.mapIds = mapIds.clone();
        // Negative sizes are clamped to 0, which the rest of the class reads as an unknown size.
        this.columns = Math.max(columns, 0);
        this.rows = Math.max(rows, 0);
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    /**
     * Whether the column/row dimensions match the map count, i.e. a grid can be inferred for a
     * placed poster.
     */
    public boolean hasColumnData() {
        // Example: 3 columns and 2 rows with 6 ids gives true, but 3x2 with 5 ids gives false, so
        // the poster is laid out as 5 columns by 1 row.
        return columns > 0 && rows > 0 && columns * rows == mapIds.length;
    }

    /** Columns spanned by a placed poster: the grid width when known, otherwise one row. */
    public int layoutColumns() {
        return hasColumnData() ? columns : mapIds.length;
    }

    /** Rows spanned by a placed poster: the grid height when known, otherwise a single row. */
    public int layoutRows() {
        return hasColumnData() ? rows : 1;
    }

    public int getMapIdAt(int index) {
        return mapIds[index];
    }

    public int getMapIdAt(int column, int row) {
        // Uses the stored column count. Example: with 3 columns, column 1 and row 2 read index 7.
        return mapIds[row * columns + column];
    }

    public int columnOf(int index) {
        // A column count of 0 (unknown) puts every index at column 0 and row 0 instead of dividing
        // by zero.
        return columns == 0 ? 0 : index % columns;
    }

    public int rowOf(int index) {
        return columns == 0 ? 0 : index / columns;
    }

    @Override
    public Type getType() {
        return Type.POSTER;
    }

    @Override
    public int[] getMapIds() {
        return mapIds.clone();
    }

    @Override
    public int getMapCount() {
        return mapIds.length;
    }

    @Override
    public boolean managesMap(int mapId) {
        return indexOf(mapId) >= 0;
    }

    @Override
    public int getFirstMapId() {
        return mapIds[0];
    }

    /** Position of the map inside the poster (row-major), or -1 if the map does not belong. */
    public int indexOf(int mapId) {
        for (int index = 0; index < mapIds.length; index++) {
            if (mapIds[index] == mapId) {
                return index;
            }
        }
        return -1;
    }

    @Override
    protected void serializeFields(Map<String, Object> target) {
        target.put("columns", columns);
        target.put("rows", rows);
        // Boxes the ids into a list, so the serialized map holds Integer values rather than an int
        // array.
        List<Integer> ids = new ArrayList<>(mapIds.length);
        for (int id : mapIds) {
            ids.add(id);
        }
        target.put("mapsIDs", ids);
    }
}
