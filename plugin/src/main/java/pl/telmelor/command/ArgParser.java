/*
 * Splits a command's argument array into tokens and --flags, rejoining quoted runs that span
 * several arguments and cutting qualifier words at an unquoted colon. The private parse walks each
 * argument: a whole-argument URL (or local image reference) or flag is taken first, but only while
 * no quoted or partial token is pending; otherwise characters feed a buffer whose quote state
 * carries over to the next argument. The result is an immutable Parsed whose join helpers rebuild
 * text from token ranges.
 */
package pl.telmelor.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pl.telmelor.image.LocalImages;

/**
 * Argument parsing: tokens separated by spaces, a ':' after a word turns that word into a
 * qualifier token, and double quotes allow arguments with spaces, e.g. owner:"Map name".
 * Flags are single --word tokens.
 */
public final class ArgParser {

    /**
     * qualifier is true when the value ended at an unquoted ':'; quoted is true when a '"'
     * appeared anywhere in the text forming it, which lets "" produce a token with an empty value.
     */
    public record Token(String value, boolean qualifier, boolean quoted) {
    }

    public record Parsed(List<Token> tokens, Set<String> flags) {

        public int size() {
            return tokens.size();
        }

        public Token get(int index) {
            return tokens.get(index);
        }

        public boolean hasFlag(String flag) {
            return flags.contains(flag);
        }

        /** Joins token values in range [from, to) with a single space. */
        public String join(int from, int to) {
            // For tokens [a, "b c", d], join(1, 3) gives "b c d"; from == to gives an empty
            // string.
            StringBuilder out = new StringBuilder();
            for (int i = from; i < to; i++) {
                if (out.length() > 0) {
                    out.append(' ');
                }
                out.append(tokens.get(i).value());
            }
            return out.toString();
        }

        public String joinFrom(int from) {
            return join(from, tokens.size());
        }
    }

    private ArgParser() {
    }

    public static boolean isUrl(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** True for http(s) links and local image references. */
    public static boolean isImageSource(String value) {
        return isUrl(value) || LocalImages.isReference(value);
    }

    /** Parses the arguments, keeping URLs as single tokens. */
    public static Parsed parse(String[] args) {
        return parse(args, false);
    }

    /**
     * Like {@link #parse(String[])}, but additionally recognizes local image references as
     * single tokens.
     */
    public static Parsed parseWithImageSources(String[] args) {
        return parse(args, true);
    }

    private static Parsed parse(String[] args, boolean imageSources) {
        List<Token> tokens = new ArrayList<>();
        Set<String> flags = new HashSet<>();

        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        boolean quoted = false;

        for (String arg : args) {
            // URLs must never be split by the qualifier rule ('https:' would otherwise split).
            if (!inQuotes && current.length() == 0 && !quoted) {
                if (imageSources ? isImageSource(arg) : isUrl(arg)) {
                    tokens.add(new Token(arg, false, false));
                    continue;
                }
                // A bare "--" fails the length test and is tokenized as text. Flag names are
                // stored lower-cased, so hasFlag must be asked with lower-case names.
                if (arg.startsWith("--") && arg.length() > 2) {
                    flags.add(arg.substring(2).toLowerCase(Locale.ROOT));
                    continue;
                }
            }
            for (char c : arg.toCharArray()) {
                if (c == '"') {
                    inQuotes = !inQuotes;
                    quoted = true;
                } else if (c == ':' && !inQuotes && !quoted && current.length() > 0) {
                    tokens.add(new Token(current.toString(), true, false));
                    current.setLength(0);
                } else {
                    current.append(c);
                }
            }
            // The space the arguments were split on is restored, so the open quoted token
            // continues into the next argument.
            if (inQuotes) {
                current.append(' ');
            } else {
                if (current.length() > 0 || quoted) {
                    tokens.add(new Token(current.toString(), false, quoted));
                }
                current.setLength(0);
                quoted = false;
            }
        }
        // trim drops the space added at the end of the last argument.
        if (inQuotes) {
            // Unbalanced quote: treat the remainder as the last token.
            String rest = current.toString().trim();
            if (!rest.isEmpty()) {
                tokens.add(new Token(rest, false, true));
            }
        }
        return new Parsed(Collections.unmodifiableList(tokens), Collections.unmodifiableSet(flags));
    }
}
