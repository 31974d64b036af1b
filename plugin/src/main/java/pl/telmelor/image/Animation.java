/*
 * Holds a looping sequence of 16384-byte frames, each with its own delay, and maps a playback time
 * to the frame on show. The constructor validates the input, clamps each delay and precomputes
 * cumulative end times. indexAt wraps a time into one loop and binary-searches those end times.
 * All fields are fixed after construction.
 */
package pl.telmelor.image;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * An in‑memory animation of 128x128 map frames.
 *
 * <p>Each frame is a 16384-byte map payload. Frames may reference the same byte array
 * repeatedly; {@link #uniqueFrameCount()} and {@link #memoryBytes()} count such
 * duplicates only once.
 */
public final class Animation {

    public static final int MIN_DELAY = 10;
    public static final int MAX_DELAY = 60_000;

    private final byte[][] frames;     // [frame] 16384-byte map data
    private final int[] delays;        // ms, per frame
    /**
     * Strictly increasing because every delay is at least MIN_DELAY, which keeps the binary search
     * in indexAt unambiguous; the last entry equals duration.
     */
    private final int[] ends;          // cumulative end time per frame (relative, ms)
    private final int duration;        // total loop length (ms)

    /**
     * @param frames per-frame 128x128 map payloads
     * @param delays per-frame delay in ms (clamped to {@code [MIN_DELAY, MAX_DELAY]})
     */
    public Animation(byte[][] frames, int[] delays) {
        if (frames.length == 0 || frames.length != delays.length)
            throw new IllegalArgumentException("Need the same, non-zero number of frames and delays");
        // Only the outer array is copied, so the frame byte arrays stay shared with the caller and
        // repeated references remain detectable by uniqueFrameCount.
        this.frames = frames.clone();
        this.delays = new int[delays.length];
        this.ends = new int[delays.length];
        long total = 0;
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] == null || frames[i].length != MapColors.PIXELS)
                throw new IllegalArgumentException("Frame " + i + " is not a 128x128 map");
            // Example: a delay of 0 becomes 10 and 90000 becomes 60000.
            this.delays[i] = Math.max(MIN_DELAY, Math.min(MAX_DELAY, delays[i]));
            total += this.delays[i];
            ends[i] = (int) total;
        }
        this.duration = (int) total;
    }

    public int frameCount() {
        return frames.length;
    }

    public byte[] frame(int index) {
        // Returns the stored array itself, not a copy.
        return frames[index];
    }

    public int delay(int index) {
        return delays[index];
    }

    /** Total loop length in ms. */
    public int duration() {
        return duration;
    }

    /** Index of the frame shown at {@code timeMillis} (looping; negative times wrap too). */
    public int indexAt(long timeMillis) {
        // Wraps into [0, duration), and floorMod keeps negative times positive: -50 with a
        // duration of 300 gives 250.
        int t = Math.floorMod(timeMillis, duration);
        int index = Arrays.binarySearch(ends, t);
        // A hit means t is exactly the end of frame index, so the next frame starts there; a miss
        // gives the insertion point. Example with ends [100, 300]: t=100 gives 1, t=50 gives 0,
        // t=250 gives 1.
        index = index >= 0 ? index + 1 : -index - 1;
        return Math.min(index, frames.length - 1);
    }

    /** Map data of the frame shown at {@code timeMillis}. */
    public byte[] frameAt(long timeMillis) {
        return frames[indexAt(timeMillis)];
    }

    /** Distinct frame byte arrays (by identity). */
    public int uniqueFrameCount() {
        // Identity map, so two distinct arrays with equal contents still count twice; only shared
        // references collapse.
        Map<byte[], Boolean> seen = new IdentityHashMap<>();
        for (byte[] frame : frames) seen.put(frame, Boolean.TRUE);
        return seen.size();
    }

    /** Approximate heap footprint of the map data (duplicates cost nothing). */
    public long memoryBytes() {
        return uniqueFrameCount() * (long) MapColors.PIXELS;
    }
}
