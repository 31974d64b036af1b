/*
 * Reads and writes the per-owner map files, maps/<uuid>.yml. Each file holds one YAML list under
 * the key PlayerMapStore: one entry per image, exactly as ImageMap.serialize gives it, followed by
 * the entries that could not be read, which are kept and written back unchanged. read turns
 * SINGLE and POSTER entries back into SingleMap and PosterMap objects and throws only when the
 * file as a whole is not YAML or holds something other than a list under that key. writeAtomic
 * writes through a temporary file beside the target, so a crash leaves either the old or the new
 * file, never half of one.
 */
package pl.telmelor.storage;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

import pl.telmelor.map.ImageMap;
import pl.telmelor.map.PlayerMapStore;
import pl.telmelor.map.PosterMap;
import pl.telmelor.map.SingleMap;

/**
 * The on-disk format of the map registry: one YAML file per owner.
 */
public final class MapStorage {

    /** The top-level key of the image list, the same as the older plugin used. */
    private static final String LIST_KEY = "PlayerMapStore";

    private static final String EXTENSION = ".yml";

    private final File mapsDir;

    public MapStorage(File mapsDir) {
        this.mapsDir = mapsDir;
    }

    public File getMapsDir() {
        return mapsDir;
    }

    public File fileFor(UUID owner) {
        return new File(mapsDir, owner + EXTENSION);
    }

    /**
     * The owner named by a {@code <uuid>.yml} file name, or null for any other name.
     */
    public static UUID uuidFromFileName(String name) {
        if (name == null || !name.endsWith(EXTENSION)) {
            return null;
        }
        String base = name.substring(0, name.length() - EXTENSION.length());
        try {
            UUID uuid = UUID.fromString(base);
            // fromString also accepts short forms such as 1-2-3-4-5; only the canonical form,
            // the one fileFor writes, names an owner's file.
            return uuid.toString().equals(base) ? uuid : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The store as YAML text: its images, then its preserved entries, under {@value #LIST_KEY}.
     */
    public String serialize(PlayerMapStore store) {
        List<Map<String, Object>> entries = new ArrayList<>();
        for (ImageMap map : store.getMaps()) {
            entries.add(map.serialize());
        }
        entries.addAll(store.getPreservedEntries());
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set(LIST_KEY, entries);
        return yaml.saveToString();
    }

    /**
     * Reads an owner's file. Entries that cannot be read are logged and kept in the store as
     * preserved entries, so the next save writes them back.
     *
     * @param defaultName the name given to an image whose entry has none
     * @throws IOException when the file cannot be read, is not YAML, or its image list is not a list
     */
    public static PlayerMapStore read(File file, UUID owner, String defaultName, Logger logger)
            throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // A real server reports text that is not YAML as InvalidConfigurationException.
            throw new IOException(file.getName() + " is not YAML: " + e.getMessage(), e);
        }
        PlayerMapStore store = new PlayerMapStore(owner);
        Object list = yaml.get(LIST_KEY);
        if (list == null) {
            return store;
        }
        // Saving such a file would replace the value with a list, so the file is refused instead
        // and the caller moves it aside.
        if (!(list instanceof List<?> entries)) {
            throw new IOException(file.getName() + ": " + LIST_KEY + " is not a list");
        }
        for (int i = 0; i < entries.size(); i++) {
            Object entry = entries.get(i);
            if (!(entry instanceof Map<?, ?> raw)) {
                // Only maps can be preserved, so anything else is lost at the next save.
                logger.warning("Map file " + file.getName() + ": entry " + (i + 1)
                        + " is not an image and is dropped: " + entry);
                continue;
            }
            try {
                store.add(toImage(raw, owner, defaultName, store));
            } catch (RuntimeException e) {
                logger.warning("Map file " + file.getName() + ": cannot read entry " + (i + 1) + " ("
                        + e.getMessage() + "); it is kept in the file unchanged.");
                Map<String, Object> kept = new LinkedHashMap<>();
                raw.forEach((key, value) -> kept.put(String.valueOf(key), value));
                store.addPreserved(kept);
            }
        }
        return store;
    }

    private static ImageMap toImage(Map<?, ?> raw, UUID owner, String defaultName, PlayerMapStore store) {
        Object type = raw.get("type");
        String id = text(raw.get("id"));
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("no id");
        }
        // Ids must be unique within an owner, as in MapManager.merge: a repeated one gets a suffix.
        id = store.nextAvailableId(id, null);
        String name = text(raw.get("name"));
        if (name == null) {
            name = defaultName;
        }
        if ("SINGLE".equals(type)) {
            return new SingleMap(owner, id, name, mapId(raw.get("mapID"), "mapID"));
        }
        if ("POSTER".equals(type)) {
            if (!(raw.get("mapsIDs") instanceof List<?> ids)) {
                throw new IllegalArgumentException("mapsIDs is missing or not a list");
            }
            int[] mapIds = new int[ids.size()];
            for (int i = 0; i < mapIds.length; i++) {
                mapIds[i] = mapId(ids.get(i), "mapsIDs");
            }
            // A missing size reads as 0, which PosterMap treats as unknown.
            int columns = raw.get("columns") == null ? 0 : number(raw.get("columns"), "columns");
            int rows = raw.get("rows") == null ? 0 : number(raw.get("rows"), "rows");
            return new PosterMap(owner, id, name, mapIds, columns, rows);
        }
        throw new IllegalArgumentException("unknown type " + type);
    }

    /** A scalar as text (YAML reads id: 42 as a number), or null when absent or not a scalar. */
    private static String text(Object value) {
        if (value == null || value instanceof Map || value instanceof List) {
            return null;
        }
        return String.valueOf(value);
    }

    private static int mapId(Object value, String key) {
        int id = number(value, key);
        if (id < 0) {
            throw new IllegalArgumentException(key + " holds the negative map id " + id);
        }
        return id;
    }

    private static int number(Object value, String key) {
        if (value == null) {
            throw new IllegalArgumentException(key + " is missing");
        }
        if (value instanceof Number n && n.longValue() == n.intValue()
                && n.doubleValue() == n.longValue()) {
            return n.intValue();
        }
        if (value instanceof String s) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException ignored) {
                // reported below
            }
        }
        throw new IllegalArgumentException(key + " holds " + value + ", not a whole number");
    }

    /**
     * Writes the text as UTF-8 into a temporary file beside the target, then moves it over the
     * target.
     */
    public static void writeAtomic(File file, String text) throws IOException {
        writeAtomic(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The byte form of {@link #writeAtomic(File, String)}, also used for the image files. */
    static void writeAtomic(File file, byte[] bytes) throws IOException {
        Path target = file.toPath().toAbsolutePath();
        Path dir = target.getParent();
        Files.createDirectories(dir);
        // A hidden, unique name in the same folder, so the move stays on one file system and no
        // loader mistakes it for a map file.
        Path temp = dir.resolve("." + file.getName() + "."
                + Long.toHexString(ThreadLocalRandom.current().nextLong()) + ".tmp");
        try {
            try (FileChannel channel = FileChannel.open(temp,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
                // On disk before the rename, or a crash could leave the new name on empty data.
                channel.force(true);
            }
            try {
                Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException atomicFailed) {
                // Some file systems cannot rename atomically; a plain replace is the next best.
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(temp);
        }
    }
}
