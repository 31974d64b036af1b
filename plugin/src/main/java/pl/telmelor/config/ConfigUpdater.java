/*
 * Brings the config.yml and lang/pl_PL.yml of an older version up to date as plain text, so the
 * user's values, comments and layout stay as they are. The older version wrote its comments in
 * Polish; translateComments swaps each such comment line for the English line the bundled file
 * now has, using the two tables below. missingOptions cuts the bundled config.yml into top-level
 * blocks (the comments right above an option, the option and its nested lines) and returns the
 * blocks of the options the user's file lacks, ready to be appended. Nothing here touches Bukkit
 * or the disk; the main class reads and writes the files.
 */
package pl.telmelor.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Text-level upgrade of the configuration and Polish language files.
 *
 * <p>Both tables map a whole comment line, without its indentation and line ending, as the
 * older version wrote it (in Polish) to the line the bundled file has now (in English), e.g.
 * {@code "# Zostaw puste, aby użyć języka serwera."} to
 * {@code "# Leave it empty to use the server's language."}. Every comment line of the bundled
 * config.yml and lang/pl_PL.yml must be a value of its table.
 */
public final class ConfigUpdater {

    /** The Polish comments of an older config.yml and their current English lines. */
    public static final Map<String, String> OLD_CONFIG_COMMENTS = table(
            "# Ustawienia ImageOnMapReborn. Po edycji tego pliku użyj /maptool reload.",
            "# ImageOnMapReborn settings. Run /maptool reload after editing this file.",
            "# Brakujące tu opcje są dopisywane z wartościami domyślnymi przy starcie wtyczki.",
            "# Options missing here are added back with their defaults when the plugin starts.",
            "# Język wiadomości: en_US, pl_PL, de_DE, es_ES, fr_FR, pt_BR, ru_RU lub własny plik w lang/.",
            "# Language of the messages: en_US, pl_PL, de_DE, es_ES, fr_FR, pt_BR, ru_RU or a file of your own in lang/.",
            "# Zostaw puste, aby użyć języka serwera.",
            "# Leave it empty to use the server's language.",
            "# Pokazuj każdemu graczowi wiadomości w języku jego klienta gry, jeśli jest taki plik.",
            "# Show each player the messages in the language of their game client, when there is such a file.",
            "# Najwięcej map, jakie mogą utworzyć wszyscy gracze razem; 0 oznacza brak limitu.",
            "# Most maps all players together may create; 0 means no limit.",
            "# Najwięcej map, jakie może utworzyć jeden gracz; 0 oznacza brak limitu.",
            "# Most maps one player may create; 0 means no limit.",
            "# Uprawnienia imageonmap.maplimit.<n> i imageonmap.imagelimit.<n> ustawiają limity osobiste.",
            "# Permissions imageonmap.maplimit.<n> and imageonmap.imagelimit.<n> set personal limits.",
            "# Największa szerokość obrazka w pikselach, jakiej mogą użyć gracze; 0 oznacza brak limitu.",
            "# Widest picture, in pixels, players may use; 0 means no limit.",
            "# Największa wysokość obrazka w pikselach, jakiej mogą użyć gracze; 0 oznacza brak limitu.",
            "# Tallest picture, in pixels, players may use; 0 means no limit.",
            "# Zapisuj też cały obrazek, a nie tylko jego części na mapach.",
            "# Also save each whole picture, not only its map tiles.",
            "# Hosty, z których gracze mogą pobierać obrazki, np. i.imgur.com; pusta lista pozwala na każdy host.",
            "# Hosts players may download pictures from, e.g. i.imgur.com; an empty list allows every host.",
            "# Pobieranie obrazków: limit czasu w sekundach, największy plik w megabajtach, odrzucanie adresów w",
            "# Picture downloads: timeout in seconds, largest file in megabytes, refusal of addresses in",
            "# sieciach prywatnych oraz User-Agent wysyłany do strony.",
            "# private networks, and the User-Agent sent to the website.",
            "# Największy obrazek w pikselach (szerokość razy wysokość), jaki wtyczka zdekoduje; chroni pamięć serwera.",
            "# Largest picture, in pixels (width times height), the plugin will decode; guards the server's memory.",
            "# Ile sekund gracz czeka po jednym obrazku, zanim zrobi następny; 0 to wyłącza.",
            "# Seconds a player waits after one picture before making the next; 0 turns it off.",
            "# Gładsze, ale wolniejsze skalowanie obrazków.",
            "# Smoother, slower resizing of pictures.",
            "# Chroń ramki z mapami obrazków przed wszystkim poza graczami (moby, wybuchy, ...).",
            "# Shield item frames holding image maps from everything but players (mobs, explosions, ...).",
            "# Automatycznie importuj mapy oryginalnej wtyczki ImageOnMap z plugins/<folder>;",
            "# Import the maps of the original ImageOnMap plugin from plugins/<folder> automatically;",
            "# /maptool import robi to ręcznie.",
            "# /maptool import does it by hand.",
            "# Dithering obrazków: floyd-steinberg, ordered lub none. Gracze mogą go przełączyć dla każdego obrazka",
            "# Dithering of pictures: floyd-steinberg, ordered or none. Players can switch it per picture",
            "# przez --dither lub --nodither.",
            "# with --dither or --nodither.",
            "# Animowane GIF-y: czy są odtwarzane na mapach oraz ich największa liczba klatek, map i klatek na sekundę.",
            "# Animated GIFs: whether they play on maps, and their most frames, maps and frames per second.",
            "# Sprawdzaj nowe wersje wtyczki na SpigotMC.",
            "# Look for new versions of the plugin on SpigotMC.");

    /** The Polish comments of an older lang/pl_PL.yml and their current English lines. */
    public static final Map<String, String> OLD_POLISH_LANG_COMMENTS = table(
            "# Wiadomości ImageOnMapReborn po polsku (pl_PL).",
            "# ImageOnMapReborn messages in Polish (pl_PL).",
            "# Możesz edytować ten plik; /maptool reload wczytuje zmiany.",
            "# You may edit this file; /maptool reload applies the changes.",
            "# Wiadomość usunięta z tego pliku jest brana z kopii wbudowanej we wtyczkę.",
            "# A message deleted here is taken from the copy built into the plugin.",
            "# Kolory to kody &: &a zielony, &c czerwony, &e żółty, &6 złoty, &7 szary, &f biały, &l pogrubienie.",
            "# Colours use & codes: &a green, &c red, &e yellow, &6 gold, &7 grey, &f white, &l bold.",
            "# {0}, {1}, ... wypełnia wtyczka (nazwy, liczby i tak dalej).",
            "# {0}, {1}, ... are filled in by the plugin (names, numbers and so on).",
            "# Lista jest pokazywana jako kilka wierszy. Wiadomości z liczbą mają formy one (1),",
            "# A list is shown as several lines. Plural messages have the forms one (1),",
            "# few (2-4, 22-24, 32-34, ...) oraz many (0, 5-21, 25-31, ...).",
            "# few (2-4, 22-24, 32-34, ...) and many (0, 5-21, 25-31, ...).",
            "# Wewnątrz '...' apostrof pisze się podwójnie: 'it''s'.",
            "# Inside '...' an apostrophe is written twice: 'it''s'.",
            "# Wiadomości wspólne dla wielu komend",
            "# Messages shared by many commands",
            "# Komendy: użycie i opis każdej podkomendy oraz ich odpowiedzi",
            "# Commands: usage and description of each subcommand, and their replies",
            "# Tworzenie i aktualizowanie obrazów",
            "# Making and updating pictures",
            "# Powody, dla których nie udało się utworzyć obrazu, pokazywane w render.failed",
            "# Reasons why a picture could not be made, shown inside render.failed",
            "# Menu (galeria map, szczegóły mapy, potwierdzenie usunięcia)",
            "# Menus (map gallery, map details, delete confirmation)",
            "# Nazwy i opisy przedmiotów map",
            "# Names and descriptions of the map items",
            "# Mapy",
            "# Maps",
            "# Wieszanie całego plakatu na ścianie ramek",
            "# Placing a whole poster on a wall of item frames",
            "# Powiadomienia o aktualizacjach",
            "# Update notices");

    /**
     * Older names that still set an option (PluginConfig reads them when the new key is absent).
     * An option whose old name is in the file counts as present, so appending its default does
     * not override the user's value.
     */
    private static final Map<String, String> OLD_NAMES = Map.of(
            "map-global-limit", "Limit-map-by-server",
            "map-player-limit", "Limit-map-by-player");

    private ConfigUpdater() {
    }

    /** An unmodifiable, ordered table of old/new pairs; a repeated old line keeps its last pair. */
    private static Map<String, String> table(String... pairs) {
        final Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Replaces every comment line found in {@code table} with its new text, keeping the line's
     * indentation and line ending (LF or CRLF). Trailing spaces are ignored when matching. All
     * other lines, and the text itself when nothing matches, stay exactly as they are.
     */
    public static String translateComments(String text, Map<String, String> table) {
        if (text == null || text.isEmpty() || table.isEmpty()) {
            return text;
        }
        final StringBuilder out = new StringBuilder(text.length() + 256);
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            end = end < 0 ? text.length() : end + 1;
            final String line = text.substring(start, end);
            // The line ending ("\n", "\r\n" or none on the last line) is split off and put back.
            int body = line.length();
            if (body > 0 && line.charAt(body - 1) == '\n') {
                body--;
            }
            if (body > 0 && line.charAt(body - 1) == '\r') {
                body--;
            }
            int indent = 0;
            while (indent < body && isIndent(line.charAt(indent))) {
                indent++;
            }
            final String replacement = indent < body && line.charAt(indent) == '#'
                    ? table.get(line.substring(indent, body).stripTrailing())
                    : null;
            if (replacement == null) {
                out.append(line);
            } else {
                out.append(line, 0, indent).append(replacement).append(line, body, line.length());
            }
            start = end;
        }
        return out.toString();
    }

    /** Spaces, tabs and a byte order mark (at the start of a file) count as indentation. */
    private static boolean isIndent(char c) {
        return c == ' ' || c == '\t' || c == '\uFEFF';
    }

    /**
     * The top-level options of the bundled {@code defaults} that the user's file lacks, each as
     * its whole block: the comment lines directly above it, the key line and its nested lines.
     * Blocks come in the bundled order, each after a blank line; the text uses LF and ends with
     * "\n", or is empty when nothing is missing. The key of every returned block is added to
     * {@code added}.
     *
     * @param defaults the bundled config.yml
     * @param has      whether the user's file sets a top-level key
     * @param added    receives the names of the returned options
     */
    public static String missingOptions(String defaults, Predicate<String> has,
                                        List<String> added) {
        final String[] lines = defaults.replace("\r\n", "\n").split("\n", -1);
        final StringBuilder out = new StringBuilder();
        final List<String> comments = new ArrayList<>();
        int i = 0;
        while (i < lines.length) {
            final String line = lines[i];
            if (line.isBlank()) {
                // A blank line parts the comments above it from the next option.
                comments.clear();
                i++;
                continue;
            }
            if (line.startsWith("#")) {
                comments.add(line);
                i++;
                continue;
            }
            final String key = topLevelKey(line);
            if (key == null) {
                // Indented text without a key above it, or a document marker: not an option.
                comments.clear();
                i++;
                continue;
            }
            // The block runs on while lines are nested; blank or comment lines belong to it
            // only when nested lines follow them.
            int end = i + 1;
            while (end < lines.length) {
                if (isNested(lines[end])) {
                    end++;
                } else if (isGap(lines[end]) && nestedFollows(lines, end)) {
                    end++;
                } else {
                    break;
                }
            }
            final String oldName = OLD_NAMES.get(key);
            if (!has.test(key) && (oldName == null || !has.test(oldName))) {
                out.append('\n');
                for (String comment : comments) {
                    out.append(comment).append('\n');
                }
                for (int j = i; j < end; j++) {
                    out.append(lines[j]).append('\n');
                }
                added.add(key);
            }
            comments.clear();
            i = end;
        }
        return out.toString();
    }

    /** The key of an unindented {@code key: ...} line, without quotes, or null. */
    private static String topLevelKey(String line) {
        // "-" also covers list items and the "---" document marker.
        if (line.isEmpty() || isIndent(line.charAt(0)) || line.startsWith("-")
                || line.startsWith("...")) {
            return null;
        }
        int colon = line.indexOf(':');
        // A colon inside the key is only possible for quoted keys; look past the closing quote.
        final char first = line.charAt(0);
        if (first == '"' || first == '\'') {
            final int close = line.indexOf(first, 1);
            if (close < 0) {
                return null;
            }
            colon = line.indexOf(':', close);
            return colon < 0 ? null : line.substring(1, close);
        }
        return colon <= 0 ? null : line.substring(0, colon).trim();
    }

    /** An indented line, or a block list item ("- x") written at the key's own column. */
    private static boolean isNested(String line) {
        if (line.isBlank()) {
            return false;
        }
        return isIndent(line.charAt(0)) || line.startsWith("- ") || line.equals("-");
    }

    private static boolean isGap(String line) {
        return line.isBlank() || line.startsWith("#");
    }

    /** Whether the first line after {@code from} that is neither blank nor a comment is nested. */
    private static boolean nestedFollows(String[] lines, int from) {
        for (int k = from; k < lines.length; k++) {
            if (!isGap(lines[k])) {
                return isNested(lines[k]);
            }
        }
        return false;
    }
}
