/*
 * Checks that Localizer.load reads the bundled English strings, including multi-line values, and
 * that files named after the language and the language with its country, placed in the external
 * files folder, override them. When no key matches, translate returns the key itself and
 * translateFormat returns an empty string.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;

import com.lanvolio.unixbased.utils.DSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalizerTest {

    @Test
    public void loadsEnglishFileWithNewlinesAndFallsBackForMissingKeys() {
        DSApplication app = (DSApplication) RuntimeEnvironment.getApplication();
        Localizer.load(app);
        assertEquals("OK", Localizer.translate("l10n_okay"));
        assertEquals("Permission denied.\nYou can allow it in the system settings.",
                Localizer.translate("l10n_permission_denied"));
        // On a miss the two lookups differ: translate gives the key back unchanged, while
        // translateFormat with an argument gives "".
        assertEquals("l10n_no_such_key", Localizer.translate("l10n_no_such_key"));
        assertEquals("", Localizer.translateFormat("l10n_no_such_key", 1));
    }

    @Test
    public void externalCountryFileOverridesItsLanguageFileAndShortLinesAreSkipped() throws Exception {
        DSApplication app = (DSApplication) RuntimeEnvironment.getApplication();
        File folder = app.getExternalFilesDir(".");
        // The second line has no quoted value, and the test expects the load to go on past it.
        Files.writeString(new File(folder, "en.strings").toPath(), "\"l10n_okay\" = \"Okay\";\n\"x\" = y\n");
        Files.writeString(new File(folder, "en-US.strings").toPath(), "\"l10n_okay\" = \"Right\";\n");
        Localizer.load(app);
        // The language-country file wins over the language file for the same key, and keys found
        // in neither file, such as l10n_cancel, still come from the bundled English set.
        assertEquals("Right", Localizer.translate("l10n_okay"));
        assertEquals("Cancel", Localizer.translate("l10n_cancel"));
    }
}
