/*
 * /tomap file:<png> makes a map that shows the picture, a resized poster comes as one splatter
 * item, /tomap alone prints its usage, an animated GIF becomes an animation, and a missing file is
 * answered with the error's text.
 */
package pl.telmelor.command.sub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Objects;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.standin.StandInMapView;
import org.junit.jupiter.api.Test;

import pl.telmelor.ServerTest;
import pl.telmelor.item.MapItems;
import pl.telmelor.map.PosterMap;

/**
 * Pictures come from ServerTest's upload helper, and tomap returns the map it made.
 */
class NewCommandTest extends ServerTest {

    @Test
    void aFileBecomesAMapShowingItAndAResizedPosterOneSplatterItem() throws Exception {
        var alex = op("Alex");
        upload("logo.png", picture(128, 128));
        // tomap places the new map item in the main hand.
        int id = tomap(alex, "file:logo.png").getFirstMapId();
        assertEquals(id, MapItems.getMapId(alex.getInventory().getItemInMainHand()));
        File png = new File(folder, "shown.png");
        // The test server's map view renders what a given player sees on that map into a PNG.
        StandInMapView view = (StandInMapView) Bukkit.getMap(id);
        assertTrue(view.writePng(alex, png));
        BufferedImage shown = ImageIO.read(png);
        // Samples are taken near the left and right edges of the 128-pixel map at mid height.
        Color left = new Color(shown.getRGB(4, 64));
        Color right = new Color(shown.getRGB(123, 64));
        // The picture runs from blue on the left to red on the right.
        assertTrue(left.getBlue() > left.getRed() + 100 && right.getRed() > right.getBlue() + 100, left + " " + right);

        alex.getInventory().clear();
        // resize 3 2 means 3 columns by 2 rows, six maps in all.
        var poster = (PosterMap) tomap(alex, "file:logo.png resize 3 2");
        assertEquals(6, poster.getMapCount());
        assertEquals(3, poster.getColumns());
        // Only non-empty slots are counted, so a single entry shows the poster arrived as one
        // item.
        var items = Arrays.stream(alex.getInventory().getContents()).filter(Objects::nonNull).toList();
        assertEquals(1, items.size());
        assertTrue(plugin.mapItems().isSplatter(items.get(0)));
        // Colour codes, each a section sign and one character, are stripped before comparing the
        // display name.
        assertEquals("picture (3 x 2)", items.get(0).getItemMeta().getDisplayName().replaceAll("§.", ""));
    }

    @Test
    void usageMissingFileAndAnimatedGif() throws Exception {
        var alex = op("Alex");
        server.command(alex, "tomap");
        // tomap with no arguments answers with the usage of /maptool new, so both commands reach
        // one subcommand.
        assertTrue(alex.messages().get(0).startsWith("Usage: /maptool new <url|file:name>"));

        server.command(alex, "tomap file:missing.png");
        // The second message, since the first was the usage.
        assertEquals("Could not make the picture: the file missing.png is not in the upload folder.",
                alex.messages().get(1));

        // The GIF goes straight into upload/ through ImageIO's sequence writer: three solid 128 by
        // 128 frames.
        File gif = new File(dataFolder(), "upload/anim.gif");
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(gif)) {
            writer.setOutput(out);
            // Null stream metadata leaves the sequence settings to the writer's defaults.
            writer.prepareWriteSequence(null);
            for (Color color : new Color[] {Color.RED, Color.GREEN, Color.BLUE}) {
                BufferedImage frame = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
                var g = frame.createGraphics();
                g.setColor(color);
                g.fillRect(0, 0, 128, 128);
                g.dispose();
                writer.writeToSequence(new IIOImage(frame, null, null), null);
            }
            writer.endWriteSequence();
        }
        // Building the animation ends with an action bar message that gives the frame count.
        tomap(alex, "file:anim.gif");
        assertTrue(alex.messages().contains("[action bar] Your animated picture is ready (3 frames)."),
                String.join("\n", alex.messages()));
    }
}
