/*
 * An animated GIF made with /tomap plays on the map a player holds: the canvas the server
 * shows the player turns from one frame's colour to the next. New pixels set while a file read
 * still waits for a loader thread are not overwritten by that read.
 */
package pl.telmelor.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.map.MapPalette;
import org.bukkit.standin.StandInMapView;
import org.junit.jupiter.api.Test;

import pl.telmelor.ServerTest;

class AnimationPlayerTest extends ServerTest {

    @Test
    void theHeldAnimationChangesFrames() throws Exception {
        // Map palette colours, so the picture needs no dithering; 100 ms a frame.
        Set<Integer> colours = Set.of(MapPalette.getColor((byte) 18).getRGB(), MapPalette.getColor((byte) 50).getRGB());
        // The first GIF writer ImageIO offers; the JDK ships one, so next() finds a writer.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        // The file goes into the upload folder of the plug-in's data folder, which is where the
        // "file:blink.gif" source below is read from.
        try (ImageOutputStream out = ImageIO.createImageOutputStream(new File(dataFolder(), "upload/blink.gif"))) {
            writer.setOutput(out);
            // Starts a multi-image GIF with default stream metadata; each writeToSequence call
            // then appends one frame, and endWriteSequence closes the sequence.
            writer.prepareWriteSequence(null);
            // The iteration order of Set.of is unspecified, but the test only needs both colours
            // to appear, so the order of the frames does not matter.
            for (int rgb : colours) {
                // 128 by 128 is one map's canvas, so the picture fills a single map without
                // scaling.
                BufferedImage frame = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
                var g = frame.getGraphics();
                g.setColor(new Color(rgb));
                g.fillRect(0, 0, 128, 128);
                writer.writeToSequence(new IIOImage(frame, null, null), null);
            }
            writer.endWriteSequence();
        }
        var alex = op("Alex");
        // The cast gives access to writePng, which draws what the given player would see on this
        // map.
        var view = (StandInMapView) Bukkit.getMap(tomap(alex, "file:blink.gif").getFirstMapId());
        File shown = new File(folder, "shown.png");
        // One entry per poll, holding the centre colour shown, or 0 when writePng reported nothing
        // to draw.
        Set<Integer> seen = new HashSet<>();
        // Polls until both frame colours have been seen, which proves the canvas changed at least
        // once within the 5000 time limit. On failure, the message lists every colour that was
        // seen.
        assertTrue(server.await(() -> {
            try {
                // Each frame is filled uniformly, so the centre pixel stands for the whole canvas.
                seen.add(view.writePng(alex, shown) ? ImageIO.read(shown).getRGB(64, 64) : 0);
            } catch (IOException e) {
                // The lambda cannot throw a checked exception, so the read error is wrapped.
                throw new UncheckedIOException(e);
            }
            return seen.containsAll(colours);
        }, 5_000), "shown: " + seen);
    }

    @Test
    void newPixelsWinOverALoadStillQueued() throws Exception {
        upload("old.png", picture(128, 128));
        var alex = op("Alex");
        int id = tomap(alex, "file:old.png").getFirstMapId();
        RendererManager manager = plugin.rendererManager();
        // Both loader threads wait, so the next file read stays in the pool's queue.
        Field field = RendererManager.class.getDeclaredField("loader");
        field.setAccessible(true);
        // The cast gives the pool's task counts, which the wait below relies on.
        ThreadPoolExecutor loader = (ThreadPoolExecutor) field.get(manager);
        CountDownLatch busy = new CountDownLatch(1);
        // Each task blocks on the latch until countDown, so the workers stay occupied.
        for (int i = 0; i < 2; i++) {
            loader.execute(() -> {
                try {
                    busy.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        // Dropping the renderer lets ensure install a fresh one, whose read of old.png queues
        // behind the blocked tasks.
        manager.uninstall(id);
        manager.ensure(Bukkit.getMap(id));
        byte[] pixels = new byte[128 * 128];
        Arrays.fill(pixels, (byte) 18);
        // A solid colour 18 is set while that read is still only queued.
        manager.setPixels(id, pixels);
        // Frees the workers; the queued read of old.png runs only now, after setPixels.
        busy.countDown();
        // Equal counts mean every submitted task, the late file read included, has finished.
        assertTrue(server.await(() -> loader.getCompletedTaskCount() == loader.getTaskCount(), 5_000));
        // Two ticks give the renderer time to draw the current pixels onto the canvas.
        server.tick(2);
        File shown = new File(folder, "shown.png");
        assertTrue(((StandInMapView) Bukkit.getMap(id)).writePng(alex, shown));
        // Colour 18 at the centre shows that the late read did not overwrite the newer pixels.
        assertEquals(MapPalette.getColor((byte) 18).getRGB(), ImageIO.read(shown).getRGB(64, 64));
    }
}
