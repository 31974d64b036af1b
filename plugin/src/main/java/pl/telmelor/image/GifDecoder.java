/*
 * Reads an animated GIF through the ImageIO gif reader and replays the GIF disposal rules onto one
 * ARGB canvas. open checks the magic, counts the frames and parses each frame's position, size,
 * delay and disposal into FrameInfo records, then derives the canvas size. It returns null for
 * anything that is not a usable animation; otherwise it hands the reader and stream to the
 * decoder, and close releases them. forEachFrame then reads the frames in order, reusing the same
 * canvas and restore buffer, so callers must consume or copy each frame inside the callback.
 */
package pl.telmelor.image;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Decodes an animated GIF into successive, fully composited frames ("coalesced":
 * each frame is a complete canvas image, transparent regions let the previous frame
 * show through), so callers can treat frames independently.
 *
 * <p>Rendering the canvas costs memory: an ARGB canvas of the logical screen size
 * plus a restore copy around {@code RESTORE_PREVIOUS} frames. Before calling
 * {@link #forEachFrame}, a caller can check {@link #decodingWork} against its budget.
 * At most {@link #MAX_DECODED_FRAMES} frames are handled.
 */
public final class GifDecoder implements AutoCloseable {

    /** Absolute cap on frames handled per GIF (defensive against malformed/hostile input). */
    public static final int MAX_DECODED_FRAMES = 2000;

    @FunctionalInterface
    public interface FrameConsumer {
        /**
         * @param canvas the internal composition canvas — only valid for the duration of
         *               the call (it is mutated before the next frame)!
         * @param delayMillis how long this frame stays visible
         */
        void accept(int index, BufferedImage canvas, int delayMillis) throws Exception;
    }

    /**
     * Frame placement relative to the logical screen, the delay already in milliseconds, and what
     * happens to the frame's area before the next frame is drawn.
     */
    record FrameInfo(int x, int y, int width, int height, int delay, Disposal disposal) {
    }

    enum Disposal {
        KEEP,
        RESTORE_BACKGROUND,
        RESTORE_PREVIOUS
    }

    private static final String IMAGE_FORMAT = "javax_imageio_gif_image_1.0";
    private static final String STREAM_FORMAT = "javax_imageio_gif_stream_1.0";

    private final ImageReader reader;
    private final ImageInputStream input;
    private final int width;
    private final int height;
    /**
     * Metadata for the readable prefix only: always at least two entries and at most
     * MAX_DECODED_FRAMES.
     */
    private final FrameInfo[] frames;

    private GifDecoder(ImageReader reader, ImageInputStream input, int width, int height, FrameInfo[] frames) {
        this.reader = reader;
        this.input = input;
        this.width = width;
        this.height = height;
        this.frames = frames;
    }

    // checks the GIF87a / GIF89a magic only
    public static boolean isGif(byte[] data) {
        // Requires the six bytes GIF87a or GIF89a at the start; shorter input is rejected.
        return data != null && data.length >= 6
                && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8'
                && (data[4] == '7' || data[4] == '9') && data[5] == 'a';
    }

    /**
     * Opens the GIF, or returns {@code null} when the bytes are not an animated GIF
     * with at least two readable frames.
     */
    public static GifDecoder open(byte[] data) throws IOException {
        if (!isGif(data)) return null;
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        if (!readers.hasNext()) return null;
        ImageReader reader = readers.next();
        ImageInputStream in = new MemoryCacheImageInputStream(new ByteArrayInputStream(data));
        boolean ok = false;
        try {
            // Not forward-only, because frames and their metadata are later fetched by index, and
            // metadata is not ignored because delays, positions and disposal come from it.
            reader.setInput(in, false, false);
            int num;
            try {
                // Passing true makes the reader scan the whole stream to count images, which is
                // where truncated files fail.
                num = reader.getNumImages(true);
            } catch (IOException | RuntimeException e) {
                // fall back to scanning readable metadata instead of failing the whole GIF
                num = countReadable(reader);
            }
            // Frames beyond the cap are never looked at.
            num = Math.min(num, MAX_DECODED_FRAMES);
            if (num < 2) return null;
            FrameInfo[] infos = new FrameInfo[num];
            int count = 0;
            for (int i = 0; i < num; i++) {
                try {
                    infos[i] = frameInfo(reader.getImageMetadata(i));
                    count++;
                } catch (IOException | RuntimeException e) {
                    break; // truncated/corrupt tail: keep only the readable prefix
                }
            }
            if (count < 2) return null;
            if (count < infos.length) {
                FrameInfo[] trimmed = new FrameInfo[count];
                System.arraycopy(infos, 0, trimmed, 0, count);
                infos = trimmed;
            }
            int[] screen = logicalScreen(reader.getStreamMetadata());
            int w = screen[0];
            int h = screen[1];
            // Fallback when the logical screen descriptor is missing or zero: the bounding box of
            // all frames measured from the origin. Frames at (0,0) 40x30 and (10,20) 50x50 give
            // 60x70.
            if (w <= 0 || h <= 0) {
                for (FrameInfo info : infos) {
                    w = Math.max(w, info.x() + info.width());
                    h = Math.max(h, info.y() + info.height());
                }
            }
            if (w <= 0 || h <= 0) return null;
            ok = true;
            return new GifDecoder(reader, in, w, h, infos);
        } finally {
            // Every early return and every exception leaves ok false, so the reader and stream are
            // released here; only a successfully built decoder keeps them open.
            if (!ok) {
                reader.dispose();
                in.close();
            }
        }
    }

    // manual scan for GIFs without a readable frame count
    private static int countReadable(ImageReader reader) {
        int count = 0;
        // Stops at the first index whose metadata cannot be read, or at the cap.
        while (count < MAX_DECODED_FRAMES) {
            try {
                reader.getImageMetadata(count);
            } catch (IOException | RuntimeException e) {
                break;
            }
            count++;
        }
        return count;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int frameCount() {
        return frames.length;
    }

    public int delay(int index) {
        return frames[index].delay();
    }

    /** Largest single-frame sub-image size (by area). */
    public Dimension largestFrame() {
        Dimension largest = new Dimension(0, 0);
        // Areas are compared as long values to avoid int overflow; on equal areas the earlier
        // frame wins.
        for (FrameInfo frame : frames)
            if ((long) frame.width() * frame.height() > (long) largest.width * largest.height)
                largest = new Dimension(frame.width(), frame.height());
        return largest;
    }

    /**
     * Pixels the decoder touches overall: frame areas plus two screen copies per
     * {@code RESTORE_PREVIOUS} frame.
     */
    public long decodingWork() {
        long screen = (long) width * height;
        long work = 0;
        for (FrameInfo frame : frames) {
            work += (long) frame.width() * frame.height();
            // A restore-previous frame costs one full-screen copy to save the canvas and another
            // to restore it. Example: a 100x100 screen with three 50x50 frames, one of them
            // restore-previous, gives 3*2500 + 2*10000 = 27500.
            if (frame.disposal() == Disposal.RESTORE_PREVIOUS) work += 2 * screen;
        }
        return work;
    }

    /**
     * Decodes all frames in order and hands each composited canvas to {@code consumer}.
     *
     * @return number of frames delivered; a broken frame after at least two delivered frames
     *         stops the iteration with the frames delivered so far, otherwise it throws
     */
    public int forEachFrame(FrameConsumer consumer) throws Exception {
        // Starts fully transparent and is reused for every frame.
        BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] savedPixels = null;
        FrameInfo previousInfo = null;
        int delivered = 0;
        for (int index = 0; index < frames.length; index++) {
            // The previous frame's disposal is applied only now, after that frame has been handed
            // to the consumer and before the current frame is drawn.
            if (previousInfo != null) {
                if (previousInfo.disposal() == Disposal.RESTORE_BACKGROUND) {
                    Graphics2D g = canvas.createGraphics();
                    // The Clear composite makes the previous frame's rectangle fully transparent.
                    g.setComposite(AlphaComposite.Clear);
                    g.fillRect(previousInfo.x(), previousInfo.y(), previousInfo.width(), previousInfo.height());
                    g.dispose();
                } else if (previousInfo.disposal() == Disposal.RESTORE_PREVIOUS && savedPixels != null) {
                    // Puts back the canvas as it was before the previous frame was drawn;
                    // savedPixels is null only if no restore-previous frame has been seen.
                    canvas.setRGB(0, 0, width, height, savedPixels, 0, width);
                }
            }
            FrameInfo info = frames[index];
            // The snapshot is taken before drawing so the next iteration can undo this frame;
            // passing the existing array lets getRGB refill it instead of allocating a new one.
            if (info.disposal() == Disposal.RESTORE_PREVIOUS)
                savedPixels = canvas.getRGB(0, 0, width, height, savedPixels, 0, width);
            // frames may stick out of the logical screen (corrupt/hostile GIFs)
            Rectangle visible = visiblePart(info);
            if (visible != null) {
                BufferedImage sub;
                try {
                    // A null param reads the whole frame; otherwise only the on-screen region is
                    // decoded.
                    sub = reader.read(index, readParam(info, visible));
                } catch (IOException | RuntimeException e) {
                    if (delivered < 2) throw new IOException("Cannot decode frame " + index + " of the GIF", e);
                    return delivered; // truncated tail: deliver what decoded
                }
                Graphics2D g = canvas.createGraphics();
                // Drawn with the default source-over composite, so transparent pixels of the frame
                // leave earlier canvas content visible.
                g.drawImage(sub, visible.x, visible.y, null);
                g.dispose();
            }
            // A frame lying entirely off screen is still delivered, so indices and delays stay
            // aligned with the GIF.
            consumer.accept(index, canvas, info.delay());
            delivered++;
            previousInfo = info;
        }
        return delivered;
    }

    Rectangle visiblePart(FrameInfo info) {
        // Example: a 50-wide frame at x=-10 on a 100-wide screen gives a visible part at x=0 with
        // width 40.
        Rectangle area = new Rectangle(info.x(), info.y(), info.width(), info.height())
                .intersection(new Rectangle(0, 0, width, height));
        return area.isEmpty() ? null : area;
    }

    // reads only the on-screen part of a frame that is clipped by the logical screen
    private ImageReadParam readParam(FrameInfo info, Rectangle visible) {
        // Returns null when nothing is clipped. In the example above, the source region starts at
        // x=10 inside the frame with width 40, and forEachFrame draws it at canvas x=0.
        if (visible.width == info.width() && visible.height == info.height()) return null;
        ImageReadParam param = reader.getDefaultReadParam();
        param.setSourceRegion(new Rectangle(visible.x - info.x(), visible.y - info.y(), visible.width, visible.height));
        return param;
    }

    @Override
    public void close() {
        reader.dispose();
        try {
            // A failing close is swallowed, so close never throws.
            input.close();
        } catch (IOException ignored) {
        }
    }

    static FrameInfo frameInfo(IIOMetadata metadata) {
        // Uses the native GIF image metadata tree; any attribute missing from it stays 0.
        Node root = metadata.getAsTree(IMAGE_FORMAT);
        int x = 0, y = 0, w = 0, h = 0;
        int delay = 0;
        Disposal disposal = Disposal.KEEP;
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            NamedNodeMap attributes = child.getAttributes();
            if ("ImageDescriptor".equals(child.getNodeName())) {
                x = intAttribute(attributes, "imageLeftPosition");
                y = intAttribute(attributes, "imageTopPosition");
                w = intAttribute(attributes, "imageWidth");
                h = intAttribute(attributes, "imageHeight");
            } else if ("GraphicControlExtension".equals(child.getNodeName())) {
                // A frame without a GraphicControlExtension keeps delay 0, which delayMillis turns
                // into 100 ms, and KEEP disposal; disposal values other than the two below also
                // map to KEEP.
                delay = intAttribute(attributes, "delayTime");
                Node methodNode = attributes.getNamedItem("disposalMethod");
                String method = methodNode == null ? "" : methodNode.getNodeValue();
                if ("restoreToBackgroundColor".equals(method)) {
                    disposal = Disposal.RESTORE_BACKGROUND;
                } else if ("restoreToPrevious".equals(method)) {
                    disposal = Disposal.RESTORE_PREVIOUS;
                }
            }
        }
        return new FrameInfo(x, y, w, h, delayMillis(delay), disposal);
    }

    /** Converts GIF centisecond delays to milliseconds, turning 0 or 1 into 100 ms. */
    static int delayMillis(int centiseconds) {
        // Example: 5 becomes 50 ms, 10000 hits the 60000 ms cap, and 0, 1 or negative values
        // become 100 ms.
        return centiseconds <= 1 ? 100 : Math.min(Animation.MAX_DELAY, centiseconds * 10);
    }

    private static int[] logicalScreen(IIOMetadata metadata) {
        // Gives {0,0} for missing metadata, a missing descriptor or a runtime failure while
        // reading the tree; open then derives the size from the frames.
        if (metadata == null) return new int[]{0, 0};
        try {
            Node root = metadata.getAsTree(STREAM_FORMAT);
            for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
                if ("LogicalScreenDescriptor".equals(child.getNodeName())) {
                    NamedNodeMap attributes = child.getAttributes();
                    return new int[]{
                            intAttribute(attributes, "logicalScreenWidth"),
                            intAttribute(attributes, "logicalScreenHeight")};
                }
        } catch (RuntimeException ignored) {
        }
        return new int[]{0, 0};
    }

    /**
     * A missing attribute map, a missing attribute and a non-numeric value all yield 0.
     */
    private static int intAttribute(NamedNodeMap attributes, String name) {
        Node node = attributes == null ? null : attributes.getNamedItem(name);
        if (node == null) return 0;
        try {
            return Integer.parseInt(node.getNodeValue().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
