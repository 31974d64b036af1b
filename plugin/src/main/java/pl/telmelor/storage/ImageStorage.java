/*
 * Reads and writes the picture files of the maps in the images/ folder: map<id>.png holds a map's
 * still picture, map<id>.anim its animation, and map<first>-<last>.png the whole picture of a
 * render when save-full-image is on. A still picture missing here is looked up in the older
 * plugin's images folder. Every write goes through a temporary file, so a reader on another
 * thread never sees half a file.
 *
 * The .anim format, all numbers big-endian: the magic "IOMA", a format byte (1), the frame count
 * and the count of distinct frames as ints, then each distinct frame's 16384 bytes, then per frame
 * its delay in ms and the index of its data among the distinct frames, both ints.
 */
package pl.telmelor.storage;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import pl.telmelor.image.Animation;
import pl.telmelor.image.MapColors;

/**
 * The picture files of the maps, one folder, plus the older plugin's folder to read from.
 */
public final class ImageStorage {

    private static final int FRAME_BYTES = MapColors.PIXELS;
    private static final int ANIMATION_MAGIC = 0x494F4D41; // "IOMA"
    private static final int ANIMATION_FORMAT = 1;
    /** Magic, format byte and the two counts. */
    private static final int ANIMATION_HEADER = 4 + 1 + 4 + 4;

    private final File imagesDir;
    /** Set on the main thread, read by the loader threads. */
    private volatile File legacyImagesDir;

    public ImageStorage(File imagesDir) {
        this.imagesDir = imagesDir;
    }

    /** Where {@link #read} looks when this folder has no picture for a map. */
    public void setLegacyImagesDir(File legacyImagesDir) {
        this.legacyImagesDir = legacyImagesDir;
    }

    public File fileFor(int mapId) {
        return new File(imagesDir, "map" + mapId + ".png");
    }

    /** The whole picture of a render, named by its first and last map id. */
    public File fullImageFile(int firstMapId, int lastMapId) {
        return new File(imagesDir, "map" + firstMapId + "-" + lastMapId + ".png");
    }

    private File animationFile(int mapId) {
        return new File(imagesDir, "map" + mapId + ".anim");
    }

    /** Writes the picture as PNG. */
    public void write(File file, BufferedImage image) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "png", png)) {
            throw new IOException("No PNG writer for " + file.getName());
        }
        MapStorage.writeAtomic(file, png.toByteArray());
    }

    /**
     * The map's still picture, from this folder or else the older plugin's, or null when neither
     * has it.
     *
     * @throws IOException when the file exists but cannot be read as a picture
     */
    public BufferedImage read(int mapId) throws IOException {
        File file = fileFor(mapId);
        File legacy = legacyImagesDir;
        if (!file.isFile() && legacy != null) {
            file = new File(legacy, file.getName());
        }
        if (!file.isFile()) {
            return null;
        }
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new IOException(file + " is not a picture");
        }
        return image;
    }

    public void writeAnimation(int mapId, Animation animation) throws IOException {
        // Equal frames, by content, are stored once; ByteBuffer compares and hashes the content.
        Map<ByteBuffer, Integer> indexes = new HashMap<>();
        List<byte[]> distinct = new ArrayList<>();
        int[] frameIndexes = new int[animation.frameCount()];
        for (int i = 0; i < frameIndexes.length; i++) {
            byte[] frame = animation.frame(i);
            Integer index = indexes.get(ByteBuffer.wrap(frame));
            if (index == null) {
                index = distinct.size();
                indexes.put(ByteBuffer.wrap(frame), index);
                distinct.add(frame);
            }
            frameIndexes[i] = index;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream(ANIMATION_HEADER
                + distinct.size() * FRAME_BYTES + frameIndexes.length * 8);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(ANIMATION_MAGIC);
        out.writeByte(ANIMATION_FORMAT);
        out.writeInt(frameIndexes.length);
        out.writeInt(distinct.size());
        for (byte[] frame : distinct) {
            out.write(frame);
        }
        for (int i = 0; i < frameIndexes.length; i++) {
            out.writeInt(animation.delay(i));
            out.writeInt(frameIndexes[i]);
        }
        out.flush();
        MapStorage.writeAtomic(animationFile(mapId), bytes.toByteArray());
    }

    /**
     * The map's animation, or null when it has none.
     *
     * @throws IOException when the file cannot be read or is damaged
     */
    public Animation readAnimation(int mapId) throws IOException {
        File file = animationFile(mapId);
        try (SeekableByteChannel channel = Files.newByteChannel(file.toPath())) {
            // The length of the file opened, even if a new one replaces it meanwhile.
            long length = channel.size();
            DataInputStream in = new DataInputStream(new BufferedInputStream(Channels.newInputStream(channel)));
            if (in.readInt() != ANIMATION_MAGIC || in.readUnsignedByte() != ANIMATION_FORMAT) {
                throw new IOException(file.getName() + " is not an animation file");
            }
            int frameCount = in.readInt();
            int distinctCount = in.readInt();
            // The counts must account for the file's exact length, which also keeps a damaged
            // count from allocating huge arrays.
            if (frameCount < 1 || distinctCount < 1 || distinctCount > frameCount
                    || length != ANIMATION_HEADER + (long) distinctCount * FRAME_BYTES + frameCount * 8L) {
                throw new IOException(file.getName() + " is damaged (" + frameCount + " frames, "
                        + distinctCount + " distinct, " + length + " bytes)");
            }
            byte[][] distinct = new byte[distinctCount][];
            for (int i = 0; i < distinctCount; i++) {
                distinct[i] = new byte[FRAME_BYTES];
                in.readFully(distinct[i]);
            }
            byte[][] frames = new byte[frameCount][];
            int[] delays = new int[frameCount];
            for (int i = 0; i < frameCount; i++) {
                delays[i] = in.readInt();
                int index = in.readInt();
                if (index < 0 || index >= distinctCount) {
                    throw new IOException(file.getName() + " is damaged (frame " + i + " points to "
                            + index + ")");
                }
                // Repeated frames share one array, as Animation expects.
                frames[i] = distinct[index];
            }
            return new Animation(frames, delays);
        } catch (NoSuchFileException e) {
            return null;
        }
    }

    public void deleteAnimation(int mapId) throws IOException {
        Files.deleteIfExists(animationFile(mapId).toPath());
    }

    /** Deletes the map's picture and animation; the older plugin's folder is left alone. */
    public void delete(int mapId) throws IOException {
        Files.deleteIfExists(fileFor(mapId).toPath());
        deleteAnimation(mapId);
    }

    public void deleteFullImage(int firstMapId, int lastMapId) throws IOException {
        Files.deleteIfExists(fullImageFile(firstMapId, lastMapId).toPath());
    }
}
