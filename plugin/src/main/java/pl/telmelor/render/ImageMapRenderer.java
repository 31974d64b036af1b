/*
 * Map renderer that receives content from two sides, background loads and the game thread, through
 * a pending slot guarded by this and checked against a version counter. render() stores the
 * current view and canvas, applies whatever is pending, and then either reports the viewer to the
 * AnimationPlayer or asks the manager for one load. Still images are copied straight into the
 * canvas, while animations are handed to the AnimationPlayer, which reads and writes the
 * package-private fields directly. claimLoad, unload and markFailed together decide whether
 * another load may start.
 */
package pl.telmelor.render;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

import pl.telmelor.image.Animation;
import pl.telmelor.image.MapColors;

/**
 * Renderer pushed onto an image map: draws the map image, and - when the
 * image has several frames - plays back all frames (see
 * {@link AnimationPlayer}).
 *
 * <p>Loading is an asynchronous job of the {@link RendererManager} - the
 * renderer never decodes the image in the game thread. After loading, only
 * the bytes ready for {@link MapCanvas} are handed over here.</p>
 */
public final class ImageMapRenderer extends MapRenderer {

    /**
     * Used to reach the shared AnimationPlayer and to start loads; findOurRenderer also compares
     * it to tell this manager's renderers from others.
     */
    private final RendererManager manager;

    private final int mapId;

    /**
     * Handed over data waiting for drawing: for a still image - the map
     * bytes, for an animation - an {@link Animation}. Guarded by
     * {@code this}, consumed exactly once.
     */
    private Object pending;
    /**
     * Swap level of the source, incremented by {@link #offer} - an
     * asynchronous load only delivers the data when it still matches the
     * level; otherwise an image set after the load started would be
     * overwritten by the old file. Guarded by {@code this}.
     */
    private int version;

    /**
     * Guarded by this: true once content was handed over or a load was claimed, so render()
     * requests at most one load per content cycle.
     */
    private boolean loadRequested;

    /**
     * Volatile because markFailed is called on a loader thread while render() reads the flag on
     * the game thread.
     */
    private volatile boolean done;

    // --- animation state - filled and changed in the game thread only ---

    /**
     * Kept to send the frames to the viewers.
     */
    MapView view;

    /**
     * Canvas from the last {@link #render} call, for the animation ticker.
     */
    MapCanvas canvas;

    /**
     * Animation to play, or {@code null} for a still image.
     */
    Animation animation;

    /**
     * Content of {@link #canvas} drawn so far (animation only; {@code null} = unknown).
     */
    byte[] shown;

    /**
     * Players watching the map, with per-viewer repaint windows.
     */
    final Map<UUID, AnimationPlayer.Viewer> viewers = new HashMap<>();

    /**
     * Ticker clock of the last {@link #render} call by the server (activity).
     */
    int lastServerRender;

    /**
     * Ticker clock of the last draw of this map (rate limiting).
     */
    int lastDraw = Integer.MIN_VALUE / 2;

    /**
     * Ticker clock of a drawn, not yet pushed frame, or {@code -1} = none -
     * the push happens on a later tick, so
     * {@link org.bukkit.entity.Player#sendMap} runs once per drawn frame
     * instead of sending the same frame to the client many times.
     */
    int pushTick = -1;

    ImageMapRenderer(RendererManager manager, int mapId, Object content) {
        // A non-contextual renderer draws into one canvas shared by all players, so pixels painted
        // once are seen by every viewer.
        super(/* not contextual */ false);
        this.manager = manager;
        this.mapId = mapId;
        // With no content (discovery), loadRequested stays false, so claimLoad can still grant a
        // load.
        if (content != null) offer(content);
    }

    RendererManager getManager() {
        return manager;
    }

    int getMapId() {
        return mapId;
    }

    /**
     * Replaces the image content of the renderer - by a background loader
     * thread (after reading the file) or by the game thread when a new image
     * is set. The data is drawn on the nearest render call.
     *
     * @param content {@code byte[]} for a still image, {@link Animation} for an animation
     */
    synchronized void offer(Object content) {
        // Bumping the version makes any load already running deliver to a stale level, which
        // offerLoaded then drops.
        version++;
        // Content is already here, so claimLoad must refuse to start a file read that would
        // replace it.
        loadRequested = true;
        pending = content;
    }

    /**
     * Current swap level - captured before reading a file, compared when it
     * may be delivered.
     */
    synchronized int version() {
        return version;
    }

    /**
     * Delivers background-loaded content, unless a newer {@link #offer}
     * came in the meantime (see {@link #version}).
     */
    synchronized void offerLoaded(Object content, int loadedVersion) {
        // For example a load captures version 3; an offer during the read raises it to 4, so the
        // loaded data is discarded.
        if (version == loadedVersion) pending = content;
    }

    /**
     * Grabs the handed over content, or {@code null} when there is no new one.
     */
    private synchronized Object takePending() {
        Object content = pending;
        // Clearing the slot ensures the same content is applied only once.
        pending = null;
        return content;
    }

    /**
     * Loading is finished without content (file missing or unreadable) - do not ask it again.
     */
    void markFailed() {
        done = true;
    }

    /**
     * Grants the right to start a load - exactly once per content cycle.
     * The flag is set by {@link #offer} (the content is handed over, nothing
     * to load) and cleared by {@link #unload}, but <i>not</i> by a failed
     * load - so a file missing forever does not spam warnings while looking.
     */
    synchronized boolean claimLoad() {
        // Once granted, the flag stays set until unload clears it, whatever the load's outcome.
        if (loadRequested) return false;
        loadRequested = true;
        return true;
    }

    /**
     * Throws the decoded animation out of memory (no watchers) - the last
     * canvas stays visible, and the next render call loads it again (see
     * {@link #claimLoad()}). A newly handed over content postpones the
     * release - data the client will see must not be thrown away.
     */
    synchronized void unload() {
        // Clears the shared animation state, so the player no longer draws or pushes for this map.
        animation = null;
        shown = null;
        viewers.clear();
        pushTick = -1;
        // Pending content means newer data waits to be applied; the flags stay set so render
        // applies it instead of reloading the file.
        if (pending == null) {
            loadRequested = false;
            done = false;
        }
    }

    /**
     * Draws a handed over content right away, without waiting for a render
     * call.
     */
    void applyPendingNow() {
        // Before the first render there is no canvas yet - the pixels would
        // be lost; the content waits for it.
        if (canvas == null) return;
        // Called after offer or a background load, so content already taken by a render is simply
        // absent here.
        Object content = takePending();
        if (content != null) apply(content);
    }

    /**
     * Renders handed over content onto the canvas (game thread).
     */
    private void apply(Object content) {
        if (content instanceof Animation next) {
            animation = next;
            shown = null; // unknown state, the next draw repaints everything
            // Marked done so render() never requests a file load while the animation runs.
            done = true;
            manager.animations().started(this);
            return;
        }
        if (content instanceof byte[] pixels) {
            // Leaving playback first stops the ticker from painting animation frames over the
            // still image.
            if (animation != null) {
                animation = null;
                manager.animations().stopped(this);
            }
            shown = null;
            // Arrays shorter than the canvas leave the remaining pixels untouched; longer ones are
            // cut to 16384 bytes.
            int n = Math.min(pixels.length, MapColors.PIXELS);
            for (int i = 0; i < n; i++) {
                canvas.setPixel(i & 0x7F, i >> 7, pixels[i]);
            }
            done = true;
        }
    }

    @Override
    public void render(MapView view, MapCanvas canvas, Player player) {
        // Refreshed on every call because the AnimationPlayer and applyPendingNow draw into and
        // send these outside render().
        this.view = view;
        this.canvas = canvas;
        Object content = takePending();
        if (content != null) apply(content);

        // A running animation only needs the viewer recorded; a still image needs a load if
        // nothing was drawn yet and none was claimed.
        if (animation != null) {
            manager.animations().rendered(this, player);
        } else if (!done && claimLoad()) {
            manager.load(this);
        }
    }
}
