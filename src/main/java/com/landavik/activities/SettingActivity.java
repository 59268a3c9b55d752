package com.landavik.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landavik.R;

import app.alert.LocaleHelper;
import app.alert.LogFacade;

/**
 * Settings hub: one button per screen that nothing else opens. Opened from the sign-in screen
 * (extra isCalledFromLogin=true), the startup screen and monitoring (false). The push
 * notification screen, and through it the reminders, need a signed-in device, so its button is
 * hidden when opened from sign-in. Each screen decides itself what is read-only while monitoring.
 * Log off shows only when opened from the startup screen: it asks that screen to log off.
 * Static handle set in onCreate and cleared in onDestroy, so other screens can close it.
 */
public class SettingActivity extends LonerActivity implements View.OnClickListener {
    private static SettingActivity instance;
    private boolean isCalledFromLogin;

    public static SettingActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.settings);
        LogFacade.logWithContext(this, "SettingActivity :: onCreate");
        // A missing extra counts as false.
        isCalledFromLogin = getIntent().getBooleanExtra("isCalledFromLogin", false);

        TextView title = findViewById(R.id.nameOftheScreenTxt);
        title.setText(R.string.settings);
        title.setTypeface(getRegularFont());
        findViewById(R.id.btnStop).setOnClickListener(this);
        // Every button gets the font and listener, even those hidden below; only visibility
        // changes afterwards.
        for (int id : new int[]{R.id.btnAlertHistory, R.id.btnLanguage, R.id.btnPrivacyPolicy, R.id.btnServer, R.id.btnPushNotification, R.id.btnLogOff}) {
            Button button = findViewById(id);
            button.setTypeface(getRegularFont());
            button.setOnClickListener(this);
        }
        if (isCalledFromLogin) {
            findViewById(R.id.btnPushNotification).setVisibility(View.GONE);
        } else if (MonitoringActivity.getInstance() == null) {
            findViewById(R.id.btnLogOff).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnStop:
                finish();
                break;
            case R.id.btnAlertHistory:
                startActivity(new Intent(this, AlertHistoryActivity.class));
                break;
            case R.id.btnLanguage:
                startActivity(new Intent(this, ChangeLanguageActivity.class));
                break;
            case R.id.btnPrivacyPolicy:
                startActivity(new Intent(this, PrivacyPolicyActivity.class));
                break;
            case R.id.btnServer:
                // The server list gets the same flag, so it knows whether it was opened before
                // sign-in.
                startActivity(new Intent(this, ServerUrlListActivity.class).putExtra("isCalledFromLogin", isCalledFromLogin));
                break;
            case R.id.btnPushNotification:
                startActivity(new Intent(this, ServerPushNotificationConfiguration.class));
                break;
            case R.id.btnLogOff:
                // The action text, space included, must equal the one the startup screen listens
                // for; a local broadcast stays inside this app.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION SIGN OUT"));
                finish();
                break;
        }
    }

    @Override
    public void onActivityClosed() {
        super.onActivityClosed();
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applied before resources load, so button texts follow the saved language.
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so getInstance returns null once the screen is gone.
        instance = null;
    }
}
