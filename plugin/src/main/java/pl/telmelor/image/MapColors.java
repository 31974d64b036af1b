/*
 * Converts images to Minecraft map colour indices and back. A 256-entry RGB table and a matching
 * luma table are built lazily from Bukkit's MapPalette and shared by every method. quantize reads
 * the image's ARGB pixels and sends them to plain nearest matching, Floyd-Steinberg error
 * diffusion, or ordered dithering; ordered dithering draws on per-colour mixing plans held in a
 * PatternCache. toImage reverses the mapping through the same table, and warmUp can be called
 * early so the first conversion does not pay the setup cost.
 */
package pl.telmelor.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.map.MapPalette;

/**
 * The Minecraft ("Bukkit") map colour palette and the conversions between
 * images and map bytes. Each pixel is matched through Bukkit's
 * {@code MapPalette.matchColor}, optionally with Floyd-Steinberg error
 * diffusion or ordered dithering.
 *
 * <p>The rendered colours are read from {@link MapPalette} at runtime so
 * they follow whatever Bukkit build the plugin runs against.</p>
 */
public final class MapColors {

    /** Pixels in a full 128x128 map. */
    public static final int PIXELS = ImageProcessing.MAP_SIZE * ImageProcessing.MAP_SIZE;

    /** Opaque palette entries as packed RGB; -1 marks unused indices. */
    private static volatile int[] palette;
    /** Perceived luma per palette entry, for the ordered mixing plans. */
    private static volatile float[] luma;

    /**
     * The Bayer 4x4 rank (0..15) for cell (x & 3, y & 3), laid out as
     * {@code row*4 + col} so a cell's index is {@code (y & 3) << 2 | (x & 3)}.
     */
    private static final int[] BAYER = {
            0, 8, 2, 10,
            12, 4, 14, 6,
            3, 11, 1, 9,
            15, 7, 13, 5};

    /** Entries in one ordered-dither mixing plan (one per 4x4 Bayer cell). */
    private static final int PLAN_SIZE = 16;

    private MapColors() {
    }

    /**
     * Cache of ordered-dither mixing plans keyed by source colour. A plan
     * depends on the colour alone, so images sharing a pixel colour share
     * the plan; the cache is cleared once it reaches its size cap.
     */
    public static final class PatternCache {
        /**
         * Once the map holds 262,144 plans it is emptied in one go rather than evicting single
         * entries, so memory stays bounded.
         */
        private static final int MAX_ENTRIES = 262_144;

        private final Map<Integer, byte[]> plans = new HashMap<>();

        byte[] plan(int rgb) {
            byte[] plan = plans.get(rgb);
            if (plan == null) {
                // The size check runs only on a miss, so a full cache keeps serving hits until a
                // new colour arrives.
                if (plans.size() >= MAX_ENTRIES) {
                    plans.clear();
                }
                plan = mixingPlan(rgb);
                plans.put(rgb, plan);
            }
            return plan;
        }
    }

    /**
     * Calls Bukkit's colour matcher once so its setup happens ahead of the
     * first real request, then primes the palette table. A failing matcher
     * call is ignored.
     */
    public static void warmUp() {
        try {
            // The result is discarded; only the matcher's first-call setup matters here.
            MapPalette.matchColor(new Color(0x10, 0x20, 0x30));
        } catch (RuntimeException ignored) {
            // Matcher unavailable; the palette is still primed below.
        }
        palette();
    }

    private static int[] palette() {
        // The volatile field is read once into a local. Two threads racing past the null check
        // both build tables from the same palette, and either result is equivalent.
        int[] t = palette;
        if (t != null) {
            return t;
        }
        t = new int[256];
        float[] luma = new float[256];
        for (int i = 0; i < 256; i++) {
            int rgb = -1;
            try {
                Color c = MapPalette.getColor((byte) i);
                // Only fully opaque entries are kept; translucent or missing ones stay -1, so they
                // never act as dithering targets or error sources.
                if (c != null && c.getAlpha() == 255) {
                    rgb = c.getRGB() & 0x00FFFFFF;
                }
            } catch (RuntimeException ignored) {
                // Index not part of the active palette.
            }
            t[i] = rgb;
            // Rec. 601 weights summing to 1.0, so pure white gives 255 and black gives 0. Unused
            // entries get 0.
            luma[i] = rgb < 0 ? 0f
                    : 0.299f * ((rgb >> 16) & 0xFF)
                    + 0.587f * ((rgb >> 8) & 0xFF)
                    + 0.114f * (rgb & 0xFF);
        }
        // luma is written before the volatile palette field, so any thread that sees a non-null
        // palette also sees luma. mixingPlan relies on this when it reads luma straight after
        // palette().
        MapColors.luma = luma;
        palette = t;
        return t;
    }

    /** The packed RGB a map byte renders as, or -1 for an unused index. */
    public static int rgbOf(byte index) {
        // The mask turns signed bytes into 0..255, so (byte) -2 looks up entry 254.
        return palette()[index & 0xFF];
    }

    /**
     * Map bytes for an image, nearest colour without dithering. An image
     * that is not 128x128 is first drawn onto a 128x128 canvas.
     */
    public static byte[] toMapBytes(BufferedImage image) {
        BufferedImage full = image;
        // The image is drawn at the origin without scaling. A larger image is cropped, and a
        // smaller one leaves transparent canvas that maps to byte 0.
        if (full.getWidth() != ImageProcessing.MAP_SIZE || full.getHeight() != ImageProcessing.MAP_SIZE) {
            full = new BufferedImage(ImageProcessing.MAP_SIZE, ImageProcessing.MAP_SIZE,
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = full.createGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();
        }
        return quantize(full, Dithering.NONE);
    }

    /**
     * Quantize an image to map bytes with the given dithering mode. Alpha
     * under 128 maps to 0 (transparent).
     *
     * <p>If the conversion throws an {@link IllegalStateException} it is
     * retried once after a short pause.</p>
     */
    public static byte[] quantize(BufferedImage image, Dithering dithering) {
        return quantize(image, dithering, null);
    }

    /**
     * As {@link #quantize(BufferedImage, Dithering)} with a caller-owned
     * mixing-plan cache shared across images (see {@link PatternCache}); a
     * null cache gives the call its own.
     */
    public static byte[] quantize(BufferedImage image, Dithering dithering, PatternCache patterns) {
        int w = image.getWidth();
        int h = image.getHeight();
        // Row-major ARGB with scan width w, so pixel (x, y) is at y * w + x in every branch below.
        int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
        // Without a caller cache, plans built here are dropped when the call returns.
        PatternCache cache = patterns != null ? patterns : new PatternCache();
        try {
            return quantize(argb, w, h, dithering, cache);
        } catch (IllegalStateException contended) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            return quantize(argb, w, h, dithering, cache);
        }
    }

    private static byte[] quantize(int[] argb, int w, int h, Dithering dithering,
                                   PatternCache cache) {
        switch (dithering) {
            case FLOYD_STEINBERG:
                return floydSteinberg(argb, w, h);
            case ORDERED:
                return ordered(argb, w, h, cache);
            default:
                byte[] out = new byte[argb.length];
                for (int i = 0; i < argb.length; i++) {
                    int v = argb[i];
                    out[i] = opaque(v) ? match(v >> 16 & 0xFF, v >> 8 & 0xFF, v & 0xFF) : 0;
                }
                return out;
        }
    }

    private static boolean opaque(int argb) {
        // The unsigned shift yields alpha 0..255; anything below 128 becomes byte 0.
        return (argb >>> 24) >= 128;
    }

    /** Nearest palette entry, delegated to Bukkit's {@code MapPalette.matchColor}. */
    private static byte match(int r, int g, int b) {
        return MapPalette.matchColor(r, g, b);
    }

    private static int clamp(float v) {
        // Rounds, then clamps into 0..255: 260.4 gives 255, and -3.6 rounds to -4 and gives 0.
        int i = Math.round(v);
        return i < 0 ? 0 : Math.min(255, i);
    }

    /**
     * Floyd-Steinberg with serpentine scanning (row direction alternates).
     * The error buffers are two rolling row arrays with one pad column on
     * each side. The working value is the image colour plus the accumulated
     * error; the error passed on is the gap to the palette colour the pixel
     * actually landed on.
     */
    private static byte[] floydSteinberg(int[] argb, int w, int h) {
        int[] palette = palette();
        byte[] out = new byte[argb.length];
        // Pixel x lives at column x + 1, so the e - dx and e + dx writes at either edge land in
        // the pad columns instead of going out of bounds.
        float[][] cur = new float[3][w + 2];
        float[][] next = new float[3][w + 2];
        for (int y = 0; y < h; y++) {
            // Even rows run left to right and odd rows right to left, so dx also flips which
            // neighbour counts as ahead.
            boolean forward = (y & 1) == 0;
            int dx = forward ? 1 : -1;
            for (int c = 0; c < 3; c++) {
                // After the swap, next holds the row used two rows ago, so it must be zeroed
                // before it collects new error.
                Arrays.fill(next[c], 0f);
            }
            for (int i = 0; i < w; i++) {
                int x = forward ? i : w - 1 - i;
                int v = argb[y * w + x];
                // Transparent pixels neither use nor pass on error; whatever had built up at their
                // column is dropped.
                if (!opaque(v)) {
                    out[y * w + x] = 0;
                    continue;
                }
                int e = x + 1;
                // The error is measured from the clamped value, so the residual never includes the
                // part lost by clamping.
                int r = clamp((v >> 16 & 0xFF) + cur[0][e]);
                int g = clamp((v >> 8 & 0xFF) + cur[1][e]);
                int b = clamp((v & 0xFF) + cur[2][e]);
                byte index = match(r, g, b);
                out[y * w + x] = index;
                int rgb = palette[index & 0xFF];
                // An index with no opaque table colour, such as a transparent one, spreads no
                // error.
                if (rgb >= 0) {
                    spread(cur, next, 0, e, dx, r - (rgb >> 16 & 0xFF));
                    spread(cur, next, 1, e, dx, g - (rgb >> 8 & 0xFF));
                    spread(cur, next, 2, e, dx, b - (rgb & 0xFF));
                }
            }
            float[][] rows = cur;
            cur = next;
            next = rows;
        }
        return out;
    }

    /** Diffuse one channel's residual error to the four FS neighbours. */
    private static void spread(float[][] cur, float[][] next, int channel,
                               int e, int dx, int error) {
        if (error == 0) {
            return;
        }
        // Weights 7, 3, 5 and 1 sixteenths add up to the whole error. An error of 16 sends 7 ahead
        // on this row, and 3 behind, 5 below and 1 ahead on the next row.
        cur[channel][e + dx] += error * (7f / 16f);
        next[channel][e - dx] += error * (3f / 16f);
        next[channel][e] += error * (5f / 16f);
        next[channel][e + dx] += error * (1f / 16f);
    }

    /**
     * Ordered dithering: each opaque pixel takes the entry of its colour's
     * 16-entry mixing plan (see {@link #mixingPlan}) at the Bayer rank of
     * its 4x4 cell. Plans are looked up through the given
     * {@link PatternCache}.
     */
    private static byte[] ordered(int[] argb, int w, int h, PatternCache patterns) {
        byte[] out = new byte[argb.length];
        for (int y = 0; y < h; y++) {
            // (y & 3) * 4 picks the Bayer row; OR-ing x & 3 selects the column within it.
            int rowBase = (y & 3) << 2;
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int v = argb[i];
                if (!opaque(v)) {
                    out[i] = 0;
                    continue;
                }
                // Alpha is stripped, so colours that differ only in alpha share one plan.
                out[i] = patterns.plan(v & 0x00FFFFFF)[BAYER[rowBase | (x & 3)]];
            }
        }
        return out;
    }

    /**
     * Build the mixing plan for one colour: a greedy pass that matches the
     * colour plus the accumulated error against the palette sixteen times,
     * carrying the gap forward, then an insertion sort of the entries by
     * luma, darkest first.
     */
    private static byte[] mixingPlan(int rgb) {
        int[] palette = palette();
        float[] luma = MapColors.luma;
        int r = rgb >> 16 & 0xFF;
        int g = rgb >> 8 & 0xFF;
        int b = rgb & 0xFF;
        // Running totals of the gap between the source colour and each chosen entry, per channel.
        float er = 0f;
        float eg = 0f;
        float eb = 0f;
        byte[] plan = new byte[PLAN_SIZE];
        for (int t = 0; t < PLAN_SIZE; t++) {
            // The target is the source plus every gap so far. If red is 100 and the match gives
            // 90, the next target is 110, which pulls the plan's average back toward 100.
            byte index = match(clamp(r + er), clamp(g + eg), clamp(b + eb));
            plan[t] = index;
            int rgbOut = palette[index & 0xFF];
            if (rgbOut >= 0) {
                // The gap always comes from the unclamped source, so the totals keep growing until
                // entries above the source offset them.
                er += (r - (rgbOut >> 16 & 0xFF));
                eg += (g - (rgbOut >> 8 & 0xFF));
                eb += (b - (rgbOut & 0xFF));
            }
        }
        // A stable insertion sort by luma puts the darkest entry at plan index 0, which Bayer rank
        // 0 at cell (0, 0) then picks, so brightness follows the threshold pattern.
        for (int i = 1; i < PLAN_SIZE; i++) {
            byte entry = plan[i];
            float key = luma[entry & 0xFF];
            int j = i - 1;
            while (j >= 0 && luma[plan[j] & 0xFF] > key) {
                plan[j + 1] = plan[j];
                j--;
            }
            plan[j + 1] = entry;
        }
        return plan;
    }

    /** Render map bytes back to an image (TYPE_INT_ARGB). Pure lookup. */
    public static BufferedImage toImage(byte[] pixels, int width, int height) {
        int[] palette = palette();
        int[] argb = new int[width * height];
        // Bounded by both lengths; if pixels is short, the remaining output stays 0, which is
        // fully transparent.
        for (int i = 0; i < argb.length && i < pixels.length; i++) {
            int rgb = palette[pixels[i] & 0xFF];
            // Unused indices become fully transparent; every other index gets full alpha.
            argb[i] = rgb < 0 ? 0 : (0xFF000000 | rgb);
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, argb, 0, width);
        return image;
    }
}
