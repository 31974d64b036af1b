/*
 * The administrators' commands through the router: /maptool info for a player and for the console,
 * and /maptool reload picking up a changed config.yml.
 */
package pl.telmelor.command.sub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import pl.telmelor.ServerTest;

class AdminCommandsTest extends ServerTest {

    @Test
    void infoTellsAPlayerTheStatusAndPrintsTheSummaryOnTheConsole() throws Exception {
        var alex = op("Alex");
        upload("logo.png", picture(128, 128));
        // resize 2 1 makes one image spread over two maps, which the Images line counts as one
        // image with two maps.
        tomap(alex, "file:logo.png resize 2 1");
        alex.clearMessages();
        server.command(alex, "maptool info");
        // The language line is read from the plugin, so the expectation holds whatever locale the
        // server runs in.
        assertEquals(List.of("ImageOnMapReborn 1.0.0", "Authors: Telmelor", "Images: 1 (maps: 2, players: 1)",
                "Pictures in upload/: 1 (/tomap file:<name>)", "Map limit: 200 per player, unlimited on the server",
                "Language: " + plugin.messages().serverLocale(), "Server: StandIn 1.20.4", "Updates: not checked (turned off)"),
                alex.messages());

        // The console receives a boxed summary with aligned labels, not the player's lines, so
        // only two of its rows are checked.
        server.console().clearMessages();
        server.command(server.console(), "maptool info");
        String box = String.join("\n", server.console().messages());
        assertTrue(box.contains("| Images    1 (2 maps, 1 player)") && box.contains("| Updates   off (check-for-updates: false)"), box);
    }

    @Test
    void reloadReadsTheChangedConfig() throws Exception {
        File config = new File(dataFolder(), "config.yml");
        // Only the config.yml in the data folder is changed. The replace does nothing unless that
        // file holds lang set to an empty quoted string.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("lang: \"\"", "lang: de_DE"));
        server.command(server.console(), "maptool reload");
        // The answer already comes in German, so reload switches the language before it replies.
        assertEquals("Konfiguration und Sprachdateien neu geladen.", server.console().messages()
                .get(server.console().messages().size() - 1));
        assertEquals("de_DE", plugin.messages().serverLocale());
    }
}
