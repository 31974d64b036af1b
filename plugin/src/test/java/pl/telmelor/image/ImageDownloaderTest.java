/*
 * ImageDownloader's pure functions, with no network: the host whitelist (pasted URLs, *.domain
 * entries), the private-address ranges at their edges (addresses built from bytes, no DNS), the
 * imgur page rewrite and gallery refusal, and parseUrl's errors.
 */
package pl.telmelor.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ImageDownloaderTest {

    @Test
    void whitelistMatchesHostsAndSubdomainPatterns() {
        // An empty whitelist lets every host through.
        assertTrue(ImageDownloader.isWhitelisted("any.host", List.of()));
        // Entries are trimmed and matched on the host alone, ignoring case, scheme, port and path.
        // No entry matches the bare name host, so it stays refused.
        List<String> list = List.of(" https://Imgur.com/path ", "", "*.example.com", "cdn.host:8080/x");
        // *.example.com accepts the bare domain and subdomains at any depth, but not
        // badexample.com or example.com.evil. The imgur.com entry does not cover i.imgur.com.
        Map<String, Boolean> hosts = Map.of("IMGUR.com", true, "i.imgur.com", false, "a.example.com", true,
                "a.b.example.com", true, "example.com", true, "badexample.com", false, "cdn.host", true,
                "host", false, "example.com.evil", false);
        hosts.forEach((host, expected) -> assertEquals(expected, ImageDownloader.isWhitelisted(host, list), host));
    }

    @Test
    void privateAddressesAtTheEdgesOfEachRange() throws Exception {
        // Map.ofEntries is used because Map.of takes at most ten pairs. The cases sit on both
        // sides of 0/8, 10/8, 127/8, 169.254/16, 172.16/12, 192.168/16, 100.64/10, 198.18/15 and
        // 224 and up.
        Map<String, Boolean> cases = Map.ofEntries(Map.entry("0.1.2.3", true), Map.entry("1.0.0.0", false),
                Map.entry("10.0.0.1", true), Map.entry("127.0.0.1", true), Map.entry("169.254.1.1", true),
                Map.entry("172.31.255.255", true), Map.entry("172.32.0.1", false), Map.entry("192.168.1.1", true),
                Map.entry("100.63.255.255", false), Map.entry("100.64.0.0", true), Map.entry("100.127.255.255", true),
                Map.entry("100.128.0.0", false), Map.entry("198.17.255.255", false), Map.entry("198.18.0.1", true),
                Map.entry("198.19.255.255", true), Map.entry("198.20.0.0", false), Map.entry("223.255.255.255", false),
                Map.entry("224.0.0.1", true), Map.entry("255.255.255.255", true), Map.entry("8.8.8.8", false));
        for (var entry : cases.entrySet()) {
            byte[] bytes = new byte[4];
            String[] parts = entry.getKey().split("\\.");
            // Building the address from bytes means getByAddress does no DNS lookup. The cast
            // wraps octets over 127, so 255 is stored as -1, which has the same bit pattern.
            for (int i = 0; i < 4; i++) {
                bytes[i] = (byte) Integer.parseInt(parts[i]);
            }
            assertEquals(entry.getValue(), ImageDownloader.isPrivateAddress(InetAddress.getByAddress(bytes)), entry.getKey());
        }
        // IPv6 cases are sorted by first byte: 0xFC and 0xFD, the fc00::/7 unique local block, are
        // private. 0xFE with a zero second byte, 0xFB and 0x20 are not.
        Map<Integer, Boolean> firstByte = Map.of(0xFC, true, 0xFD, true, 0xFE, false, 0xFB, false, 0x20, false);
        for (var entry : firstByte.entrySet()) {
            byte[] v6 = new byte[16];
            // Unboxes the Integer before narrowing, since an Integer cannot be cast straight to
            // byte.
            v6[0] = (byte) (int) entry.getKey();
            v6[15] = 1;
            assertEquals(entry.getValue(), ImageDownloader.isPrivateAddress(InetAddress.getByAddress(v6)), "" + entry.getKey());
        }
        // ::1, the IPv6 loopback.
        byte[] loopback = new byte[16];
        loopback[15] = 1;
        assertTrue(ImageDownloader.isPrivateAddress(InetAddress.getByAddress(loopback)));
    }

    @Test
    void imgurPagesAreRewrittenAndGalleriesRefused() throws Exception {
        // Page links on imgur.com or m.imgur.com with a 5 or 10 character id, with or without a
        // trailing slash, become https i.imgur.com links ending in .png, even when the input is
        // http. A WWW host, an 11 character id, an id with an extension and an i.imgur.com link
        // come back unchanged.
        Map<String, String> rewrites = Map.of(
                "https://imgur.com/AbC12", "https://i.imgur.com/AbC12.png",
                "http://m.imgur.com/abcdefghij/", "https://i.imgur.com/abcdefghij.png",
                "https://WWW.imgur.com/abcd", "https://WWW.imgur.com/abcd",
                "https://imgur.com/abcdefghijk", "https://imgur.com/abcdefghijk",
                "https://imgur.com/AbC12.jpg", "https://imgur.com/AbC12.jpg",
                "https://i.imgur.com/AbC12", "https://i.imgur.com/AbC12");
        for (var entry : rewrites.entrySet()) {
            assertEquals(entry.getValue(), ImageDownloader.rewriteImgur(new URL(entry.getKey())).toString());
        }
        // Gallery, album (/a/) and tag (/t/) paths throw instead of being rewritten.
        for (String gallery : List.of("https://imgur.com/gallery/AbC12", "https://imgur.com/a/AbC12", "https://imgur.com/t/cats")) {
            assertEquals("error.imgur-gallery",
                    assertThrows(RenderException.class, () -> ImageDownloader.rewriteImgur(new URL(gallery))).getKey());
        }
    }

    @Test
    void parseUrlAcceptsOnlyHttpWithAHost() throws Exception {
        // Surrounding spaces and an upper-case scheme are accepted.
        assertEquals("a.b", ImageDownloader.parseUrl(" HTTPS://a.b/x.png ").getHost());
        // Text that is no URL and an http URL without a host give one key, while ftp and file URLs
        // give another.
        Map<String, String> errors = Map.of("nonsense", "error.invalid-url", "http://", "error.invalid-url",
                "ftp://a.b/x.png", "error.unsupported-protocol", "file:/tmp/x.png", "error.unsupported-protocol");
        for (var entry : errors.entrySet()) {
            assertEquals(entry.getValue(),
                    assertThrows(RenderException.class, () -> ImageDownloader.parseUrl(entry.getKey())).getKey(), entry.getKey());
        }
    }
}
