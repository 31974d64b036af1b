/*
 * Reads a Bukkit FileConfiguration once and turns it into a read-only set of settings for limits,
 * image hosts, downloads, rendering, legacy import, animated GIFs and language. All parsing
 * happens in the private constructor, which is reached only through from(). The constructor
 * applies defaults, clamps numbers into fixed ranges, substitutes fallbacks for blank strings and
 * copies the hostname list into an unmodifiable list. Two limit keys also accept an older alias
 * through intWithAlias. The accessors return the stored values with no further checks, so every
 * caller sees the same already-bounded numbers.
 */
package pl.telmelor.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

import pl.telmelor.image.Dithering;

/**
 * Immutable snapshot of the plugin configuration, with every value already
 * validated and clamped to its allowed range.
 */
public final class PluginConfig {

    /**
     * Default for map-player-limit when neither that key nor its Limit-map-by-player alias is set
     * explicitly in the file.
     */
    public static final int DEFAULT_MAP_PLAYER_LIMIT = 200;
    /** Default cap on the source-image pixel count. */
    public static final long DEFAULT_MAX_IMAGE_PIXELS = 16_000_000L;
    /** Browser-style User-Agent sent with image downloads. */
    public static final String DEFAULT_USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36 ImageOnMapReborn";

    // General
    private final String lang;
    private final boolean perPlayerLanguage;

    // Limits
    private final int mapGlobalLimit;
    private final int mapPlayerLimit;
    private final int limitSizeX;
    private final int limitSizeY;

    // Images
    private final boolean saveFullImage;
    /**
     * Holds trimmed, non-blank hosts in file order; duplicates are kept, and the list cannot be
     * modified through the accessor.
     */
    private final List<String> hostnamesWhitelist;

    // Download
    private final int downloadTimeoutSeconds;
    private final int maxDownloadMegabytes;
    private final boolean blockPrivateAddresses;
    private final String userAgent;
    private final long maxImagePixels;
    private final int renderCooldownSeconds;

    // Rendering
    private final boolean smoothScaling;
    private final boolean protectItemFrames;
    private final boolean legacyImportEnabled;
    private final String legacyImportFolder;
    private final Dithering dithering;

    // Animated GIFs
    private final boolean animationsEnabled;
    private final int animationMaxFrames;
    private final int animationMaxMaps;
    private final int animationMaxFps;

    // Misc
    private final boolean checkForUpdates;

    private PluginConfig(final FileConfiguration c) {
        this.lang = c.getString("lang", "");
        this.perPlayerLanguage = c.getBoolean("per-player-language", false);

        // Math.max only floors these four limits, so a configured -5 becomes 0 while large values
        // pass unchanged.
        this.mapGlobalLimit = Math.max(0, intWithAlias(c, "map-global-limit", "Limit-map-by-server", 0));
        this.mapPlayerLimit = Math.max(0, intWithAlias(c, "map-player-limit", "Limit-map-by-player", DEFAULT_MAP_PLAYER_LIMIT));
        this.limitSizeX = Math.max(0, c.getInt("limit-map-size-x", 0));
        this.limitSizeY = Math.max(0, c.getInt("limit-map-size-y", 0));

        this.saveFullImage = c.getBoolean("save-full-image", false);
        final List<String> whitelist = new ArrayList<>();
        // Null and blank entries are skipped and the rest are trimmed, so "  host " is stored as
        // "host".
        for (final String host : c.getStringList("images-hostnames-whitelist")) {
            if (host != null && !host.isBlank()) {
                whitelist.add(host.trim());
            }
        }
        this.hostnamesWhitelist = Collections.unmodifiableList(whitelist);

        // Each clamp keeps its value in a closed range: a timeout of 0 becomes 1, a timeout of 500
        // becomes 300, and a 2048 MB size cap becomes 1024.
        this.downloadTimeoutSeconds = clamp(c.getInt("download.timeout-seconds", 20), 1, 300);
        this.maxDownloadMegabytes = clamp(c.getInt("download.max-size-mb", 25), 1, 1024);
        this.blockPrivateAddresses = c.getBoolean("download.block-private-addresses", true);
        final String ua = c.getString("download.user-agent", DEFAULT_USER_AGENT);
        // A null or blank user agent falls back to the default; a non-blank value is kept exactly
        // as written, without trimming.
        this.userAgent = ua == null || ua.isBlank() ? DEFAULT_USER_AGENT : ua;
        // Only a lower bound applies here: 500,000 pixels is raised to 1,000,000, while any larger
        // value is accepted.
        this.maxImagePixels = Math.max(1_000_000L, c.getLong("max-image-pixels", DEFAULT_MAX_IMAGE_PIXELS));
        this.renderCooldownSeconds = clamp(c.getInt("render-cooldown-seconds", 5), 0, 3600);

        this.smoothScaling = c.getBoolean("smooth-scaling", true);
        this.protectItemFrames = c.getBoolean("protect-item-frames", true);
        this.legacyImportEnabled = c.getBoolean("legacy-import.enabled", true);
        final String folder = c.getString("legacy-import.folder", "ImageOnMap");
        // Unlike the user agent, a non-blank folder name is trimmed; a blank one falls back to
        // ImageOnMap.
        this.legacyImportFolder = folder == null || folder.isBlank() ? "ImageOnMap" : folder.trim();
        // FLOYD_STEINBERG supplies both the key's default name and the second argument passed to
        // Dithering.parse along with the configured text.
        this.dithering = Dithering.parse(c.getString("dithering", Dithering.FLOYD_STEINBERG.configName()),
                Dithering.FLOYD_STEINBERG);

        this.animationsEnabled = c.getBoolean("animated-gifs.enabled", true);
        // Frame counts stay within 2..1000, map counts within 1..1000 and the frame rate within
        // 1..20, so a configured fps of 60 becomes 20.
        this.animationMaxFrames = clamp(c.getInt("animated-gifs.max-frames", 100), 2, 1000);
        this.animationMaxMaps = clamp(c.getInt("animated-gifs.max-maps", 16), 1, 1000);
        this.animationMaxFps = clamp(c.getInt("animated-gifs.max-fps", 10), 1, 20);

        this.checkForUpdates = c.getBoolean("check-for-updates", true);
    }

    public static PluginConfig from(final FileConfiguration config) {
        return new PluginConfig(config);
    }

    /** Reads the key, falling back to the legacy alias when only the alias is set. */
    private static int intWithAlias(final FileConfiguration c, final String key, final String alias, final int def) {
        // contains(path, true) ignores default values, so the alias is read only when the new key
        // is absent from the file itself and the alias is present; if both appear, the new key
        // wins. A file with only Limit-map-by-player: 50 yields 50.
        if (!c.contains(key, true) && c.contains(alias, true)) {
            return c.getInt(alias);
        }
        return c.getInt(key, def);
    }

    /**
     * Applies the upper bound first, then the lower one; with min 1 and max 300, an input of -3
     * gives 1.
     */
    private static int clamp(final int value, final int min, final int max) {
        return Math.max(min, Math.min(max, value));
    }

    // ----- accessors -----

    public String lang() { return this.lang; }
    public boolean perPlayerLanguage() { return this.perPlayerLanguage; }

    public int mapGlobalLimit() { return this.mapGlobalLimit; }
    public int mapPlayerLimit() { return this.mapPlayerLimit; }
    public int limitSizeX() { return this.limitSizeX; }
    public int limitSizeY() { return this.limitSizeY; }

    public boolean saveFullImage() { return this.saveFullImage; }
    public List<String> hostnamesWhitelist() { return this.hostnamesWhitelist; }
    public int downloadTimeoutSeconds() { return this.downloadTimeoutSeconds; }
    public int maxDownloadMegabytes() { return this.maxDownloadMegabytes; }
    public boolean blockPrivateAddresses() { return this.blockPrivateAddresses; }
    public String userAgent() { return this.userAgent; }
    public long maxImagePixels() { return this.maxImagePixels; }
    public int renderCooldownSeconds() { return this.renderCooldownSeconds; }

    public boolean smoothScaling() { return this.smoothScaling; }
    public boolean protectItemFrames() { return this.protectItemFrames; }
    public boolean legacyImportEnabled() { return this.legacyImportEnabled; }
    public String legacyImportFolder() { return this.legacyImportFolder; }
    public Dithering dithering() { return this.dithering; }

    public boolean animationsEnabled() { return this.animationsEnabled; }
    public int animationMaxFrames() { return this.animationMaxFrames; }
    public int animationMaxMaps() { return this.animationMaxMaps; }
    public int animationMaxFps() { return this.animationMaxFps; }

    public boolean checkForUpdates() { return this.checkForUpdates; }
}
