/*
 * Checks how LocaleHelper turns the stored interfaceLanguage index into a locale, and how it picks
 * and stores that index from the system locale when none is stored.
 */
package hk.com.belvimex.dicts;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocaleHelperTest {

    @Test
    public void storedLanguageGivesTheContextItsLocale() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String[] locales = {"en", "zh", "zh_CN"};
        // Indexes 0, 1 and 2 give en, zh and zh_CN. The context's language is the first two
        // letters, and the JVM default becomes the full locale.
        for (int stored = 0; stored < locales.length; stored++) {
            prefs.edit().putInt("interfaceLanguage", stored).commit();
            Context localized = LocaleHelper.createLocalizedContext(app);
            assertEquals(locales[stored].substring(0, 2), localized.getResources().getConfiguration().getLocales().get(0).getLanguage());
            assertEquals(locales[stored], Locale.getDefault().toString());
        }
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void firstCallDerivesTheLanguageFromTheSystemAndStoresIt() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // With preferences cleared and the system set to zh-rCN, the first call returns 2 and
        // stores it, together with simpChars 1.
        prefs.edit().clear().commit();
        assertEquals(2, LocaleHelper.getInterfaceLanguage(app));
        assertEquals(2, prefs.getInt("interfaceLanguage", -1));
        assertEquals(1, prefs.getInt("simpChars", 0));
    }
}
