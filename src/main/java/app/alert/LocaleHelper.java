/*
 * Picks the app language and applies it to a Context. The language code comes from the
 * "localeValue" preference; on first use it is seeded from the device's default locale, and the
 * display name is stored under "langauge_name" at the same time. applySavedLocale and applyLocale
 * both end in updateContextLocale, which sets the JVM default locale and updates the context's
 * resource configuration.
 */
package app.alert;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import app.prefs.PreferenceStore;

import java.util.Locale;

public class LocaleHelper {

    /**
     * Maps a two-letter code to the name shown in the language list; any unlisted code, such as
     * "ja", falls back to "English".
     */
    public static String getLanguageName(String language) {
        return language.equals("en")
                ? "English"
                : language.equals("fr")
                ? "Français"
                : language.equals("es")
                ? "Español"
                : language.equals("de")
                ? "Deutsche"
                : language.equals("nl")
                ? "Nederlands"
                : language.equals("it")
                ? "italiano"
                : language.equals("pt")
                ? "PORTUGUÊS BRASILEIRO":"English";
    }

    public static String getSavedLanguage(Context context) {
        // An empty stored code triggers seeding; for example, a device language of "de" stores
        // "de" and "Deutsche".
        if(PreferenceStore.getString(context, "localeValue", "").equalsIgnoreCase("")) {
            String language = Locale.getDefault().getLanguage();
            PreferenceStore.putString(context, "langauge_name", getLanguageName(language));
            PreferenceStore.putString(context, "localeValue", language);
        }
        return PreferenceStore.getString(context, "localeValue", "en");
    }

    public static Context applySavedLocale(Context context) {
        String lang = getSavedLanguage(context);
        return updateContextLocale(context, lang);
    }

    public static Context applyLocale(Context context, String langCode) {
        return updateContextLocale(context, langCode);
    }

    private static Context updateContextLocale(Context context, String langCode) {
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();

        // On Android 8.0 and newer a new configured context is returned, while older versions
        // change the config in place; the updateConfiguration call below applies the locale to the
        // original resources in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
        } else {
            config.locale = locale;
        }

        resources.updateConfiguration(config, resources.getDisplayMetrics());

        return context;
    }

}
