/*
 * Imports the data of the older ImageOnMap plugin, which keeps the same layout: maps/<uuid>.yml in
 * the MapStorage format and images/map<id>.png. run reads every owner file of a source folder,
 * merges it through MapManager.merge (which skips maps already known and renames clashing ids),
 * copies the pictures of the imported maps into this plugin's images folder and counts what it
 * did. autoImportIfNeeded runs it once at start-up and leaves a marker file in the data folder so
 * later starts do not import again. Everything runs on the calling thread, which must be the main
 * thread, since MapManager is not synchronized.
 */
package pl.telmelor.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.map.ImageMap;
import pl.telmelor.map.MapManager;
import pl.telmelor.map.PlayerMapStore;

/**
 * Brings an older installation's maps and pictures into this one.
 */
public final class LegacyImporter {

    /** In the data folder; its presence means the automatic import already ran. */
    private static final String MARKER = "legacy-import.done";

    /**
     * The counters of one run. sourceFound is false when the folder or its maps/ folder is
     * missing, and then every counter is zero.
     */
    public record Result(boolean sourceFound, int storesRead, int imagesImported, int mapsImported,
                         int imagesSkipped, int filesCopied, int errors) {
    }

    private final ImageOnMapReborn plugin;
    private final Logger logger;

    public LegacyImporter(ImageOnMapReborn plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
    }

    /** The configured legacy-import.folder, beside this plugin's data folder. */
    public File sourceFolder() {
        return new File(plugin.getDataFolder().getParentFile(), plugin.settings().legacyImportFolder());
    }

    /**
     * Imports every owner file of the source folder.
     *
     * @param automatic true for the start-up run, false when a command asked for it; only the log
     *                  wording differs
     */
    public Result run(File source, boolean automatic) {
        File[] files = new File(source, "maps").listFiles((dir, name) -> MapStorage.uuidFromFileName(name) != null);
        if (!source.isDirectory() || files == null) {
            return new Result(false, 0, 0, 0, 0, 0, 0);
        }
        Arrays.sort(files);
        String what = (automatic ? "Automatic import from " : "Import from ") + source.getPath();
        MapManager maps = plugin.mapManager();
        ImageStorage images = plugin.imageStorage();
        File sourceImages = new File(source, "images");

        int storesRead = 0;
        int imagesImported = 0;
        int mapsImported = 0;
        int imagesSkipped = 0;
        int filesCopied = 0;
        int errors = 0;
        int missing = 0;
        for (File file : files) {
            UUID owner = MapStorage.uuidFromFileName(file.getName());
            PlayerMapStore store;
            try {
                store = MapStorage.read(file, owner, maps.defaultName(), logger);
            } catch (Exception e) {
                errors++;
                logger.log(Level.WARNING, what + ": cannot read " + file.getName() + ", skipped.", e);
                continue;
            }
            storesRead++;
            // read has logged the entries it could not read; they stay behind in the source file.
            errors += store.getPreservedEntries().size();

            int[] counts = maps.merge(store);
            imagesImported += counts[0];
            mapsImported += counts[1];
            imagesSkipped += counts[2];

            // merge registers exactly the images it imported, so these are the ones whose
            // pictures are needed.
            for (ImageMap map : store.getMaps()) {
                if (!maps.exists(map)) {
                    continue;
                }
                for (int mapId : map.getMapIds()) {
                    File target = images.fileFor(mapId);
                    if (target.exists()) {
                        continue;
                    }
                    File picture = new File(sourceImages, target.getName());
                    if (!picture.isFile()) {
                        missing++;
                        continue;
                    }
                    try {
                        MapStorage.writeAtomic(target, Files.readAllBytes(picture.toPath()));
                        filesCopied++;
                    } catch (IOException e) {
                        errors++;
                        logger.log(Level.WARNING, what + ": cannot copy " + picture.getName(), e);
                    }
                }
            }
        }
        if (missing > 0) {
            errors += missing;
            logger.warning(what + ": " + missing + " imported map(s) have no picture in "
                    + sourceImages.getPath() + " and stay blank.");
        }
        logger.info(what + ": " + storesRead + " player file(s) read, " + imagesImported + " image(s) with "
                + mapsImported + " map(s) imported, " + imagesSkipped + " image(s) already known, "
                + filesCopied + " picture(s) copied, " + errors + " error(s).");
        return new Result(true, storesRead, imagesImported, mapsImported, imagesSkipped, filesCopied, errors);
    }

    /**
     * Runs the import once, at start-up, when legacy-import.enabled is on and the source exists.
     */
    public void autoImportIfNeeded() {
        File marker = new File(plugin.getDataFolder(), MARKER);
        if (!plugin.settings().legacyImportEnabled() || marker.exists()) {
            return;
        }
        File source = sourceFolder();
        Result result = run(source, true);
        if (!result.sourceFound()) {
            return;
        }
        try {
            MapStorage.writeAtomic(marker, "Imported from " + source.getPath() + " on " + LocalDateTime.now()
                    + ".\nDelete this file to import again at the next start, or use /maptool import.\n");
        } catch (IOException e) {
            logger.log(Level.WARNING, "Cannot write " + marker + "; the import will run again at the next start.", e);
        }
        if (result.errors() > 0) {
            logger.warning("Some ImageOnMap data could not be imported; fix it and use /maptool import to try again.");
        }
    }
}
