package app.core;

import static org.junit.Assert.assertEquals;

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
        assertEquals("l10n_no_such_key", Localizer.translate("l10n_no_such_key"));
        assertEquals("", Localizer.translateFormat("l10n_no_such_key", 1));
    }
}
