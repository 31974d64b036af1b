/*
 * Runs image renders for players and other command senders, turning a downloaded or local image
 * into map pixel tiles, or into per-map animations for a GIF. create and update do their
 * permission, cooldown and limit checks on the calling thread and read config once. They then hand
 * a Job to the work executor, which reads, decodes, scales, quantizes and splits the image into a
 * Prepared. The result goes back through Tasks.sync to finishCreate or finishUpdate, which release
 * the requester, draw the maps and save the files on the I/O executor. The busy set, the cooldowns
 * and the action-bar tasks are per-player state shared by these steps.
 */
package pl.telmelor.image;

import static pl.telmelor.image.ImageProcessing.MAP_SIZE;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.Perm;
import pl.telmelor.config.PluginConfig;
import pl.telmelor.i18n.Messages;
import pl.telmelor.map.ImageMap;
import pl.telmelor.map.LimitContext;
import pl.telmelor.map.MapManager;
import pl.telmelor.map.PosterMap;
import pl.telmelor.map.SingleMap;
import pl.telmelor.storage.ImageStorage;
import pl.telmelor.util.Cooldowns;
import pl.telmelor.util.Tasks;
import pl.telmelor.util.Text;

/**
 * Turns an image source into map tiles and shows them on the server's maps.
 */
public final class RenderService {

    /** Largest frame area, in pixels, accepted for an animation. */
    static final long ANIMATION_MAX_PIXELS = 4_000_000;

    /** Most decoding work an animation may need. */
    static final long ANIMATION_MAX_WORK = 500_000_000;

    private final ImageOnMapReborn plugin;
    /**
     * Players with a render in flight; an id is added just before submit and removed only by
     * release, so a player has at most one render at a time.
     */
    private final Set<UUID> busy = new HashSet<>();
    /**
     * Started in release, so the cooldown counts from when a render ends or fails, not from when
     * it was requested.
     */
    private final Cooldowns cooldowns = new Cooldowns();
    /**
     * One repeating action-bar task per busy player, cancelled by stopActionBar or shutdown.
     */
    private final Map<UUID, BukkitTask> actionBars = new HashMap<>();

    public RenderService(ImageOnMapReborn plugin) {
        this.plugin = plugin;
    }

    /**
     * Who asked for a render. A player is remembered by id and looked up again
     * when answered; any other sender is held by reference.
     */
    private record Requester(UUID playerId, CommandSender other) {

        /**
         * Players keep no Player reference, so a job that outlives a logout does not hold the
         * player object.
         */
        static Requester of(CommandSender sender) {
            return sender instanceof Player player
                    ? new Requester(player.getUniqueId(), null) : new Requester(null, sender);
        }

        CommandSender resolve() {
            // Gives null when the player has gone offline, so every caller checks for null before
            // sending.
            return playerId != null ? Bukkit.getPlayer(playerId) : other;
        }
    }

    /** The tiles (or animated frames) of a render, ready to be shown and saved. */
    record Prepared(int columns, int rows, BufferedImage[] tiles, byte[][] pixels,
                    Animation[] animations, BufferedImage full) {

        int frameCount() {
            // All tiles of one render share the same kept frame count, so the first tile's
            // animation stands for the whole image.
            return animations == null ? 1 : animations[0].frameCount();
        }
    }

    /** A message collected during preparation and sent once the render finishes. */
    record Note(String key, Object... args) {}

    /** Whether a render may be animated. */
    enum AnimationPolicy { ALLOWED, NOT_ALLOWED, DISABLED }

    /** Checks the given number of new maps against the limits. */
    @FunctionalInterface
    interface MapCountCheck {
        void check(int mapCount) throws Exception;
    }

    /** A piece of work for a render worker. */
    @FunctionalInterface
    private interface Job {
        void run() throws Exception;
    }

    /** Where a render's image comes from, opened on a worker thread. */
    @FunctionalInterface
    private interface Source {
        /**
         * Deferred so that the network or disk read happens on the worker, while everything that
         * decides where the data comes from is settled on the calling thread.
         */
        byte[] read() throws RenderException;
    }

    /* === create === */

    /** Creates a new image for the player, downloading and decoding off-thread. */
    public void create(Player player, String url, ScalingMode mode, int widthMaps, int heightMaps,
                       Boolean ditherRequest) {
        UUID uuid = player.getUniqueId();
        // A second request while one is running is refused instead of being queued.
        if (busy.contains(uuid)) {
            this.plugin.messages().send(player, "render.busy");
            return;
        }
        // mustWait already tells the player how long to wait.
        if (mustWait(player)) return;

        // Limits and the player's own options are read once, on this thread.
        LimitContext limits = LimitContext.of(player);
        PluginConfig config = this.plugin.settings();

        Source picture;
        try {
            // The real map count is unknown until the image is decoded, so this only checks that
            // one more map is allowed; the full count is checked on the worker and again in
            // finishCreate.
            picture = source(player, url, config);
            this.plugin.mapManager().checkCreateLimits(uuid, 1, limits);
        } catch (RenderException ex) {
            sendFailure(player, ex);
            return;
        }
        // Permissions and config are read here because the worker lambda captures these values and
        // must not query Bukkit itself.
        boolean bypassSize = Perm.BYPASS_SIZE.has(player);
        Dithering dithering = Dithering.choose(ditherRequest, config.dithering());
        AnimationPolicy policy = animationPolicy(player, config);

        Requester requester = Requester.of(player);
        // From here on every path must end in release, through fail or finishCreate, or the player
        // stays busy.
        this.busy.add(uuid);
        startActionBar(player, "render.started");

        submit(requester, () -> {
            byte[] data = picture.read();
            ImageDecoder.SizeCheck sizeCheck = (w, h) -> checkSourceSize(w, h, bypassSize, config);
            List<Note> notes = new ArrayList<>();
            Prepared prepared = null;
            // The animated path runs first; animate returns null when the GIF cannot or may not be
            // animated, and the still path below then decodes the same bytes.
            if (policy != AnimationPolicy.DISABLED && GifDecoder.isGif(data)) {
                prepared = animate(data, sizeCheck, policy, config, dithering, notes,
                        (w, h) -> posterSize(w, h, mode, widthMaps, heightMaps),
                        frame -> fit(frame, mode, widthMaps, heightMaps, config),
                        maps -> checkLimitsFromWorker(uuid, maps, limits));
            }
            if (prepared == null) {
                BufferedImage source = ImageDecoder.decode(data, sizeCheck);
                BufferedImage canvas = fit(source, mode, widthMaps, heightMaps, config);
                // Check the limits before the tiles are converted.
                checkLimitsFromWorker(uuid,
                        ImageProcessing.mapsFor(canvas.getWidth())
                                * ImageProcessing.mapsFor(canvas.getHeight()), limits);
                prepared = convert(canvas, dithering, config.saveFullImage());
            }
            Prepared result = prepared;
            // Copied into an effectively final local so the main-thread lambda can capture it.
            Tasks.sync(() -> finishCreate(requester, result, limits, notes));
        });
    }

    /* === update === */

    /** Redraws an existing image from a new source, keeping its ids and layout. */
    public void update(CommandSender sender, ImageMap map, String url, ScalingMode mode,
                       Boolean ditherRequest) {
        Requester requester = Requester.of(sender);
        // Only players are tracked as busy and get cooldowns; console and other senders can start
        // overlapping updates.
        if (requester.playerId() != null && this.busy.contains(requester.playerId())) {
            this.plugin.messages().send(sender, "render.busy");
            return;
        }
        if (sender instanceof Player player && mustWait(player)) return;

        PluginConfig config = this.plugin.settings();
        Source picture;
        try {
            picture = source(sender, url, config);
        } catch (RenderException ex) {
            sendFailure(sender, ex);
            return;
        }
        // NONE would change the tile count, which the fixed layout cannot accept, so NONE and null
        // both become CONTAINED.
        ScalingMode scaling = mode != null && mode != ScalingMode.NONE ? mode : ScalingMode.CONTAINED;
        // A SingleMap is treated as a 1x1 layout.
        int columns = map instanceof PosterMap poster ? poster.layoutColumns() : 1;
        int rows = map instanceof PosterMap poster ? poster.layoutRows() : 1;
        int[] mapIds = map.getMapIds();
        boolean isPlayer = sender instanceof Player;
        // Non-player senders skip the width and height limits but, in checkSourceSize, still face
        // the pixel cap.
        boolean bypassSize = !isPlayer || Perm.BYPASS_SIZE.has(sender);
        Dithering dithering = Dithering.choose(ditherRequest, config.dithering());
        AnimationPolicy policy = animationPolicy(sender, config);

        if (requester.playerId() != null) {
            this.busy.add(requester.playerId());
            startActionBar((Player) sender, "render.update-started");
        }

        submit(requester, () -> {
            byte[] data = picture.read();
            ImageDecoder.SizeCheck sizeCheck = (w, h) -> checkSourceSize(w, h, bypassSize, config);
            // The layout is fixed, so each frame is scaled to exactly the canvas.
            Function<BufferedImage, BufferedImage> resize =
                    image -> ImageProcessing.resize(image, columns * MAP_SIZE, rows * MAP_SIZE, scaling,
                            config.smoothScaling());
            List<Note> notes = new ArrayList<>();
            Prepared prepared = null;
            if (policy != AnimationPolicy.DISABLED && GifDecoder.isGif(data)) {
                // The grid is always the existing layout, and the limit check is a no-op because
                // update creates no new maps.
                prepared = animate(data, sizeCheck, policy, config, dithering, notes,
                        (w, h) -> new int[]{columns, rows}, resize::apply, maps -> {});
            }
            if (prepared == null) {
                BufferedImage source = ImageDecoder.decode(data, sizeCheck);
                prepared = convert(resize.apply(source), dithering, config.saveFullImage());
            }
            // The result has to fit the map's existing layout.
            if (prepared.tiles().length != mapIds.length) {
                throw new IllegalStateException("Expected " + mapIds.length + " tiles, got "
                        + prepared.tiles().length);
            }
            Prepared result = prepared;
            Tasks.sync(() -> finishUpdate(requester, map, mapIds, result, notes));
        });
    }

    /* === shared helpers === */

    private boolean mustWait(Player player) {
        // Zero means no cooldown is running; the bypass permission is only checked when one is.
        long seconds = this.cooldowns.remainingSeconds(player.getUniqueId());
        if (seconds == 0 || Perm.BYPASS_COOLDOWN.has(player)) return false;
        this.plugin.messages().send(player, "render.cooldown", seconds);
        return true;
    }

    private static AnimationPolicy animationPolicy(CommandSender sender, PluginConfig config) {
        // With animations enabled, a non-player sender is always ALLOWED; only players need the
        // permission.
        if (!config.animationsEnabled()) return AnimationPolicy.DISABLED;
        return sender instanceof Player && !Perm.ANIMATED.has(sender)
                ? AnimationPolicy.NOT_ALLOWED : AnimationPolicy.ALLOWED;
    }

    /**
     * Decides where the image comes from and that the sender may use it. Players
     * need permission for local files and are held to the hostname whitelist
     * unless they may bypass it.
     */
    private Source source(CommandSender sender, String reference, PluginConfig config)
            throws RenderException {
        // Megabytes to bytes, e.g. 8 becomes 8388608; the long literal keeps large settings from
        // overflowing int.
        long maxBytes = config.maxDownloadMegabytes() * 1024L * 1024L;
        if (LocalImages.isReference(reference)) {
            // Only players are checked, so the console can always use local files.
            if (sender instanceof Player && !Perm.LOCAL_FILES.has(sender)) {
                throw new RenderException("error.file-not-allowed");
            }
            // Resolved here, read on the worker.
            File file = this.plugin.localImages().resolve(reference);
            // The file is resolved now, so a bad reference fails before the player is marked busy.
            return () -> LocalImages.read(file, maxBytes);
        }
        // Throws RenderException for a malformed URL, which create and update report at once.
        ImageDownloader.parseUrl(reference); // Fails now rather than inside the worker.
        boolean enforceWhitelist = sender instanceof Player && !Perm.BYPASS_WHITELIST.has(sender);
        ImageDownloader.Request request = request(reference, config, enforceWhitelist);
        return () -> ImageDownloader.download(request);
    }

    private static ImageDownloader.Request request(String url, PluginConfig config,
                                                  boolean enforceWhitelist) {
        // The timeout is configured in seconds and passed in milliseconds.
        return new ImageDownloader.Request(url, config.downloadTimeoutSeconds() * 1000,
                config.maxDownloadMegabytes() * 1024L * 1024L, config.blockPrivateAddresses(),
                config.userAgent(), config.hostnamesWhitelist(), enforceWhitelist);
    }

    private static void checkSourceSize(int width, int height, boolean bypass, PluginConfig config)
            throws RenderException {
        // The long product avoids int overflow; 50000x50000 is 2.5 billion, past the int range.
        // This cap applies even with bypass.
        if ((long) width * height > config.maxImagePixels()) {
            throw new RenderException("error.image-too-big", width, height);
        }
        if (bypass) return;
        // A limit of zero or less turns that axis's check off.
        if (config.limitSizeX() > 0 && width > config.limitSizeX()) {
            throw new RenderException("error.image-too-wide", config.limitSizeX());
        }
        if (config.limitSizeY() > 0 && height > config.limitSizeY()) {
            throw new RenderException("error.image-too-tall", config.limitSizeY());
        }
    }

    /** Scales the source onto the drawing canvas the final maps are cut from. */
    private static BufferedImage fit(BufferedImage source, ScalingMode mode, int widthMaps,
                                     int heightMaps, PluginConfig config) throws RenderException {
        // NONE keeps the source size; the tile grid then follows from the image itself.
        if (mode == ScalingMode.NONE) return source;
        // Asking for 0 or 1 map in both directions means one 128x128 map.
        if (widthMaps <= 1 && heightMaps <= 1) {
            return ImageProcessing.resize(source, MAP_SIZE, MAP_SIZE, mode, config.smoothScaling());
        }
        // For example 3x2 maps gives 384x256, so 98304 pixels are compared with maxImagePixels
        // before any scaling.
        long pixels = (long) widthMaps * MAP_SIZE * heightMaps * MAP_SIZE;
        if (pixels > config.maxImagePixels()) {
            throw new RenderException("error.poster-too-big", widthMaps, heightMaps);
        }
        return ImageProcessing.resize(source, widthMaps * MAP_SIZE, heightMaps * MAP_SIZE, mode,
                config.smoothScaling());
    }

    /**
     * The map grid a render uses: with no scaling it covers the whole image,
     * otherwise it is the requested size, or a single map when at most one map
     * was asked for in each direction.
     */
    static int[] posterSize(int width, int height, ScalingMode mode, int widthMaps, int heightMaps) {
        // Must agree with fit, because animate takes the grid from here and then requires each
        // fitted frame to match it exactly.
        if (mode == ScalingMode.NONE) {
            return new int[]{ImageProcessing.mapsFor(width), ImageProcessing.mapsFor(height)};
        }
        if (widthMaps <= 1 && heightMaps <= 1) return new int[]{1, 1};
        return new int[]{widthMaps, heightMaps};
    }

    /** The worker-side preparation: pad, quantize and split into tiles. */
    static Prepared convert(BufferedImage canvas, Dithering dithering, boolean keepFull) {
        // The pixel arrays and the preview tiles both come from this one padded image, so index i
        // is the same map in both.
        BufferedImage padded = ImageProcessing.pad(canvas);
        byte[][] pixels = ImageProcessing.splitPixels(MapColors.quantize(padded, dithering),
                padded.getWidth(), padded.getHeight());
        ImageProcessing.Poster poster = ImageProcessing.cut(padded);
        BufferedImage[] tiles = poster.tiles();
        // Without dithering the cut tiles are kept as they are.
        if (dithering != Dithering.NONE) {
            // The previews should show the palette colours too, not the smooth source.
            for (int i = 0; i < tiles.length; i++) {
                tiles[i] = MapColors.toImage(pixels[i], MAP_SIZE, MAP_SIZE);
            }
        }
        // A null animations array marks a still image for show and saveImages.
        return new Prepared(poster.columns(), poster.rows(), tiles, pixels, null,
                keepFull ? canvas : null);
    }

    /**
     * Shares identical frames of one animation tile, so a repeated frame is
     * kept only once.
     */
    private static final class FramePool {

        /**
         * Buckets of frames keyed by Arrays.hashCode; a bucket holds more than one array only when
         * different frames share a hash.
         */
        private final Map<Integer, List<byte[]>> byHash = new HashMap<>();

        /**
         * Arrays.equals settles hash collisions; the first array seen is returned for every equal
         * later frame, so repeated frames share one array.
         */
        byte[] intern(byte[] frame) {
            List<byte[]> candidates =
                    this.byHash.computeIfAbsent(Arrays.hashCode(frame), key -> new ArrayList<>(1));
            for (byte[] candidate : candidates) {
                if (Arrays.equals(candidate, frame)) return candidate;
            }
            candidates.add(frame);
            return frame;
        }
    }

    @FunctionalInterface
    interface SizeFor {
        int[] maps(int width, int height);
    }

    @FunctionalInterface
    interface Fitter {
        BufferedImage apply(BufferedImage frame) throws Exception;
    }

    /**
     * Builds a {@link Prepared} for an animated source, or {@code null} to fall
     * back to a still image. Reasons for falling back are reported through
     * {@code notes}.
     *
     * @param sizeFor  the tile grid a frame of this size is cut into
     * @param fitter   scales one decoded frame onto the drawing canvas
     * @param mapCheck verifies the given number of new maps against the limits
     */
    static Prepared animate(byte[] data, ImageDecoder.SizeCheck sizeCheck, AnimationPolicy policy,
                            PluginConfig config, Dithering dithering, List<Note> notes,
                            SizeFor sizeFor, Fitter fitter, MapCountCheck mapCheck) throws Exception {
        GifDecoder gif;
        try {
            // A decode error becomes null, so broken and non-animated GIFs are both handled by the
            // null check below.
            gif = GifDecoder.open(data);
        } catch (IOException ex) {
            gif = null;
        }
        // Not an animation that can be decoded: fall back to a still silently.
        if (gif == null) return null;
        // try-with-resources closes the decoder on every return and throw below.
        try (GifDecoder decoder = gif) {
            // Checked only after opening, so the note is sent only when the source really is an
            // animation.
            if (policy == AnimationPolicy.NOT_ALLOWED) {
                notes.add(new Note("render.animation-not-allowed"));
                return null;
            }
            // Unlike the checks below, a size failure throws and ends the render instead of
            // falling back to a still.
            sizeCheck.check(gif.width(), gif.height());

            // A frame may be larger than the logical screen; the larger of the two areas is the
            // one limited.
            Dimension largest = gif.largestFrame();
            boolean frameBigger = (long) largest.width * largest.height
                    > (long) gif.width() * gif.height();
            int frameWidth = frameBigger ? largest.width : gif.width();
            int frameHeight = frameBigger ? largest.height : gif.height();
            // For example 2000x2000 is exactly 4000000 pixels and passes, while 2001x2000 falls
            // back to a still.
            if ((long) frameWidth * frameHeight > ANIMATION_MAX_PIXELS) {
                notes.add(new Note("render.animation-too-many-pixels", frameWidth, frameHeight));
                return null;
            }
            if (gif.decodingWork() > ANIMATION_MAX_WORK) {
                notes.add(new Note("render.animation-too-heavy"));
                return null;
            }

            // The tile grid is decided from the header, before any frame is
            // decoded; every frame has to fit exactly that grid.
            int[] size = sizeFor.maps(gif.width(), gif.height());
            int maps = size[0] * size[1];
            if (maps > config.animationMaxMaps()) {
                notes.add(new Note("render.animation-too-big", size[0], size[1],
                        config.animationMaxMaps()));
                return null;
            }
            // Throws to abort the render, unlike the fallbacks above.
            mapCheck.check(maps);

            // Frames beyond the cap are merged: only every step-th frame is drawn
            // and the delays absorb the skipped ones.
            int total = gif.frameCount();
            // Ceiling division: 250 frames with a cap of 100 gives step 3 and 84 slots, the last
            // slot holding only frame 249.
            int step = (total + config.animationMaxFrames() - 1) / config.animationMaxFrames();
            int slots = (total + step - 1) / step;

            // Indexed [map][slot]; slots left unfilled are cut off by the copyOf calls below.
            byte[][][] frames = new byte[maps][slots][];
            int[] delays = new int[slots];
            FramePool[] pools = new FramePool[maps];
            for (int i = 0; i < maps; i++) pools[i] = new FramePool();
            Dithering frameDithering = dithering.forAnimation();
            // One cache serves every frame of this render.
            MapColors.PatternCache patterns = new MapColors.PatternCache();
            boolean keepFull = config.saveFullImage();
            // Single-element arrays so the frame callback can write results the lambda cannot
            // assign to locals.
            BufferedImage[] full = new BufferedImage[1];
            byte[][][] first = new byte[1][][]; // first frame's tiles, index by map
            int[] made = new int[1];

            int delivered = gif.forEachFrame((index, frame, delay) -> {
                // Frames 0, 1 and 2 all add their delay to slot 0 when step is 3.
                int slot = index / step;
                delays[slot] += delay;
                if (index % step != 0) return; // merged away, but its delay is kept
                BufferedImage canvas = fitter.apply(frame);
                BufferedImage padded = ImageProcessing.pad(canvas);
                // Every frame must land on the grid chosen from the header; a mismatch throws and
                // is reported as error.internal.
                if (padded.getWidth() != size[0] * MAP_SIZE || padded.getHeight() != size[1] * MAP_SIZE) {
                    throw new IllegalStateException("Unexpected frame size "
                            + padded.getWidth() + "x" + padded.getHeight());
                }
                byte[][] frameTiles = ImageProcessing.splitPixels(
                        MapColors.quantize(padded, frameDithering, patterns),
                        padded.getWidth(), padded.getHeight());
                // Pooling per map lets a tile that stays the same across frames be stored once.
                for (int i = 0; i < maps; i++) frames[i][slot] = pools[i].intern(frameTiles[i]);
                // The first slot's tiles serve as the still pixels and previews in the result.
                if (slot == 0) {
                    first[0] = frameTiles;
                    if (keepFull) full[0] = ImageProcessing.copy(canvas);
                }
                // Counts slots actually drawn, in case decoding stops early.
                made[0] = slot + 1;
            });

            // Keep only the frames actually made; an animation needs at least two.
            int kept = Math.min(made[0], (delivered + step - 1) / step);
            // A single frame falls back to the still path without a note.
            if (kept < 2) return null;
            Animation[] animations = new Animation[maps];
            int[] keptDelays = Arrays.copyOf(delays, kept);
            BufferedImage[] tiles = new BufferedImage[maps];
            for (int i = 0; i < maps; i++) {
                // Every tile's Animation gets the same keptDelays array.
                animations[i] = new Animation(Arrays.copyOf(frames[i], kept), keptDelays);
                // The previews show the first frame.
                tiles[i] = MapColors.toImage(first[0][i], MAP_SIZE, MAP_SIZE);
            }
            return new Prepared(size[0], size[1], tiles, first[0], animations, full[0]);
        }
    }

    /** Runs the limit check on the main thread and lets a failure through. */
    private void checkLimitsFromWorker(UUID owner, int mapCount, LimitContext limits) throws Exception {
        // The limit check runs on the main thread; returning the exception rather than throwing it
        // avoids the wrapping Future.get would add.
        Future<RenderException> check = Bukkit.getScheduler().callSyncMethod(this.plugin, () -> {
            try {
                this.plugin.mapManager().checkCreateLimits(owner, mapCount, limits);
                return null;
            } catch (RenderException ex) {
                return ex;
            }
        });
        RenderException failure;
        try {
            // Blocks this worker for up to 30 seconds waiting for the main thread.
            failure = check.get(30, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            return; // The check in finishCreate still runs on the main thread.
        }
        if (failure != null) throw failure;
    }

    /* === orchestration === */

    /** Runs a render job off the main thread and reports its outcome there. */
    private void submit(Requester requester, Job job) {
        try {
            // Every outcome of the job is sent back through Tasks.sync, so fail and the finish
            // methods always run on the main thread.
            this.plugin.workExecutor().execute(() -> {
                try {
                    job.run();
                } catch (RenderException ex) {
                    Tasks.sync(() -> fail(requester, ex));
                } catch (OutOfMemoryError ex) {
                    // Decoding a huge image can exhaust the heap.
                    this.plugin.getLogger().severe(
                            "Not enough memory to render an image; lower max-image-pixels in config.yml.");
                    Tasks.sync(() -> fail(requester, new RenderException("error.out-of-memory")));
                } catch (Throwable ex) {
                    this.plugin.getLogger().log(Level.WARNING, "Rendering an image failed", ex);
                    Tasks.sync(() -> fail(requester, new RenderException("error.internal")));
                }
            });
        } catch (RejectedExecutionException ex) {
            // Rejected before running, so fail is called directly on the calling thread.
            fail(requester, new RenderException("error.internal"));
        }
    }

    private void release(Requester requester) {
        // Only players were marked busy, shown an action bar or given a cooldown.
        if (requester.playerId() != null) {
            this.busy.remove(requester.playerId());
            stopActionBar(requester.playerId());
            this.cooldowns.start(requester.playerId(), this.plugin.settings().renderCooldownSeconds());
        }
    }

    private void fail(Requester requester, RenderException ex) {
        release(requester);
        // Released first so the player is freed even when offline and no message can be sent.
        CommandSender sender = requester.resolve();
        if (sender != null) sendFailure(sender, ex);
    }

    private void sendFailure(CommandSender sender, RenderException ex) {
        Messages messages = this.plugin.messages();
        // The specific error is translated for the sender and wrapped in the general render.failed
        // message.
        messages.send(sender, "render.failed", messages.get(sender, ex.getKey(), ex.getArgs()));
    }

    /** Sends the notes collected while rendering. */
    private void sendNotes(CommandSender sender, List<Note> notes) {
        // Notes are dropped when the requester has gone offline.
        if (sender == null) return;
        for (Note note : notes) this.plugin.messages().send(sender, note.key(), note.args());
    }

    private void finishCreate(Requester requester, Prepared prepared, LimitContext limits, List<Note> notes) {
        // Released before the checks below, so a failure here also ends the busy state and starts
        // the cooldown.
        release(requester);
        UUID owner = requester.playerId();
        Player player = Bukkit.getPlayer(owner);
        MapManager maps = this.plugin.mapManager();

        int count = prepared.tiles().length;
        try {
            // Checked again with the final tile count because other images may have been created
            // while the worker ran.
            maps.checkCreateLimits(owner, count, limits);
        } catch (RenderException ex) {
            if (player != null) sendFailure(player, ex);
            return;
        }

        // Server map ids are created only after the final check, so a refused render uses up no
        // map ids.
        int[] mapIds = allocateMapIds(count);
        String name = maps.defaultName();
        String id = maps.nextId(owner, name);
        // A single tile becomes a SingleMap; anything larger keeps its column and row layout as a
        // PosterMap.
        ImageMap image = count == 1
                ? new SingleMap(owner, id, name, mapIds[0])
                : new PosterMap(owner, id, name, mapIds, prepared.columns(), prepared.rows());
        maps.addMap(image);

        show(mapIds, prepared);
        saveImages(requester, mapIds, prepared);

        if (player != null) {
            sendNotes(player, notes);
            if (prepared.animations() != null) {
                this.plugin.messages().actionBar(player, "render.finished-animated", prepared.frameCount());
            } else {
                this.plugin.messages().actionBar(player, "render.finished");
            }
            // A true result is answered with the inventory-overflow message.
            if (this.plugin.mapItems().give(player, image)) {
                this.plugin.messages().send(player, "general.inventory-overflow");
            }
        }
    }

    private void finishUpdate(Requester requester, ImageMap map, int[] mapIds, Prepared prepared,
                              List<Note> notes) {
        release(requester);
        CommandSender sender = requester.resolve();
        // The image may have been deleted while the render ran.
        if (!this.plugin.mapManager().exists(map)) {
            if (sender != null) this.plugin.messages().send(sender, "general.map-not-found");
            return;
        }
        show(mapIds, prepared);
        saveImages(requester, mapIds, prepared);
        sendNotes(sender, notes);
        boolean animated = prepared.animations() != null;
        String key = animated ? "render.update-finished-animated" : "render.update-finished";
        if (sender instanceof Player player) {
            this.plugin.messages().actionBar(player, key, prepared.frameCount());
        } else if (sender != null) {
            this.plugin.messages().send(sender, key, prepared.frameCount());
        }
    }

    private void show(int[] mapIds, Prepared prepared) {
        // animations and pixels are indexed like mapIds, one entry per tile.
        for (int i = 0; i < mapIds.length; i++) {
            if (prepared.animations() != null) {
                this.plugin.rendererManager().setAnimation(mapIds[i], prepared.animations()[i]);
            } else {
                this.plugin.rendererManager().setPixels(mapIds[i], prepared.pixels()[i]);
            }
        }
    }

    /** Creates this many server maps in the first world and returns their ids. */
    private static int[] allocateMapIds(int count) {
        // Every new map belongs to the first loaded world.
        World world = Bukkit.getWorlds().get(0);
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) ids[i] = Bukkit.createMap(world).getId();
        return ids;
    }

    /**
     * Writes the image files on the I/O executor, or on this thread when the
     * executor refuses the work.
     */
    private void saveImages(Requester requester, int[] mapIds, Prepared prepared) {
        ImageStorage storage = this.plugin.imageStorage();
        // The first IOException stops the loop, so later tiles and the full image are not written.
        Runnable write = () -> {
            try {
                for (int i = 0; i < mapIds.length; i++) {
                    if (prepared.animations() == null) {
                        // The previous picture may have been an animation.
                        storage.deleteAnimation(mapIds[i]);
                        storage.write(storage.fileFor(mapIds[i]), prepared.tiles()[i]);
                    } else {
                        storage.write(storage.fileFor(mapIds[i]), prepared.tiles()[i]);
                        storage.writeAnimation(mapIds[i], prepared.animations()[i]);
                    }
                }
                if (prepared.full() != null) {
                    // The full-image file is named by the first and last map id of the render.
                    storage.write(storage.fullImageFile(mapIds[0], mapIds[mapIds.length - 1]),
                            prepared.full());
                }
            } catch (IOException ex) {
                this.plugin.getLogger().log(Level.SEVERE,
                        "Cannot save the image files of maps starting at #" + mapIds[0], ex);
                // The failure message goes out on the main thread, even though the write ran
                // elsewhere.
                Tasks.sync(() -> {
                    CommandSender sender = requester.resolve();
                    if (sender != null) sendFailure(sender, new RenderException("error.save-failed"));
                });
            }
        };
        try {
            this.plugin.ioExecutor().execute(write);
        } catch (RejectedExecutionException ex) { // Refused; write here.
            write.run();
        }
    }

    /* === render progress in the action bar === */

    private void startActionBar(Player player, String key) {
        UUID uuid = player.getUniqueId();
        // Cancels any earlier bar first, so each player has at most one task.
        stopActionBar(uuid);
        // The text is translated once; the timer sends the same string every 30 ticks, about 1.5
        // seconds at 20 ticks per second.
        final String text = this.plugin.messages().get(player, key);
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(this.plugin, () -> {
            Player online = Bukkit.getPlayer(uuid);
            // The task keeps running while the player is offline and just skips sending.
            if (online != null) {
                Text.actionBar(online, text);
            }
        }, 0L, 30L);
        this.actionBars.put(uuid, task);
    }

    private void stopActionBar(UUID uuid) {
        BukkitTask task = this.actionBars.remove(uuid);
        if (task != null) task.cancel();
    }

    /** Cancels the action bars and forgets busy players and cooldowns. */
    public void shutdown() {
        // Renders still running are not stopped; when they finish, release finds nothing to
        // remove.
        for (BukkitTask task : this.actionBars.values()) task.cancel();
        this.actionBars.clear();
        this.busy.clear();
        this.cooldowns.clear();
    }
}
