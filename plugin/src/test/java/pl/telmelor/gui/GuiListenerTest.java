/*
 * /maps opens the chest menu of a player's maps; a left click gives a map, a right click opens
 * its detail screen, where rename asks in chat (cancel words cancel) and delete asks for a
 * confirmation, then returns to the list. GuiListener hands each click to the menu's action and
 * cancels it, so no item moves into or out of a menu.
 */
package pl.telmelor.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

import pl.telmelor.ServerTest;
import pl.telmelor.item.MapItems;

class GuiListenerTest extends ServerTest {

    @Test
    void browseGiveRenameAndDelete() throws Exception {
        var alex = op("Alex");
        upload("a.png", picture(128, 128));
        var map = tomap(alex, "file:a.png");
        var inventory = alex.getInventory();
        inventory.clear();
        server.command(alex, "maps");
        assertEquals("My maps (1)", alex.getOpenInventory().getTitle());

        alex.click(0, ClickType.LEFT);
        assertEquals(map.getFirstMapId(), MapItems.getMapId(inventory.getItem(0)));
        // The click was cancelled: the icon stays, nothing on the cursor; a shift click from below
        // moves nothing into the menu.
        assertNull(alex.getOpenInventory().getCursor());
        assertEquals(Material.FILLED_MAP, alex.getOpenInventory().getTopInventory().getItem(0).getType());
        alex.click(54 + 27, ClickType.SHIFT_LEFT);
        assertEquals(map.getFirstMapId(), MapItems.getMapId(inventory.getItem(0)));
        assertNull(alex.getOpenInventory().getTopInventory().getItem(1));

        alex.click(0, ClickType.RIGHT);
        assertEquals("Map: picture", alex.getOpenInventory().getTitle());
        alex.click(47, ClickType.LEFT);
        assertNull(alex.getOpenInventory());
        answer(alex, "Sunset");
        assertEquals("Map: Sunset", alex.getOpenInventory().getTitle());
        alex.click(47, ClickType.LEFT);
        answer(alex, "cancel");
        assertEquals("Sunset", map.getName());
        assertTrue(alex.messages().contains("Renaming cancelled."), alex.messages().toString());
        assertTrue(alex.messages().stream().noneMatch(line -> line.startsWith("<Alex>")), "an answer went to chat");

        alex.click(48, ClickType.LEFT);
        assertEquals("Delete Sunset?", alex.getOpenInventory().getTitle());
        alex.click(27, ClickType.LEFT);
        assertEquals("My maps (0)", alex.getOpenInventory().getTitle());
        assertEquals(0, maps(alex));
        assertNull(inventory.getItem(0));
    }

    /** Chats the line and waits until the menu is back. */
    private void answer(StandInPlayer player, String line) {
        player.chat(line);
        assertTrue(server.await(() -> player.getOpenInventory() != null, 5_000), player.messages().toString());
    }
}
