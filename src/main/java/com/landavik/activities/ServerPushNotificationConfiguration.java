/*
 * Lets the user turn push notifications on or off, set the push timer value and set a daily
 * reminder flag that is kept on the server, then save them. onCreate wires the views, loads the
 * stored push values from AppSettings and fetches the reminder state through ConnectionManager,
 * showing a progress dialog until the callback arrives. Changes to the push switch or the timer
 * field set hasChanges, which decides whether leaving asks for confirmation. While
 * MonitoringActivity has a live instance, a once-a-second countdown is shown and the Save button,
 * labelled Done, only closes the screen. Saving sends the reminder flag to the server, writes the
 * push values locally and closes the screen once the server accepts.
 */
package com.landavik.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.landavik.R;
import com.landavik.model.ReminderStatus;

import app.alert.AndroidUtility;
import app.alert.DialogCallback;
import app.alert.DialogHelper;
import app.alert.LocaleHelper;
import app.alert.LogFacade;
import app.alert.NetworkUtils;
import app.alert.TimerConfig;
import app.network.ConnectionManager;
import app.network.ReminderCallback;
import app.network.ReminderConfigListener;
import app.prefs.AppSettings;
import progress.ProgressHelper;

public class ServerPushNotificationConfiguration extends LonerActivity implements View.OnClickListener {
    private Switch pushToggle;
    private EditText timeEditText;
    private TextView titleText;
    private Button saveButton;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null once this screen is
     * destroyed.
     */
    private static ServerPushNotificationConfiguration instance;
    /**
     * Built with the activity itself when the field is initialised; its dialog is shown before
     * each server call and dismissed in each callback.
     */
    private ProgressHelper progressHelper = new ProgressHelper(this);
    private Handler handler;
    /**
     * Re-posts itself through handler every second; it is kept in a field so onDestroy can remove
     * it.
     */
    Runnable countdownRunnable;
    private Switch timerToggle;
    private RelativeLayout notificationEventLayout;
    /**
     * True once the user flips the push switch or types in the timer field; the close button asks
     * for confirmation only while it is set.
     */
    private boolean hasChanges = false;

    public static void setInstance(ServerPushNotificationConfiguration instance) {
        ServerPushNotificationConfiguration.instance = instance;
    }

    /**
     * Called only when MonitoringActivity has an instance, and the getInstance() dereference in
     * the condition relies on that. The countdown runs when manual check-in is on and the
     * monitoring timer is off, or when TimerConfig's timer is enabled; otherwise the countdown row
     * is hidden. Either way, the screen then becomes read-only through showMessage.
     */
    private void startCountdown() {
        if ((AppSettings.getInstance().isManualCheckIn() && !MonitoringActivity.getInstance().timerEnabled) || TimerConfig.getInstance().isTimerEnabled()) {
            countdownRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The next tick is scheduled before the text is updated, so an exception
                        // caught below does not end the loop.
                        handler.postDelayed(countdownRunnable, 1000);
                        TextView timerText = findViewById(R.id.txtTimer);

                        timerText.setText(MonitoringActivity.getCountdownText());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };
            handler.post(countdownRunnable);
        } else {
            findViewById(R.id.relCountdownLayout).setVisibility(View.GONE);
        }
        showMessage(R.string.settings_cannot_changed);
    }

    /**
     * Makes parentLayoutIdVbttn answer taps with an alert showing the given string, and relabels
     * Save as Done, because onClick only closes the screen while monitoring runs.
     */
    private void showMessage(final int id) {
        findViewById(R.id.parentLayoutIdVbttn).setClickable(true);
        findViewById(R.id.parentLayoutIdVbttn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtility.showAlertDialog(ServerPushNotificationConfiguration.this, null, AndroidUtility.getStringResource(id, ServerPushNotificationConfiguration.this.getApplicationContext()), AndroidUtility.getStringResource(R.string.okay, ServerPushNotificationConfiguration.this.getApplicationContext()), false);
            }
        });
        saveButton.setText(AndroidUtility.getStringResource(R.string.done_text, this));


    }

    /**
     * Shows the arrow to the reminder list only while the reminder switch is on, which matches the
     * rule that notificationEventLayout opens the list only in that state.
     */
    private void setArrowVisible(boolean isChecked) {
        if (isChecked) {
            findViewById(R.id.right_arrow).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.right_arrow).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, because window features can only be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_server_push_notification_configuration);
        ServerPushNotificationConfiguration.setInstance(this);
        titleText = findViewById(R.id.nameOftheScreenTxt);
        ((LinearLayout) findViewById(R.id.btnStop)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without unsaved changes the screen closes at once. Otherwise, OK in the dialog
                // closes it and Cancel keeps the user here with the changes intact.
                if (hasChanges) {
                    DialogHelper.showPrimaryAlertDialog(ServerPushNotificationConfiguration.this, ServerPushNotificationConfiguration.this,
                            String.valueOf(getText(R.string.configure_confirmation)),
                            String.valueOf(getText(R.string.configure_confirmation_subtitle)),
                            String.valueOf(getText(R.string.configure_confirmation_ok)),
                            String.valueOf(getText(R.string.configure_confirmation_cancel)),
                            new DialogCallback() {
                                @Override
                                public void onOk() {
                                    finish();
                                }

                                @Override
                                public void onOption() {
                                    DialogHelper.dismissPrimaryDialog();
                                }
                            });
                } else {
                    finish();
                }
            }
        });
        ((LinearLayout) findViewById(R.id.monitoring_overlay)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMonitoringScreens();
            }
        });
        // Created on the main thread in onCreate, so it is bound to that looper and each countdown
        // tick updates views on the UI thread.
        handler = new Handler();
        saveButton = findViewById(R.id.btnSave);
        pushToggle = findViewById(R.id.togglepushnotifcation);
        pushToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every switch change adjusts the timer field and marks the form as changed. This
                // includes changes made by code, such as restoring the stored value or the Cancel
                // path in onPushToggled.
                onPushToggled(isChecked);
                markChanged();
            }
        });
        timerToggle = findViewById(R.id.timerPushNotificationToggle);
        // The reminder switch only moves the arrow and never sets hasChanges, so toggling it alone
        // lets the screen close without a prompt.
        timerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setArrowVisible(isChecked);
            }
        });

        notificationEventLayout = findViewById(R.id.notification_event_layout);
        notificationEventLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reminder list opens only while the reminder switch is on; otherwise a tap
                // does nothing.
                if (timerToggle.isChecked()) {
                    logAnalyticsEvent("daily_reminder", "Daily Reminder screen displayed");
                    startActivity(new Intent(ServerPushNotificationConfiguration.this, ReminderListActivity.class));
                }
            }
        });
        // setChecked calls the listener above only when the state actually changes, so a stored
        // true here enables the timer field and can set hasChanges.
        setSwitchChecked(AppSettings.getInstance().isPushNotificationOn(), pushToggle);
        titleText.setText(getResources().getText(R.string.push_notification_title));
        TextView pushNotificationtext = findViewById(R.id.txtpushnotification);
        pushNotificationtext.setTypeface(getSemiboldFont());
        TextView textTimerPushNotification = findViewById(R.id.textTimerPushNotification);
        textTimerPushNotification.setTypeface(getSemiboldFont());
        TextView monitoringText = findViewById(R.id.monitoringText);
        monitoringText.setTypeface(getSemiboldFont());
        TextView txtCheckin = findViewById(R.id.txtCheckin);
        txtCheckin.setTypeface(getSemiboldFont());
        TextView txtTimer = findViewById(R.id.txtTimer);
        txtTimer.setTypeface(getSemiboldFont());

        // A live MonitoringActivity instance means monitoring is running, so the countdown and the
        // read-only state apply; otherwise the monitoring banner is removed.
        if (MonitoringActivity.getInstance() != null) {
            LogFacade.logWithContext(this, "ChangeConfigurationActivity :: onCreate :: Monitoring is ON");
            startCountdown();
        } else {
            LogFacade.logWithContext(this, "ChangeConfigurationActivity :: onCreate ::  Monitoring is OFF");
            findViewById(R.id.monitoringRef).setVisibility(View.GONE);
        }
        timeEditText = findViewById(R.id.pushnotifcationTimeEdText);
        // Set before onResume attaches the watcher, so loading the stored timer does not count as
        // a change.
        timeEditText.setText(String.valueOf(AppSettings.getInstance().getPushNotificationTimer()));
        // Kept in a field so onResume can attach it and onDestroy can detach the same object; only
        // onTextChanged does any work, and it marks the form as changed.
        timeTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                hasChanges = true;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        // parentLayoutId1 also serves as a flag: onClick saves only while it is not clickable, and
        // the network callbacks flip it during monitoring.
        findViewById(R.id.parentLayoutId1).setClickable(false);
        // Applied once for the loaded state: push stored off leaves the timer field locked, with
        // no turn-off confirmation, as the user changed nothing.
        findViewById(R.id.pushnotifcationTimeEdText).setEnabled(pushToggle.isChecked());
        saveButton.setText(AndroidUtility.getStringResource(R.string.save, this));
        saveButton.setOnClickListener(this);
        // Starts the asynchronous reminder fetch; its callback sets the reminder switch later.
        loadReminderStatus();
        // Cleared last so that any change mark raised by the setup above is discarded.
        hasChanges = false;
    }

    /**
     * Turning the switch on enables the timer field at once. Turning it off asks first: OK locks
     * the field, and Cancel sets the switch back on, which runs this method again with true and
     * re-enables the field.
     */
    private void onPushToggled(boolean isChecked) {
        if (isChecked) {
            findViewById(R.id.pushnotifcationTimeEdText).setEnabled(true);
        } else {
            DialogHelper.showPrimaryAlertDialog(ServerPushNotificationConfiguration.this, ServerPushNotificationConfiguration.this,
                    String.valueOf(getText(R.string.configure_confirmation)),
                    String.valueOf(getText(R.string.push_notification_toggle_off)),
                    String.valueOf(getText(R.string.configure_confirmation_ok)),
                    String.valueOf(getText(R.string.configure_confirmation_cancel)),
                    new DialogCallback() {
                        @Override
                        public void onOk() {
                            findViewById(R.id.pushnotifcationTimeEdText).setEnabled(false);

                        }

                        @Override
                        public void onOption() {
                            pushToggle.setChecked(true);
                            DialogHelper.dismissPrimaryDialog();
                        }
                    });

        }
    }

    private void setSwitchChecked(boolean enabled, Switch toggle) {
        toggle.setChecked(enabled);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the watcher that onResume added, matching that call.
        timeEditText.removeTextChangedListener(timeTextWatcher);
        // Stops the countdown loop so it does not run on against the destroyed screen.
        handler.removeCallbacks(countdownRunnable);
        // Clears the static reference so getInstance no longer returns this destroyed activity.
        setInstance(null);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attached here instead of in onCreate so that text set during setup does not count as a
        // change.
        timeEditText.addTextChangedListener(timeTextWatcher);
    }

    @Override
    public void onClick(View v) {
        // Saving requires three conditions: configuring is allowed, parentLayoutId1 is not
        // clickable, and monitoring is not running. In any other case the button just closes the
        // screen.
        if (v.getId() == R.id.btnSave) {
            if (AppSettings.getInstance().isAllowUserToConfigure() && !findViewById(R.id.parentLayoutId1).isClickable() && MonitoringActivity.getInstance() == null) {

                // An empty field maps to -1 and fails the check below. A value such as " 5" is
                // trimmed, parsed and accepted, while 0 or 1 is rejected, so the smallest accepted
                // timer is 2.
                int selectedTime = timeEditText.getText().toString().equalsIgnoreCase("") ? -1 : Integer.parseInt(timeEditText.getText().toString().trim());
                if (selectedTime < 2) {
                    AndroidUtility.showAlertDialog(this, AndroidUtility.getStringResource(R.string.error, getApplicationContext()), AndroidUtility.getStringResource(R.string.push_notification_value_invalid, getApplicationContext()), AndroidUtility.getStringResource(R.string.okay, getApplicationContext()), false);
                    return;
                }
                // When offline, nothing is saved and the screen stays open with an alert.
                if (!NetworkUtils.isNetworkConnected(this)) {
                    AndroidUtility.showAlertDialog(this, AndroidUtility.getStringResource(R.string.error, this), getText(R.string.check_internet_connection_text).toString(), AndroidUtility.getStringResource(R.string.okay, this), false);

                } else {
                    // The server call is asynchronous. The two push values below are written to
                    // AppSettings right away, whatever the server answers, but the screen closes
                    // only when the server reports success.
                    saveReminderStatus(timerToggle.isChecked());
                    AppSettings.getInstance().setPushNotificationOn(pushToggle.isChecked());
                    AppSettings.getInstance().setPushNotificationTimer(selectedTime);

                }

            } else {
                finish();
            }
        }
    }

    /**
     * When offline, an alert is shown and the reminder switch keeps the state from the layout,
     * because this path applies no cached value.
     */
    private void loadReminderStatus() {
        if (!NetworkUtils.isNetworkConnected(this)) {
            AndroidUtility.showAlertDialog(this, AndroidUtility.getStringResource(R.string.error, this), getText(R.string.check_internet_connection_text).toString(), AndroidUtility.getStringResource(R.string.okay, this), false);
            return;
        }
        progressHelper.show(this, "Please Wait...");
        ConnectionManager connectionManager = new ConnectionManager(this);
        connectionManager.fetchReminderConfig(AppSettings.getInstance().getAuthToken(), new ReminderConfigListener() {
            @Override
            public void onError(String errorMsg) {
                progressHelper.dialog.dismiss();
                // On failure the switch falls back to the last value cached in AppSettings; the
                // arrow follows through the switch listener only if that changes the state.
                timerToggle.setChecked(AppSettings.getInstance().isNotificationEvent());
            }

            @Override
            public void onSuccess(ReminderStatus status) {
                progressHelper.dialog.dismiss();
                // The server value is cached first so that a later failed fetch or save can fall
                // back to it. setArrowVisible is called directly because setChecked does not
                // notify the listener when the state is unchanged.
                AppSettings.getInstance().setNotificationEvent(status.getStatus());
                timerToggle.setChecked(status.getStatus());
                setArrowVisible(status.getStatus());
            }
        });

    }

    /**
     * Sends the reminder flag to the server. On error the switch is reset from the cached flag and
     * the screen stays open; on success the switch's current state is cached and the screen
     * closes.
     */
    private void saveReminderStatus(final boolean enabled) {
        progressHelper.show(ServerPushNotificationConfiguration.this, "Please Wait...");

        ConnectionManager connectionManager = new ConnectionManager(this);
        connectionManager.toggleReminder(AppSettings.getInstance().getAuthToken(), enabled, new ReminderCallback() {
            @Override
            public void onError(String errorMsg) {
                progressHelper.dialog.dismiss();
                ServerPushNotificationConfiguration.this.timerToggle.setChecked(AppSettings.getInstance().isNotificationEvent());
            }

            @Override
            public void onSuccess() {
                progressHelper.dialog.dismiss();
                AppSettings.getInstance().setNotificationEvent(ServerPushNotificationConfiguration.this.timerToggle.isChecked());
                ServerPushNotificationConfiguration.this.finish();
            }
        });
    }

    /**
     * Returns null when no instance of this screen is alive.
     */
    public static ServerPushNotificationConfiguration getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the saved locale so the string resources used here resolve
        // in the chosen language.
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
    }

    public void markChanged() {
        hasChanges = true;
    }

    TextWatcher timeTextWatcher;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the activity, which runs onCreate again: the stored push values are reloaded
        // and the reminder state is fetched from the server once more.
        recreate();
    }

    /**
     * Acts only during monitoring; making parentLayoutId1 clickable means a press on Save closes
     * the screen until the network returns.
     */
    @Override
    public void onNetworkDisconnected() {
        if (MonitoringActivity.getInstance() != null) {
            super.onNetworkDisconnected();
            findViewById(R.id.parentLayoutId1).setClickable(true);
        }
    }

    @Override
    public void onNetworkResumed() {
        if (MonitoringActivity.getInstance() != null) {
            super.onNetworkResumed();
            findViewById(R.id.parentLayoutId1).setClickable(false);
        }
    }
}
