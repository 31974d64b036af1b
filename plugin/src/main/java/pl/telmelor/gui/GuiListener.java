/*
 * Routes inventory events to the chest menus. Gui.open() registers each menu here through track,
 * one per player. Every click and drag in a tracked menu is cancelled, so no item moves into or
 * out of it, and a click on one of the menu's own slots is handed to the menu's action. A menu is
 * forgotten when it closes, unless another menu has already replaced it, and when its player
 * quits. closeAll closes every menu on shutdown.
 */
package pl.telmelor.gui;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import pl.telmelor.ImageOnMapReborn;

/**
 * Keeps the open menu of each player and gives it the player's clicks.
 */
public final class GuiListener implements Listener {

    private final Map<UUID, Gui> open = new ConcurrentHashMap<>();

    /** Takes the plugin like the other listeners; the menus reach it themselves. */
    public GuiListener(ImageOnMapReborn plugin) {
    }

    /** The menu this player now has open; it replaces any earlier one. */
    public void track(Player player, Gui gui) {
        open.put(player.getUniqueId(), gui);
    }

    /** The tracked menu whose inventory is the given one, or null. */
    private Gui menu(UUID player, Object inventory) {
        Gui gui = open.get(player);
        return gui != null && gui.getInventory() == inventory ? gui : null;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Gui gui = menu(event.getWhoClicked().getUniqueId(), event.getInventory());
        if (gui == null) {
            return;
        }
        // Cancelled whichever side was clicked, so shift-clicks from the player's own inventory
        // cannot push items into the menu either.
        event.setCancelled(true);
        if (event.getClickedInventory() == gui.getInventory()) {
            gui.handleClick(event.getSlot(), event.getClick());
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (menu(event.getWhoClicked().getUniqueId(), event.getInventory()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        UUID player = event.getPlayer().getUniqueId();
        Gui gui = menu(player, event.getInventory());
        if (gui != null) {
            open.remove(player, gui);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        open.remove(event.getPlayer().getUniqueId());
    }

    /** Closes every tracked menu; the main class calls it on shutdown. */
    public void closeAll() {
        for (Gui gui : new ArrayList<>(open.values())) {
            gui.viewer.closeInventory();
        }
        open.clear();
    }
}
