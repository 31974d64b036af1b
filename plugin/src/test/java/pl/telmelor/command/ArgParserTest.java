/*
 * ArgParser: quoted runs spanning arguments, qualifier words cut at an unquoted colon, URLs and
 * file references kept whole only while nothing is pending, --flags, an unbalanced quote and the
 * join helpers.
 */
package pl.telmelor.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import pl.telmelor.command.ArgParser.Parsed;
import pl.telmelor.command.ArgParser.Token;

/**
 * Token fields are read as (value, qualifier, quoted): the qualifier flag marks a word cut off
 * before an unquoted colon, and the quoted flag marks a value that came from a quoted run.
 */
class ArgParserTest {

    @Test
    void quotesAndQualifiers() {
        // The raw arguments arrive already split on spaces, so the quoted run that opens in
        // "owner:\"Map" and closes in "name\"" has to be joined back into one value, Map name.
        Parsed parsed = ArgParser.parse(new String[] {"owner:\"Map", "name\"", "a:b:c", ":x", "\"\"", "\"q:r\"", "\"ab\"c:d"});
        // "a:b:c" gives a and b as qualifiers and c as a plain word. A leading colon stays in
        // ":x". An empty pair of quotes still makes an empty quoted token. A colon inside quotes,
        // or after the closing quote as in "ab"c:d, does not cut.
        assertEquals(List.of(
                new Token("owner", true, false), new Token("Map name", false, true),
                new Token("a", true, false), new Token("b", true, false), new Token("c", false, false),
                new Token(":x", false, false), new Token("", false, true), new Token("q:r", false, true),
                new Token("abc:d", false, true)), parsed.tokens());
        // join takes an end-exclusive range of token indexes joined by spaces: indexes 2, 3 and 4
        // are a, b and c. An empty range gives an empty string.
        assertEquals("a b c", parsed.join(2, 5));
        assertEquals("", parsed.join(3, 3));
        assertEquals("q:r abc:d", parsed.joinFrom(7));
    }

    @Test
    void urlsAndFlagsOnlyWhenNothingIsPending() {
        // The URL's scheme is upper case, and each flag-like word sits either before or inside the
        // quoted run opened by "\"a".
        Parsed parsed = ArgParser.parse(new String[] {"HTTPS://a.b/c:d", "--Confirm", "--", "file:x.png", "\"a", "http://x", "--no\""});
        // The URL keeps its colons. "--Confirm" leaves the token list, but a bare "--" stays a
        // token. "file:x.png" is cut like any qualifier in plain parse. Once the quote is open,
        // the URL and "--no" are swallowed into the run.
        assertEquals(List.of("HTTPS://a.b/c:d", "--", "file", "x.png", "a http://x --no"),
                parsed.tokens().stream().map(Token::value).toList());
        assertTrue(parsed.get(2).qualifier());
        // The flag is stored in lower case without its dashes, and hasFlag does not lower-case its
        // argument, so "Confirm" misses.
        assertEquals(Set.of("confirm"), parsed.flags());
        assertFalse(parsed.hasFlag("Confirm"));

        // parseWithImageSources keeps a file reference whole, whatever its letter case, instead of
        // cutting it at the colon.
        Parsed sources = ArgParser.parseWithImageSources(new String[] {"FILE:maps/x.png", "https://a/b"});
        assertEquals(List.of(new Token("FILE:maps/x.png", false, false), new Token("https://a/b", false, false)),
                sources.tokens());
    }

    @Test
    void unbalancedQuoteKeepsTheRest() {
        assertEquals(List.of(new Token("x", false, false), new Token("Sunset view", false, true)),
                ArgParser.parse(new String[] {"x", "\"Sunset", "view"}).tokens());
        // A lone quote opens a run holding nothing, so no token is made. By contrast, "\"\"" above
        // yields an empty quoted token.
        assertEquals(List.of(), ArgParser.parse(new String[] {"\""}).tokens());
    }
}
