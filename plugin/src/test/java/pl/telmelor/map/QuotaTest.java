/*
 * Quota: the order of check's caps (server, images, config player cap, permission map cap) with
 * their exact boundaries and message arguments, 0 or empty meaning no cap, and what of and
 * mapsLeft make of bypasses and of usage over a cap.
 */
package pl.telmelor.map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.util.OptionalInt;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import pl.telmelor.config.PluginConfig;
import pl.telmelor.image.RenderException;

class QuotaTest {

    /**
     * Runs check with the new render's map count, the player's maps, the player's images and the
     * server's maps. It expects a RenderException with this key and these arguments.
     */
    private static void fails(Quota quota, String key, Object[] args, int maps, int playerMaps, int images, int serverMaps) {
        RenderException ex = assertThrows(RenderException.class, () -> quota.check(maps, playerMaps, images, serverMaps));
        assertEquals(key, ex.getKey());
        assertArrayEquals(args, ex.getArgs());
    }

    @Test
    void checkReportsTheFirstCapExceededInOrder() {
        // The caps are 10 server maps, 5 player maps from config, and 4 maps and 2 images from
        // permissions.
        Quota quota = new Quota(10, 5, OptionalInt.of(4), OptionalInt.of(2));
        // 1 + 9 = 10 server maps is still allowed.
        assertDoesNotThrow(() -> quota.check(1, 3, 1, 9));
        fails(quota, "error.limit-server-maps", new Object[0], 1, 9, 9, 10);
        // Player maps of 9 would break both map caps, but the images, already at their cap of 2,
        // are reported first.
        fails(quota, "error.limit-permission-images", new Object[] {2, 2}, 1, 9, 2, 0);
        fails(quota, "error.limit-player-maps", new Object[] {5}, 2, 4, 0, 0);
        // 1 + 4 = 5 fits the config cap of 5 but exceeds the permission cap of 4.
        fails(quota, "error.limit-permission-maps", new Object[] {4, 4}, 1, 4, 0, 0);
        // Adding the two MAX_VALUE counts would wrap an int to a negative sum, yet the server cap
        // still fails.
        fails(quota, "error.limit-server-maps", new Object[0], Integer.MAX_VALUE, 0, 0, Integer.MAX_VALUE);
        assertDoesNotThrow(() -> new Quota(0, 0, OptionalInt.empty(), OptionalInt.empty()).check(1000, 5000, 5000, 90000));
    }

    @Test
    void ofAndMapsLeftApplyBypassesAndTheStrictestCap() throws Exception {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new StringReader("map-global-limit: 100\nmap-player-limit: 50\n"));
        PluginConfig config = PluginConfig.from(yaml);
        // The first flag drops both player map caps, the config 50 and the permission 30, but
        // keeps the server cap and the image cap of 3.
        Quota bypass = Quota.of(config, new LimitContext(true, false, OptionalInt.of(30), OptionalInt.of(3)));
        assertEquals(new Quota(100, 0, OptionalInt.empty(), OptionalInt.of(3)), bypass);
        Quota limited = Quota.of(config, new LimitContext(false, true, OptionalInt.of(30), OptionalInt.of(3)));
        assertEquals(OptionalInt.of(30), limited.playerMapLimit());
        // Maps left is the smaller room: 100 - 98 = 2 on the server and 30 - 23 = 7 for the
        // player. Once 40 is over 30, the result is 0, not -10.
        assertEquals(OptionalInt.of(2), limited.mapsLeft(3, 98));
        assertEquals(OptionalInt.of(7), limited.mapsLeft(23, 0));
        assertEquals(OptionalInt.of(0), limited.mapsLeft(40, 0));
        assertEquals(OptionalInt.empty(), Quota.of(PluginConfig.from(new YamlConfiguration()), LimitContext.UNLIMITED).mapsLeft(9, 9));
    }
}
