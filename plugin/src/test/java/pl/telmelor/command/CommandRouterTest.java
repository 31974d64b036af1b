/*
 * The command router: help lists only the subcommands the sender may use, tab
 * completion offers subcommand names, map names, upload files and flags, and a subcommand the
 * sender lacks the permission for is refused with general.no-permission.
 */
package pl.telmelor.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import pl.telmelor.ServerTest;

/**
 * Alex is created through op and Steve through server.join; the assertions show only Alex gets the
 * administrators' subcommands.
 */
class CommandRouterTest extends ServerTest {

    @Test
    void helpListsTheUsableSubcommandsAndARefusedOneSaysSo() {
        var alex = op("Alex");
        var steve = server.join("Steve");
        server.command(alex, "maptool help");
        // The header comes first, then one line per usable subcommand, thirteen lines in all for
        // Alex.
        assertEquals("ImageOnMapReborn 1.0.0 - commands:", alex.messages().get(0));
        assertEquals(13, alex.messages().size());
        assertTrue(alex.messages().contains("/maptool reload - Reloads config.yml and the language files"));

        // maptool with no subcommand prints the same help, filtered to what Steve may use.
        server.command(steve, "maptool");
        String help = String.join("\n", steve.messages());
        assertTrue(help.contains("/maptool list [player] - Lists the maps in chat"), help);
        assertFalse(help.contains("/maptool reload") || help.contains("/maptool give"), help);
        // Cleared so that the only line left to compare is the refusal.
        steve.clearMessages();
        server.command(steve, "maptool reload");
        assertEquals(List.of("You do not have permission to do that."), steve.messages());
    }

    @Test
    void tabCompletesSubcommandsMapsFilesAndFlags() throws Exception {
        var alex = op("Alex");
        var steve = server.join("Steve");
        upload("logo.png", picture(128, 128));
        tomap(alex, "file:logo.png");
        // Subcommand names are filtered by the typed prefix and returned in the router's order.
        assertEquals(List.of("get", "getremaining"), server.complete(alex, "maptool ge"));
        assertFalse(server.complete(steve, "maptool ").contains("reload"));
        // After get, the sender's own map ids are offered first, then other online players' names
        // ending in a colon, the qualifier form.
        assertEquals(List.of("picture", "Steve:"), server.complete(alex, "maptool get "));
        // The source argument offers files from the upload folder in their file: form.
        assertEquals(List.of("file:logo.png"), server.complete(alex, "tomap f"));
        assertEquals(List.of("resize", "resize-stretched", "resize-covered"), server.complete(alex, "tomap file:logo.png re"));
        // Once source and resize words are given, a word starting with -- completes to the flags.
        assertEquals(List.of("--nodither"), server.complete(alex, "maptool new file:logo.png resize --n"));
        // delete offers --confirm after the map id even when nothing has been typed.
        assertEquals(List.of("--confirm"), server.complete(alex, "maptool delete picture "));
    }
}
