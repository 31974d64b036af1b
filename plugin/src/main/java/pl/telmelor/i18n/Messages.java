/*
 * Keeps every translation as a flat map from dotted keys to strings or string lists, one per
 * normalized locale code, and turns keys into coloured, placeholder-filled chat text. load() must
 * run first: it reads the bundled files from the plugin jar and unpacks any missing ones into the
 * data folder. It then lays each file on disk over its bundled defaults and picks the server
 * locale. A lookup goes through localeOf() to choose a locale, then raw() to find the value with
 * the bundled en_US as the last source, then Text.color() and format(). plural() adds a form
 * suffix chosen by pluralForm() before the same lookup.
 */
package pl.telmelor.i18n;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import pl.telmelor.util.Text;

/**
 * Loads and serves per-locale translations.
 *
 * <p>Translations are YAML files under {@code lang/} in the data folder, named by
 * locale code ({@code en_US.yml}, {@code pl_PL.yml} and so on). Nested sections are
 * flattened into dotted keys, so {@code general.too-far} is the value under
 * {@code too-far} in the {@code general} section. Values may use legacy colour codes,
 * {@code {0}}, {@code {1}}, ... placeholders and be multi-line (a list, or embedded
 * {@code \n}).
 *
 * <p>Locales are resolved in this order: exact ({@code ru_RU}), language-only
 * (a Russian client matched against a {@code ru_RU} file), then the server locale,
 * which is the configured one or the JVM default and ends at {@code en_US}. A key
 * missing from a translation falls back to the same key in the bundled {@code en_US}.
 * The bundled languages are also unpacked into the data folder so they can be edited
 * and added to.
 */
public final class Messages {

    /** The locale used when nothing else matches. */
    public static final String FALLBACK_LOCALE = "en_US";

    /** Languages shipped with the plugin, mirrored into {@code lang/} on load. */
    private static final String[] BUNDLED = {"en_US", "pl_PL", "de_DE", "es_ES", "fr_FR", "pt_BR", "ru_RU"};

    private final JavaPlugin plugin;
    /**
     * Maps each normalized locale code to its flattened translation; rebuilt by every load().
     */
    private final Map<String, Map<String, Object>> bundles = new HashMap<>();
    /**
     * Always the jar copy of en_US rather than the file on disk, so keys missing from any
     * translation, including a hand-edited en_US.yml, still resolve to the shipped text.
     */
    private Map<String, Object> fallback = Collections.emptyMap();
    /**
     * Holds the value from the previous load until resolve() replaces it at the end of load().
     */
    private String serverLocale = FALLBACK_LOCALE;
    private boolean perPlayer;

    public Messages(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * (Re)loads every translation from the {@code lang/} folder. A translation already
     * on disk is only filled up from the bundled one, so the language files can be out
     * of date without breaking it.
     *
     * @param configuredLocale the configured locale, or null/blank to use the JVM default locale
     * @param perPlayerEnabled whether players with a client locale get their own language
     */
    public void load(String configuredLocale, boolean perPlayerEnabled) {
        // Clearing bundles makes locales whose files were removed since the last load disappear.
        this.perPlayer = perPlayerEnabled;
        bundles.clear();

        final File dir = new File(plugin.getDataFolder(), "lang");
        // If the folder cannot be created, unpacking is skipped and listFiles returns null, so
        // only the bundled translations are used.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            plugin.getLogger().warning("Cannot create " + dir + "; using the bundled translations only.");
        }

        final Map<String, Map<String, Object>> defaults = new HashMap<>();
        for (String code : BUNDLED) {
            defaults.put(code, readBundled(code));
            // Unpack the bundled languages so they can be edited and added to;
            // an existing file (possibly hand-edited) is never overwritten.
            final File target = new File(dir, code + ".yml");
            if (dir.isDirectory() && !target.exists()) {
                plugin.saveResource("lang/" + code + ".yml", false);
            }
        }
        // The jar copy of en_US becomes the last-resort source for raw(); if it cannot be read,
        // the fallback is empty and missing keys show as the key itself.
        this.fallback = defaults.getOrDefault(FALLBACK_LOCALE, Collections.emptyMap());

        File[] files = dir.listFiles((d, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                // The filter guarantees a ".yml" suffix in any letter case, so cutting the last
                // four characters leaves the code, e.g. "PL-pl.yml" becomes "pl_PL".
                final String code = normalize(file.getName().substring(0, file.getName().length() - 4));
                final YamlConfiguration yaml = new YamlConfiguration();
                try {
                    yaml.load(file);
                } catch (Exception ex) {
                    plugin.getLogger().log(Level.WARNING, "Cannot read translation file " + file.getName(), ex);
                    // A file that fails to parse is skipped; a bundled locale is restored from the
                    // jar by the loop after this one, and any other locale is dropped.
                    continue;
                }

                // Start from this locale's own bundle (when bundled) so entirely missing
                // keys still resolve to it, then overlay what the file defines.
                final Map<String, Object> merged = new HashMap<>();
                final Map<String, Object> base = defaults.get(code);
                if (base != null) {
                    // Locales not shipped in the jar have no base and rely on the fallback for
                    // every key they lack.
                    merged.putAll(base);
                }
                merged.putAll(flatten(yaml));
                bundles.put(code, merged);
            }
        }

        for (String code : BUNDLED) {
            // Covers bundled locales whose file could not be listed or read, so every bundled code
            // is always present in bundles.
            bundles.putIfAbsent(code, defaults.get(code));
        }

        // A null or blank setting uses the JVM locale string, e.g. "de_DE", which resolve() then
        // matches against the loaded codes.
        final String requested = configuredLocale != null && !configuredLocale.isBlank()
                ? configuredLocale
                : Locale.getDefault().toString();
        this.serverLocale = resolve(requested);
    }

    /**
     * Returns an empty map instead of failing when the resource is absent or unreadable, so load()
     * can go on with the other languages.
     */
    private Map<String, Object> readBundled(String code) {
        try (InputStream in = plugin.getResource("lang/" + code + ".yml")) {
            if (in == null) {
                return Collections.emptyMap();
            }
            final YamlConfiguration yaml = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
            return flatten(yaml);
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "Cannot read bundled translation " + code, ex);
            return Collections.emptyMap();
        }
    }

    /** Walks a section into the flat {@code section.key} map we look up by. */
    private static Map<String, Object> flatten(ConfigurationSection section) {
        final Map<String, Object> out = new HashMap<>();
        // getKeys(true) returns every dotted path, section nodes included; those carry no text of
        // their own and are skipped.
        for (String key : section.getKeys(true)) {
            final Object value = section.get(key);
            if (value instanceof ConfigurationSection) {
                continue;
            }
            // Lists keep one entry per line, with null items stored as empty strings; other values
            // such as numbers or booleans are stored as their string form.
            if (value instanceof List<?>) {
                final List<?> list = (List<?>) value;
                final List<String> lines = new ArrayList<>(list.size());
                for (Object line : list) {
                    lines.add(line == null ? "" : String.valueOf(line));
                }
                out.put(key, lines);
            } else if (value != null) {
                out.put(key, String.valueOf(value));
            }
        }
        return out;
    }

    /** Normalizes a Minecraft locale id to {@code ll_CC} form ({@code pl_pl} → {@code pl_PL}). */
    public static String normalize(String locale) {
        // Hyphens count as separators and only the first separator splits language from country; a
        // code without a separator is lowercased whole, so "EN" gives "en".
        final String trimmed = locale.trim().replace('-', '_');
        final int sep = trimmed.indexOf('_');
        if (sep < 0) {
            return trimmed.toLowerCase(Locale.ROOT);
        }
        return trimmed.substring(0, sep).toLowerCase(Locale.ROOT)
                + "_"
                + trimmed.substring(sep + 1).toUpperCase(Locale.ROOT);
    }

    private String resolve(String requested) {
        // A blank request keeps whatever server locale is current.
        if (requested == null || requested.isBlank()) {
            return serverLocale;
        }
        final String full = normalize(requested);
        if (bundles.containsKey(full)) {
            return full;
        }
        // Fall back to any translation of the same language, e.g. de_DE for de_AT.
        final String language = full.contains("_") ? full.substring(0, full.indexOf('_')) : full;
        // Iterates a HashMap, so when several translations share the language, the one picked
        // follows the map's iteration order; with no match at all, FALLBACK_LOCALE is returned.
        for (String candidate : bundles.keySet()) {
            if (candidate.equals(language) || candidate.startsWith(language + "_")) {
                return candidate;
            }
        }
        return FALLBACK_LOCALE;
    }

    /** The locale messages default to (server locale or the configured one). */
    public String serverLocale() {
        return serverLocale;
    }

    /**
     * The locale to use for {@code sender}: their own client locale when per-player
     * language is enabled and a translation for it exists (or the language matches one),
     * otherwise the server locale. The console always uses the server locale.
     */
    public String localeOf(CommandSender sender) {
        // Repeats the matching in resolve(), but ends at the server locale rather than en_US when
        // nothing matches.
        if (!perPlayer || !(sender instanceof Player)) {
            return serverLocale;
        }
        final String raw = ((Player) sender).getLocale();
        if (raw == null || raw.isBlank()) {
            return serverLocale;
        }
        final String full = normalize(raw);
        final String language = full.contains("_") ? full.substring(0, full.indexOf('_')) : full;
        if (bundles.containsKey(full)) {
            return full;
        }
        for (String candidate : bundles.keySet()) {
            if (candidate.startsWith(language + "_") || candidate.equals(language)) {
                return candidate;
            }
        }
        return serverLocale;
    }

    /** Raw (uncoloured, unformatted) value for {@code key} in {@code locale}, or null. */
    private Object raw(String locale, String key) {
        // A locale missing from bundles, or a key missing from its bundle, falls through to the
        // bundled en_US value; the result is null only when both miss.
        final Map<String, Object> bundle = bundles.get(locale);
        Object value = bundle == null ? null : bundle.get(key);
        if (value == null) {
            value = fallback.get(key);
        }
        return value;
    }

    /** One colourized, placeholder-filled line for {@code sender}. Joins lists with newlines. */
    public String get(CommandSender sender, String key, Object... args) {
        return getIn(localeOf(sender), key, args);
    }

    /** One colourized, placeholder-filled line for an explicit {@code locale}. */
    public String getIn(String locale, String key, Object... args) {
        final Object raw = raw(locale, key);
        if (raw == null) {
            return key; // missing everywhere — show the key so the gap is obvious
        }
        // Lists are joined with newlines; colour is applied to the template before format(), so
        // colour codes inside the arguments are inserted as written and not translated.
        final String joined = raw instanceof List<?> ? String.join("\n", stringList((List<?>) raw)) : raw.toString();
        return format(Text.color(joined), args);
    }

    /** Lines for {@code sender} — one entry per line of the value. */
    public List<String> lines(CommandSender sender, String key, Object... args) {
        final Object raw = raw(localeOf(sender), key);
        final List<String> out = new ArrayList<>();
        // A missing key yields a one-element list holding the key itself, matching getIn().
        if (raw == null) {
            out.add(key);
            return out;
        }
        // Splitting with limit -1 keeps trailing empty lines, so "a\n" yields two entries, "a" and
        // "".
        final List<String> source = raw instanceof List<?>
                ? stringList((List<?>) raw)
                : List.of(raw.toString().split("\n", -1));
        for (String line : source) {
            out.add(format(Text.color(line), args));
        }
        return out;
    }

    /**
     * Picks the plural form for {@code count} and formats it. {@code key} is the stem:
     * the right suffix is appended for {@code sender}'s locale — e.g.
     * {@code key.one} / {@code key.few} / {@code key.many} for Slavic languages, or
     * {@code key.one} / {@code key.other} for English. {@code {0}} is the count. A missing
     * form falls back to {@code key.other}, {@code key.many}, {@code key.one}, then to
     * {@code key} itself.
     */
    public String plural(CommandSender sender, String key, long count, Object... args) {
        final String locale = localeOf(sender);
        final Object[] all = new Object[args.length + 1];
        // The count goes first so it fills {0}; the caller's arguments shift to {1}, {2} and so
        // on.
        all[0] = count;
        System.arraycopy(args, 0, all, 1, args.length);

        final String form = pluralForm(locale, count);
        // For Polish 5 this tries key.many, then key.other, key.many again and key.one; the first
        // one that is defined wins.
        for (String candidate : new String[] {form, "other", "many", "one"}) {
            final String fullKey = key + "." + candidate;
            if (raw(locale, fullKey) != null) {
                return getIn(locale, fullKey, all);
            }
        }
        // Reached only when no suffixed form exists at all, so a plain key can serve every count.
        return getIn(locale, key, all);
    }

    public void send(CommandSender sender, String key, Object... args) {
        sendRaw(sender, get(sender, key, args));
    }

    public void sendPlural(CommandSender sender, String key, long count, Object... args) {
        sendRaw(sender, plural(sender, key, count, args));
    }

    /** Sends an already-coloured message, splitting on newlines so lists render. */
    public static void sendRaw(CommandSender sender, String message) {
        // A null sender, a null message or an empty message sends nothing.
        if (sender == null || message == null || message.isEmpty()) {
            return;
        }
        // Limit -1 keeps empty lines, so blank lines in a list still reach the chat as separate
        // messages.
        for (String line : message.split("\n", -1)) {
            sender.sendMessage(line);
        }
    }

    /** Sends a localized translation to a player's action bar. */
    public void actionBar(Player player, String key, Object... args) {
        Text.actionBar(player, get(player, key, args));
    }

    private static List<String> stringList(List<?> raw) {
        final List<String> out = new ArrayList<>(raw.size());
        for (Object line : raw) {
            out.add(line == null ? "" : line.toString());
        }
        return out;
    }

    /**
     * The plural form a language uses for {@code count}: {@code one}, {@code few},
     * {@code many} or {@code other}. Polish, Russian, Ukrainian, French and Portuguese
     * have their own rules; any other language uses the one/other rule of English.
     */
    static String pluralForm(String locale, long count) {
        final String language;
        {
            // Only the part before the first underscore counts, so "pt_BR" and "pt" both select
            // the Portuguese rule.
            final String l = locale.toLowerCase(Locale.ROOT);
            final int sep = l.indexOf('_');
            language = sep > 0 ? l.substring(0, sep) : l;
        }
        // A negative count takes the form of its absolute value.
        final long n = Math.abs(count);
        switch (language) {
            case "pl":
                if (n == 1) {
                    return "one";
                }
                final long mod10 = n % 10;
                final long mod100 = n % 100;
                // Polish: counts ending in 2 to 4 outside 12 to 14 are few, so 22 is few while 12
                // and 5 are many, and 0 also falls to many.
                if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) {
                    return "few";
                }
                return "many";
            case "ru":
            case "uk":
                final long r10 = n % 10;
                final long r100 = n % 100;
                // Russian and Ukrainian: 21 is one while 11 is many; 23 is few while 13 and 25 are
                // many.
                if (r10 == 1 && r100 != 11) {
                    return "one";
                }
                if (r10 >= 2 && r10 <= 4 && (r100 < 12 || r100 > 14)) {
                    return "few";
                }
                return "many";
            case "fr":
            case "pt":
                // Zero counts as one here, unlike the default rule, where 0 is other.
                return n <= 1 ? "one" : "other";
            default:
                return n == 1 ? "one" : "other";
        }
    }

    /** Fills {@code {0} {1} ...} placeholders; placeholders without a matching argument are kept as they are. */
    static String format(String text, Object... args) {
        // Returns the text untouched when there is nothing to substitute or no brace to scan.
        if (args == null || args.length == 0 || text.indexOf('{') < 0) {
            return text;
        }
        final StringBuilder out = new StringBuilder(text.length() + 16);
        int i = 0;
        final int length = text.length();
        while (i < length) {
            final char c = text.charAt(i);
            if (c == '{') {
                final int close = text.indexOf('}', i + 1);
                // Only one to three digits between braces qualify, since close - i <= 4 admits
                // "{123}"; "{1234}", "{}" and "{a}" are copied as literal characters.
                if (close > i + 1 && close - i <= 4 && isDigits(text, i + 1, close)) {
                    final int index = Integer.parseInt(text.substring(i + 1, close));
                    // An index beyond the arguments leaves the placeholder as written, e.g. "{2}"
                    // with two arguments stays "{2}"; a null argument is appended as "null" by
                    // StringBuilder.
                    if (index < args.length) {
                        out.append(args[index]);
                        i = close + 1;
                        continue;
                    }
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /**
     * An empty range returns true, which is why the caller also requires close > i + 1.
     */
    private static boolean isDigits(String text, int from, int to) {
        for (int j = from; j < to; j++) {
            if (!Character.isDigit(text.charAt(j))) {
                return false;
            }
        }
        return true;
    }
}
