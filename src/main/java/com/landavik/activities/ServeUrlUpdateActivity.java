/*
 * Lets the user view and change the server base URL stored under preference key "base_url",
 * falling back to AlertConstants.DEFAULT_BASE_URL when nothing is stored. The field is filled from
 * the stored value on create, and every button routes through onClick by view id. Update checks
 * that the trimmed input is non-empty and differs from the stored value, then asks for
 * confirmation; only the confirm in onDialogOkClicked saves the input and closes the screen.
 * Restore default writes the default at once in every case except a toast when both values already
 * hold the default.
 */
package com.landavik.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.landavik.R;
import com.landavik.utils.AlertConstants;

import app.alert.AndroidUtility;
import app.alert.LocaleHelper;
import app.alert.LogFacade;

import app.prefs.PreferenceStore;

public class ServeUrlUpdateActivity extends BaseActivity implements View.OnClickListener {
    private EditText serverUrlEdit;
    private Button updateButton;
    private Button restoreButton;

    /**
     * Reads from this activity's resources, which attachBaseContext has already localized.
     */
    private String getLocalizedString(int resourceId) {
        return getResources().getString(resourceId);
    }

    /**
     * The activity itself is the listener, so all three controls share one onClick that switches
     * on view id.
     */
    private void bindClickListeners() {
        updateButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.backBtn)).setOnClickListener(this);
    }

    private void initViews() {
        serverUrlEdit = findViewById(R.id.serverUrlEdt);
        updateButton = findViewById(R.id.updateBtn);
        restoreButton = findViewById(R.id.restoreDefault);
        serverUrlEdit.setText(PreferenceStore.getString(ServeUrlUpdateActivity.this, "base_url", AlertConstants.DEFAULT_BASE_URL));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
    }

    @Override
    protected void onDialogOkClicked(DialogType dialogType) {
        super.onDialogOkClicked(dialogType);
        // The field text is saved exactly as typed, so surrounding spaces are kept even though the
        // update check compared trimmed values.
        PreferenceStore.putString(ServeUrlUpdateActivity.this, "base_url", serverUrlEdit.getText().toString());
        finish();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;

            case R.id.updateBtn:
                // For example, a stored "x" and a field of " x " are equal once trimmed, so the
                // same-URL toast shows; a blank field skips this branch and shows the empty-URL
                // toast.
                if (!PreferenceStore.getString(ServeUrlUpdateActivity.this, "base_url", AlertConstants.DEFAULT_BASE_URL).trim().equals(serverUrlEdit.getText().toString().trim()) && serverUrlEdit.getText().toString().trim().length() != 0) {
                    // The message quotes the stored URL and the new input. The dialog only asks;
                    // nothing is saved until its confirm reaches onDialogOkClicked.
                    createAlertDialog(getClass().getName(),
                            DialogType.LMDefaultDialog,
                            AndroidUtility.getStringResource(R.string.title_alert, getApplicationContext()),
                            (getLocalizedString(R.string.default_url_changed) + " \n"
                                    + AndroidUtility.getStringResource(R.string.from, ServeUrlUpdateActivity.this) + "\n"
                                    + "'" + PreferenceStore.getString(ServeUrlUpdateActivity.this, "base_url", AlertConstants.DEFAULT_BASE_URL) + "' \n"
                                    + AndroidUtility.getStringResource(R.string.to, ServeUrlUpdateActivity.this) + "\n"
                                    + "'" + serverUrlEdit.getText() + "'."),
                            AndroidUtility.getStringResource(R.string.okay, getApplicationContext()),
                            AndroidUtility.getStringResource(R.string.cancel, getApplicationContext()),
                            true,
                            true);
                } else if (serverUrlEdit.getText().toString().trim().length() != 0) {
                    Toast.makeText(ServeUrlUpdateActivity.this, getLocalizedString(R.string.msg_when_both_URL_Same), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ServeUrlUpdateActivity.this, getLocalizedString(R.string.msg_when_URL_Empty), Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.restoreDefault:
                // Restores unless both the input and the saved value are the default already, so a
                // saved custom URL whose field reads the default is reset too.
                if ((!AlertConstants.DEFAULT_BASE_URL.equals(serverUrlEdit.getText().toString().trim()) || !AlertConstants.DEFAULT_BASE_URL.equals(PreferenceStore.getString(ServeUrlUpdateActivity.this, "base_url", AlertConstants.DEFAULT_BASE_URL))) && serverUrlEdit.getText().toString().trim().length() != 0) {
                    PreferenceStore.putString(ServeUrlUpdateActivity.this, "base_url", AlertConstants.DEFAULT_BASE_URL);
                    serverUrlEdit.setText(AlertConstants.DEFAULT_BASE_URL);
                } else if (serverUrlEdit.getText().toString().trim().length() != 0) {
                    Toast.makeText(ServeUrlUpdateActivity.this, getLocalizedString(R.string.the_URL_is_deafult), Toast.LENGTH_LONG).show();
                } else {
                    PreferenceStore.putString(ServeUrlUpdateActivity.this, "base_url", AlertConstants.DEFAULT_BASE_URL);
                    serverUrlEdit.setText(AlertConstants.DEFAULT_BASE_URL);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_change_connfig);

        LogFacade.logWithContext(ServeUrlUpdateActivity.this, "ServeUrlUpdateActivity:: onCreate");
        initViews();
        bindClickListeners();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

}
