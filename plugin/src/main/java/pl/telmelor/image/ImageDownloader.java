/*
 * Downloads a remote image under a size cap and a single overall time budget. `download` first
 * parses the raw text and accepts only http(s). It then rewrites an imgur page address to its
 * direct image and checks the host against the whitelist. Finally it runs the fetch loop inside a
 * Deadline worth three times the per-phase timeout. Each pass can reject hosts that resolve to
 * private addresses, and it opens a connection with automatic redirects turned off. A 3xx Location
 * is followed after its protocol and whitelist are checked again, while a 2xx body is streamed
 * through a size-capped reader. Every failure surfaces as a RenderException carrying a translation
 * key.
 */
package pl.telmelor.image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a remote, untrusted image with size, time and safety limits.
 *
 * <p>An overall deadline bounds the whole download: socket timeouts are capped at what is left of
 * it, a watchdog thread disconnects a connection still waiting for a response once it passes, and
 * the read loop re-checks the clock.
 *
 * <p>An imgur page URL is rewritten to the matching direct image, and the address is checked
 * against the host whitelist and, if enabled, the private-network block list.
 */
public final class ImageDownloader {
    /**
     * Counts hops after the first request. With 5, a sixth consecutive 3xx response is refused, so
     * at most six requests are made.
     */
    private static final int MAX_REDIRECTS = 5;

    /** Multiplier of the per-phase timeout that gives the whole download's time budget. */
    static final int TOTAL_TIME_FACTOR = 3;

    /**
     * Matches one path segment of 5 to 10 ASCII letters or digits, optionally followed by a slash,
     * and captures the id in group 1. For example, /AbC12 and /AbC12/ match, but /AbC12/x and
     * /AbC12.jpg do not.
     */
    private static final Pattern IMGUR_PAGE = Pattern.compile("^/([A-Za-z0-9]{5,10})/?$");

    /** @param maxBytes the size cap in bytes */
    public record Request(String url, int timeoutMillis, long maxBytes, boolean blockPrivateAddresses,
                          String userAgent, List<String> whitelist, boolean enforceWhitelist) {
    }

    private ImageDownloader() {}

    /**
     * Validates a user-typed URL: only http(s) is ever fetched.
     *
     * @throws RenderException for malformed or non-http(s) input
     */
    public static URL parseUrl(String raw) throws RenderException {
        URL url;
        try {
            // Surrounding whitespace is dropped before parsing. A null raw value throws
            // NullPointerException here rather than a RenderException.
            url = new URL(raw.trim());
        } catch (MalformedURLException ex) {
            throw new RenderException("error.invalid-url");
        }
        // Runs before the host test, so an input such as file:/tmp/x.png reports the protocol
        // error rather than a missing host.
        checkProtocol(url);
        if (url.getHost() == null || url.getHost().isEmpty()) throw new RenderException("error.invalid-url");
        return url;
    }

    private static void checkProtocol(URL url) throws RenderException {
        // Lowercased with the root locale, so HTTP and Https are accepted like http.
        String protocol = url.getProtocol().toLowerCase(Locale.ROOT);
        if (!protocol.equals("http") && !protocol.equals("https")) {
            throw new RenderException("error.unsupported-protocol");
        }
    }

    /**
     * Checks the host against the whitelist. Entries are hostnames, optionally {@code *.example.com}
     * for subdomains; a leading scheme, path or port is ignored, so a pasted base URL works.
     * An empty list whitelists everything.
     */
    public static boolean isWhitelisted(String host, List<String> whitelist) {
        if (whitelist.isEmpty()) return true;
        String h = host.toLowerCase(Locale.ROOT);
        for (String entry : whitelist) {
            String pattern = entry.trim().toLowerCase(Locale.ROOT)
                    .replaceFirst("^https?://", "").replaceFirst("[/:].*$", "");
            if (pattern.isEmpty()) continue;
            if (pattern.startsWith("*.")) {
                // For *.example.com the suffix keeps its dot, so a.example.com and a.b.example.com
                // match, badexample.com does not, and example.com itself matches through the
                // equality test.
                String suffix = pattern.substring(1); // ".example.com"
                if (h.endsWith(suffix) || h.equals(suffix.substring(1))) return true;
            } else if (h.equals(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rewrites an imgur page URL to the direct PNG. Direct links ({@code i.imgur.com}) pass through;
     * gallery URLs can point to several images, so they are rejected with their own translation.
     *
     * @throws RenderException for imgur gallery links
     */
    static URL rewriteImgur(URL url) throws RenderException {
        String host = url.getHost().toLowerCase(Locale.ROOT);
        // Only the three page hosts are rewritten. Every other host, including i.imgur.com, is
        // returned untouched.
        if (!host.equals("imgur.com") && !host.equals("www.imgur.com") && !host.equals("m.imgur.com")) return url;
        String path = url.getPath();
        // These prefixes would never match the id pattern, so without this throw such links would
        // fall through and be fetched as the page itself.
        if (path.startsWith("/gallery/") || path.startsWith("/a/") || path.startsWith("/t/")) {
            throw new RenderException("error.imgur-gallery");
        }
        Matcher m = IMGUR_PAGE.matcher(path);
        // Any other path, such as the root or a name with an extension, is fetched as given.
        if (!m.matches()) return url;
        try {
            return new URL("https://i.imgur.com/" + m.group(1) + ".png");
        } catch (MalformedURLException ex) {
            // If the built URL is rejected, the original is fetched instead.
            return url;
        }
    }

    /**
     * Downloads the image, following a bounded number of redirects.
     *
     * @return the raw image bytes
     * @throws RenderException for any translatable failure
     */
    public static byte[] download(Request request) throws RenderException {
        // The whitelist sees the rewritten host, so a page link needs i.imgur.com allowed, not
        // only imgur.com.
        URL url = rewriteImgur(parseUrl(request.url()));
        checkWhitelist(url, request);
        // The long multiplication keeps the budget from overflowing int; a 10000 ms timeout gives
        // a 30000 ms deadline. Try-with-resources stops the watchdog however fetch ends.
        try (Deadline deadline = new Deadline((long) request.timeoutMillis() * TOTAL_TIME_FACTOR)) {
            return fetch(url, request, deadline);
        }
    }

    private static void checkWhitelist(URL url, Request request) throws RenderException {
        // With enforcement off, the list is ignored even when it has entries.
        if (request.enforceWhitelist() && !isWhitelisted(url.getHost(), request.whitelist())) {
            throw new RenderException("error.untrusted-host");
        }
    }

    private static byte[] fetch(URL url, Request request, Deadline deadline) throws RenderException {
        // Each pass makes one request. A redirect replaces url and continues, and every other
        // outcome returns or throws.
        for (int redirects = 0; ; redirects++) {
            // Resolved again on every hop, so a redirect target that points at a private address
            // is refused before a connection is opened.
            if (request.blockPrivateAddresses()) {
                checkPublicHost(url.getHost());
            }
            // Recomputed per hop, so later hops get less time; 10000 ms configured with 4000 ms
            // left yields 4000. Throws a timeout at once when nothing is left.
            int timeout = deadline.timeout(request.timeoutMillis());
            HttpURLConnection conn = null;
            try {
                // If the URL yields a connection that is not HTTP, the cast fails and is reported
                // as an unsupported protocol below.
                conn = (HttpURLConnection) url.openConnection();
                // Manual redirect handling so every hop is re-checked against the block list.
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                conn.setRequestProperty("User-Agent", request.userAgent());
                conn.setRequestProperty("Accept",
                        "image/webp,image/png,image/jpeg,image/gif,image/bmp,image/*;q=0.8,*/*;q=0.5");

                // Goes through the deadline so the watchdog can cut this connection while it waits
                // for the status line.
                int code = deadline.responseCode(conn);
                if (code >= 300 && code < 400) {
                    String location = conn.getHeaderField("Location");
                    // A 3xx without a Location, such as 304, is reported as a plain HTTP error
                    // with its code and reason.
                    if (location == null || location.isBlank()) {
                        throw new RenderException("error.http", code, nullToEmpty(conn.getResponseMessage()));
                    }
                    if (redirects >= MAX_REDIRECTS) throw new RenderException("error.too-many-redirects");
                    try {
                        // Resolved against the current URL, so a relative Location such as
                        // /img/a.png keeps the current scheme and host.
                        url = new URL(url, location.trim());
                    } catch (MalformedURLException ex) {
                        throw new RenderException("error.invalid-url");
                    }
                    // The new hop must again be http(s) and whitelisted. The private-address check
                    // for it runs at the top of the next pass.
                    checkProtocol(url);
                    checkWhitelist(url, request);
                    // The finally block still disconnects this hop's connection before the loop
                    // continues.
                    continue;
                }
                // Any status that is neither 2xx nor 3xx, such as 404 or 500, becomes error.http
                // with its code and reason.
                if (code / 100 != 2) {
                    throw new RenderException("error.http", code, nullToEmpty(conn.getResponseMessage()));
                }
                // This is -1 when no length is sent, which passes this test. readLimited enforces
                // the cap on the bytes actually received either way.
                long declaredSize = conn.getContentLengthLong();
                if (declaredSize > request.maxBytes()) {
                    // The argument is the cap in whole MiB, rounded down; 5242880 bytes gives 5.
                    throw new RenderException("error.download-too-large", request.maxBytes() / (1024 * 1024));
                }
                try (InputStream in = conn.getInputStream()) {
                    return readLimited(in, request.maxBytes(), deadline);
                }
            } catch (SocketTimeoutException ex) {
                throw new RenderException("error.timeout");
            } catch (UnknownHostException ex) {
                // Reports the current hop's host, which after a redirect may differ from the
                // requested one.
                throw new RenderException("error.unknown-host", url.getHost());
            } catch (IOException ex) {
                // A disconnect from the watchdog looks like any other I/O failure.
                if (deadline.passed()) throw new RenderException("error.timeout");
                // Shows the exception message, or its simple class name when the message is blank.
                throw new RenderException("error.download-failed", describe(ex));
            } catch (ClassCastException ex) {
                throw new RenderException("error.unsupported-protocol");
            } finally {
                // Disconnects under the same lock the watchdog uses, so both never call disconnect
                // on this connection at once.
                if (conn != null) deadline.disconnect(conn);
            }
        }
    }

    private static byte[] readLimited(InputStream in, long maxBytes, Deadline deadline)
            throws IOException, RenderException {
        // The buffer starts at 64 KiB and grows as needed, and reads go through a 16 KiB array.
        ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
        byte[] buffer = new byte[16 * 1024];
        long total = 0;
        while (true) {
            int read = in.read(buffer);
            // Runs after every read, including the final -1, so a stream that finishes after the
            // deadline still fails with a timeout.
            deadline.check();
            if (read == -1) return out.toByteArray();
            total += read;
            // Compared before writing, so at most maxBytes are ever buffered. With a 1000 byte
            // cap, a running total of 1001 throws and those bytes are dropped.
            if (total > maxBytes) throw new RenderException("error.download-too-large", maxBytes / (1024 * 1024));
            out.write(buffer, 0, read);
        }
    }

    /**
     * The download's overall timebox. The per-phase socket timeouts bound every blocking call on
     * their own; the watchdog disconnects a connection still waiting for its response, and
     * {@link #check()} stops an endless slow drip between reads. {@link #close()} stops the watchdog.
     */
    private static final class Deadline implements AutoCloseable {
        /**
         * Pause between repeated disconnect attempts once the budget is spent.
         */
        private static final long RETRY_MILLIS = 100;

        private final long end; // nanoTime
        private final Thread watchdog;
        /**
         * Holds the connection currently blocked in responseCode, or null. It is volatile so the
         * watchdog thread sees every change.
         */
        private volatile HttpURLConnection waiting;

        Deadline(long millis) {
            this.end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
            this.watchdog = new Thread(this::watch, "ImageOnMapReborn-download-timeout");
            // A daemon thread does not keep the JVM from exiting.
            this.watchdog.setDaemon(true);
            this.watchdog.start();
        }

        boolean passed() {
            // Compared by subtraction so the result stays correct even if nanoTime wraps. It is
            // true from the end instant on.
            return System.nanoTime() - end >= 0;
        }

        void check() throws RenderException {
            if (passed()) throw new RenderException("error.timeout");
        }

        /**
         * The socket timeout for the next phase: the configured value, or what is left of the
         * deadline, whichever is smaller.
         */
        int timeout(int configured) throws RenderException {
            // Truncated to whole milliseconds, so less than 1 ms left counts as 0 and fails. This
            // also means a 0 timeout, which HttpURLConnection treats as no limit, is never set.
            long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
            if (left <= 0) throw new RenderException("error.timeout");
            // The cast cannot overflow, because the result is at most configured.
            return (int) Math.min(configured, left);
        }

        int responseCode(HttpURLConnection conn) throws IOException {
            // Published before the blocking call and cleared in finally, so the watchdog only cuts
            // a connection still waiting for its response.
            waiting = conn;
            try {
                return conn.getResponseCode();
            } finally {
                waiting = null;
            }
        }

        /** Disconnects the connection; also used by the watchdog to abort a blocked request. */
        synchronized void disconnect(HttpURLConnection conn) {
            conn.disconnect();
        }

        private void watch() {
            try {
                long left;
                // Re-checks the clock after every sleep until the end instant is reached.
                while ((left = end - System.nanoTime()) > 0) {
                    TimeUnit.NANOSECONDS.sleep(left);
                }
                // Over budget: keep cutting the connection for as long as it holds.
                while (true) {
                    // Read once into a local, because responseCode may clear the field between the
                    // null test and the call.
                    HttpURLConnection conn = waiting;
                    if (conn != null) {
                        try {
                            disconnect(conn);
                        } catch (RuntimeException ignored) {
                            // never kill the watchdog over one failed disconnect
                        }
                    }
                    // Keeps retrying every 100 ms, so a connection published after the deadline is
                    // still cut. Only an interrupt ends this loop.
                    Thread.sleep(RETRY_MILLIS);
                }
            } catch (InterruptedException silent) {
                // stopped by close()
            }
        }

        @Override
        public void close() {
            // The interrupt ends either the initial sleep or the retry loop through
            // InterruptedException.
            watchdog.interrupt();
        }
    }

    /**
     * Resolves the host and rejects any destination that is not a public internet address.
     *
     * @throws RenderException if the host does not resolve or points at a private network
     */
    private static void checkPublicHost(String host) throws RenderException {
        InetAddress[] addresses;
        try {
            // Every resolved address is checked, so a name with one public and one private record
            // is refused.
            addresses = InetAddress.getAllByName(host);
        } catch (UnknownHostException ex) {
            throw new RenderException("error.unknown-host", host);
        }
        for (InetAddress address : addresses) {
            if (isPrivateAddress(address)) throw new RenderException("error.private-address");
        }
    }

    /**
     * Whether the address points at the local machine or a non-public network.
     */
    public static boolean isPrivateAddress(InetAddress address) {
        // The JDK tests cover the wildcard address, 127/8, 169.254/16, 10/8, 172.16/12,
        // 192.168/16, fe80::/10, fec0::/10 and multicast.
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress()) {
            return true;
        }
        byte[] b = address.getAddress();
        if (b.length == 4) {
            // Masked to 0..255 because Java bytes are signed.
            int first = b[0] & 0xFF;
            int second = b[1] & 0xFF;
            // For example, 100.100.x.x gives 100 & 0xC0 = 0x40 and is refused, while 100.128.x.x
            // gives 0x80 and passes this test.
            return first == 0                                        // 0.0.0.0/8
                    || (first == 100 && (second & 0xC0) == 0x40)     // 100.64.0.0/10 carrier-grade NAT
                    || (first == 198 && (second == 18 || second == 19)) // 198.18.0.0/15 benchmarking
                    || first >= 224;                                 // reserved/broadcast
        }
        // IPv6: unique-local fc00::/7 is not caught by isSiteLocalAddress().
        return b.length == 16 && (b[0] & 0xFE) == 0xFC;
    }

    private static String describe(IOException ex) {
        String message = ex.getMessage();
        return message == null || message.isBlank() ? ex.getClass().getSimpleName() : message;
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
