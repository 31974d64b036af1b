/*
 * Messages: format's {n} placeholders (one to three digits, missing arguments kept, other braces
 * copied) and the plural form each language rule picks, at the counts where the rules turn.
 */
package pl.telmelor.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Static helpers only, so no server or language files are needed.
 */
class MessagesTest {

    @Test
    void formatFillsOnlyNumberedPlaceholdersWithArguments() {
        // {0} to {2} are filled, with null printed as null. A leading zero still counts, so {01}
        // is y, and {{0}} keeps its outer braces. Empty braces, letters, four digits, {3} with no
        // argument and the unclosed {0 are copied as they are.
        assertEquals("x of y null {} {a} {1234} y {x} {3} {0",
                Messages.format("{0} of {1} {2} {} {a} {1234} {01} {{0}} {3} {0", "x", "y", null));
        // With no arguments, the placeholder is kept.
        assertEquals("{0}", Messages.format("{0}"));
        // Index 100 fits in three digits and is filled; {101} has no argument and stays.
        Object[] many = new Object[101];
        many[100] = "hundred";
        assertEquals("hundred {101}", Messages.format("{100} {101}", many));
    }

    @Test
    void pluralFormFollowsEachLanguageRule() {
        // Rows list counts for one, few, many and other in that order. In Polish, 22 and 104 are
        // few but 12, 14 and 112 are many, and -3 counts as few. Locale case varies, and a bare
        // language such as uk works.
        Map<String, long[][]> cases = Map.of(
                "pl_PL", new long[][] {{1}, {2, 4, 22, 104, -3}, {0, 5, 11, 12, 14, 21, 112, 25}},
                "ru_RU", new long[][] {{1, 21, 101, -1}, {2, 4, 23}, {0, 5, 11, 12, 14, 111, 25}},
                "uk", new long[][] {{31}, {34}, {13}},
                "fr_FR", new long[][] {{0, 1}, {}, {}, {2, 100}},
                "PT_br", new long[][] {{0, 1}, {}, {}, {2}},
                "en_US", new long[][] {{1, -1}, {}, {}, {0, 2, 21}});
        String[] forms = {"one", "few", "many", "other"};
        cases.forEach((locale, counts) -> {
            for (int form = 0; form < counts.length; form++) {
                for (long count : counts[form]) {
                    assertEquals(forms[form], Messages.pluralForm(locale, count), locale + " " + count);
                }
            }
        });
    }
}
