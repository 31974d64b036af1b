/*
 * Turns a decoded image into 128-pixel map tiles. resize fits, covers or stretches the image into
 * a target canvas, or returns it as is. pad centers the image on a transparent canvas whose sides
 * are whole multiples of 128, and cut slices that canvas row by row into a Poster. Every buffer
 * built here is TYPE_INT_ARGB, and each Graphics2D is disposed right after drawing. splitPixels
 * applies the same row-major slicing to a one-byte-per-pixel buffer that is already tile-aligned.
 */
package pl.telmelor.image;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Scales, pads and splits images into map-sized tiles.
 */
public final class ImageProcessing {
    /** Vanilla map tile edge, in pixels. */
    public static final int MAP_SIZE = 128;

    private ImageProcessing() {
    }

    /**
     * The image's tiles in row-major order
     * ([0] = top-left, [columns - 1] = top-right, [tiles.length - 1] = bottom-right).
     */
    public record Poster(int columns, int rows, BufferedImage[] tiles) {

    }

    /**
     * Converts the image to {@link BufferedImage#TYPE_INT_ARGB}, returning it unchanged if it
     * already is of that type.
     */
    public static BufferedImage toArgb(BufferedImage image) {
        // Returns the same instance, not a copy, so changes to the result also change the input in
        // that case.
        if (image.getType() == BufferedImage.TYPE_INT_ARGB) return image;
        return copy(image);
    }

    /**
     * Draws the image into a fresh ARGB buffer with plain copy semantics
     * ({@link AlphaComposite#Src}), so transparent pixels keep alpha 0 instead of blending against
     * whatever the destination held.
     */
    public static BufferedImage copy(BufferedImage image) {
        BufferedImage argb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = argb.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return argb;
    }

    /**
     * Scales a source image into a {@code targetWidth × targetHeight} canvas. Except for
     * {@link ScalingMode#NONE}, which returns the source as is, the result is
     * {@link BufferedImage#TYPE_INT_ARGB} with fully transparent padding.
     *
     * @param source       the source image; it is not modified
     * @param targetWidth  final width in pixels
     * @param targetHeight final height in pixels
     * @param mode         how the image is fitted to the canvas
     * @param smooth       whether to scale down in multiple bilinear steps instead of nearest-neighbor.
     *                     Slightly blurs pixel art.
     */
    public static BufferedImage resize(final BufferedImage source,
                                       final int targetWidth,
                                       final int targetHeight,
                                       final ScalingMode mode,
                                       final boolean smooth) {
        switch (mode) {
            case NONE:
                // The source comes back at its own size and type, with neither padding nor ARGB
                // conversion.
                return source;
            case STRETCHED:
                // Draws the source at exactly the target size, ignoring its aspect ratio.
                return place(source, targetWidth, targetHeight, 0, 0, targetWidth, targetHeight, smooth);
            default:
                break;
        }
        // Any mode other than COVERED that reaches this point is fitted.
        boolean covered = mode == ScalingMode.COVERED;
        float scaleX = (float) targetWidth / source.getWidth();
        float scaleY = (float) targetHeight / source.getHeight();
        int placedWidth;
        int placedHeight;
        // Example: a 400×200 source into 128×128 gives scaleX 0.32 and scaleY 0.64. Fitted takes
        // the smaller factor and places 128×64 at y 32. Covered takes the larger, placing 256×128
        // at x -64 so the sides are cropped.
        if (covered ? scaleX > scaleY : scaleX < scaleY) {
            // Fit width: the limiting axis determines the scale factor for both.
            placedWidth = targetWidth;
            // Clamped to at least one pixel, because a very thin source would otherwise round to a
            // zero size that BufferedImage rejects.
            placedHeight = Math.max(1, Math.round(source.getHeight() * scaleX));
        } else {
            placedWidth = Math.max(1, Math.round(source.getWidth() * scaleY));
            placedHeight = targetHeight;
        }
        // FITTED may leave a canvas border; COVERED overflows past it.
        int x = (targetWidth - placedWidth) / 2;
        // Integer division puts an odd leftover pixel on the right or bottom; a 3-pixel border
        // gives 1 before and 2 after. Negative offsets for COVERED crop both sides about evenly.
        int y = (targetHeight - placedHeight) / 2;
        return place(source, targetWidth, targetHeight, x, y, placedWidth, placedHeight, smooth);
    }

    /** Draws the source scaled to {@code placedWidth × placedHeight} at ({@code x, y}) on a fresh canvas. */
    private static BufferedImage place(final BufferedImage source, final int canvasWidth, final int canvasHeight,
                                       final int x, final int y, final int placedWidth, final int placedHeight,
                                       final boolean smooth) {
        // The scaled image is drawn with the default source-over composite onto a transparent
        // canvas, so areas it does not cover stay at alpha 0.
        BufferedImage scaled = scale(source, placedWidth, placedHeight, smooth);
        BufferedImage canvas = new BufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas.createGraphics();
        g.drawImage(scaled, x, y, null);
        g.dispose();
        return canvas;
    }

    /** Resizes the image to the given dimensions. */
    public static BufferedImage scale(final BufferedImage source, final int width, final int height, final boolean smooth) {
        // In this case the result may keep the source's image type rather than ARGB.
        if (source.getWidth() == width && source.getHeight() == height) {
            return source; // already the final size - no extra resample/copy
        }
        // Growing on both axes takes the nearest-neighbor path even when smooth is set.
        boolean shrinking = width < source.getWidth() || height < source.getHeight();
        if (smooth && shrinking) {
            // Step down by halves so no thin feature vanishes between samples.
            BufferedImage current = source;
            int currentWidth = source.getWidth();
            int currentHeight = source.getHeight();
            // Example: 1000×800 to 128×128 halves to 500×400, then 250×200. It stops because 125 <
            // 128, and one final bilinear draw reaches 128×128.
            while (currentWidth / 2 >= width && currentHeight / 2 >= height) {
                currentWidth /= 2;
                currentHeight /= 2;
                current = draw(current, currentWidth, currentHeight, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            }
            return draw(current, width, height, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        }
        // Nearest-neighbor keeps hard pixel edges, both for upscaling and when smooth is off.
        return draw(source, width, height, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }

    private static BufferedImage draw(final BufferedImage source, final int width, final int height, final Object interpolation) {
        // Always a new ARGB image. The interpolation argument picks the sampling, and the other
        // hints favour quality over speed.
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        return out;
    }

    /** Whole map tiles covering one axis - vanilla maps exist only in {@code 128 × n} pixel steps. */
    public static int mapsFor(final int pixels) {
        // Ceiling division clamped to at least one tile: 0 and 128 give 1, and 129 gives 2.
        return Math.max(1, (pixels + MAP_SIZE - 1) / MAP_SIZE);
    }

    /** Composites the image onto a transparent canvas sized to a whole number of tiles, centered. */
    public static BufferedImage pad(final BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // For example, 200×100 becomes a 256×128 canvas with the image drawn at (28, 14).
        int canvasWidth = mapsFor(width) * MAP_SIZE;
        int canvasHeight = mapsFor(height) * MAP_SIZE;
        BufferedImage canvas = new BufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas.createGraphics();
        g.drawImage(image, (canvasWidth - width) / 2, (canvasHeight - height) / 2, null);
        g.dispose();
        return canvas;
    }

    /** Cuts an image into its tiles, padding it first so every tile is complete. */
    public static Poster split(final BufferedImage image) {
        return cut(pad(image));
    }

    /**
     * Cuts an already-padded canvas into its tiles.
     *
     * @param canvas an image whose width and height are both a multiple of {@link #MAP_SIZE}
     */
    public static Poster cut(final BufferedImage canvas) {
        // Any remainder smaller than a tile is dropped by the division, which is why the canvas is
        // expected to be padded first.
        int columns = canvas.getWidth() / MAP_SIZE;
        int rows = canvas.getHeight() / MAP_SIZE;
        BufferedImage[] tiles = new BufferedImage[columns * rows];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                BufferedImage tile = new BufferedImage(MAP_SIZE, MAP_SIZE, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = tile.createGraphics();
                // Drawing the whole canvas at a negative offset leaves only this tile's 128×128
                // window inside the tile.
                g.drawImage(canvas, -column * MAP_SIZE, -row * MAP_SIZE, null);
                g.dispose();
                // With 3 columns, row 1 column 2 lands at index 5.
                tiles[row * columns + column] = tile;
            }
        }
        return new Poster(columns, rows, tiles);
    }

    /**
     * Splits a raw {@code canvasWidth × canvasHeight} pixel buffer into 128×128 tiles in row-major
     * order - the raw twin of {@link #cut}.
     */
    public static byte[][] splitPixels(final byte[] pixels, final int canvasWidth, final int canvasHeight) {
        // Like cut, this expects both sides to be multiples of 128; any remainder is not copied.
        int columns = canvasWidth / MAP_SIZE;
        int rows = canvasHeight / MAP_SIZE;
        byte[][] tiles = new byte[columns * rows][];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                byte[] tile = new byte[MAP_SIZE * MAP_SIZE];
                for (int y = 0; y < MAP_SIZE; y++) {
                    // Copies one 128-byte row per step. Tile row y starts at (row*128 + y) *
                    // canvasWidth + column*128, so width 256, row 0, column 1, y 2 gives 640.
                    System.arraycopy(pixels, (row * MAP_SIZE + y) * canvasWidth + column * MAP_SIZE,
                            tile, y * MAP_SIZE, MAP_SIZE);
                }
                tiles[row * columns + column] = tile;
            }
        }
        return tiles;
    }

}
