/*
 * Lists the ways an image is fitted to the requested grid of maps and maps command words onto
 * them, with NONE keeping the source size.
 */
package pl.telmelor.image;

import java.util.Locale;
import java.util.Optional;

/**
 * How an image is fitted to the map wall before it is cut into tiles.
 */
public enum ScalingMode {

    /**
     * No scaling or adjustments.
     */
    NONE,

    /**
     * Fits the whole image inside the given size.
     */
    CONTAINED,

    /**
     * Covers the whole given size with the image.
     */
    COVERED,

    /**
     * Scales the image exactly to the given size, allowing it to be deformed.
     */
    STRETCHED;

    /**
     * Parses the mode words accepted by the commands.
     */
    public static Optional<ScalingMode> parse(String word) {
        // A missing word and an unknown word both give an empty result.
        if (word == null) return Optional.empty();
        // Case is ignored, and NONE has no word, so commands can never ask for it.
        return switch (word.toLowerCase(Locale.ROOT)) {
            case "resize", "contain", "contained" -> Optional.of(CONTAINED);
            case "resize-covered", "cover", "covered" -> Optional.of(COVERED);
            case "resize-stretched", "stretch", "stretched" -> Optional.of(STRETCHED);
            default -> Optional.empty();
        };
    }
}
