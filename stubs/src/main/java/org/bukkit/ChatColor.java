/*
 * Stands in for the Minecraft server's API: the game's legacy chat colour and format codes, each
 * written as the section sign followed by its code character.
 */
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'),
    GOLD('6'), GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'),
    LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'),
    MAGIC('k'), BOLD('l'), STRIKETHROUGH('m'), UNDERLINE('n'), ITALIC('o'), RESET('r');

    /** Every code character, including x that starts a hex colour. */
    private static final String CODES = "0123456789abcdefklmnorx";
    private static final Pattern CODE = Pattern.compile("(?i)\u00a7[" + CODES + "]");

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }

    public static String stripColor(String text) {
        return text == null ? null : CODE.matcher(text).replaceAll("");
    }

    /** Turns {@code alt} followed by a code character (e.g. {@code &a}) into a colour code. */
    public static String translateAlternateColorCodes(char alt, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i + 1 < chars.length; i++) {
            char next = Character.toLowerCase(chars[i + 1]);
            if (chars[i] == alt && CODES.indexOf(next) >= 0) {
                chars[i] = '\u00a7';
                chars[i + 1] = next;
            }
        }
        return new String(chars);
    }
}
