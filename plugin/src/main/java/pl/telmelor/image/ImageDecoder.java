/*
 * Turns fetched bytes into an ARGB BufferedImage. It picks a reader: the bundled WebP reader for
 * RIFF/WEBP data, otherwise the first one ImageIO finds for the content. It reads the first
 * image's header dimensions and lets the caller's SizeCheck veto them, and only then decodes the
 * pixels. Reader and I/O failures surface as RenderException with the key error.not-an-image,
 * while exceptions from SizeCheck pass through unchanged.
 */
package pl.telmelor.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi;

/**
 * Format detection, decoding and validation of fetched images.
 *
 * <p>{@link #decode} returns an ARGB image or throws {@link RenderException} with a
 * message key. Dimension limits are enforced via {@link SizeCheck} from the image header
 * <em>before</em> the pixel data is decoded.
 */
public final class ImageDecoder {

    /**
     * Called with the declared dimensions after the image header has been read
     * (throws to abort). The decoder already guarantees positive dimensions.
     */
    @FunctionalInterface
    public interface SizeCheck {
        void check(int width, int height) throws RenderException;
    }

    private ImageDecoder() {
    }

    public static BufferedImage decode(byte[] data, SizeCheck sizeCheck) throws RenderException {
        // Input shorter than 8 bytes is rejected before any reader is tried.
        if (data == null || data.length < 8) throw new RenderException("error.not-an-image");
        try {
            if (isWebP(data))
                return read(new WebPImageReaderSpi().createReaderInstance(null), data, sizeCheck);
            try (ImageInputStream probe = new MemoryCacheImageInputStream(new ByteArrayInputStream(data))) {
                // The probe stream serves only format detection; read opens its own stream over
                // the same bytes, and only the first matching reader is used.
                Iterator<ImageReader> readers = ImageIO.getImageReaders(probe);
                if (!readers.hasNext()) throw new RenderException("error.not-an-image");
                return read(readers.next(), data, sizeCheck);
            }
        } catch (RenderException e) {
            // Rethrown as is, so a SizeCheck rejection keeps its own message key instead of
            // becoming error.not-an-image.
            throw e;
        } catch (IOException | RuntimeException e) {
            throw new RenderException("error.not-an-image");
        }
    }

    private static BufferedImage read(ImageReader reader, byte[] data, SizeCheck sizeCheck)
            throws IOException, RenderException {
        try (ImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(data))) {
            // Forward-only is enough because only image 0 is read.
            reader.setInput(input, true, true); // forward-only, metadata ignored
            int width = reader.getWidth(0);
            int height = reader.getHeight(0);
            if (width <= 0 || height <= 0) throw new RenderException("error.not-an-image");
            // Runs after the header is read and before reader.read, so an oversized image is
            // rejected without decoding its pixels.
            sizeCheck.check(width, height);
            BufferedImage image = reader.read(0);
            if (image == null) throw new RenderException("error.not-an-image");
            return ImageProcessing.toArgb(image);
        } finally {
            // The reader is disposed on every path, including SizeCheck failures.
            reader.dispose();
        }
    }

    static boolean isWebP(byte[] data) {
        // Checks RIFF at bytes 0-3 and WEBP at bytes 8-11; bytes 4-7 are not inspected.
        return data.length >= 12 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F'
                && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P';
    }
}
