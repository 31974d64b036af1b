/*
 * The /maptool commands on a player's maps, as the router runs them: list, get with its
 * overflow queue and getremaining, give, rename, update and delete.
 */
package pl.telmelor.command.sub;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.standin.StandInSender;
import org.junit.jupiter.api.Test;

import pl.telmelor.ServerTest;
import pl.telmelor.item.MapItems;

/**
 * Each test joins players on the test server from ServerTest and runs commands through the router,
 * as a player typing them would.
 */
class MapCommandsTest extends ServerTest {

    /**
     * The newest message the sender received; this throws if nothing was received.
     */
    private static String last(StandInSender sender) {
        List<String> lines = sender.messages();
        return lines.get(lines.size() - 1);
    }

    /**
     * Checks every inventory slot, empty ones included, for a map item whose id matches.
     */
    private boolean holds(org.bukkit.entity.Player player, int mapId) {
        return Arrays.stream(player.getInventory().getContents()).anyMatch(item -> MapItems.getMapId(item) == mapId);
    }

    @Test
    void listShowsClickableIdsToAPlayerAndALineAMapToTheConsole() throws Exception {
        var alex = op("Alex");
        upload("logo.png", picture(128, 128));
        tomap(alex, "file:logo.png");
        tomap(alex, "file:logo.png resize 2 1");
        server.command(alex, "maptool list");
        // A player gets every id on one line, each followed in brackets by the get command it runs
        // when clicked. Ids are quoted so that names with spaces survive ArgParser.
        assertEquals(List.of("2 maps:", "picture [/maptool get \"picture\"], picture-1 [/maptool get \"picture-1\"]"),
                alex.messages().subList(alex.messages().size() - 2, alex.messages().size()));
        server.console().clearMessages();
        server.command(server.console(), "maptool list Alex");
        // The console gets one line per map: the id, the name and the grid size in maps.
        assertEquals(List.of("2 maps:", "picture - picture (1 × 1)", "picture-1 - picture (2 × 1)"),
                server.console().messages());
    }

    @Test
    void getQueuesWhatDoesNotFitAndGetRemainingHandsItOverAsRoomAllows() throws Exception {
        var alex = op("Alex");
        upload("logo.png", picture(128, 128));
        // A second picture from the same file gets the next free id, picture-1.
        int first = tomap(alex, "file:logo.png").getFirstMapId();
        int second = tomap(alex, "file:logo.png").getFirstMapId();
        // Emptied so that the first get lands in slot 0.
        alex.getInventory().clear();
        server.command(alex, "maptool get picture");
        assertEquals(first, MapItems.getMapId(alex.getInventory().getItem(0)));

        // All 36 storage slots are filled with full paper stacks so that no map item fits.
        for (int slot = 0; slot < 36; slot++) {
            alex.getInventory().setItem(slot, new ItemStack(Material.PAPER, 64));
        }
        // Both items are queued; the answer to the second get points to getremaining.
        server.command(alex, "maptool get picture");
        server.command(alex, "maptool get picture-1");
        assertEquals("Your inventory is full. Use /maptool getremaining to get the rest.", last(alex));
        server.command(alex, "maptool getremaining");
        // With still no room, getremaining hands nothing over and only asks for space.
        assertEquals("Your inventory is full. Make some room and try again.", last(alex));

        // One freed slot takes the first queued map, in queue order, and the answer says one item
        // is still waiting.
        alex.getInventory().setItem(7, null);
        server.command(alex, "maptool getremaining");
        assertEquals("1 map item is still waiting. Make room and use /maptool getremaining again.", last(alex));
        assertEquals(first, MapItems.getMapId(alex.getInventory().getItem(7)));
        // A second freed slot takes the last item and empties the queue.
        alex.getInventory().setItem(8, null);
        server.command(alex, "maptool getremaining");
        assertEquals("You got all your map items.", last(alex));
        assertEquals(second, MapItems.getMapId(alex.getInventory().getItem(8)));
    }

    @Test
    void giveHandsTheMapToANamedPlayerAndToASelectorsPlayers() throws Exception {
        var alex = op("Alex");
        var steve = server.join("Steve");
        upload("logo.png", picture(128, 128));
        int id = tomap(alex, "file:logo.png").getFirstMapId();
        alex.getInventory().clear();
        // givemap is an alias that reaches the same give subcommand.
        server.command(alex, "givemap Steve picture");
        assertEquals("Gave picture to Steve.", last(alex));
        assertTrue(holds(steve, id));
        steve.getInventory().clear();
        // @a matches every online player, so both get the map. The two answers are sorted because
        // their order is not fixed here.
        server.command(alex, "maptool give @a picture");
        assertEquals(List.of("Gave picture to Alex.", "Gave picture to Steve."),
                alex.messages().subList(alex.messages().size() - 2, alex.messages().size()).stream().sorted().toList());
        assertTrue(holds(steve, id) && holds(alex, id));
    }

    @Test
    void renameCleansTheNameAndKeepsIdsUnique() throws Exception {
        var alex = op("Alex");
        upload("logo.png", picture(128, 128));
        tomap(alex, "file:logo.png");
        tomap(alex, "file:logo.png");
        // Doubled spaces and the quotes are dropped, so both the name and the id become Sunset
        // Sky.
        server.command(alex, "maptool rename picture  Sunset  \"Sky\"");
        assertEquals("Map renamed to Sunset Sky (id: Sunset Sky).", last(alex));
        // The same name again keeps the name but gets the id Sunset Sky-1, since ids must stay
        // unique per player.
        server.command(alex, "maptool rename picture-1 Sunset Sky");
        assertEquals("Map renamed to Sunset Sky (id: Sunset Sky-1).", last(alex));
        assertEquals("Sunset Sky-1", plugin.mapManager().findMap(alex.getUniqueId(), "Sunset Sky-1").getId());
    }

    @Test
    void updateRedrawsTheSameMapsFromTheNewPicture() throws Exception {
        var alex = op("Alex");
        upload("logo.png", picture(256, 128));
        var map = tomap(alex, "file:logo.png");
        int[] ids = map.getMapIds();
        // Tiles are saved as images/map<id>.png in the data folder. Saving is not immediate, so
        // the test polls for the file.
        File tile = new File(dataFolder(), "images/map" + ids[0] + ".png");
        assertTrue(server.await(tile::isFile, 10_000));
        byte[] before = Files.readAllBytes(tile.toPath());
        // A picture of another size and shape, so the redrawn tile's bytes differ from before.
        upload("other.png", picture(64, 200));
        server.command(alex, "maptool update picture file:other.png");
        // Completion is reported on the action bar, which the test sender records with an [action
        // bar] prefix.
        assertTrue(server.await(() -> alex.messages().contains("[action bar] The picture was updated."), 20_000),
                String.join("\n", alex.messages()));
        // The tile may still be written after the message arrives. A failed read counts as not
        // changed yet, and polling goes on.
        assertTrue(server.await(() -> {
            try {
                return !Arrays.equals(before, Files.readAllBytes(tile.toPath()));
            } catch (Exception e) {
                return false;
            }
        }, 10_000));
        // update redraws into the same map ids rather than taking new ones, and it adds no second
        // map.
        assertArrayEquals(ids, plugin.mapManager().findMap(alex.getUniqueId(), "picture").getMapIds());
        assertEquals(1, maps(alex));
    }

    @Test
    void deleteAsksWithAClickableConfirmThenRemovesTheMapItsFilesAndCopies() throws Exception {
        var alex = op("Alex");
        upload("logo.png", picture(128, 128));
        int id = tomap(alex, "file:logo.png").getFirstMapId();
        File tile = new File(dataFolder(), "images/map" + id + ".png");
        assertTrue(server.await(tile::isFile, 10_000));
        server.command(alex, "maptool delete picture");
        String prompt = last(alex);
        // Without --confirm, delete only asks. The prompt ends with the command that the click
        // would run.
        assertTrue(prompt.startsWith("Delete picture (id: picture)?") && prompt.endsWith("[/maptool delete \"picture\" --confirm]"), prompt);
        assertEquals(1, maps(alex));

        // Cuts the command out from between the last bracket pair and runs it, as a click would.
        server.command(alex, prompt.substring(prompt.lastIndexOf('[') + 1, prompt.length() - 1));
        assertEquals("Map deleted.", last(alex));
        assertEquals(0, maps(alex));
        assertFalse(holds(alex, id));
        // The tile file is removed after the reply, so the test polls until it is gone.
        assertTrue(server.await(() -> !tile.exists(), 10_000));
    }
}
