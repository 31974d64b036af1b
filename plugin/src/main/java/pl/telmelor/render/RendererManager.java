/*
 * Tracks which map views carry this manager's renderer and installs it when a managed map turns up
 * through events, a rescan or the periodic hand sweep. Item discoveries are batched into a queue
 * flushed once on the next tick, and all paths end in ensure(), which installs only for managed
 * ids and only once. Installing strips every other renderer from the view, and a renderer without
 * content starts a file read on a two-thread pool. The read tries an animation first, then the
 * still image, retrying a few times, and delivers through offerLoaded with the version captured
 * when the read was queued. It then asks Tasks.sync to run applyPendingNow.
 */
package pl.telmelor.render;

import java.awt.image.BufferedImage;
import java.nio.file.FileSystemException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.MapInitializeEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.scheduler.BukkitTask;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.image.Animation;
import pl.telmelor.image.MapColors;
import pl.telmelor.item.MapItems;
import pl.telmelor.map.MapManager;
import pl.telmelor.util.Tasks;

/**
 * Installs image renderers on map views and serves them asynchronously:
 * images are read on background threads, and a broken file must not kill
 * the game thread.
 *
 * <p>Maps that need the renderer are found from several places:</p>
 * <ul>
 *   <li>map views being initialized ({@link #onMapInitialize}),</li>
 *   <li>item frames loaded with their entities ({@link #onEntitiesLoad}),</li>
 *   <li>joining players' inventories ({@link #onJoin}),</li>
 *   <li>a cheap periodic check of the held items of online players
 *       ({@link #sweepHands}).</li>
 * </ul>
 */
public final class RendererManager implements Listener {

    private final ImageOnMapReborn plugin;

    /**
     * Background file readers, two threads.
     */
    private final ExecutorService loader;

    /**
     * Plays animations - one shared timeline for all animated maps.
     */
    private final AnimationPlayer animations;

    /**
     * Views with our renderer currently installed.
     */
    private final Map<Integer, MapView> installed = new HashMap<>();

    /**
     * Map ids waiting for the next batched scan.
     */
    private final Set<Integer> queued = new LinkedHashSet<>();

    /**
     * Map ids we already complained were missing / damaged.
     */
    private final Set<Integer> warnedMissing = ConcurrentHashMap.newKeySet();

    /**
     * Whether a flush task is already scheduled for the next tick.
     */
    private boolean flushScheduled;

    private BukkitTask sweepTask;

    public RendererManager(ImageOnMapReborn plugin) {
        this.plugin = plugin;
        // Two worker threads, so at most two files are read at once and further loads wait in the
        // pool's queue.
        this.loader = Executors.newFixedThreadPool(2, ImageOnMapReborn.threadFactory("ImageOnMapReborn-loader"));
        this.animations = new AnimationPlayer(plugin);
    }

    private MapManager maps() {
        return plugin.mapManager();
    }

    /**
     * Animation player - for tests and diagnostics.
     */
    public AnimationPlayer animations() {
        return animations;
    }

    public void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Full inventories are scanned only when players are online; with nobody online only item
        // frames are checked.
        rescan(!Bukkit.getOnlinePlayers().isEmpty());
        // The hand sweep starts after 40 ticks and repeats every 20 ticks.
        sweepTask = Bukkit.getScheduler().runTaskTimer(plugin, this::sweepHands, 40L, 20L);
        animations.start();
    }

    /**
     * Scans loaded item frames for our map items, and the online players'
     * whole inventories when {@code fullInventories} is set, otherwise only
     * their held items.
     */
    public void rescan(boolean fullInventories) {
        for (World world : Bukkit.getWorlds()) {
            for (ItemFrame frame : world.getEntitiesByClass(ItemFrame.class)) {
                queue(frame.getItem());
            }
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (fullInventories) {
                queueInventory(player);
            } else {
                // Without a full scan only the held items are checked.
                queue(player.getInventory().getItemInMainHand());
                queue(player.getInventory().getItemInOffHand());
            }
        }
    }

    public void shutdown() {
        if (sweepTask != null) {
            sweepTask.cancel();
            sweepTask = null;
        }
        // Playback stops before the loader, so no animation frames are sent while the pool winds
        // down.
        animations.shutdown();
        // Running reads are of no use any more; wait briefly for them to stop.
        loader.shutdownNow();
        try {
            loader.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Take our renderers out so that a reload does not leave stale ones behind.
        for (MapView view : installed.values()) {
            removeOurRenderers(view);
        }
        installed.clear();
        queued.clear();
    }

    /**
     * Makes sure the map view has our renderer. Called lazily, when someone
     * holds the map, and from item discovery paths.
     */
    public void ensure(int mapId) {
        // The map lookup is cheap but skipped entirely for views already tracked.
        if (installed.containsKey(mapId)) return;
        if (!maps().isManaged(mapId)) return;
        // A null view means the map does not exist, and nothing is installed.
        MapView view = Bukkit.getMap(mapId);
        if (view != null) ensure(view);
    }

    public void ensure(MapView view) {
        int id = view.getId();
        if (!maps().isManaged(id)) return;
        // A renderer already on the view is only recorded, so its loaded content and playback are
        // kept.
        if (findOurRenderer(view) != null) {
            installed.put(id, view);
            return;
        }
        // Installing with no content also starts a file load for it.
        install(view, null);
    }

    /**
     * Installs the renderer on the map and draws already known pixels in it,
     * so the player gets the image right away instead of another file read.
     */
    public void setPixels(int mapId, byte[] pixels) {
        show(mapId, pixels);
    }

    /**
     * Installs the renderer on the map and starts playing an animation -
     * same quick hand-over as {@link #setPixels(int, byte[])}.
     */
    public void setAnimation(int mapId, Animation animation) {
        show(mapId, animation);
    }

    private void show(int mapId, Object content) {
        MapView view = Bukkit.getMap(mapId);
        if (view == null) {
            plugin.getLogger().warning("Minecraft map #" + mapId + " does not exist, cannot display its image.");
            return;
        }
        ImageMapRenderer renderer = findOurRenderer(view);
        if (renderer != null) {
            // Hand the content over and draw it right away if a canvas is known.
            renderer.offer(content);
            // Before the first render there is no canvas, so the content stays pending until
            // render() applies it.
            renderer.applyPendingNow();
            installed.put(mapId, view);
        } else {
            install(view, content);
        }
    }

    /**
     * Takes our renderer out of the map.
     */
    public void uninstall(int mapId) {
        // Taking the id off the queue stops a pending flush from installing the renderer again.
        queued.remove(mapId);
        MapView view = installed.remove(mapId);
        if (view != null) {
            removeOurRenderers(view);
        }
    }

    private void install(MapView view, Object content) {
        // Our renderer is left alone on the view, so nothing draws over the image.
        for (MapRenderer renderer : new ArrayList<>(view.getRenderers())) {
            view.removeRenderer(renderer);
        }
        ImageMapRenderer renderer = new ImageMapRenderer(this, view.getId(), content);
        view.addRenderer(renderer);
        installed.put(view.getId(), view);
        // No content (scanner discovery) -> start loading right away instead
        // of waiting for the first render call.
        if (content == null && renderer.claimLoad()) {
            load(renderer);
        }
    }

    private ImageMapRenderer findOurRenderer(MapView view) {
        for (MapRenderer renderer : view.getRenderers()) {
            // A renderer of another RendererManager instance does not count as ours, even though
            // it is an ImageMapRenderer.
            if (renderer instanceof ImageMapRenderer ours && ours.getManager() == this) {
                return ours;
            }
        }
        return null;
    }

    private void removeOurRenderers(MapView view) {
        for (MapRenderer renderer : new ArrayList<>(view.getRenderers())) {
            // Every ImageMapRenderer is removed, but only this manager's ones are reported as
            // stopped to its AnimationPlayer.
            if (renderer instanceof ImageMapRenderer ours) {
                if (ours.getManager() == this) animations.stopped(ours);
                view.removeRenderer(renderer);
            }
        }
    }

    /**
     * Reads the map image on a pool thread, converts it to map bytes and
     * hands it over to the renderer. On a missing or broken file the map
     * simply stays blank.
     */
    void load(ImageMapRenderer renderer) {
        // Capture the swap level now - a delivery tagged with it
        // loses if a new image is set while the task waits or loads.
        int version = renderer.version();
        try {
            loader.execute(() -> {
                int mapId = renderer.getMapId();

                // An animation file takes precedence; otherwise the still
                // image is read.
                Animation animation = readAnimation(mapId);
                if (animation != null) {
                    renderer.offerLoaded(animation, version);
                    // On a version mismatch nothing was stored, and applyPendingNow applies only
                    // whatever newer content is pending.
                    Tasks.sync(renderer::applyPendingNow);
                    return;
                }

                // Up to three attempts, with sleeps of 250 and then 500 ms between them.
                for (int attempt = 1; ; attempt++) {
                    try {
                        BufferedImage image = plugin.imageStorage().read(mapId);
                        if (image == null) {
                            // Marks the renderer done, so render() stops requesting loads for a
                            // file that is not there.
                            renderer.markFailed();
                            // The set is shared with readAnimation, so each map id gets at most
                            // one such warning across both readers.
                            if (warnedMissing.add(mapId)) {
                                plugin.getLogger().warning("Image file images/map" + mapId
                                        + ".png is missing, Minecraft map #" + mapId + " stays blank.");
                            }
                            return;
                        }
                        renderer.offerLoaded(MapColors.toMapBytes(image), version);
                        Tasks.sync(renderer::applyPendingNow);
                        return;
                    } catch (Exception e) {
                        // Retry a couple of times before giving up.
                        if (attempt >= 3) {
                            // After the third failure the map stays blank, and render() does not
                            // request it again.
                            renderer.markFailed();
                            plugin.getLogger().log(Level.WARNING,
                                    "Cannot load the image of Minecraft map #" + mapId, e);
                            return;
                        }
                        try {
                            Thread.sleep(250L * attempt);
                        } catch (InterruptedException ie) {
                            // Restores the interrupt flag, set for example by shutdownNow, and
                            // gives up without marking the renderer.
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            // the loader is shut down - the map stays blank
        }
    }

    /**
     * Reads a ready-to-play animation, retrying transient
     * {@link FileSystemException}s like {@link #load} does. {@code null}
     * means no animation, or the load finally failed - the map then shows
     * its still picture.
     */
    private Animation readAnimation(int mapId) {
        for (int attempt = 1; ; attempt++) {
            try {
                // Returns on the first call that does not throw; only FileSystemException leads to
                // another attempt.
                return plugin.imageStorage().readAnimation(mapId);
            } catch (FileSystemException e) {
                // file system error - retry a couple of times
                if (attempt >= 3) {
                    plugin.getLogger().log(Level.WARNING,
                            "Cannot read the frames of Minecraft map #" + mapId, e);
                    return null;
                }
                try { Thread.sleep(250L * attempt); }
                catch (InterruptedException ie) { Thread.currentThread().interrupt(); return null; }
            } catch (Exception e) {
                // a damaged file - warn once and fall back to the still picture
                if (warnedMissing.add(mapId)) {
                    plugin.getLogger().log(Level.WARNING,
                            "The frame file images/map" + mapId
                                    + ".anim is damaged, showing its still picture instead.", e);
                }
                return null;
            }
        }
    }

    // --- scanner ---

    /**
     * Adds the map id of the given item stack to the rescan queue.
     */
    private void queue(ItemStack item) {
        // A negative id means the item does not carry a map.
        int mapId = MapItems.getMapId(item);
        if (mapId >= 0 && !installed.containsKey(mapId) && maps().isManaged(mapId)) {
            queued.add(mapId);
            // Scheduling needs an enabled plugin; while disabled, ids are only collected.
            if (!flushScheduled && plugin.isEnabled()) {
                flushScheduled = true;
                // One flush on the next tick, however many items get queued.
                Bukkit.getScheduler().runTask(plugin, this::flushQueue);
            }
        }
    }

    /**
     * Queues for scanning all items of the player's inventory.
     */
    private void queueInventory(Player player) {
        PlayerInventory inv = player.getInventory();
        for (ItemStack item : inv.getContents()) queue(item);
    }

    /**
     * Installs renderers for everything queued since the last flush.
     */
    private void flushQueue() {
        // Reset first, so items queued while ensure runs schedule a new flush.
        flushScheduled = false;
        // Works on a copy and clears the set, so ensure can queue further ids without disturbing
        // this loop.
        List<Integer> ids = new ArrayList<>(queued);
        queued.clear();
        for (int mapId : ids) ensure(mapId);
    }

    /**
     * Periodic safety check of held items - a held map missed by the events
     * still gets its renderer within a second.
     */
    private void sweepHands() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            PlayerInventory inv = player.getInventory();
            checkNow(inv.getItemInMainHand());
            checkNow(inv.getItemInOffHand());
        }
    }

    /**
     * Installs the renderer for a single held item right away, without the queue.
     */
    private void checkNow(ItemStack item) {
        int mapId = MapItems.getMapId(item);
        // Skips only untracked non-maps here; ensure still checks whether the id is managed.
        if (mapId < 0 || installed.containsKey(mapId)) return;
        ensure(mapId);
    }

    // --- event handlers ---

    /**
     * A freshly initialized map view gets our renderer.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onMapInitialize(MapInitializeEvent event) {
        // Every view being initialized passes through ensure, which ignores ids not managed by the
        // map manager.
        ensure(event.getMap());
    }

    /**
     * Item frames loaded with their entities: queue their maps.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        // Only item frames are checked; other entities loaded with the chunk are ignored.
        for (Entity entity : event.getEntities()) {
            if (entity instanceof ItemFrame frame) {
                queue(frame.getItem());
            }
        }
    }

    /**
     * Players coming with maps in their inventory will get instant map display.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // The whole inventory is queued, and ensure runs on the next tick's flush.
        queueInventory(event.getPlayer());
    }
}
