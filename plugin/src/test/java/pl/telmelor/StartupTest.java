/*
 * The server enables the plug-in, which writes its files and folders, binds its commands and
 * prints its summary; stopping it saves every map.
 */
package pl.telmelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class StartupTest extends ServerTest {

    @Test
    void startWritesItsFilesAndStopSavesTheMaps() throws Exception {
        for (String name : List.of("config.yml", "images", "maps", "upload/README.txt")) {
            assertTrue(new File(dataFolder(), name).exists(), name);
        }
        // Seven files are expected in lang/ after the first start, so adding or removing one means
        // changing this count.
        assertEquals(7, new File(dataFolder(), "lang").list().length);
        for (String command : List.of("maptool", "tomap", "maps", "givemap")) {
            server.command(server.console(), command);
            // last reads the newest console line, so each command must print at least one line;
            // with none, an empty log makes it throw, or an older line is checked instead.
            assertFalse(last(server.console().messages()).startsWith("Unknown command"), command);
        }
        // The failure message is the whole console log, to show which summary line was printed.
        assertTrue(server.console().messages().stream().anyMatch(line -> line.contains("Limits    200 maps per player")),
                String.join("\n", server.console().messages()));

        var alex = op("Alex");
        upload("logo.png", picture(128, 128));
        var map = tomap(alex, "file:logo.png");
        server.stop();
        // Nulling the field keeps stopServer from stopping the server a second time.
        server = null;
        File store = new File(dataFolder(), "maps/" + alex.getUniqueId() + ".yml");
        assertTrue(store.isFile());
        // Stopping must have written the map's picture as images/map<first id>.png.
        assertTrue(new File(dataFolder(), "images/map" + map.getMapIds()[0] + ".png").isFile());
    }

    private static String last(List<String> lines) {
        return lines.get(lines.size() - 1);
    }
}
