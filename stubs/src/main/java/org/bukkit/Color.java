/*
 * Stands in for the Minecraft server's API: an RGB colour, such as the tint of a map item.
 */
package org.bukkit;

public final class Color {

    public static final Color GREEN = new Color(0x008000);
    public static final Color LIME = new Color(0x00FF00);

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    public int asRGB() {
        return rgb;
    }
}
