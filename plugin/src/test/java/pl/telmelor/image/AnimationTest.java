/*
 * Animation.indexAt: the frame on show at each frame boundary, after the loop wraps, for negative
 * and very large times, with delays clamped to the allowed range.
 */
package pl.telmelor.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AnimationTest {

    private static Animation animation(int... delays) {
        byte[][] frames = new byte[delays.length][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new byte[16384];
        }
        return new Animation(frames, delays);
    }

    @Test
    void indexAtPicksTheFrameWhoseSpanHoldsTheTime() {
        Animation animation = animation(100, 200, 5); // ends 100, 300, 310
        long[][] cases = {{0, 0}, {99, 0}, {100, 1}, {299, 1}, {300, 2}, {309, 2}, {310, 0}, {410, 1},
                {-1, 2}, {-11, 1}, {-310, 0}, {310L * 1_000_000_000_000L + 100, 1}};
        for (long[] c : cases) {
            assertEquals((int) c[1], animation.indexAt(c[0]), "t=" + c[0]);
        }
        Animation capped = animation(0, 90_000);
        assertEquals(60_010, capped.duration());
        assertEquals(0, capped.indexAt(9));
        assertEquals(1, capped.indexAt(60_009));
        assertEquals(0, animation(50).indexAt(49));
    }
}
