/*
 * map-player-limit refuses a render past it while imageonmap.bypassmaplimit lets it
 * through, and of several imageonmap.maplimit.<n> permissions the highest is the player's limit.
 */
package pl.telmelor.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

import pl.telmelor.ServerTest;

class LimitsTest extends ServerTest {

    /**
     * Sets a cap of 10 maps per player and a render cooldown of 0 seconds.
     */
    @Override
    protected String config() {
        return "map-player-limit: 10\nrender-cooldown-seconds: 0\n";
    }

    /**
     * Grants file references before the player joins and uploads the 128 by 128 logo that they
     * point to.
     */
    private StandInPlayer player(String name) throws Exception {
        server.permission(name, "imageonmap.localfiles", true);
        upload("logo.png", picture(128, 128));
        return server.join(name);
    }

    /**
     * Waits up to 20 seconds for the refusal line and prints every chat line on failure.
     */
    private void refused(StandInPlayer player, String arguments, String reason) {
        server.command(player, "tomap " + arguments);
        String line = "Could not make the picture: " + reason;
        assertTrue(server.await(() -> player.messages().contains(line), 20_000), String.join("\n", player.messages()));
    }

    @Test
    void theConfigLimitRefusesARenderAndTheBypassPassesIt() throws Exception {
        var steve = player("Steve");
        // 4 by 3 is 12 maps, over the cap of 10, and nothing is kept.
        refused(steve, "file:logo.png resize 4 3", "you have reached your limit of 10 maps.");
        assertEquals(0, maps(steve));
        server.permission("Steve", "imageonmap.bypassmaplimit", true);
        assertEquals(12, tomap(steve, "file:logo.png resize 4 3").getMapCount());
    }

    @Test
    void theHighestMapLimitPermissionCounts() throws Exception {
        server.permission("Steve", "imageonmap.maplimit.3", true);
        server.permission("Steve", "imageonmap.maplimit.7", true);
        var steve = player("Steve");
        tomap(steve, "file:logo.png resize 3 2");
        // The higher permission gives a cap of 7. With 6 maps in use, 2 more would make 8, so the
        // message reports 6 of 7, and the count stays at the one image already made.
        refused(steve, "file:logo.png resize 2 1", "you have reached your map limit (6 of 7).");
        assertEquals(1, maps(steve));
    }
}
