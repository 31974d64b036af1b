/*
 * Validates and orders version strings for the update check. isValid screens remote values with
 * one anchored regex, and compare orders the numeric core first and the prerelease flag second.
 * compare, isNewer and the helpers strip a leading v through clean, so tags and plain versions
 * compare alike. compare never calls isValid, so callers check validity first.
 */
package pl.telmelor.update;

import java.util.regex.Pattern;

/**
 * Defensive handling of plugin versions coming from an untrusted source
 * (the SpigotMC and GitHub APIs) and from local builds.
 *
 * <ul>
 *   <li>{@link #isValid} answers <em>"is this string something we can compare?"</em>
 *       using a strict version grammar. {@code 3.1-rc1} is accepted as a
 *       prerelease.</li>
 *   <li>{@link #isNewer} is the ordering check. {@link #compare} orders the
 *       dotted-numeric core first; when the cores are equal, a prerelease
 *       ({@code -rc1}) ranks below the matching release.</li>
 * </ul>
 *
 * <p>The strict grammar in {@link #isValid} is what protects against a tampered or
 * truncated remote value like {@code 1.2.3</span>} having its parseable numeric
 * prefix {@code 1.2.3} coerced into a false "update available". A bare leading
 * {@code v}/{@code V} is tolerated, but only when the rest of the string is a
 * clean version - never {@code 1.2.3es} or trailing junk.
 */
public final class Version {

  /**
   * One to four dot-separated numeric components of up to six digits each,
   * optionally followed by a single {@code -} or {@code +} suffix of up to 20
   * characters from {@code [0-9A-Za-z.-]}. An optional {@code v}/{@code V}
   * prefix is allowed, nothing else.
   */
  private static final Pattern VALID = Pattern.compile(
      "^[vV]?\\d{1,6}(\\.\\d{1,6}){0,3}([-+][0-9A-Za-z.\\-]{1,20})?$");

  /**
   * Only static helpers; no instances.
   */
  private Version() {
  }

  /**
   * Whether {@code text} is a well-formed version we are willing to feed to
   * {@link #compare(String, String)}.
   *
   * <p>Accepts a leading {@code v}/{@code V}. Rejects anything else, including a
   * numeric prefix followed by junk ({@code 1.2.3</span>}), an alphabetic version,
   * a blank/null value, or an implausibly long string.
   */
  public static boolean isValid(String text) {
    // Matching is done on the trimmed text, so surrounding whitespace passes; the caller keeps the
    // untrimmed string.
    return text != null && VALID.matcher(text.trim()).matches();
  }

  /**
   * Compares two version strings.
   *
   * <p>The leading dotted-numeric core is compared component by component, with
   * missing components counting as {@code 0}; a component that cannot be parsed
   * as a number also counts as {@code 0}. When the cores are equal, a version
   * with a prerelease suffix ({@code 1.2.3-rc1}) ranks below one without it.
   * Build metadata ({@code +abc}) has no effect on the result.
   *
   * @param a first version
   * @param b second version
   * @return negative if {@code a} is lower, zero if equal, positive if higher
   */
  public static int compare(String a, String b) {
    String[] partsA = numbers(a);
    String[] partsB = numbers(b);

    // Shorter cores are padded with zeros: 1.2 and 1.2.0 compare equal, and 1.10 beats 1.9 because
    // components are compared as numbers, not as text.
    int length = Math.max(partsA.length, partsB.length);
    for (int i = 0; i < length; i++) {
      long x = i < partsA.length ? parse(partsA[i]) : 0;
      long y = i < partsB.length ? parse(partsB[i]) : 0;
      if (x != y) {
        return x > y ? 1 : -1;
      }
    }

    // Numerically equal: a prerelease is never reported as newer than its own
    // stable release.
    boolean preA = isPreRelease(a);
    boolean preB = isPreRelease(b);
    if (preA != preB) {
      return preA ? -1 : 1; // a prerelease ranks below the matching stable
    }
    return 0;
  }

  /** {@code true} when {@code candidate} sorts higher than {@code current}. */
  public static boolean isNewer(String candidate, String current) {
    // Strict: equal versions are not newer, so the installed build never counts as its own update.
    return compare(candidate, current) > 0;
  }

  /** Strips a leading {@code v}/{@code V} so release tags compare cleanly. */
  private static String clean(String version) {
    // Null becomes an empty string, which numbers turns into an empty array, so null compares like
    // 0.
    String v = version == null ? "" : version.trim();
    if (v.startsWith("v") || v.startsWith("V")) {
      v = v.substring(1);
    }
    return v;
  }

  /** Extracts the leading dotted-numeric core of a version ({@code 1.2.3} from {@code 1.2.3-rc1}). */
  private static String[] numbers(String version) {
    String v = clean(version);
    int end = 0;
    // Stops at the first character that is neither a digit nor a dot. Example: 3.1-rc1 yields 3.1,
    // which splits into 3 and 1.
    while (end < v.length() && (Character.isDigit(v.charAt(end)) || v.charAt(end) == '.')) {
      end++;
    }
    String numeric = v.substring(0, end);
    // split drops trailing empty strings, so 1.2. yields two parts; an inner empty part, as in
    // 1..2, reaches parse as an empty string.
    return numeric.isEmpty() ? new String[0] : numeric.split("\\.");
  }

  /** Whether the version carries a prerelease tag ({@code -rc1}, {@code -beta.2}). */
  private static boolean isPreRelease(String version) {
    String v = clean(version);
    // Build metadata comes after '+' and may hold dashes of its own (1.2.3+build-5).
    int plus = v.indexOf('+');
    v = plus >= 0 ? v.substring(0, plus) : v;
    int dash = v.indexOf('-');
    // A dash as the last character does not count, so 1.2- is not a prerelease.
    return dash >= 0 && dash < v.length() - 1;
  }

  /**
   * Empty or unparsable parts, including digit runs too long for a long, count as 0.
   */
  private static long parse(String part) {
    if (part.isEmpty()) {
      return 0L;
    }
    try {
      return Long.parseLong(part);
    } catch (NumberFormatException ex) {
      return 0L;
    }
  }
}
