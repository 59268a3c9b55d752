package com.landavik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.landavik.Phone;
import com.landavik.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Change language from the hub: the app restarts in it; while monitoring runs the screen refuses. */
@RunWith(RobolectricTestRunner.class)
public class LanguageJobTest {
    @Rule
    public final Phone phone = new Phone();

    /**
     * The current screen's Stop button opens the hub. populateItems lays out the list's rows so
     * that getChildAt returns them.
     */
    private ChangeLanguageActivity languageScreen() {
        phone.screen().findViewById(R.id.btnStop).performClick();
        phone.next(SettingActivity.class).findViewById(R.id.btnLanguage).performClick();
        ChangeLanguageActivity language = phone.next(ChangeLanguageActivity.class);
        shadowOf((ListView) language.findViewById(R.id.language_list)).populateItems();
        return language;
    }

    @Test
    public void thePickedLanguageShowsAfterTheRestart() {
        phone.signIn();
        ListView languages = languageScreen().findViewById(R.id.language_list);
        // Every row reuses the layEnglish and checkEnglish ids. Row 1 is the language whose
        // strings show after the restart.
        languages.getChildAt(1).findViewById(R.id.layEnglish).performClick();
        // Picking a language restarts the app through the splash screen before the startup screen.
        phone.next(SplashScreen.class);
        StartupActivity startup = phone.next(StartupActivity.class);
        assertEquals("Démarrer la surveillance", ((Button) startup.findViewById(R.id.btnTabStartMonitoring)).getText().toString());

        languages = languageScreen().findViewById(R.id.language_list);
        assertEquals("Langue", ((TextView) phone.screen().findViewById(R.id.nameOftheScreenTxt)).getText().toString());
        // After the restart, the checked row is still the one that was picked.
        assertTrue(((CheckBox) languages.getChildAt(1).findViewById(R.id.checkEnglish)).isChecked());
    }

    @Test
    public void whileMonitoringTheLanguageCannotChange() {
        phone.signIn().findViewById(R.id.btnTabStartMonitoring).performClick();
        phone.next(MonitoringActivity.class);
        ChangeLanguageActivity language = languageScreen();
        language.findViewById(R.id.touchLayoutId).performClick();
        assertEquals(language.getString(R.string.language_cannot_changed),
                ((TextView) phone.dialog().findViewById(R.id.customDialogSubject)).getText().toString());
        // The default is also "en", so this holds whether the value was never written or was left
        // at "en".
        assertEquals("en", app.prefs.PreferenceStore.getString(phone.app, "localeValue", "en"));
    }
}
