/*
 * Stands in for the Minecraft server's API: a connected player: a human entity, a command sender
 * and a known player at once, with a client locale, game mode, chat components and maps sent to
 * the client.
 */
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.map.MapView;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {

    /** The client's language, as the client sends it (e.g. "en_us"). */
    String getLocale();

    GameMode getGameMode();

    boolean isSneaking();

    /** Renders the map for this player now and sends it. */
    void sendMap(MapView map);

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);

    Spigot spigot();

    /** Sends chat components. */
    interface Spigot {

        void sendMessage(BaseComponent... components);

        void sendMessage(ChatMessageType type, BaseComponent... components);
    }
}
