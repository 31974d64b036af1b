/*
 * Dithering.choose: no request keeps the configured mode, a nodither word turns it off, and a
 * dither word keeps the configured algorithm or picks Floyd-Steinberg when none is configured.
 */
package pl.telmelor.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DitheringTest {

    @Test
    void chooseCombinesTheRequestWithTheConfiguredMode() {
        for (Dithering configured : Dithering.values()) {
            assertEquals(configured, Dithering.choose(Dithering.parseCommandWord("--resize"), configured));
            assertEquals(Dithering.NONE, Dithering.choose(Dithering.parseCommandWord("--NoDither"), configured));
        }
        assertEquals(Dithering.FLOYD_STEINBERG, Dithering.choose(Dithering.parseCommandWord("dither"), Dithering.NONE));
        assertEquals(Dithering.ORDERED, Dithering.choose(Dithering.parseCommandWord("--dithering"), Dithering.ORDERED));
        assertEquals(Dithering.ORDERED, Dithering.choose(true, Dithering.FLOYD_STEINBERG).forAnimation());
    }
}
