/*
 * LocalImages.resolve: names inside the folder (subfolders, backslashes, a prefix in any case)
 * resolve, while absolute names, colons, missing image extensions and paths leaving the folder,
 * including a sibling folder sharing its name as a prefix and a symlink, are refused before any
 * file-not-found.
 */
package pl.telmelor.image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalImagesTest {

    /**
     * A fresh folder for each test, removed by JUnit afterwards.
     */
    @TempDir
    Path root;

    /**
     * Creates the parent folders and a one-byte file; this test never checks the content.
     */
    private File file(String name) throws IOException {
        Path path = root.resolve(name);
        Files.createDirectories(path.getParent());
        return Files.write(path, new byte[] {1}).toFile();
    }

    /**
     * Returns the key of the RenderException that resolve throws, and names the reference if it
     * does not throw.
     */
    private static String error(LocalImages images, String reference) {
        return assertThrows(RenderException.class, () -> images.resolve(reference), reference).getKey();
    }

    @Test
    void resolveKeepsReferencesInsideTheFolder() throws Exception {
        // The image folder is root/img. Its sibling img2 shares the prefix img, so refusing
        // ../img2/c.png needs a comparison by path component, not by string.
        LocalImages images = new LocalImages(root.resolve("img").toFile());
        File a = file("img/a.png");
        File b = file("img/sub/b.PNG");
        file("img2/c.png");
        file("outside.png");
        // A link inside the folder that points at a file outside it must be refused like
        // ../outside.png.
        Files.createSymbolicLink(root.resolve("img/link.png"), root.resolve("outside.png"));
        // A folder named like an image, which is expected to read as not found.
        Files.createDirectories(root.resolve("img/dir.png"));

        // The file: prefix is matched in any case and spaces are trimmed. A backslash works as a
        // separator, and .. is allowed while the path stays inside. Canonical files are compared
        // so that links in the temp path do not matter.
        assertEquals(a.getCanonicalFile(), images.resolve("file: a.png ").getCanonicalFile());
        assertEquals(b.getCanonicalFile(), images.resolve("FILE:sub\\b.PNG").getCanonicalFile());
        assertEquals(a.getCanonicalFile(), images.resolve("file:sub/../a.png").getCanonicalFile());
        for (String refused : List.of("file:", "file:../img2/c.png", "file:../outside.png", "file:link.png",
                "file:/etc/a.png", "file:C:/a.png", "file:file:a.png", "file:a.txt", "file:.png", "file:a")) {
            assertEquals("error.invalid-file-name", error(images, refused));
        }
        for (String missing : List.of("file:missing.png", "file:dir.png")) {
            RenderException ex = assertThrows(RenderException.class, () -> images.resolve(missing));
            assertEquals("error.file-not-found", ex.getKey());
            // The message argument is the reference without its five-character file: prefix.
            assertArrayEquals(new Object[] {missing.substring(5)}, ex.getArgs());
        }
    }
}
