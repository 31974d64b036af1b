/*
 * Polls remote release sources on a repeating asynchronous Bukkit task, records the newest release
 * seen and any release newer than the installed build, and tells the console and permitted
 * players. applySettings registers the join listener and starts the timer. Each run calls
 * checkNow, which asks each Source in order through latest and passes the result to handle, which
 * checks it with Version. Volatile fields carry results from the async thread to the readers
 * snapshot, describe and onJoin, while Bukkit calls are sent back through Tasks.sync or the
 * scheduler. shutdown cancels the timer and removes the listener.
 */
package pl.telmelor.update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitTask;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.Perm;
import pl.telmelor.util.ConsoleBox;
import pl.telmelor.util.Tasks;

/**
 * Checks whether the plugin is outdated and tells admins about it.
 *
 * <p>The check runs once every {@value #PERIOD_TICKS} ticks (12 hours) on an
 * asynchronous thread. Disable it with {@code check-for-updates: false} and no
 * check task is scheduled.</p>
 *
 * <p>Sources are tried in order (the SpigotMC resource API, then the public
 * GitHub releases endpoint), and the first one that answers wins. GitHub only
 * acts as a fallback. Responses larger than {@value #MAX_RESPONSE_BYTES} bytes
 * are rejected.</p>
 *
 * <p>The HTTP source is injected as a {@link Source} list (production wiring uses
 * {@link #defaultSources}) and the {@link #handle(Release)} step is separated
 * from the fetch.</p>
 */
public final class UpdateChecker implements Listener {

  /** SpigotMC resource page - the place to download updates from (hand-readable). */
  public static final String SPIGOT_PAGE =
      "https://www.spigotmc.org/resources/imageonmapreborn.139800/";

  /** Machine-readable SpigotMC API: a plain-text version string, no key required. */
  static final String SPIGOT_API =
      "https://api.spigotmc.org/legacy/update.php?resource=139800";

  /** GitHub API fallback: a JSON release object for the latest tag. */
  static final String GITHUB_API =
      "https://api.github.com/repos/example-owner/ImageOnMapReborn/releases/latest";

  /** Human-facing GitHub releases page used when the API gives no URL. */
  static final String GITHUB_RELEASES =
      "https://github.com/example-owner/ImageOnMapReborn/releases/latest";

  /** First check shortly after startup, so it stays off the boot path. */
  private static final long FIRST_CHECK_TICKS = 20L * 10;

  /** Re-check every 12 hours while the server runs. */
  private static final long PERIOD_TICKS = 864000L;

  /**
   * Applied to the connect and read phases separately, so a stalled source gives up after about
   * ten seconds per phase and latest moves on.
   */
  private static final int TIMEOUT_MILLIS = 10_000;

  /**
   * 262144 bytes; get checks the buffer after each chunk, so at most one extra 8192-byte read is
   * held before the IOException.
   */
  private static final int MAX_RESPONSE_BYTES = 256 * 1024;

  /**
   * Plain regex scan rather than a JSON parse: it captures the first quoted tag_name value of 1 to
   * 40 non-quote characters, wherever it sits in the body.
   */
  private static final Pattern TAG_NAME =
      Pattern.compile("\"tag_name\"\\s*:\\s*\"([^\"]{1,40})\"");

  /**
   * Only a github.com link ending in /releases/tag/ is accepted; any other html_url leaves
   * parseGitHub on the GITHUB_RELEASES fallback.
   */
  private static final Pattern RELEASE_URL =
      Pattern.compile("\"html_url\"\\s*:\\s*\"(https://github\\.com/[^\"\\s]{1,200}/releases/tag/[^\"\\s]{1,60})\"");

  private final ImageOnMapReborn plugin;
  private final String currentVersion;
  private final List<Source> sources;

  /**
   * Set only when handle accepts a newer release, cleared only when checks are disabled; volatile
   * because the async check writes it and the main thread reads it.
   */
  private volatile Release available;
  /**
   * Newest release any source returned, even when it is no update; status uses it to tell LATEST
   * from NEWER_BUILD.
   */
  private volatile Release latestSeen;
  /**
   * Limits logging to one message per run of failures: every successful fetch resets it, so a
   * later outage is logged again.
   */
  private volatile boolean failureLogged;
  /**
   * Set once and never cleared here, so the up-to-date or newer-build line appears at most once
   * per checker instance.
   */
  private volatile boolean statusReported;
  private BukkitTask task;
  /**
   * Prevents registering the listener twice; it stays true after a disable, so re-enabling does
   * not register again.
   */
  private boolean listening;

  /** A published version and where to download it. */
  public record Release(String version, String url) {
  }

  /** The result of comparing the installed build against the latest release. */
  public enum Status {
    /** Update checking is turned off. */
    OFF,
    /** The latest version has not been fetched yet. */
    UNKNOWN,
    /** Installed build is the latest published release. */
    LATEST,
    /** Installed build is ahead of every published release (a future/dev build). */
    NEWER_BUILD,
    /** A newer published release is available. */
    UPDATE
  }

  /**
   * Fetches the latest published release, or {@code null} when it cannot be read.
   * Implementations may throw to signal a failure; {@link #latest} treats that the
   * same as {@code null} and moves on to the next source.
   */
  @FunctionalInterface
  public interface Source {

    /**
     * May return null or throw; latest treats both as this source failing and asks the next one.
     */
    Release fetch() throws IOException;
  }

  public UpdateChecker(ImageOnMapReborn plugin, String currentVersion) {
    this(plugin, currentVersion, defaultSources(currentVersion));
  }

  UpdateChecker(ImageOnMapReborn plugin, String currentVersion, List<Source> sources) {
    this.plugin = plugin;
    this.currentVersion = currentVersion;
    // List.copyOf makes an immutable copy, so later changes to the caller's list do not affect
    // checks; it throws NullPointerException on null elements.
    this.sources = List.copyOf(sources);
  }

  /** SpigotMC first, GitHub as a fallback. */
  static List<Source> defaultSources(String currentVersion) {
    String userAgent = "ImageOnMapReborn/" + currentVersion + " (update check)";
    return List.of(
        () -> parseSpigot(get(SPIGOT_API, userAgent, null)),
        () -> parseGitHub(get(GITHUB_API, userAgent, "application/vnd.github+json")));
  }

  /** Starts (or stops) the background check to match the configuration. */
  public void applySettings() {
    boolean enabled = plugin.settings().checkForUpdates();

    // Requiring task == null makes repeated calls while enabled a no-op instead of stacking
    // timers.
    if (enabled && task == null) {
      if (!listening) {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        listening = true;
      }
      // The first run comes after FIRST_CHECK_TICKS, then one every PERIOD_TICKS. checkNow runs
      // off the main thread.
      task = Bukkit.getScheduler().runTaskTimerAsynchronously(
          plugin, this::checkNow, FIRST_CHECK_TICKS, PERIOD_TICKS);
    } else if (!enabled && task != null) {
      task.cancel();
      task = null;
      // Clearing the results means a later re-enable starts from UNKNOWN instead of showing stale
      // releases.
      available = null;
      latestSeen = null;
    }
  }

  public void shutdown() {
    if (task != null) {
      task.cancel();
      task = null;
    }
    if (listening) {
      HandlerList.unregisterAll(this);
      listening = false;
    }
  }

  /** The published release that is newer than the installed build, if known. */
  public Release available() {
    return available;
  }

  /**
   * The update state captured at a single point in time so it shows one
   * coherent state.
   *
   * @param status installed build vs. latest published release
   * @param latest the newest published release, or {@code null} until fetched
   * @param newer  that release when it is actually newer, otherwise {@code null}
   */
  public record Snapshot(Status status, Release latest, Release newer) {
  }

  /** A consistent {@link Snapshot} of the update state. */
  public Snapshot snapshot() {
    // Each volatile field is read once into a local, so the status and the returned releases come
    // from the same reads even if checkNow writes in between.
    Release seen = latestSeen;
    Release newer = available;
    Status status = plugin.settings().checkForUpdates()
        ? status(currentVersion, seen, newer)
        : Status.OFF;
    return new Snapshot(status, seen, newer);
  }

  /** Pure mapping of the update state onto a {@link Status}. */
  static Status status(String currentVersion, Release latestSeen, Release available) {
    // An accepted update wins outright; otherwise no release seen means UNKNOWN. Example: current
    // 2.0, latestSeen 1.2.3 and available null give NEWER_BUILD; equal versions give LATEST.
    if (available != null) {
      return Status.UPDATE;
    }
    if (latestSeen == null) {
      return Status.UNKNOWN;
    }
    return Version.isNewer(currentVersion, latestSeen.version())
        ? Status.NEWER_BUILD
        : Status.LATEST;
  }

  /** One-line, colored human summary of the {@link Snapshot}. */
  public String describe() {
    Snapshot now = snapshot();
    // latest() is non-null for NEWER_BUILD and newer() is non-null for UPDATE, because status
    // returns those values only when the matching release exists.
    return switch (now.status()) {
      case OFF -> ChatColor.GRAY + "off (check-for-updates: false)";
      case UNKNOWN -> ChatColor.GRAY + "not checked yet";
      case LATEST -> ChatColor.GREEN + "up to date";
      case NEWER_BUILD -> ChatColor.GREEN + "newer than the latest release ("
          + now.latest().version() + ")";
      case UPDATE -> ChatColor.YELLOW + now.newer().version() + " is out: "
          + ChatColor.AQUA + now.newer().url();
    };
  }

  /**
   * Runs on an async thread: fetches the latest release through {@link #sources}
   * and hands it to {@link #handle(Release)}. When nothing answers, logs the
   * failure once so it is not silently ignored. When the fetched release is not
   * an update, also logs the resolved comparison once ("up to date" or
   * "newer than latest release") so the operator has explicit confirmation.
   */
  void checkNow() {
    Release release = latest(sources);
    if (release != null) {
      failureLogged = false;
      // Stored before handle runs, so snapshot sees the fetched release even when it is no update.
      latestSeen = release;
      // handle returns false for a release that is not newer or has an invalid version; only then,
      // and only the first time, is the status line printed.
      if (!handle(release) && !statusReported) {
        statusReported = true;
        // Back to the main thread: only sync tasks may touch the API.
        String status = statusLine(currentVersion, release.version());
        Tasks.sync(() -> Bukkit.getConsoleSender().sendMessage(
            ChatColor.DARK_GRAY + "[" + ChatColor.AQUA + "ImageOnMapReborn"
                + ChatColor.DARK_GRAY + "] " + ChatColor.GREEN + status));
      }
    } else if (!failureLogged) {
      failureLogged = true;
      plugin.getLogger().info("Could not check for a new version (no answer from SpigotMC or GitHub).");
    }
  }

  /**
   * Returns the first release any {@code sources} produced, treating a failure of
   * one source simply as "try the next". {@code null} means every source failed.
   */
  static Release latest(List<Source> sources) {
    // List order is priority: a later source is asked only when every earlier one returned null or
    // threw.
    for (Source source : sources) {
      try {
        Release release = source.fetch();
        if (release != null) {
          return release;
        }
      } catch (IOException | RuntimeException ignored) {
        // This source is unreachable - the next one will be asked.
      }
    }
    return null;
  }

  /**
   * Pure mapping of (current, latest) -> a short status phrase for the
   * operator-visible line; used by both fully-up-to-date and "newer build"
   * cases.
   */
  static String statusLine(String currentVersion, String latestVersion) {
    // Example: current 1.2.3 against latest 1.2.2 gives the newer-build phrase; equal versions
    // give the latest-version phrase.
    if (Version.isNewer(currentVersion, latestVersion)) {
      return "This build (" + currentVersion + ") is newer than the latest release ("
          + latestVersion + ").";
    }
    return "You are running the latest version (" + currentVersion + ").";
  }

  /**
   * Whether {@code release} should trigger notifications, given {@code currentVersion}.
   * Rejects an unparsable remote version: {@link Version#isNewer} compares a
   * numeric prefix, so a tampered/HTML response like {@code 1.2.3</span>} would
   * otherwise read as "newer than 1.2.2" and false-alarm the whole server.
   */
  static boolean isUpdate(Release release, String currentVersion) {
    // Only the remote version is validated; currentVersion is compared as is. Example: 1.2.3
    // against 1.2.2 is true, while 3.1-rc1 against 3.1 is false because compare ranks the
    // prerelease lower.
    return release != null
        && Version.isValid(release.version())
        && Version.isNewer(release.version(), currentVersion);
  }

  /**
   * Records {@code release} when it is genuinely newer than the installed build,
   * and announces it when its version differs from the one already known. Safe to
   * call from any thread.
   *
   * @return {@code true} when the release is newer than the installed build
   */
  public boolean handle(Release release) {
    if (!isUpdate(release, currentVersion)) {
      return false;
    }
    // The old value decides whether to announce. Example: if available is already 1.2.3 and 1.2.3
    // arrives again, it is stored without a new announcement; a different version is announced.
    Release previous = available;
    available = release;

    if (previous == null || !previous.version().equals(release.version())) {
      // announce prints to the console and messages players, so it is queued for the main thread
      // instead of running on the caller's thread.
      Tasks.sync(() -> announce(release));
    }
    return true;
  }

  private void announce(Release release) {
    ConsoleBox box = new ConsoleBox()
        .line(ChatColor.YELLOW + "A new version of ImageOnMapReborn is out!")
        .separator()
        .row("Installed", currentVersion)
        .row("Latest", ChatColor.GREEN + release.version())
        .row("Download", ChatColor.AQUA + release.url());
    box.print();

    // Only players online now are told here; players who join later are told through onJoin.
    for (Player player : Bukkit.getOnlinePlayers()) {
      if (Perm.NOTIFY_UPDATE.has(player)) {
        tell(player, release);
      }
    }
  }

  private void tell(CommandSender target, Release release) {
    plugin.messages().send(target, "update.available", release.version(), currentVersion);
    plugin.messages().send(target, "update.download", release.url());
  }

  /** Tells an admin who joins while an update is known. */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onJoin(PlayerJoinEvent event) {
    // Read once, so the delayed task tells the same release even if available changes meanwhile.
    Release release = available;
    Player player = event.getPlayer();
    // Nothing is sent when no update is known, when checks are disabled (task is null), or when
    // the player lacks NOTIFY_UPDATE.
    if (release == null || task == null || !Perm.NOTIFY_UPDATE.has(player)) {
      return;
    }
    // Let the join settle before sending two lines of text.
    UUID id = player.getUniqueId();
    Bukkit.getScheduler().runTaskLater(plugin, () -> {
      // The player is looked up again by UUID after the 40-tick delay because they may have left;
      // a null result means they are gone.
      Player online = Bukkit.getPlayer(id);
      if (online != null) {
        tell(online, release);
      }
    }, 40L);
  }

  // --- parsing --------------------------------------------------------------

  /**
   * SpigotMC answers with the bare version string ({@code 18.0.14}). The page is
   * fixed, so no URL is taken from the response (an HTTP body must not be able
   * to redirect admins elsewhere).
   */
  static Release parseSpigot(String body) {
    // A null body becomes blank, which isValid rejects, so latest moves on. A body of 18.0.14
    // followed by a newline is trimmed and accepted.
    String version = body == null ? "" : body.trim();
    return Version.isValid(version) ? new Release(version, SPIGOT_PAGE) : null;
  }

  /**
   * Reads the release out of a GitHub API body. Returns {@code null} when the
   * body has no valid {@code tag_name}.
   */
  static Release parseGitHub(String body) {
    if (body == null) {
      return null;
    }
    Matcher tag = TAG_NAME.matcher(body);
    if (!tag.find()) {
      return null;
    }
    String version = tag.group(1).trim();
    // Validation runs before the prefix is stripped because the grammar already allows a leading
    // v; v1.2.3 passes and is stored as 1.2.3.
    if (!Version.isValid(version)) {
      return null;
    }
    if (version.startsWith("v") || version.startsWith("V")) {
      version = version.substring(1);
    }
    Matcher url = RELEASE_URL.matcher(body);
    // With no match for the strict html_url pattern, the fixed releases page is used.
    String href = url.find() ? url.group(1) : GITHUB_RELEASES;
    return new Release(version, href);
  }

  /** Fetches small text payloads only. */
  static String get(String address, String userAgent, String accept) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
    try {
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      connection.setRequestProperty("User-Agent", userAgent);
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }

      // Any status other than 200 throws, which latest treats as this source failing.
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + code);
      }

      try (InputStream in = connection.getInputStream()) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
          // Checked after every write, so an oversized or endless body is cut off instead of
          // filling memory.
          if (out.size() > MAX_RESPONSE_BYTES) {
            throw new IOException("Response too large");
          }
        }
        // Always decoded as UTF-8, whatever charset the server declares.
        return out.toString(StandardCharsets.UTF_8);
      }
    } finally {
      // Runs on success and on every throw, so the connection is always released.
      connection.disconnect();
    }
  }
}
