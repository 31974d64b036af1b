/*
 * Maps file: references, typed in place of URLs, to image files under one folder, and reads them
 * with the download size cap. resolve strips the prefix and turns backslashes into slashes. It
 * then rejects names that are absolute, contain a colon or lack an image extension, and compares
 * canonical paths to keep the result inside the folder. names walks the folder a few levels deep
 * to list images, and suggestions turns that list into prefixed completions.
 */
package pl.telmelor.image;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Resolves {@code file:} references to images stored in a folder.
 *
 * <p>A reference may contain slashes to organize files into folders ({@code file:maps/sunset.png});
 * absolute names and paths leaving the folder are rejected.
 *
 * <pre>{@code
 * LocalImages store = new LocalImages(folder);
 * if (LocalImages.isReference(url)) {
 *     File file = store.resolve(url);
 *     byte[] bytes = LocalImages.read(file, maxBytes);
 * }
 * }</pre>
 */
public final class LocalImages {
    /** Prefix that marks a map reference as a file name instead of a URL. */
    public static final String PREFIX = "file:";

    /** Recognized image file extensions. */
    static final List<String> EXTENSIONS = List.of("png", "jpg", "jpeg", "gif", "bmp", "webp");

    /** Tab completion scans up to this many folder levels. */
    private static final int MAX_DEPTH = 3;

    /** Keeps tab completion cheap even for very large folders. */
    private static final int MAX_SUGGESTIONS = 100;

    private final File folder;

    public LocalImages(final File folder) {
        this.folder = folder;
    }

    /** The folder the references are resolved against. */
    public File folder() {
        return folder;
    }

    /** Whether the value refers to a file rather than the network. */
    public static boolean isReference(final String value) {
        // The comparison ignores case, so FILE:a.png counts too; null is simply not a reference.
        return value != null && value.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    /**
     * Resolves a {@code file:} reference to a file inside {@link #folder()}.
     *
     * @param reference the full reference, e.g. {@code file:maps/sunset.png}
     * @throws RenderException for paths that leave the folder or files that do not exist
     */
    public File resolve(final String reference) throws RenderException {
        // Backslashes become slashes, so a\b.png names a subfolder on every platform.
        String name = reference.substring(PREFIX.length()).trim().replace('\\', '/');
        // The colon test rejects drive paths such as C:/x.png and a doubled prefix. The extension
        // is taken from the whole name.
        if (name.isEmpty() || name.startsWith("/") || name.indexOf(':') >= 0 || !hasImageExtension(name)) {
            throw new RenderException("error.invalid-file-name");
        }
        File candidate = new File(this.folder, name);
        try {
            // The canonical check also follows symlinks, so nothing outside the folder is reachable.
            String prefix = this.folder.getCanonicalPath() + File.separator;
            // A name such as ../other/a.png canonicalizes above the folder and fails this test.
            if (!candidate.getCanonicalPath().startsWith(prefix)) {
                throw new RenderException("error.invalid-file-name");
            }
        } catch (IOException ex) {
            throw new RenderException("error.invalid-file-name");
        }
        // Runs after the containment test, so a name outside the folder is reported as invalid
        // rather than missing.
        if (!candidate.isFile()) {
            throw new RenderException("error.file-not-found", name);
        }
        return candidate;
    }

    /**
     * Reads a local image, enforcing the same size cap as a download.
     *
     * @return the raw file bytes
     * @throws RenderException when unreadable or larger than {@code maxBytes}
     */
    public static byte[] read(final File file, final long maxBytes) throws RenderException {
        // length() is 0 for a missing file, so that case falls through to the read failure below.
        if (file.length() > maxBytes) {
            throw new RenderException("error.download-too-large", maxBytes / (1024 * 1024));
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException ex) {
            throw new RenderException("error.file-unreadable", file.getName());
        }
    }

    /** Every image in the folder as a relative path with forward slashes, in sorted order. */
    public List<String> names() {
        List<String> names = new ArrayList<>();
        Path root = this.folder.toPath();
        // A missing folder, or a path that is not a directory, gives an empty list.
        if (!Files.isDirectory(root)) return names;
        // The folder itself is depth 0, so files up to two subfolders deep are listed, such as
        // a/b/c.png.
        try (Stream<Path> walk = Files.walk(root, MAX_DEPTH)) {
            // Because sorted needs every element before forEach runs, an error during the walk
            // leaves the list empty rather than partial.
            walk.filter(Files::isRegularFile)
                    .map(p -> root.relativize(p).toString().replace('\\', '/'))
                    .filter(LocalImages::hasImageExtension)
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .forEach(names::add);
        } catch (IOException | RuntimeException ignored) {
            // An unreadable folder simply yields no names.
        }
        return names;
    }

    /** Up to {@link #MAX_SUGGESTIONS} file references for tab completion; names with spaces are left out. */
    public List<String> suggestions() {
        List<String> out = new ArrayList<>();
        for (String name : names()) {
            if (name.indexOf(' ') >= 0) continue;
            out.add(PREFIX + name);
            // The cap counts only kept names, so skipped names with spaces do not use up slots.
            if (out.size() >= MAX_SUGGESTIONS) break;
        }
        return out;
    }

    static boolean hasImageExtension(final String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 rejects names with no dot and names such as .png that start with their only dot.
        // The extension is compared lowercased, so A.PNG passes.
        return dot > 0 && EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
