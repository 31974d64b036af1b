/*
 * With per-player-language a player reads the language of the game client while the
 * console keeps the server's, and a translation added in lang/ is used after /maptool reload, the
 * keys it lacks answered in English.
 */
package pl.telmelor.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import pl.telmelor.ServerTest;

class LanguagesTest extends ServerTest {

    @Override
    protected String config() {
        return "lang: en_US\nper-player-language: true\n";
    }

    @Test
    void aPlayerReadsTheClientLanguageAndTheConsoleTheServerOne() {
        var hans = server.join("Hans");
        hans.setLocale("de_de");
        server.command(hans, "maptool foo");
        assertEquals(List.of("Unbekannter Unterbefehl. Gib /maptool help ein, um die Liste zu sehen."), hans.messages());
        server.console().clearMessages();
        server.command(server.console(), "maptool foo");
        assertEquals(List.of("Unknown subcommand. Type /maptool help for the list."), server.console().messages());
    }

    @Test
    void aNewTranslationIsReadOnReloadAndItsMissingKeysComeInEnglish() throws Exception {
        Files.writeString(new File(dataFolder(), "lang/nl_NL.yml").toPath(),
                "general:\n  map-not-found: '&cKaart niet gevonden.'\n");
        var jan = server.join("Jan");
        jan.setLocale("nl_nl");
        server.command(server.console(), "maptool reload");
        server.command(jan, "maptool get nope");
        server.command(jan, "maptool foo");
        assertEquals(List.of("Kaart niet gevonden.", "Unknown subcommand. Type /maptool help for the list."), jan.messages());
    }
}
