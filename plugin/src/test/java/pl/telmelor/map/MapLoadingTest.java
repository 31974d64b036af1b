/*
 * Maps outlive a restart. A new server on the same folder loads the map made by
 * /tomap and, once a player holds it, reads its picture in the background and draws it. A maps
 * file that cannot be read is renamed aside while the other files load.
 */
package pl.telmelor.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.map.MapPalette;
import org.bukkit.standin.StandInMapView;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.Test;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.ServerTest;

class MapLoadingTest extends ServerTest {

    private void restart() {
        server.stop();
        server = StandInServer.start(folder, ImageOnMapReborn.class);
        plugin = (ImageOnMapReborn) server.plugin();
    }

    @Test
    void aMapSurvivesARestartAndIsDrawnFromItsFile() throws Exception {
        // A map palette colour, so the picture needs no dithering.
        Color colour = MapPalette.getColor((byte) 30);
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        var g = image.getGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 128, 128);
        upload("green.png", image);
        int mapId = tomap(op("Alex"), "file:green.png").getFirstMapId();

        restart();
        var alex = op("Alex");
        assertEquals(1, maps(alex));
        server.command(alex, "maptool get picture");
        var view = (StandInMapView) Bukkit.getMap(mapId);
        File shown = new File(folder, "shown.png");
        assertTrue(server.await(() -> {
            try {
                return view.writePng(alex, shown) && ImageIO.read(shown).getRGB(5, 120) == colour.getRGB();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 5_000));
    }

    @Test
    void aBrokenMapsFileIsRenamedAsideAndTheRestLoad() throws Exception {
        File maps = new File(dataFolder(), "maps");
        Files.writeString(new File(maps, "00000000-0000-0000-0000-000000000001.yml").toPath(),
                "PlayerMapStore:\n- id: logo\n  type: SINGLE\n  mapID: 0\n");
        Files.writeString(new File(maps, "00000000-0000-0000-0000-000000000002.yml").toPath(), "PlayerMapStore: [oops\n");

        restart();
        assertEquals(1, plugin.mapManager().getTotalImageCount());
        String[] names = maps.list();
        Arrays.sort(names);
        assertEquals("00000000-0000-0000-0000-000000000001.yml", names[0]);
        assertTrue(names[1].startsWith("00000000-0000-0000-0000-000000000002.yml.broken-"), names[1]);
        assertEquals(2, names.length);
    }
}
