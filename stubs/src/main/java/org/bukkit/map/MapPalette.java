/*
 * Stands in for the Minecraft server's API: the map colour palette as the game defines it. Each
 * base colour comes in four shades, its RGB times 180, 220, 255 and 135 out of 255; colour byte
 * 4 * base + shade. Base 0 is transparent. matchColor picks the nearest opaque entry.
 */
package org.bukkit.map;

import java.awt.Color;

public final class MapPalette {

    /** The game's base map colours, by base index. */
    private static final int[] BASE = {
        0x000000, 0x7FB238, 0xF7E9A3, 0xC7C7C7, 0xFF0000, 0xA0A0FF, 0xA7A7A7, 0x007C00, 0xFFFFFF,
        0xA4A8B8, 0x976D4D, 0x707070, 0x4040FF, 0x8F7748, 0xFFFCF5, 0xD87F33, 0xB24CD8, 0x6699D8,
        0xE5E533, 0x7FCC19, 0xF27FA5, 0x4C4C4C, 0x999999, 0x4C7F99, 0x7F3FB2, 0x334CB2, 0x664C33,
        0x667F33, 0x993333, 0x191919, 0xFAEE4D, 0x5CDBD5, 0x4A80FF, 0x00D93A, 0x815631, 0x700200,
        0xD1B1A1, 0x9F5224, 0x95576C, 0x706C8A, 0xBA8524, 0x677535, 0xA04D4E, 0x392923, 0x876B62,
        0x575C5C, 0x7A4958, 0x4C3E5C, 0x4C3223, 0x4C522A, 0x8E3C2E, 0x251610, 0xBD3031, 0x943F61,
        0x5C191D, 0x167E86, 0x3A8E8C, 0x562C3E, 0x14B485, 0x646464, 0xD8AF93, 0x7FA796,
    };

    private static final int[] SHADES = {180, 220, 255, 135};

    /** Packed RGB of every colour byte. */
    private static final int[] RGB = new int[BASE.length * 4];

    static {
        for (int i = 0; i < RGB.length; i++) {
            int base = BASE[i / 4];
            int shade = SHADES[i % 4];
            RGB[i] = ((base >> 16 & 0xFF) * shade / 255) << 16 | ((base >> 8 & 0xFF) * shade / 255) << 8
                    | (base & 0xFF) * shade / 255;
        }
    }

    private MapPalette() {
    }

    /** The colour of a colour byte; transparent for the first four. */
    public static Color getColor(byte color) {
        int index = color & 0xFF;
        if (index >= RGB.length) {
            throw new IndexOutOfBoundsException("No map colour " + index);
        }
        return index < 4 ? new Color(0, 0, 0, 0) : new Color(RGB[index]);
    }

    /** The nearest colour byte; transparent below half opacity. */
    public static byte matchColor(Color color) {
        return color.getAlpha() < 128 ? 0 : matchColor(color.getRed(), color.getGreen(), color.getBlue());
    }

    /** The opaque colour byte nearest to the RGB, by the red-mean weighted distance. */
    public static byte matchColor(int r, int g, int b) {
        int best = 4;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 4; i < RGB.length; i++) {
            int red = RGB[i] >> 16 & 0xFF;
            int dr = r - red;
            int dg = g - (RGB[i] >> 8 & 0xFF);
            int db = b - (RGB[i] & 0xFF);
            int mean = (r + red) / 2;
            long distance = (512L + mean) * dr * dr + 1024L * dg * dg + (767L - mean) * db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return (byte) best;
    }
}
