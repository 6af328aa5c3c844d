/*
 * Chooses the app's interface language as an index and builds a Context that uses the matching
 * locale. getInterfaceLanguage reads the index from default shared preferences. On first use it
 * derives the index from the system locale and stores it. createLocalizedContext passes that index
 * to applyLocale, which maps 0, 1 and 2 to en, zh and zh_CN through SUPPORTED_LANGUAGES.
 */
package hk.com.belvimex.dicts;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import androidx.preference.PreferenceManager;

import java.util.Locale;

public class LocaleHelper {
    /**
     * The stored "interfaceLanguage" value is a position in this array.
     */
    private static String[] SUPPORTED_LANGUAGES = new String[] {"en", "zh", "zh_CN"};
    public static int getInterfaceLanguage(Context context) {
        SharedPreferences settings;
        try {
            settings = PreferenceManager.getDefaultSharedPreferences(context);
        } catch (Exception e) {
            // If preferences cannot be read, index 1 is returned and nothing is stored.
            return 1;
        }
        int il = settings.getInt("interfaceLanguage", -1);
        if (il < 0) {
            Locale locale;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
                locale = Resources.getSystem().getConfiguration().getLocales().get(0);
            } else{
                locale = Resources.getSystem().getConfiguration().locale;
            }
            if (locale.getLanguage().equals("zh")) {
                // For example, zh_CN or a locale whose text contains "Hans" gives 2, while zh_TW
                // gives 1; any language other than zh gives 0.
                if (locale.toString().contains("_CN") || locale.toString().contains("Hans")) {
                    il = 2;
                } else {
                    il = 1;
                }
            } else {
                il = 0;
            }
            settings.edit().putInt("interfaceLanguage", il).commit();

            // Index 2 also stores simpChars as 1. This happens only on the run that first works
            // out the index.
            if (il == 2) settings.edit().putInt("simpChars", 1).commit();
        }
        return il;
    }

    public static Context createLocalizedContext(Context ctx) {
        return applyLocale(ctx, getInterfaceLanguage(ctx));
    }

    private static Context applyLocale(Context context, int interfaceLanguage) {
        // An index outside the array, such as -1, returns the given context unchanged.
        if (interfaceLanguage < 0 || interfaceLanguage >= SUPPORTED_LANGUAGES.length) {
            return context;
        }

        String coreLocale = SUPPORTED_LANGUAGES[interfaceLanguage];
        Locale locale;
        // "zh_CN" is split into language "zh" and country "CN"; entries without an underscore
        // become a language-only Locale.
        if (coreLocale.contains("_")) {
            String[] comp = coreLocale.split("_");
            locale = new Locale(comp[0], comp[1]);
        } else {
            locale = new Locale(coreLocale);
        }
        // Also changes the JVM-wide default locale, which affects Locale-dependent formatting
        // across the process.
        Locale.setDefault(locale);

        Resources resources = context.getResources();

        Configuration configuration = new Configuration(resources.getConfiguration());
        // On API 17 and later a new context is returned. On older versions the existing resources
        // are changed in place and the same context is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
            context = context.createConfigurationContext(configuration);
        } else {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }

        return context;
    }
}
