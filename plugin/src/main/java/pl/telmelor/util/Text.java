/*
 * Small text helpers: `color` turns & colour codes into the server's colour codes, `quote` wraps a
 * map id in double quotes so that ArgParser reads it back as one plain token, and `actionBar`
 * shows already coloured text above a player's hotbar.
 */
package pl.telmelor.util;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public final class Text {

    private Text() {
    }

    /** Translates {@code &} colour codes, e.g. "&aDone" into green "Done". */
    public static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * ArgParser has no escape character, so quoting is all it takes: inside the quotes, spaces
     * and colons stay part of the one token.
     */
    public static String quote(String value) {
        return "\"" + value + "\"";
    }

    public static void actionBar(Player player, String text) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(text));
    }
}
