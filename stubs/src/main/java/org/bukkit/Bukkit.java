/*
 * Stands in for the Minecraft server's API: the static entry point of the server. Every call is
 * handed to the running stand-in server.
 */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.standin.StandInServer;

public final class Bukkit {

    private Bukkit() {
    }

    private static StandInServer server() {
        return StandInServer.current();
    }

    public static String getName() {
        return "StandIn";
    }

    public static String getBukkitVersion() {
        return "1.20.4-R0.1-SNAPSHOT";
    }

    public static BukkitScheduler getScheduler() {
        return server().getScheduler();
    }

    public static boolean isPrimaryThread() {
        return server().isPrimaryThread();
    }

    public static PluginManager getPluginManager() {
        return server();
    }

    public static CommandSender getConsoleSender() {
        return server().console();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server().getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return server().getPlayer(id);
    }

    public static Player getPlayerExact(String name) {
        return server().player(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server().getOfflinePlayer(id, null);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return server().getOfflinePlayer(null, name);
    }

    public static List<World> getWorlds() {
        // Only one world in this stub, whereas Bukkit lists every loaded world.
        return List.of(server().world());
    }

    /**
     * The world argument is ignored in this stub, while Bukkit creates the new map for the given
     * world.
     */
    public static MapView createMap(World world) {
        return server().createMap();
    }

    public static MapView getMap(int id) {
        return server().getMap(id);
    }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return server().createInventory(holder, size, title);
    }

    public static List<Entity> selectEntities(CommandSender sender, String selector) {
        return server().selectEntities(sender, selector);
    }
}
