/*
 * Upgrading an older config.yml. translateComments turns the older Polish comment lines into
 * the English ones, keeping indentation and line endings; missingOptions gives the bundled blocks
 * of the options a file lacks (an older option name counts as present). On start, a Polish
 * config.yml without animated-gifs becomes English with that block appended and the user's values
 * kept, and an up-to-date file is not written again.
 */
package pl.telmelor.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.telmelor.ImageOnMapReborn;

/**
 * Pure string checks run without a server; only the last test starts one, rooted in the temporary
 * folder.
 */
class ConfigUpdaterTest {

    /**
     * A fresh temporary folder for each test, used as the server root.
     */
    @TempDir
    File folder;

    @Test
    void translateCommentsKeepsIndentationAndLineEndings() {
        // The input has CRLF lines, an indented comment with trailing spaces, a comment after a
        // value, and a last line with no line ending.
        String old = "# Sprawdzaj nowe wersje wtyczki na SpigotMC.\r\n"
                + "  # Zostaw puste, aby użyć języka serwera.  \r\n"
                + "lang: '' # Zostaw puste, aby użyć języka serwera.\r\n"
                + "# Mapy";
        // Whole comment lines found in the table are replaced, keeping their indent and CRLF, with
        // trailing spaces dropped. A comment after a value and a line not in the table stay as
        // they are.
        assertEquals("# Look for new versions of the plugin on SpigotMC.\r\n"
                + "  # Leave it empty to use the server's language.\r\n"
                + "lang: '' # Zostaw puste, aby użyć języka serwera.\r\n"
                + "# Mapy", ConfigUpdater.translateComments(old, ConfigUpdater.OLD_CONFIG_COMMENTS));
    }

    @Test
    void missingOptionsAreTheBundledBlocksInOrder() {
        // Top-level keys a, b, c and map-player-limit; b has a nested comment and an inner blank
        // line.
        String defaults = "# Top\n\n# A\na: 1\n\n# B\nb:\n  x: 1\n\n  # Y\n  y: 2\n# C\nc: 3\nmap-player-limit: 200\n";
        List<String> added = new ArrayList<>();
        // a is present, and map-player-limit counts as present through its older name. The result
        // holds b's and c's blocks, each with its leading comment and nested lines, each preceded
        // by a blank line.
        assertEquals("\n# B\nb:\n  x: 1\n\n  # Y\n  y: 2\n\n# C\nc: 3\n",
                ConfigUpdater.missingOptions(defaults, key -> key.equals("a") || key.equals("Limit-map-by-player"), added));
        // added collects the missing top-level keys in file order.
        assertEquals(List.of("b", "c"), added);
        // Every key reads as present here, so the result is empty. added is only appended to,
        // never cleared.
        assertEquals("", ConfigUpdater.missingOptions(defaults, key -> !key.startsWith("Limit"), added));
        assertEquals(List.of("b", "c"), added);
    }

    @Test
    void anOldConfigIsUpgradedOnStartAndThenLeftAlone() throws Exception {
        // The config.yml bundled on the test classpath.
        String bundled = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
        int gifs = bundled.indexOf("# Animated GIFs");
        int updates = bundled.indexOf("# Look for new versions");
        // An older file: everything before the GIF block, one value changed to show the user's
        // values survive, and a bare update-check line at the end.
        String english = bundled.substring(0, gifs).replace("map-player-limit: 200", "map-player-limit: 7")
                + "check-for-updates: false\n";
        String polish = english;
        // The translation table is applied in reverse, each English comment turned back into its
        // older Polish line.
        for (var line : ConfigUpdater.OLD_CONFIG_COMMENTS.entrySet()) {
            polish = polish.replace(line.getValue(), line.getKey());
        }
        assertTrue(polish.startsWith("# Ustawienia ImageOnMapReborn."));
        File config = new File(folder, "plugins/ImageOnMapReborn/config.yml");
        config.getParentFile().mkdirs();
        // Written with CRLF endings to check that they are kept.
        Files.writeString(config.toPath(), polish.replace("\n", "\r\n"));

        // Starting and stopping the test server runs the plugin's upgrade at startup.
        StandInServer.start(folder, ImageOnMapReborn.class).stop();
        // The English text, a blank line, then the GIF block up to the line ending before the
        // update-check comment.
        String expected = english + "\n" + bundled.substring(gifs, updates - 1);
        assertEquals(expected.replace("\n", "\r\n"), Files.readString(config.toPath()));

        // Back-dates the file, so any rewrite on the second start would move the timestamp.
        FileTime old = FileTime.fromMillis(1_000_000_000_000L);
        Files.setLastModifiedTime(config.toPath(), old);
        StandInServer.start(folder, ImageOnMapReborn.class).stop();
        assertEquals(old, Files.getLastModifiedTime(config.toPath()));
    }
}
