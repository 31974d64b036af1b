/*
 * Boots the ImageOnMapReborn Bukkit plugin: it upgrades and loads the config and language files,
 * creates the data folders, starts two background executors, builds the storage, map, render and
 * GUI services, registers listeners and commands, and prints a console summary. Start-up order
 * matters, since later services read state set up earlier, such as settings, messages, the loaded
 * maps and the executors. All other classes reach the shared services through the accessor methods
 * at the end. Shutdown undoes the work in reverse: it stops services, drains the executors and
 * then writes every map once more.
 */
package pl.telmelor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import pl.telmelor.command.CommandRouter;
import pl.telmelor.command.SubCommand;
import pl.telmelor.command.sub.DeleteCommand;
import pl.telmelor.command.sub.ExploreCommand;
import pl.telmelor.command.sub.GetCommand;
import pl.telmelor.command.sub.GetRemainingCommand;
import pl.telmelor.command.sub.GiveCommand;
import pl.telmelor.command.sub.ImportCommand;
import pl.telmelor.command.sub.InfoCommand;
import pl.telmelor.command.sub.ListCommand;
import pl.telmelor.command.sub.NewCommand;
import pl.telmelor.command.sub.ReloadCommand;
import pl.telmelor.command.sub.RenameCommand;
import pl.telmelor.command.sub.UpdateCommand;
import pl.telmelor.config.ConfigUpdater;
import pl.telmelor.config.PluginConfig;
import pl.telmelor.gui.GuiListener;
import pl.telmelor.i18n.Messages;
import pl.telmelor.image.LocalImages;
import pl.telmelor.image.MapColors;
import pl.telmelor.image.RenderService;
import pl.telmelor.item.MapItems;
import pl.telmelor.item.PendingItems;
import pl.telmelor.listener.ChatPrompts;
import pl.telmelor.listener.FrameListener;
import pl.telmelor.map.ImageMap;
import pl.telmelor.map.MapManager;
import pl.telmelor.placement.PosterPlacement;
import pl.telmelor.render.RendererManager;
import pl.telmelor.storage.ImageStorage;
import pl.telmelor.storage.LegacyImporter;
import pl.telmelor.storage.MapStorage;
import pl.telmelor.update.UpdateChecker;
import pl.telmelor.util.ConsoleBox;
import pl.telmelor.util.Tasks;

public final class ImageOnMapReborn extends JavaPlugin {

    /**
     * Replaced with a new object on every reloadSettings call, so callers should re-read it
     * through settings() rather than keep a reference.
     */
    private PluginConfig settings;
    private Messages messages;

    /** Background worker pool (2 threads). */
    private ExecutorService workExecutor;
    /** Runs file operations such as deleting image files (1 thread). */
    private ExecutorService ioExecutor;

    private ImageStorage imageStorage;
    private LocalImages localImages;
    private MapManager mapManager;
    private LegacyImporter legacyImporter;
    private RendererManager rendererManager;
    private MapItems mapItems;
    private PendingItems pendingItems;
    private RenderService renderService;
    private PosterPlacement posterPlacement;
    private ChatPrompts chatPrompts;
    private GuiListener guiListener;
    private UpdateChecker updateChecker;

    @Override
    public void onEnable() {
        // saveDefaultConfig only writes config.yml when it is absent. upgradeConfigFiles then runs
        // before the first reloadSettings so that the appended options are part of what gets
        // loaded. Messages must exist before reloadSettings, which calls messages.load.
        Tasks.init(this);
        saveDefaultConfig();
        upgradeConfigFiles();
        messages = new Messages(this);
        reloadSettings();

        File imagesDir = new File(getDataFolder(), "images");
        File mapsDir = new File(getDataFolder(), "maps");
        // On failure the method returns with every later field still null, which is why onDisable
        // checks each one for null.
        if (!directory(imagesDir) || !directory(mapsDir)) {
            getLogger().severe("Cannot create the plugin folders in " + getDataFolder() + ", disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // A missing upload folder only logs a warning and start-up continues, because only file:
        // images depend on it.
        localImages = new LocalImages(new File(getDataFolder(), "upload"));
        createUploadFolder(localImages.folder());

        // Threads are named like ImageOnMapReborn-worker-1 and -2 and are daemon threads, so they
        // never keep the JVM alive.
        workExecutor = Executors.newFixedThreadPool(2, threadFactory("ImageOnMapReborn-worker"));
        ioExecutor = Executors.newSingleThreadExecutor(threadFactory("ImageOnMapReborn-io"));

        imageStorage = new ImageStorage(imagesDir);
        mapManager = new MapManager(this, new MapStorage(mapsDir));
        // Existing maps are loaded before the automatic legacy import runs. Only a
        // RuntimeException is caught there, so any other error from the import still aborts
        // onEnable.
        mapManager.loadAll();
        legacyImporter = new LegacyImporter(this);
        try {
            legacyImporter.autoImportIfNeeded();
        } catch (RuntimeException e) {
            // Must not abort the whole start-up over a broken import - the rest
            // of the plugin has to work, import can be retried via /maptool import
            getLogger().log(Level.SEVERE, "Importing ImageOnMap data failed; use /maptool import to try again.", e);
        }
        // Set even when the import failed, so lookups can still reach image files in the old
        // plugin's folder.
        imageStorage.setLegacyImagesDir(new File(legacyImporter.sourceFolder(), "images"));
        pendingItems = new PendingItems();
        mapItems = new MapItems(this);
        posterPlacement = new PosterPlacement(this);
        renderService = new RenderService(this);
        chatPrompts = new ChatPrompts();
        guiListener = new GuiListener(this);
        rendererManager = new RendererManager(this);

        // Listeners are registered only after every service they use has been built.
        getServer().getPluginManager().registerEvents(new FrameListener(this), this);
        getServer().getPluginManager().registerEvents(guiListener, this);
        getServer().getPluginManager().registerEvents(chatPrompts, this);

        MapColors.warmUp();
        rendererManager.start();

        registerCommands();
        warnAboutOriginalPlugin();

        updateChecker = new UpdateChecker(this, getDescription().getVersion());
        // reloadSettings skipped applySettings earlier because updateChecker was still null, so
        // settings are applied here for the first time.
        updateChecker.applySettings();
        printStartupBanner();
    }

    private void printStartupBanner() {
        // When update checks are on, the banner only says a check is running, because the result
        // is not known yet. Otherwise it shows the checker's description.
        summary(settings.checkForUpdates() ? "checking SpigotMC for a new version..." : updateChecker.describe()).print();
    }

    /**
     * Server staff summary: images, file uploads, limits, language, server and update status.
     */
    public ConsoleBox summary(String updates) {
        // Builds the multi-line box that printStartupBanner prints. The caller supplies the text
        // for the Updates row.
        String language = messages.serverLocale()
                + (settings.perPlayerLanguage() ? " (or each player's own)" : "");
        int uploads = localImages.names().size();
        return new ConsoleBox()
                .line(ChatColor.AQUA + "ImageOnMap" + ChatColor.DARK_AQUA + "Reborn "
                        + ChatColor.WHITE + getDescription().getVersion()
                        + ChatColor.GRAY + "  by " + String.join(", ", getDescription().getAuthors()))
                .line(ChatColor.GRAY + "Pictures on maps - the successor of ImageOnMap")
                .separator()
                .row("Images", mapManager.getTotalImageCount() + ChatColor.GRAY.toString()
                        + " (" + count(mapManager.getTotalMapCount(), "map") + ", "
                        + count(mapManager.getStores().size(), "player") + ")")
                .row("Uploads", uploads + ChatColor.GRAY.toString() + (uploads == 1 ? " picture" : " pictures")
                        + " in upload/ (/tomap file:<name>)")
                .row("Limits", limitsSummary(settings))
                .row("Language", language)
                .row("Server", serverName())
                .row("Updates", updates);
    }

    /**
     * Adds an "s" for anything but exactly one: count(1, "map") gives "1 map", count(0, "map")
     * gives "0 maps".
     */
    private static String count(int n, String singular) {
        return n + " " + singular + (n == 1 ? "" : "s");
    }

    /**
     * A limit of zero or less means no limit. For example, player 5 and server 0 give "5 maps per
     * player". Player 5 and server 100 give "5 maps per player, 100 maps on the server", with the
     * parts joined by a grey comma. Both limits at zero or less give the yellow "none" hint.
     */
    static String limitsSummary(PluginConfig settings) {
        int player = settings.mapPlayerLimit();
        int server = settings.mapGlobalLimit();
        if (player <= 0 && server <= 0) {
            return ChatColor.YELLOW + "none" + ChatColor.GRAY + " (map-player-limit in config.yml)";
        }
        List<String> parts = new ArrayList<>();
        if (player > 0) {
            parts.add(count(player, "map") + " per player");
        }
        if (server > 0) {
            parts.add(count(server, "map") + " on the server");
        }
        return String.join(ChatColor.GRAY + ", " + ChatColor.WHITE, parts);
    }

    /**
     * Server name and Bukkit version, without the "-R..." suffix of the version.
     */
    public static String serverName() {
        String version = org.bukkit.Bukkit.getBukkitVersion();
        // For example, "1.20.4-R0.1-SNAPSHOT" becomes "1.20.4". A "-R" at index 0 or not found at
        // all (-1) leaves the version unchanged.
        int suffix = version.indexOf("-R");
        return org.bukkit.Bukkit.getName() + " "
                + (suffix > 0 ? version.substring(0, suffix) : version);
    }

    @Override
    public void onDisable() {
        // Runs even after a failed onEnable, so every service is null-checked.
        if (updateChecker != null) {
            updateChecker.shutdown();
        }
        if (guiListener != null) {
            guiListener.closeAll();
        }
        if (renderService != null) {
            renderService.shutdown();
        }
        if (rendererManager != null) {
            rendererManager.shutdown();
        }

        // Stop the worker pool first, then let the IO queue finish its
        // pending tasks.
        stop(workExecutor, true, 5);
        stop(ioExecutor, false, 30);

        if (mapManager != null) {
            // Write all maps once more before the plugin stops
            mapManager.saveAllNow();
        }
    }

    /**
     * Tasks that are still running after the timeout are not forced to stop; only a warning is
     * logged. An interrupt during the wait restores the thread's interrupt flag and skips the
     * warning.
     */
    private void stop(ExecutorService executor, boolean interrupt, int timeoutSeconds) {
        if (executor == null) {
            return;
        }
        if (interrupt) {
            executor.shutdownNow();
        } else {
            executor.shutdown();
        }
        try {
            if (!executor.awaitTermination(timeoutSeconds, TimeUnit.SECONDS)) {
                getLogger().warning("Some background tasks did not finish in time.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Reloads config.yml and the language files.
     */
    public void reloadSettings() {
        // The file is re-read first, so the new PluginConfig and the language load both see the
        // current config.yml.
        reloadConfig();
        settings = PluginConfig.from(getConfig());
        messages.load(settings.lang(), settings.perPlayerLanguage());
        // Null during the first call from onEnable, because the checker is created later.
        if (updateChecker != null) {
            updateChecker.applySettings();
        }
    }

    /**
     * Brings config.yml and lang/pl_PL.yml files from an older version up to date:
     * <ul>
     *   <li>config.yml gets its old comments translated and the options it
     *       lacks appended,</li>
     *   <li>pl_PL.yml only gets its old comments translated.</li>
     * </ul>
     * Files that need no change are not rewritten.
     */
    private void upgradeConfigFiles() {
        File configFile = new File(getDataFolder(), "config.yml");
        // Only runs when both the bundled default and a user config.yml exist. A fresh install has
        // just been written by saveDefaultConfig, so this normally finds nothing missing.
        try (InputStream bundled = getResource("config.yml")) {
            if (bundled != null && configFile.isFile()) {
                String defaults = new String(bundled.readAllBytes(), StandardCharsets.UTF_8);
                String user = Files.readString(configFile.toPath(), StandardCharsets.UTF_8);
                String merged = ConfigUpdater.translateComments(user, ConfigUpdater.OLD_CONFIG_COMMENTS);

                YamlConfiguration parsed = new YamlConfiguration();
                parsed.loadFromString(merged);
                List<String> added = new ArrayList<>();
                // Passing true to contains ignores default values, so a key counts as present only
                // if the user's file really has it. Names of the appended options are collected in
                // added for the log line.
                String missing = ConfigUpdater.missingOptions(defaults, key -> parsed.contains(key, true), added);
                if (!missing.isEmpty()) {
                    // Adds a line break first so the appended block does not join the user's last
                    // line.
                    if (!merged.isEmpty() && !merged.endsWith("\n")) {
                        merged += "\n";
                    }
                    // Matches the user's line endings: if the file already uses CRLF, the appended
                    // block is converted from LF to CRLF.
                    merged += merged.contains("\r\n") ? missing.replace("\n", "\r\n") : missing;
                }

                // Compared with the original text, so a file needing neither translation nor new
                // options is never rewritten.
                if (!merged.equals(user)) {
                    MapStorage.writeAtomic(configFile, merged);
                }
                if (!added.isEmpty()) {
                    getLogger().info("Added new options to config.yml: " + String.join(", ", added) + ".");
                }
            }
        } catch (Exception e) {
            getLogger().log(Level.WARNING, "Cannot add the new options to config.yml (defaults are used)", e);
        }

        File polishFile = new File(new File(getDataFolder(), "lang"), "pl_PL.yml");
        // The Polish language file only gets its comments translated. It is written only if the
        // text changed.
        try {
            if (polishFile.isFile()) {
                String content = Files.readString(polishFile.toPath(), StandardCharsets.UTF_8);
                String translated = ConfigUpdater.translateComments(content, ConfigUpdater.OLD_POLISH_LANG_COMMENTS);
                if (!translated.equals(content)) {
                    MapStorage.writeAtomic(polishFile, translated);
                }
            }
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Cannot update the comments of lang/pl_PL.yml", e);
        }
    }

    private void registerCommands() {
        // The shortcut commands below look up subcommands by the names "new", "explore" and
        // "give", so these must stay in this list under those names.
        List<SubCommand> subCommands = List.of(
                new NewCommand(this),
                new ListCommand(this),
                new GetCommand(this),
                new GetRemainingCommand(this),
                new ExploreCommand(this),
                new GiveCommand(this),
                new RenameCommand(this),
                new UpdateCommand(this),
                new DeleteCommand(this),
                new ImportCommand(this),
                new ReloadCommand(this),
                new InfoCommand(this)
        );

        // /maptool gets the full set of subcommands; the other commands are
        // shortcuts to single subcommands.
        CommandRouter maptool = CommandRouter.of(this, subCommands);
        bind("maptool", maptool);
        // Each direct router runs one subcommand straight away, so /tomap behaves like /maptool
        // new.
        bind("tomap", CommandRouter.direct(this, maptool.get("new")));
        bind("maps", CommandRouter.direct(this, maptool.get("explore")));
        bind("givemap", CommandRouter.direct(this, maptool.get("give")));
    }

    /**
     * Gives the same router object both command execution and tab completion. A command absent
     * from plugin.yml is skipped with a warning instead of failing start-up.
     */
    private void bind(String name, CommandRouter router) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            getLogger().warning("Command /" + name + " is missing from plugin.yml");
            return;
        }
        command.setExecutor(router);
        command.setTabCompleter(router);
    }

    private void warnAboutOriginalPlugin() {
        Plugin original = getServer().getPluginManager().getPlugin("ImageOnMap");
        // The this check keeps the warning from firing if the lookup by name returns this plugin
        // itself.
        if (original != null && original != this && original.isEnabled()) {
            getLogger().warning("============================================================");
            getLogger().warning("The original ImageOnMap plugin is still installed and enabled!");
            getLogger().warning("Both plugins handle the same maps and commands. Stop the server,");
            getLogger().warning("delete ImageOnMap.jar (keep the plugins/ImageOnMap folder) and start again.");
            getLogger().warning("============================================================");
        }
    }

    /**
     * True if the folder already exists or was created. mkdirs also creates missing parent
     * folders.
     */
    private static boolean directory(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Creates the upload/ folder and adds a README describing the
     * /tomap file:&lt;name&gt; usage.
     */
    private void createUploadFolder(File folder) {
        // The README is written only when the folder is newly created, so an existing folder and
        // its contents are never overwritten.
        if (folder.isDirectory()) {
            return;
        }
        if (!folder.mkdirs()) {
            getLogger().warning("Cannot create " + folder + "; /tomap file:<name> will not find any picture.");
            return;
        }
        String readme = String.join(System.lineSeparator(),
                "Put pictures (PNG, JPEG, GIF, BMP or WebP) in this folder to use them without uploading them",
                "to a website first:",
                "",
                "    /tomap file:logo.png [resize 4 3]",
                "    /maptool update <map name> file:logo.png",
                "",
                "Subfolders work too (file:event/day1.png). File names must not contain spaces.",
                "Players need the imageonmap.localfiles permission (OPs have it by default).",
                "");
        try {
            Files.writeString(new File(folder, "README.txt").toPath(), readme, StandardCharsets.UTF_8);
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Cannot write " + folder + "/README.txt", e);
        }
    }

    /**
     * Each factory has its own counter, so thread numbers start at 1 per pool.
     */
    public static ThreadFactory threadFactory(String name) {
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Permanently deletes a map: removes it from the records, uninstalls the
     * renderers of its map ids and deletes its image files on the IO thread
     * (or right away when the IO executor no longer accepts tasks).
     */
    public void deleteImage(ImageMap map) {
        // removeMap returning false stops everything else, so deleting a map that is already gone
        // does nothing.
        if (!mapManager.removeMap(map)) {
            return;
        }
        // Renderers are uninstalled on the calling thread straight away. Only the file deletion is
        // deferred.
        int[] mapIds = map.getMapIds();
        for (int id : mapIds) {
            rendererManager.uninstall(id);
        }
        Runnable delete = () -> {
            try {
                for (int id : mapIds) {
                    imageStorage.delete(id);
                }
                // The full image is addressed by the first and last map ids of the map.
                imageStorage.deleteFullImage(mapIds[0], mapIds[mapIds.length - 1]);
            } catch (IOException e) {
                getLogger().log(Level.WARNING, "Cannot delete image files of map #" + mapIds[0], e);
            }
        };
        // After onDisable has shut down the IO executor, new tasks are rejected, so the deletion
        // runs on the calling thread instead.
        try {
            ioExecutor.execute(delete);
        } catch (RejectedExecutionException e) {
            delete.run();
        }
    }

    /**
     * Removes every stack of the given map from the player's inventory.
     */
    public void removeFromInventory(org.bukkit.entity.Player player, ImageMap map) {
        var inventory = player.getInventory();
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            // getMapId gives a negative value for anything that is not a map item, including empty
            // slots, so only real maps reach managesMap.
            int mapId = MapItems.getMapId(contents[slot]);
            if (mapId >= 0 && map.managesMap(mapId)) {
                // Clears the whole slot, whatever the stack size, for every map id the given map
                // manages.
                inventory.setItem(slot, null);
            }
        }
    }

    public PluginConfig settings() {
        return settings;
    }

    public Messages messages() {
        return messages;
    }

    /**
     * Null if start-up stopped early at the folder check, and shut down after onDisable. Tasks
     * submitted at that point are rejected.
     */
    public ExecutorService workExecutor() {
        return workExecutor;
    }

    /**
     * The single IO thread runs submitted tasks one at a time in submission order.
     */
    public ExecutorService ioExecutor() {
        return ioExecutor;
    }

    public ImageStorage imageStorage() {
        return imageStorage;
    }

    public LocalImages localImages() {
        return localImages;
    }

    /**
     * Holds the maps loaded in onEnable and is saved once more at shutdown.
     */
    public MapManager mapManager() {
        return mapManager;
    }

    public LegacyImporter legacyImporter() {
        return legacyImporter;
    }

    public RendererManager rendererManager() {
        return rendererManager;
    }

    public MapItems mapItems() {
        return mapItems;
    }

    public PendingItems pendingItems() {
        return pendingItems;
    }

    public RenderService renderService() {
        return renderService;
    }

    public PosterPlacement posterPlacement() {
        return posterPlacement;
    }

    public ChatPrompts chatPrompts() {
        return chatPrompts;
    }

    public GuiListener guiListener() {
        return guiListener;
    }

    public UpdateChecker updateChecker() {
        return updateChecker;
    }
}
