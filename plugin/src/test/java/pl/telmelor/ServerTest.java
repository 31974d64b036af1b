/*
 * Base of the tests that run the plug-in on the stand-in server as the server itself would: each
 * test gets a fresh server folder (update checks off, nothing else changed), the plug-in enabled
 * there, a way to put pictures into upload/ and to make maps with /tomap, and a stop afterwards.
 */
package pl.telmelor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.bukkit.standin.StandInPlayer;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import pl.telmelor.map.ImageMap;

public abstract class ServerTest {

    @TempDir
    protected File folder;
    protected StandInServer server;
    protected ImageOnMapReborn plugin;

    /** Extra config.yml lines a test class starts with. */
    protected String config() {
        return "";
    }

    @BeforeEach
    void startServer() throws IOException {
        File data = dataFolder();
        assertTrue(data.mkdirs());
        Files.writeString(new File(data, "config.yml").toPath(), "check-for-updates: false\n" + config());
        server = StandInServer.start(folder, ImageOnMapReborn.class);
        plugin = (ImageOnMapReborn) server.plugin();
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    protected File dataFolder() {
        return new File(folder, "plugins/ImageOnMapReborn");
    }

    /** A gradient picture of that size, so every map of a poster differs. */
    protected static BufferedImage picture(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int x = 0; x < width; x++) {
            g.setColor(new Color(x * 255 / width, 80, 255 - x * 255 / width));
            g.drawLine(x, 0, x, height);
        }
        g.dispose();
        return image;
    }

    /** Writes the picture as a PNG into the upload folder, for /tomap file:name. */
    protected File upload(String name, BufferedImage image) throws IOException {
        File file = new File(dataFolder(), "upload/" + name);
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        return file;
    }

    /** An operator (so local files and no cooldown) who has joined. */
    protected StandInPlayer op(String name) {
        server.op(name, true);
        return server.join(name);
    }

    /** Runs /tomap with these arguments and waits until the player owns one more map. */
    protected ImageMap tomap(StandInPlayer player, String arguments) {
        int before = maps(player);
        server.command(player, "tomap " + arguments);
        assertTrue(server.await(() -> maps(player) > before, 20_000), "no map made: " + player.messages());
        server.tick(2);
        var maps = plugin.mapManager().getMaps(player.getUniqueId());
        return maps.get(maps.size() - 1);
    }

    protected int maps(StandInPlayer player) {
        return plugin.mapManager().getMaps(player.getUniqueId()).size();
    }
}
