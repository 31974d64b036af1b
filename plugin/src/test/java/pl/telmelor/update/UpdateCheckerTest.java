/*
 * The update check with its release sources injected (the first one offline, so the next one
 * answers). A newer release is announced on the console, told to an admin who joins (not to a
 * player without the notify permission) and shown by /maptool info; the installed version itself
 * is reported as up to date.
 */
package pl.telmelor.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.ServerTest;

class UpdateCheckerTest extends ServerTest {

    @Override
    protected String config() {
        return "check-for-updates: true\n";
    }

    /** Puts a checker whose second source answers with the version in place of the plug-in's, and runs it. */
    private void check(String latest) throws Exception {
        plugin.updateChecker().shutdown();
        var checker = new UpdateChecker(plugin, "1.0.0", List.of(() -> {
            throw new IOException("offline");
        }, () -> new UpdateChecker.Release(latest, "https://example.org/" + latest)));
        var field = ImageOnMapReborn.class.getDeclaredField("updateChecker");
        field.setAccessible(true);
        field.set(plugin, checker);
        checker.applySettings();
        checker.checkNow();
    }

    private boolean console(String text) {
        return server.console().messages().stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void aNewerReleaseIsAnnounced() throws Exception {
        check("1.2.0");
        assertTrue(console("A new version of ImageOnMapReborn is out!") && console("Latest     1.2.0"));
        var admin = op("Admin");
        var guest = server.join("Guest");
        server.tick(41);
        assertEquals(List.of("ImageOnMapReborn 1.2.0 is available (you have 1.0.0).", "Download: https://example.org/1.2.0"),
                admin.messages());
        assertEquals(List.of(), guest.messages());
        server.command(admin, "maptool info");
        assertTrue(admin.messages().contains("Updates: version 1.2.0 is available: https://example.org/1.2.0"));
    }

    @Test
    void theInstalledVersionIsUpToDate() throws Exception {
        check("1.0.0");
        assertTrue(console("You are running the latest version (1.0.0)."));
        var admin = op("Admin");
        server.tick(41);
        server.command(admin, "maptool info");
        assertTrue(admin.messages().contains("Updates: up to date"), admin.messages().toString());
    }
}
