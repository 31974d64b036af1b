/*
 * PluginConfig: the clamps at both ends of their ranges, the two limit keys read under their older
 * alias only when the new key is absent, the blank-string fallbacks and the trimmed host list.
 */
package pl.telmelor.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import pl.telmelor.image.Dithering;

/**
 * Each case parses inline YAML and reads the values through PluginConfig's accessors.
 */
class PluginConfigTest {

    /**
     * Loads the YAML from a string through Bukkit's YamlConfiguration, with no file involved.
     */
    private static PluginConfig config(String yaml) {
        return PluginConfig.from(YamlConfiguration.loadConfiguration(new StringReader(yaml)));
    }

    @Test
    void numbersAreClampedIntoTheirRanges() {
        PluginConfig low = config("""
                map-global-limit: -5
                limit-map-size-x: -1
                max-image-pixels: 500000
                render-cooldown-seconds: -1
                download: {timeout-seconds: 0, max-size-mb: 0}
                animated-gifs: {max-frames: 1, max-maps: 0, max-fps: 0}
                """);
        // Values below a floor are raised to it: -5 and -1 become 0, 500,000 pixels becomes
        // 1,000,000, one frame becomes 2, and the zero timeout, size, map and fps values become 1.
        assertEquals(List.of(0, 0, 1_000_000L, 0, 1, 1, 2, 1, 1), List.of(low.mapGlobalLimit(), low.limitSizeX(),
                low.maxImagePixels(), low.renderCooldownSeconds(), low.downloadTimeoutSeconds(),
                low.maxDownloadMegabytes(), low.animationMaxFrames(), low.animationMaxMaps(), low.animationMaxFps()));
        PluginConfig high = config("""
                max-image-pixels: 99000000
                render-cooldown-seconds: 5000
                download: {timeout-seconds: 500, max-size-mb: 2048}
                animated-gifs: {max-frames: 5000, max-maps: 5000, max-fps: 60}
                """);
        // Upper caps: the cooldown drops to 3600 and the timeout to 300 seconds, the size to 1024
        // MB, frames and maps to 1000, and fps to 20. 99,000,000 pixels is inside the range and
        // kept.
        assertEquals(List.of(99_000_000L, 3600, 300, 1024, 1000, 1000, 20), List.of(high.maxImagePixels(),
                high.renderCooldownSeconds(), high.downloadTimeoutSeconds(), high.maxDownloadMegabytes(),
                high.animationMaxFrames(), high.animationMaxMaps(), high.animationMaxFps()));
    }

    @Test
    void limitAliasesCountOnlyWithoutTheNewKey() {
        // With no keys at all, the player limit is the class default and the global limit is 0.
        PluginConfig none = config("");
        assertEquals(PluginConfig.DEFAULT_MAP_PLAYER_LIMIT, none.mapPlayerLimit());
        assertEquals(0, none.mapGlobalLimit());
        // With only the older keys present, their values are used.
        PluginConfig aliases = config("Limit-map-by-player: 50\nLimit-map-by-server: 7\n");
        assertEquals(50, aliases.mapPlayerLimit());
        assertEquals(7, aliases.mapGlobalLimit());
        // map-player-limit wins over its alias even at 0, and the server alias value -3 is clamped
        // to 0.
        PluginConfig both = config("Limit-map-by-player: 50\nmap-player-limit: 0\nLimit-map-by-server: -3\n");
        assertEquals(0, both.mapPlayerLimit());
        assertEquals(0, both.mapGlobalLimit());
    }

    @Test
    void blankStringsFallBackAndHostsAreTrimmed() {
        PluginConfig config = config("""
                images-hostnames-whitelist: [' a.com ', '', '  ', b.com]
                download: {user-agent: '  '}
                legacy-import: {folder: ' Old '}
                dithering: ' Ordered '
                """);
        // Each host is trimmed and blank entries are dropped, keeping the order.
        assertEquals(List.of("a.com", "b.com"), config.hostnamesWhitelist());
        // A user agent made only of spaces falls back to the default.
        assertEquals(PluginConfig.DEFAULT_USER_AGENT, config.userAgent());
        // The folder and the dithering name are trimmed, and the dithering name is matched
        // regardless of case.
        assertEquals("Old", config.legacyImportFolder());
        assertEquals(Dithering.ORDERED, config.dithering());
        // A non-blank user agent is kept untrimmed, an empty folder falls back to its default
        // name, and an unknown dithering name gives FLOYD_STEINBERG.
        PluginConfig kept = config("download: {user-agent: ' UA '}\nlegacy-import: {folder: ''}\ndithering: sideways\n");
        assertEquals(" UA ", kept.userAgent());
        assertEquals("ImageOnMap", kept.legacyImportFolder());
        assertEquals(Dithering.FLOYD_STEINBERG, kept.dithering());
    }
}
