/*
 * Names the dithering modes, parses them from config values and command words, and resolves the
 * mode that is actually used. parse reads the configured default, and parseCommandWord turns a
 * command argument into a three-way request (on, off or none). choose combines the request with
 * the default, and forAnimation then swaps Floyd-Steinberg for ordered dithering.
 */
package pl.telmelor.image;

import java.util.Locale;

/**
 * Dithering algorithm selection.
 *
 * <p>Static images may use {@link #FLOYD_STEINBERG}; for animations it is replaced by
 * {@link #ORDERED} (see {@link #forAnimation()}).
 */
public enum Dithering {
    NONE("none"),
    FLOYD_STEINBERG("floyd-steinberg"),
    ORDERED("ordered");

    private final String configName;

    Dithering(String configName) {
        this.configName = configName;
    }

    /** Canonical spelling for config files. */
    public String configName() {
        return configName;
    }

    /** The algorithm actually used when this one is requested for an animation. */
    public Dithering forAnimation() {
        return this == FLOYD_STEINBERG ? ORDERED : this;
    }

    /**
     * Parses a config/default value; unknown values yield the fallback.
     * Accepts the canonical names plus common aliases (including the boolean spellings:
     * {@code true}/{@code false}, {@code on}/{@code off}).
     */
    public static Dithering parse(String value, Dithering fallback) {
        if (value == null) return fallback;
        // Input is trimmed, lower-cased and has underscores replaced before matching, so "
        // Floyd_Steinberg " becomes "floyd-steinberg".
        return switch (value.trim().toLowerCase(Locale.ROOT).replace('_', '-')) {
            case "none", "off", "no", "false" -> NONE;
            case "floyd-steinberg", "floyd", "fs", "on", "yes", "true" -> FLOYD_STEINBERG;
            case "ordered", "bayer" -> ORDERED;
            default -> fallback;
        };
    }

    /**
     * Maps a dithering command fragment to a request: {@code true} for any positive spelling
     * ({@code dither}, {@code --dithering}, ...), {@code false} for {@code nodither} spellings,
     * {@code null} for anything else.
     */
    public static Boolean parseCommandWord(String word) {
        if (word == null) return null;
        String w = word.toLowerCase(Locale.ROOT);
        // Only one leading "--" is stripped and nothing is trimmed, so "--Dither" matches but "
        // dither" does not.
        if (w.startsWith("--")) w = w.substring(2);
        return switch (w) {
            case "dither", "dithering" -> Boolean.TRUE;
            case "nodither", "no-dither", "nodithering", "no-dithering" -> Boolean.FALSE;
            default -> null;
        };
    }

    /**
     * Resolves a command-line request against the configured default:
     * nothing requested keeps the default, {@code nodither} disables it, and
     * {@code dither} enables the configured algorithm
     * (a configured {@code none} then becomes Floyd-Steinberg).
     */
    public static Dithering choose(Boolean requested, Dithering configured) {
        // Example: a TRUE request with NONE configured yields FLOYD_STEINBERG, while a TRUE
        // request with ORDERED configured keeps ORDERED.
        if (requested == null) return configured;
        if (!requested) return NONE;
        return configured == NONE ? FLOYD_STEINBERG : configured;
    }
}
