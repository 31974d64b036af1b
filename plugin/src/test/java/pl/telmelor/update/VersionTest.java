/*
 * Version: the strict grammar isValid screens remote values with, and compare's ordering (numeric
 * components, zero padding, a leading v, a prerelease below its release, build metadata ignored).
 */
package pl.telmelor.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void isValidAcceptsOnlyCleanVersions() {
        // These show what is accepted: a leading V in either case, surrounding spaces, components
        // of up to six digits, up to four components, build metadata, and a prerelease of up to 20
        // characters.
        for (String valid : List.of("1", "1.2.3", "V3.1-rc1", " 1.0 ", "123456.0.0.1", "1+build.5", "1-" + "a".repeat(20))) {
            assertTrue(Version.isValid(valid), valid);
        }
        // These show the limits: a seventh digit, a fifth component, a 21-character prerelease,
        // empty components, stray letters and an inner space are all rejected.
        for (String invalid : List.of("1.2.3</span>", "1.2.3es", "", " ", "1.2.3.4.5", "1234567", "vv1", "1.2-",
                "1-" + "a".repeat(21), "1.2.", ".1", "x1", "1.2.3 4")) {
            assertFalse(Version.isValid(invalid), invalid);
        }
        assertFalse(Version.isValid(null));
    }

    @Test
    void compareOrdersCoresThenPrereleases() {
        // 1.9 comes before 1.10, so components compare as numbers. A null version comes before any
        // real one.
        String[][] ascending = {{"1.9", "1.10"}, {"1.2.2", "1.2.3-rc1"}, {"1.2.3-rc1", "1.2.3"}, {"0.9", "v1"},
                {null, "0.0.1"}, {"1.2.99", "1.3"}};
        for (String[] pair : ascending) {
            // compare gives exactly -1 or 1 here, not just any negative or positive value.
            assertEquals(-1, Version.compare(pair[0], pair[1]), pair[0] + " < " + pair[1]);
            assertEquals(1, Version.compare(pair[1], pair[0]), pair[1] + " > " + pair[0]);
        }
        // Missing components count as zero and leading zeros are ignored. "1.2-" compares equal to
        // "1.2" even though isValid rejects it.
        String[][] equal = {{"1.2", "1.2.0"}, {"v1.2", "1.2"}, {"1.2.3+abc", "1.2.3"}, {"1.2.3+build-5", "1.2.3"}, {"1.2-", "1.2"}, {"1.02", "1.2"}};
        for (String[] pair : equal) {
            assertEquals(0, Version.compare(pair[0], pair[1]), pair[0] + " = " + pair[1]);
        }
        // isNewer is strict: equal versions are not newer.
        assertFalse(Version.isNewer("2.0", "2.0"));
        assertTrue(Version.isNewer("2.0.1", "2.0"));
    }
}
