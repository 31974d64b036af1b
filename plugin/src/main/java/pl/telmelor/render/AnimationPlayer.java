/*
 * Keeps a tick clock and drives every playing ImageMapRenderer from one repeating task, using
 * state stored on the renderers themselves (shown, lastServerRender, lastDraw, pushTick and
 * viewers). ImageMapRenderer reports to it: started() when an animation is applied, rendered() on
 * each server render, and stopped() when playback ends. Each tick drops renderers without an
 * animation or canvas and unloads long-idle ones. It then pushes any frame drawn on an earlier
 * tick and, if the map is watched and the rate allows, draws the next frame by diffing against the
 * previous one. Drawing and pushing are split across ticks, and the pushing flag stops re-entrant
 * render callbacks while sendMap runs.
 */
package pl.telmelor.render;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.scheduler.BukkitTask;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.image.MapColors;

/**
 * Plays every stored animation on one shared timeline, and does it
 * cheaply: only changed pixels are repainted and the result is pushed per
 * viewer in that viewer's own rhythm, so animations advance as one timeline
 * instead of drifting out of phase.
 *
 * <p>The redraw rate is capped ({@code settings.animationMaxFps}), no matter
 * how many frames the source holds, and pushing is adapted per viewer to how
 * often that viewer receives a render at all. Maps without a watcher are not
 * drawn at all.</p>
 *
 * <p>All work happens on the main thread of one repeating 1-tick task.</p>
 */
public final class AnimationPlayer {

    /** Server ticks without a render after which a map counts as not watched. */
    static final int ACTIVE_TICKS = 60; // 3 s

    /** Ticks without a render after which the decoded frames are released (5 min). */
    static final int UNLOAD_TICKS = 6000;

    /**
     * Bounds for Viewer.window(), in ticks, so a measured render gap never yields a push window
     * shorter than 25 or longer than 200 ticks.
     */
    private static final int MIN_WINDOW = 25;   // 1.25 s
    private static final int MAX_WINDOW = 200;  // 10 s

    private final ImageOnMapReborn plugin;

    /** Renderers with a running animation (main thread only). */
    private final Set<ImageMapRenderer> playing = new LinkedHashSet<>();

    /**
     * Null while not running, so start() never schedules a second timer and shutdown() can be
     * called twice.
     */
    private BukkitTask task;

    /** Server clock in ticks, increased each server tick. */
    private int tick;

    /** Guard against re-entrancy in {@link #push}. */
    private boolean pushing;

    /**
     * Set on the first failed sendMap and never cleared, so at most one warning is logged for the
     * life of this player.
     */
    private boolean pushFailed;

    AnimationPlayer(ImageOnMapReborn plugin) {
        this.plugin = plugin;
    }

    void start() {
        if (task == null) {
            // Calls tick() once per server tick, first after a one-tick delay.
            task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        }
    }

    void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Emptying the viewer maps means nothing is pushed to anyone until fresh renders register
        // players again.
        for (ImageMapRenderer renderer : new ArrayList<>(playing)) {
            renderer.viewers.clear();
        }
        playing.clear();
    }

    /**
     * Number of currently playing animations (for tests and diagnostics).
     */
    public int playingCount() {
        return playing.size();
    }

    // --- entry points from ImageMapRenderer (main thread) ---

    /**
     * An animation was installed on the map -> start playing it.
     */
    void started(ImageMapRenderer renderer) {
        playing.add(renderer);
        // Counting the start as a render keeps the map active for ACTIVE_TICKS, so the tick loop
        // draws it even before any player's render arrives.
        renderer.lastServerRender = tick;
        renderer.pushTick = -1; // nothing to push yet
        // Draws at once so the canvas holds the first frame right away; lastDraw only moves if
        // pixels were actually painted.
        if (draw(renderer, System.currentTimeMillis())) {
            renderer.lastDraw = tick;
        }
    }

    void stopped(ImageMapRenderer renderer) {
        playing.remove(renderer);
        renderer.viewers.clear();
        renderer.pushTick = -1;
    }

    /**
     * A renderer (still) running - record the viewing player and start
     * rendering if the content is not active yet.
     */
    void rendered(ImageMapRenderer renderer, Player player) {
        if (pushing) return; // callback triggered by our own sendMap
        // Quiet means nothing drawn yet or no render for over ACTIVE_TICKS: with tick 500 and the
        // last render at 430, idle is 70 > 60, so the map was quiet and is drawn at once below.
        boolean wasActive = renderer.shown != null
                && tick - renderer.lastServerRender <= ACTIVE_TICKS;
        renderer.lastServerRender = tick;
        if (player != null) {
            Viewer viewer = renderer.viewers.get(player.getUniqueId());
            if (viewer == null) {
                // A new viewer starts with gap 0, which gives the minimum window of 25 ticks until
                // a second render is seen.
                renderer.viewers.put(player.getUniqueId(), new Viewer(tick));
            } else if (tick > viewer.lastSeen) {
                // Several renders within one tick say nothing about the
                // render frequency.
                viewer.gap = tick - viewer.lastSeen;
                viewer.lastSeen = tick;
            }
        }
        // Draw right away in the quiet state - the viewer gets the current
        // frame immediately, without waiting for the interval to elapse.
        if (!wasActive && draw(renderer, System.currentTimeMillis())) {
            renderer.lastDraw = tick;
        }
    }

    /**
     * Minimal distance between redraws in ticks - 1 for 20 fps.
     */
    private int minInterval() {
        int fps = plugin.settings().animationMaxFps();
        // Worked values: 20 fps gives 1 tick, 10 fps gives 2, 7 fps gives round(2.857) = 3, 30 fps
        // gives round(0.667) raised to 1, and 0 or negative fps is treated as 1, giving 20 ticks.
        return Math.max(1, Math.round(20f / Math.max(1, fps)));
    }

    private void tick() {
        // The clock advances even with nothing playing, so ages stored on renderers stay
        // comparable when playback resumes.
        tick++;
        if (playing.isEmpty()) return;
        long now = System.currentTimeMillis();
        int interval = minInterval();

        // Iterates over a copy because renderers are removed from playing inside the loop.
        for (ImageMapRenderer renderer : new ArrayList<>(playing)) {
            if (renderer.animation == null || renderer.canvas == null) {
                playing.remove(renderer); // no animation or no canvas
                continue;
            }
            int idle = tick - renderer.lastServerRender;

            // Nobody is watching for long -> release the decoded frames; the
            // next render loads them again.
            if (idle > UNLOAD_TICKS) {
                playing.remove(renderer);
                renderer.unload();
                continue;
            }
            // Push the frames already drawn but not yet sent to the viewers
            // (watch preconditions checked inside).
            if (renderer.pushTick >= 0 && renderer.pushTick < tick) {
                push(renderer);
            }
            // Not seen recently - nobody is watching, do not draw at all.
            if (idle > ACTIVE_TICKS) continue;
            // Not time for a new frame yet - the rate is capped.
            if (tick - renderer.lastDraw < interval) continue;

            // When the frame is unchanged draw returns false, lastDraw stays, and the check
            // repeats on the next tick.
            if (draw(renderer, now)) {
                renderer.lastDraw = tick;
                renderer.pushTick = tick; // pushed on a later tick, respecting each viewer's window
            }
        }
    }

    /**
     * Draws the frame due at {@code now} into the map canvas,
     * repainting only the pixels that changed since {@code renderer.shown}.
     *
     * @return {@code true} if anything was repainted
     */
    private static boolean draw(ImageMapRenderer renderer, long now) {
        MapCanvas canvas = renderer.canvas;
        if (renderer.animation == null || canvas == null) return false;

        // Compared by reference only: a distinct array with equal content still goes through the
        // per-pixel loop below, which then paints nothing.
        byte[] frame = renderer.animation.frameAt(now);
        byte[] old = renderer.shown;
        if (frame == old) return false; // still the same frame

        // Covers a 128 x 128 map canvas: i & 0x7F is the column and i >> 7 the row, so i = 300 is
        // pixel (44, 2).
        for (int i = 0; i < MapColors.PIXELS; i++) {
            byte c = frame[i];
            // With no previous frame every pixel is painted; otherwise only the bytes that differ.
            if (old == null || old[i] != c) {
                canvas.setPixel(i & 0x7F, i >> 7, c);
            }
        }
        // Keeps the array itself so the next draw diffs against exactly what is on the canvas.
        renderer.shown = frame;
        return true;
    }

    /**
     * Pushes the already drawn frames to the viewers.
     * {@link org.bukkit.entity.Player#sendMap} sends the map canvas to the
     * player right away, not waiting for the vanilla render round, so every
     * push = one frame at the viewer's side.
     *
     * <p>A player is pushed at most once per drawn frame, and only inside a
     * <b>per-viewer</b> window: it opens on a render of that player and closes
     * after a silence of {@code 2 x gap + 0.25 s} - at least 1.25 s and never
     * longer than 10 s (beyond that, a new render re-opens the window). A
     * player who has not looked for long thus cannot keep the frame pushing
     * alive. Disconnected watchers are dropped.</p>
     */
    private void push(ImageMapRenderer renderer) {
        // Cleared first, so every return below still consumes the pending push.
        int drawnAt = renderer.pushTick;
        renderer.pushTick = -1;
        if (renderer.view == null || renderer.viewers.isEmpty()) return;

        List<Player> targets = null;
        // Iterator, because removing watchers while iterating
        // a HashMap would throw ConcurrentModificationException.
        for (Iterator<Map.Entry<UUID, Viewer>> it = renderer.viewers.entrySet().iterator();
             it.hasNext(); ) {
            Map.Entry<UUID, Viewer> entry = it.next();
            Viewer viewer = entry.getValue();
            // With gap 40 the window is 85 ticks; a viewer last seen at 1000 is dropped at tick
            // 1086 or later.
            if (tick - viewer.lastSeen > viewer.window()) {
                it.remove(); // has not looked for a while
                continue;
            }
            // A viewer rendered on or after the draw tick already had a render with the new pixels
            // and is not sent the frame again.
            if (viewer.lastSeen < drawnAt) {
                Player player = Bukkit.getPlayer(entry.getKey());
                if (player == null) {
                    it.remove(); // disconnected
                } else {
                    (targets == null ? targets = new ArrayList<>(2) : targets).add(player);
                }
            }
        }
        if (targets == null) return;

        // The finally block resets the flag even when a send throws, so later renders are not
        // ignored forever.
        pushing = true;
        try {
            for (Player player : targets) {
                player.sendMap(renderer.view);
            }
        } catch (RuntimeException e) {
            // warn only once, not on every frame
            if (!pushFailed) {
                pushFailed = true;
                plugin.getLogger().log(Level.WARNING, "Cannot send animation frames to players", e);
            }
        } finally {
            pushing = false;
        }
    }

    /**
     * A player (still) watching the map while drawn frames wait for the
     * push.
     */
    static final class Viewer {
        /**
         * Server clock of the last render for this player.
         */
        int lastSeen;
        /**
         * Ticks between the two most recent and distinct renders at this
         * player ({@code 0} = not measured yet).
         */
        int gap;

        /**
         * Registered at its first render, with gap 0 until a later render on another tick
         * measures it.
         */
        Viewer(int tick) {
            this.lastSeen = tick;
        }

        /**
         * How long after {@link #lastSeen} the frames are still pushed.
         */
        int window() {
            // No measured gap yet gives the minimum window.
            if (gap <= 0) return MIN_WINDOW;
            // Twice the gap plus 5 ticks, clamped: gap 10 gives 25, gap 40 gives 85, gap 100 gives
            // 205, cut down to 200.
            return Math.max(MIN_WINDOW, Math.min(MAX_WINDOW, gap * 2 + 5));
        }
    }
}
