/*
 * Stands in for a map of the Minecraft server. Rendering it for a player has each renderer draw on
 * its canvas (its own per player if contextual, else one shared), and lays the canvases over one
 * another in order, transparent pixels letting the lower ones through. What each player was last
 * shown, and the last render, can be written as PNG through the map palette.
 */
package org.bukkit.standin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public final class StandInMapView implements MapView {

    private static final int SIZE = 128;

    private static final class Canvas implements MapCanvas {
        private final byte[] pixels = new byte[SIZE * SIZE];

        @Override
        public void setPixel(int x, int y, byte color) {
            if (x >= 0 && x < SIZE && y >= 0 && y < SIZE) {
                pixels[y * SIZE + x] = color;
            }
        }
    }

    private final int id;
    private final List<MapRenderer> renderers = new CopyOnWriteArrayList<>();
    /** Canvases of each renderer, by player id (null for the shared one). */
    private final Map<MapRenderer, Map<UUID, Canvas>> canvases = new ConcurrentHashMap<>();
    private final Map<UUID, byte[]> shown = new ConcurrentHashMap<>();
    private volatile byte[] last;

    StandInMapView(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public List<MapRenderer> getRenderers() {
        return new ArrayList<>(renderers);
    }

    @Override
    public void addRenderer(MapRenderer renderer) {
        renderers.add(renderer);
    }

    @Override
    public boolean removeRenderer(MapRenderer renderer) {
        canvases.remove(renderer);
        return renderers.remove(renderer);
    }

    /** Renders the map for the player, as the server does when the player sees it. */
    void render(Player player) {
        byte[] pixels = new byte[SIZE * SIZE];
        for (MapRenderer renderer : renderers) {
            Canvas canvas = canvases.computeIfAbsent(renderer, key -> new HashMap<>())
                    .computeIfAbsent(renderer.isContextual() ? player.getUniqueId() : null, key -> new Canvas());
            renderer.render(this, canvas, player);
            for (int i = 0; i < pixels.length; i++) {
                if (canvas.pixels[i] != 0) {
                    pixels[i] = canvas.pixels[i];
                }
            }
        }
        shown.put(player.getUniqueId(), pixels);
        last = pixels;
    }

    /** Writes what the player was last shown (the last render for null) as a PNG; false when never rendered. */
    public boolean writePng(Player player, File file) throws IOException {
        byte[] pixels = player == null ? last : shown.get(player.getUniqueId());
        if (pixels == null) {
            return false;
        }
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < pixels.length; i++) {
            image.setRGB(i % SIZE, i / SIZE, MapPalette.getColor(pixels[i]).getRGB());
        }
        return ImageIO.write(image, "png", file);
    }
}
