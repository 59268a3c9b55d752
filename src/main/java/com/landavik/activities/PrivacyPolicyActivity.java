/*
 * Shows the privacy policy page in a WebView, with a progress dialog up until the page finishes
 * loading; the title-bar control closes the screen. onCreate fixes the locale from the stored
 * "localeValue" preference, first seeding it from the device language when it is empty, and then
 * loads the page. A network loss sets a flag, and the next network resume reloads the page once.
 * Loading while offline shows an error dialog whose OK closes the screen. The progress dialog is
 * held statically and is dismissed both when a page finishes and in onDestroy.
 */
package com.landavik.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.landavik.R;

import java.util.Locale;

import app.alert.AndroidUtility;
import app.alert.LocaleHelper;
import app.alert.LogFacade;
import app.alert.NetworkUtils;

import app.prefs.PreferenceStore;

public class PrivacyPolicyActivity extends LonerActivity {

    private static PrivacyPolicyActivity activeInstance;
    /**
     * Static and public; created in onCreate and used from the WebViewClient callbacks and
     * onDestroy.
     */
    public static ProgressDialog loadingDialog;
    private Context appContext;
    private TextView titleView;
    private WebView webView;
    /**
     * Set by onNetworkDisconnected and consumed by onNetworkResumed, so each loss of connectivity
     * causes at most one reload.
     */
    private boolean pendingReload = false;

    public static PrivacyPolicyActivity getActiveInstance() {
        return activeInstance;
    }

    private void setupToolbar() {

        titleView = findViewById(R.id.nameOftheScreenTxt);
        titleView.setText(getResources().getString(R.string.privacy_policy));
        titleView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf"));

        // The layout view with id btnStop acts as this screen's back control.
        final LinearLayout layout = findViewById(R.id.btnStop);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public static void setActiveInstance(PrivacyPolicyActivity privacyPolicyActivity) {
        activeInstance = privacyPolicyActivity;
    }

    @Override
    public void onNetworkResumed() {

        super.onNetworkResumed();
        LogFacade.logWithContext(this, "PrivacyPolicyActivity:: onNetworkConnected:");
        if (pendingReload) {
            loadPrivacyPolicyPage();
            pendingReload = false;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
    }

    /**
     * The only dialog created here is the offline connection error, so confirming it closes the
     * screen.
     */
    @Override
    protected void onDialogOkClicked(DialogType dialogType) {
        super.onDialogOkClicked(dialogType);
        finish();
    }

    @Override
    public void onActivityClosed() {
        super.onActivityClosed();
        finish();
    }

    @Override
    public void onNetworkDisconnected() {
        super.onNetworkDisconnected();
        pendingReload = true;
        LogFacade.logWithContext(this, "PrivacyPolicyActivity:: onNetworkDisconnected: ");
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.privacy_policy);

        LogFacade.logWithContext(PrivacyPolicyActivity.this, "PrivacyPolicyActivity:: onCreate");
        setActiveInstance(this);
        appContext = this.getApplicationContext();

        // Changes the deprecated locale field and then pushes it through updateConfiguration,
        // which is why the method suppresses deprecation warnings.
        Configuration config = getBaseContext().getResources().getConfiguration(); // for locale
        // When no locale is saved, the device language is stored and becomes the locale; both
        // branches read the locale from localeValue.
        String prefvalue = PreferenceStore.getString(this, "localeValue", "");
        if (prefvalue.equalsIgnoreCase("")) {
            // For example, a device language of "fr" stores "Français" as the display name and
            // "fr" as localeValue, and Locale("fr") is then applied.
            String lang = java.util.Locale.getDefault().getLanguage();
            PreferenceStore.putString(getApplicationContext(), "langauge_name", getLanguageDisplayName(lang));
            // The raw language code goes under localeValue, beside the display
            // name just stored.
            PreferenceStore.putString(getApplicationContext(), "localeValue", lang);
            config.locale = new Locale(PreferenceStore.getString(this, "localeValue", "en"));
        } else {
            config.locale = new Locale(PreferenceStore.getString(this, "localeValue", "en"));
        }

        // Strings fetched after this call, such as the toolbar title and the dialog texts, resolve
        // against the updated locale.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setupToolbar();

        // load web page
        webView = findViewById(R.id.webViewPrivacyPolicy);
        webView.getSettings().setJavaScriptEnabled(true);

        // create loading dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(PrivacyPolicyActivity.this);
        builder.create();

        // Built here with the custom style, drawable, title and message, but only shown once
        // loadPrivacyPolicyPage finds a network connection.
        loadingDialog = new ProgressDialog(PrivacyPolicyActivity.this, R.style.CustomProcessDialog);
        loadingDialog.setProgressDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.process, null));
        loadingDialog.setTitle(AndroidUtility.getStringResource(R.string.privacy_policy, this));
        loadingDialog.setMessage(AndroidUtility.getStringResource(R.string.loading, this));

        loadPrivacyPolicyPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setActiveInstance(null);

        try {
            PrivacyPolicyActivity.loadingDialog.dismiss();
        } catch (IllegalArgumentException e) {
            LogFacade.logWithContext(PrivacyPolicyActivity.this, "PrivacyPolicyActivity:: onPageFinished: iIllegalArgumentException : " + e);
        }
    }

    /**
     * Maps a language code to the label stored as langauge_name. Any unmatched code, including an
     * empty one, maps to "English"; "pt", for example, maps to "PORTUGUÊS BRASILEIRO".
     */
    public String getLanguageDisplayName(String language) {

        if (language.equals("en")) {
            language = "English";
        } else if (language.equals("fr")) {
            language = "Français";
        } else if (language.equals("es")) {
            language = "Español";
        } else if (language.equals("de")) {
            language = "Deutsche";
        } else if (language.equals("nl")) {
            language = "Nederlands";
        } else if (language.equals("it")) {
            language = "italiano";
        } else if (language.equals("pt")) {
            language = "PORTUGUÊS BRASILEIRO";
        } else {
            language = "English";
        }

        return language;
    }

    public void loadPrivacyPolicyPage() {

        // A new client is installed on every call, including reloads after the network returns.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String thisUrl) {
                LogFacade.logWithContext(PrivacyPolicyActivity.this, "PrivacyPolicyActivity:: Finished loading URL: " + thisUrl);
                // The dialog is dismissed only while it is showing, and an
                // IllegalArgumentException from dismiss is logged so that finishing a page cannot
                // crash the screen.
                if (PrivacyPolicyActivity.loadingDialog.isShowing()) {
                    try {
                        PrivacyPolicyActivity.loadingDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        LogFacade.logWithContext(PrivacyPolicyActivity.this, "PrivacyPolicyActivity:: onPageFinished: iIllegalArgumentException : " + e);
                    }
                }
            }

            // Load errors are not acted on; the progress dialog stays up until onPageFinished
            // fires.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String thisUrl) {
                LogFacade.logWithContext(PrivacyPolicyActivity.this, "PrivacyPolicyActivity:: Processing web view url click...");
                // Links load in this same WebView, and returning true stops the system from
                // handing them to another app.
                view.loadUrl(thisUrl);
                return true;
            }

        });

        // check network connected or not
        if (NetworkUtils.isNetworkConnected(this)) {
            webView.loadUrl("https://portal.example/mobile-privacy");

            // Dismissing first closes a dialog left over from an earlier load before it is shown
            // again for this one.
            loadingDialog.dismiss();
            loadingDialog.show();

        } else {
            // The returned dialog is not kept; its OK reaches onDialogOkClicked, which finishes
            // the activity.
            createAlertDialog(getClass().getName(),
                    DialogType.LMNetworkDialog,
                    AndroidUtility.getStringResource(R.string.error, appContext),
                    AndroidUtility.getStringResource(R.string.connection_error, appContext),
                    AndroidUtility.getStringResource(R.string.okay, appContext),
                    null,
                    true,
                    false);
        }
    }
}
