/*
 * GifDecoder on a three-frame GIF written here with javax.imageio: frame delays from the
 * centisecond metadata, the restore-to-background and restore-to-previous disposals replayed on
 * the canvas, a frame sticking out of the screen clipped at the right offset, and null for
 * anything that is not an animation.
 */
package pl.telmelor.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;

class GifDecoderTest {

    /**
     * Name of the JDK GIF plugin's native image metadata format; merging a tree under this name
     * lets each frame carry its own ImageDescriptor and GraphicControlExtension attributes.
     */
    private static final String FORMAT = "javax_imageio_gif_image_1.0";
    /**
     * Opaque ARGB values, so a drawn pixel read back from the canvas with getRGB equals one of
     * these exactly, while a cleared pixel reads as 0.
     */
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00, YELLOW = 0xFFFFFF00;

    /**
     * One frame to write: its picture, its left and top offset on the screen, its delay in
     * hundredths of a second and the GIF disposal method name.
     */
    private record Frame(BufferedImage image, int x, int y, int centiseconds, String disposal) {
    }

    /**
     * Fills a square with one colour but gives pixel (0, 0) the colour topLeft. With the third
     * frame at (3, 3) on a 4 by 4 screen, only that pixel lands on the canvas, so GREEN at (3, 3)
     * shows the frame was clipped without being shifted.
     */
    private static BufferedImage image(int size, int color, int topLeft) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                image.setRGB(x, y, x == 0 && y == 0 ? topLeft : color);
            }
        }
        return image;
    }

    private static byte[] gif(Frame... frames) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            // writeToSequence is only accepted between prepareWriteSequence and endWriteSequence,
            // and the end call writes the closing trailer.
            writer.prepareWriteSequence(null);
            for (Frame frame : frames) {
                IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame.image()), null);
                IIOMetadataNode root = new IIOMetadataNode(FORMAT);
                IIOMetadataNode descriptor = new IIOMetadataNode("ImageDescriptor");
                descriptor.setAttribute("imageLeftPosition", "" + frame.x());
                descriptor.setAttribute("imageTopPosition", "" + frame.y());
                descriptor.setAttribute("imageWidth", "" + frame.image().getWidth());
                descriptor.setAttribute("imageHeight", "" + frame.image().getHeight());
                descriptor.setAttribute("interlaceFlag", "FALSE");
                IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                control.setAttribute("disposalMethod", frame.disposal());
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                control.setAttribute("delayTime", "" + frame.centiseconds());
                control.setAttribute("transparentColorIndex", "0");
                root.appendChild(descriptor);
                root.appendChild(control);
                // Overlays only the attributes set above on the writer's default metadata for this
                // image.
                metadata.mergeTree(FORMAT, root);
                writer.writeToSequence(new IIOImage(frame.image(), null, metadata), null);
            }
            writer.endWriteSequence();
        }
        writer.dispose();
        return bytes.toByteArray();
    }

    @Test
    void framesAreCompositedWithTheirDisposalsAndDelays() throws Exception {
        // Frame 0 fills the screen red for 5 cs and is then cleared to background. Frame 1 puts
        // blue at (2, 2) with a zero delay and is undone afterwards. Frame 2 sticks out past the
        // bottom right corner.
        byte[] data = gif(new Frame(image(4, RED, RED), 0, 0, 5, "restoreToBackgroundColor"),
                new Frame(image(2, BLUE, BLUE), 2, 2, 0, "restoreToPrevious"),
                new Frame(image(2, YELLOW, GREEN), 3, 3, 20, "none"));
        List<int[]> seen = new ArrayList<>();
        try (GifDecoder decoder = GifDecoder.open(data)) {
            assertEquals(List.of(4, 4, 3), List.of(decoder.width(), decoder.height(), decoder.frameCount()));
            int delivered = decoder.forEachFrame((index, canvas, delay) -> seen.add(new int[] {index, delay,
                    canvas.getRGB(0, 0), canvas.getRGB(2, 2), canvas.getRGB(3, 3)}));
            assertEquals(3, delivered);
        }
        // Each row is index, delay in ms, then pixels (0, 0), (2, 2) and (3, 3). 5 cs becomes 50
        // ms and the zero delay 100 ms. In frame 1, (0, 0) is 0 because frame 0 was cleared. In
        // frame 2, (2, 2) is 0 again because frame 1 restored that cleared canvas.
        assertEquals(List.of(List.of(0, 50, RED, RED, RED), List.of(1, 100, 0, BLUE, BLUE), List.of(2, 200, 0, 0, GREEN)),
                seen.stream().map(s -> List.of(s[0], s[1], s[2], s[3], s[4])).toList());
    }

    @Test
    void openRefusesWhatIsNoAnimation() throws Exception {
        // A single-frame GIF, a PNG and a truncated header all give null rather than an exception.
        assertNull(GifDecoder.open(gif(new Frame(image(4, RED, RED), 0, 0, 5, "none"))));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image(4, RED, RED), "png", png);
        assertNull(GifDecoder.open(png.toByteArray()));
        assertNull(GifDecoder.open("GIF89".getBytes()));
        // Delays of 0 and 1 cs both become 100 ms and 5 cs scales to 50 ms. 6001 cs, which would
        // be 60010 ms, is held to 60000.
        assertEquals(List.of(100, 100, 50, 60_000), List.of(GifDecoder.delayMillis(0), GifDecoder.delayMillis(1),
                GifDecoder.delayMillis(5), GifDecoder.delayMillis(6_001)));
    }
}
