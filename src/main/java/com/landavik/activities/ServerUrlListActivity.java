/*
 * Shows a fixed list of server base URLs and lets the user switch the app to one of them. Picking
 * an entry writes its URL to the server_url preference at once and remembers the URL that was in
 * use before the first pick of the round, so it can be restored. Save confirms the change. When
 * the screen was opened from login, it just reports success. Otherwise it sends a text message
 * through ConnectRequestManager and waits for onSuccess or onError, with a 15-second timer that
 * reports failure if neither arrives. A failure, or leaving without saving, writes the remembered
 * URL back. While monitoring runs, a countdown is shown and tapping the list area shows a notice
 * that the URL cannot be changed.
 */
package com.landavik.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.landavik.R;
import com.landavik.utils.AlertConstants;
import com.landavik.utils.NetworkChangeReceiver;
import adapters.ServerUrlAdapter;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.alert.AndroidUtility;
import app.alert.DialogCallback;
import app.alert.DialogHelper;
import app.alert.LocaleHelper;
import app.alert.LogFacade;
import app.alert.NetworkUtils;
import app.alert.OnIntValueListener;
import app.alert.TimerConfig;
import app.countdown.ConnectRequestManager;
import app.prefs.AppSettings;
import app.prefs.PreferenceStore;

public class ServerUrlListActivity extends LonerActivity implements View.OnClickListener,
        OnIntValueListener {
    /**
     * Display names filled in by initViews from string resources. The name at index i belongs to
     * urlValues[i], so both arrays must keep the same length and order.
     */
    String[] urlNames;
    /**
     * Base URLs offered in the list; onIntValue stores the entry at the tapped index as
     * server_url.
     */
    String[] urlValues = {"https://connect-live.vendor.example", "https://eu.connect-live.vendor.example",
            "https://eu.connect.vendor-dev.example", "https://eu.connect-stage.vendor-dev.example",
            "https://eu.connect-prod.vendor.example"};
    ListView serverList;
    ServerUrlAdapter urlAdapter;
    /**
     * The URL written back on rollback. It is read from AlertConstants.getBaseUrl at startup and
     * again at the first pick of each unsaved round.
     */
    String previousUrl = "";
    private TextView titleText;
    private Button saveButton;
    private ProgressDialog progressDialog;
    /**
     * True from the first pick until OK on the success dialog or a rollback; it decides whether
     * back asks for confirmation.
     */
    private boolean urlChanged = false;
    private static ServerUrlListActivity instance;
    Runnable countdownRunnable;
    private Handler handler;
    private NetworkStateOverlay networkOverlay;
    private NetworkChangeReceiver networkChangeReceiver;
    /**
     * Started for each save that is not from login, and cancelled by the first server callback to
     * arrive or by onDestroy.
     */
    Timer timeoutTimer;
    /**
     * Display name of the last picked entry, used in the message sent to the server.
     */
    private String selectedDomain = "";

    public static void setInstance(ServerUrlListActivity instance) {
        ServerUrlListActivity.instance = instance;
    }

    /**
     * Builds the names, adapter and button wiring. onCreate calls it before restoring saved state,
     * so a restored previousUrl replaces the one read here.
     */
    private void initViews() {
        previousUrl = AlertConstants.getBaseUrl(this);
        handler = new Handler();
        urlNames = new String[]{
                getResources().getString(R.string.default_production),
                getResources().getString(R.string.eu_base),
                getResources().getString(R.string.eu_dev),
                getResources().getString(R.string.eu_staging),
                getResources().getString(R.string.eu_prod)};

        titleText = findViewById(R.id.nameOftheScreenTxt);

        ((LinearLayout) findViewById(R.id.btnStop)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After an unsaved pick, OK writes the earlier URL back into preferences and
                // closes the screen, while Cancel stays; with no pick the screen simply closes.
                if (urlChanged) {
                    DialogHelper.showPrimaryAlertDialog(ServerUrlListActivity.this, ServerUrlListActivity.this,
                            String.valueOf(getText(R.string.configure_confirmation)),
                            String.valueOf(getText(R.string.configure_confirmation_subtitle)),
                            String.valueOf(getText(R.string.configure_confirmation_ok)),
                            String.valueOf(getText(R.string.configure_confirmation_cancel)),
                            new DialogCallback() {
                                @Override
                                public void onOk() {
                                    urlChanged = false;
                                    PreferenceStore.putString(ServerUrlListActivity.this, "server_url", previousUrl);
                                    DialogHelper.dismissPrimaryDialog();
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

        titleText.setText(getResources().getText(R.string.server));
        titleText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf"));
        TextView monitoringText = findViewById(R.id.monitoringText);
        monitoringText.setTypeface(getSemiboldFont());
        TextView txtCheckin = findViewById(R.id.txtCheckin);
        txtCheckin.setTypeface(getSemiboldFont());
        TextView txtTimer = findViewById(R.id.txtTimer);
        txtTimer.setTypeface(getSemiboldFont());
        serverList = findViewById(R.id.server_url_list);
        // The adapter receives both arrays and this activity as its listener; onIntValue handles
        // the row index it reports.
        urlAdapter = new ServerUrlAdapter(getApplicationContext(), urlValues, urlNames, this);
        serverList.setAdapter(urlAdapter);
        ((TextView) findViewById(R.id.monitoringText)).setText(
                AndroidUtility.getStringResource(R.string.monitoring, this));
        ((TextView) findViewById(R.id.txtCheckin)).setText(AndroidUtility.getStringResource(R.string.countdown_required_to_check_in, this));

        saveButton = findViewById(R.id.btnSave);
        saveButton.setOnClickListener(this);
        setupMonitoringView();
    }

    /**
     * The guard stops a second primary dialog from stacking on an open one. This notice has a
     * single OK button, and both callbacks are empty.
     */
    private void showCannotChangeDialog() {
        if (!DialogHelper.isPrimaryDialogShowing()) {
            DialogHelper.showPrimaryAlertDialog(this, this, AndroidUtility.getStringResource(R.string.app_name,
                            this),
                    AndroidUtility.getStringResource(R.string.server_url_cannot_changed, this),
                    AndroidUtility.getStringResource(R.string.okay, this),
                    null,
                    new DialogCallback() {
                        @Override
                        public void onOk() {
                        }

                        @Override
                        public void onOption() {
                        }
                    }
            );
        }
    }

    /**
     * With monitoring running, the countdown starts and taps on serverTouchLayoutId reach onClick,
     * which shows the cannot-change notice; otherwise the monitoring banner is hidden.
     */
    private void setupMonitoringView() {
        if (MonitoringActivity.getInstance() != null) {
            startCountdown();
            findViewById(R.id.serverTouchLayoutId).setClickable(true);
            findViewById(R.id.serverTouchLayoutId).setOnClickListener(this);
        } else {
            findViewById(R.id.monitoringRef).setVisibility(View.GONE);
            findViewById(R.id.parentLayoutId).setClickable(false);
        }
    }

    /**
     * Runs the once-a-second countdown when manual check-in is on and the monitoring timer is off,
     * or when TimerConfig's timer is on; otherwise it hides the countdown row. It is reached only
     * when a MonitoringActivity instance exists.
     */
    private void startCountdown() {
        if ((AppSettings.getInstance().isManualCheckIn() && !MonitoringActivity.getInstance().timerEnabled) || TimerConfig.getInstance().isTimerEnabled()) {

            countdownRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The next tick is scheduled before the update, so a caught exception does
                        // not stop later ticks.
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
    }

    private void saveChangedConfiguration() {
        // Read from the launching intent's extras; Bundle.getBoolean returns false when the key is
        // absent, which sends the change to the server.
        boolean isCalledFromLogin = getIntent().getExtras().getBoolean("isCalledFromLogin");
        LogFacade.logWithContext(this, "ServerUrlListActivity :: saveChangedConfiguration: isCalledFromLogin: " + isCalledFromLogin);
        if (!isCalledFromLogin) {
            // Report a failure if the server has not answered within 15 seconds
            timeoutTimer = new Timer();
            // A TimerTask runs on the Timer's own thread, hence the switch to the UI thread before
            // any dialog is touched. It fires after 15000 ms unless onSuccess or onError has
            // cancelled it first.
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(AndroidUtility.getStringResource(R.string.error_while_changing_domain, ServerUrlListActivity.this));
                        }
                    });
                }
            }, 15000);
            LogFacade.logWithContext(this, "ServerUrlListActivity :: saveChangedConfiguration: calling sendInformation with url: " + selectedDomain);
            // This activity is passed to the request, and its onSuccess and onError overrides
            // below cancel the timeout before they report the result.
            ConnectRequestManager.sendTextMessage(this, this, "Server domain changed to " + selectedDomain);
        } else {
            showSuccessDialog();
        }
    }

    /**
     * Shared failure path for an offline save, a server error and a timeout. progressDialog is
     * created in onSaveUrl before any of these paths can reach this method.
     */
    public void showErrorDialog(String errorMsg) {
        progressDialog.dismiss();
        // The failed change is rolled back at once, as the dialog can go without its OK (onPause
        // dismisses it).
        urlChanged = false;
        PreferenceStore.putString(ServerUrlListActivity.this, "server_url", previousUrl);
        // Redraws the list against the restored preference.
        urlAdapter.notifyDataSetChanged();
        if (!DialogHelper.isPrimaryDialogShowing()) {
            DialogHelper.showPrimaryAlertDialog(ServerUrlListActivity.this, ServerUrlListActivity.this,
                    AndroidUtility.getStringResource(R.string.error, ServerUrlListActivity.this),
                    errorMsg,
                    String.valueOf(getText(R.string.configure_confirmation_ok)), null,
                    new DialogCallback() {
                        @Override
                        public void onOk() {
                            urlChanged = false;
                            PreferenceStore.putString(ServerUrlListActivity.this, "server_url", previousUrl);
                            urlAdapter.notifyDataSetChanged();
                            DialogHelper.dismissPrimaryDialog();
                        }

                        @Override
                        public void onOption() {
                        }
                    });
        }
    }

    /**
     * Success leaves the new URL in preferences; OK ends the round, so back no longer prompts or
     * rolls the URL back.
     */
    public void showSuccessDialog() {
        progressDialog.dismiss();
        if (!DialogHelper.isPrimaryDialogShowing()) {
            DialogHelper.showPrimaryAlertDialog(ServerUrlListActivity.this, ServerUrlListActivity.this,
                    AndroidUtility.getStringResource(R.string.success, ServerUrlListActivity.this),
                    AndroidUtility.getStringResource(R.string.domain_changed_successfully, ServerUrlListActivity.this),
                    String.valueOf(getText(R.string.configure_confirmation_ok)),
                    null, new DialogCallback() {
                        @Override
                        public void onOk() {
                            urlChanged = false;
                            DialogHelper.dismissPrimaryDialog();
                        }

                        @Override
                        public void onOption() {
                        }
                    });
        }
    }

    @Override
    public void onError(int requestId, String message, String errorCode, String errorDescription) throws JSONException {
        super.onError(requestId, message, errorCode, errorDescription);
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        try {
            showErrorDialog(AndroidUtility.getStringResource(R.string.error_while_changing_domain, ServerUrlListActivity.this));
        } catch (Exception e) {
            Log.e("ServerURLUpdateError", "onError: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onSuccess(int requestId, JSONObject data, String tag) {
        super.onSuccess(requestId, data, tag);
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        showSuccessDialog();
    }

    @Override
    protected Typeface getRegularFont() {
        return Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
    }

    @Override
    protected Typeface getSemiboldFont() {
        return Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Semibold.ttf");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnSave) {
            onSaveUrl();
        } else if (id == R.id.serverTouchLayoutId) {
            if (MonitoringActivity.getInstance() != null) {
                showCannotChangeDialog();
            }
        }
    }

    @Override
    public void onIntValue(int position) {
        if (!urlChanged) {
            previousUrl = AlertConstants.getBaseUrl(this);
            LogFacade.logWithContext(this, "ServerUrlListActivity :: onChangeUrlPosition: previousUrl: "
                    + previousUrl);
        }
        urlChanged = true;
        selectedDomain = urlNames[position];
        LogFacade.logWithContext(this, "ServerUrlListActivity :: onChangeUrlPosition: domainName: "
                + selectedDomain);
        PreferenceStore.putString(ServerUrlListActivity.this, "server_url", urlValues[position]);
        urlAdapter.notifyDataSetChanged();
    }

    public void onSaveUrl() {
        // Does nothing when no entry was picked this round. A new progress dialog that cannot be
        // cancelled replaces any earlier one; the success or error path dismisses it.
        if (urlChanged) {
            Log.d("testUrlSelectionChanged", "onChangeUrlPosition: ");
            if (progressDialog != null) {
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(ServerUrlListActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setMessage(getText(R.string.server_set_text));
            progressDialog.setCancelable(false);
            progressDialog.show();
            // When offline, the change is rolled back at once through the error path and no
            // request is sent.
            if (!NetworkUtils.isNetworkConnected(ServerUrlListActivity.this)) {
                showErrorDialog(AndroidUtility.getStringResource(R.string.network_lost_error_dialog, this));
            } else {
                saveChangedConfiguration();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding applies the saved locale and layout again; an unsaved selection stays in
        // preferences, and onSaveInstanceState keeps the round's urlChanged, previousUrl and
        // selectedDomain.
        recreate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("urlChanged", urlChanged);
        outState.putString("previousUrl", previousUrl);
        outState.putString("selectedDomain", selectedDomain);
    }

    @Override
    public void onNetworkDisconnected() {
        if (MonitoringActivity.getInstance() != null) {
            networkOverlay.onConnectionEvent(NetworkStateOverlay.NetworkEvent.Disconnected);
            findViewById(R.id.parentLayoutId).setClickable(true);
        }
    }

    @Override
    public void onNetworkResumed() {
        if (MonitoringActivity.getInstance() != null) {
            networkOverlay.onConnectionEvent(NetworkStateOverlay.NetworkEvent.Connected);
            findViewById(R.id.parentLayoutId).setClickable(false);
        }
    }

    /**
     * This screen takes no action when the overlay hides.
     */
    @Override
    public void onOverlayHidden() {

    }

    @Override
    public void onRetryRequested() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_server_url_selection);
        ServerUrlListActivity.setInstance(this);
        LogFacade.logWithContext(this, "SeverUrlActivity :: onCreate");
        initViews();
        // A rebuilt screen carries on with the unsaved round, so back and errors still restore
        // the URL used before it.
        if (savedInstanceState != null) {
            urlChanged = savedInstanceState.getBoolean("urlChanged");
            previousUrl = savedInstanceState.getString("previousUrl");
            selectedDomain = savedInstanceState.getString("selectedDomain");
        }
        // The receiver and networkOverlay are created here, before onResume registers the
        // receiver, so its callbacks always find the overlay in place.
        networkChangeReceiver = new NetworkChangeReceiver(this);
        View networkOverlayView = findViewById(R.id.networkOverlay);
        networkOverlay = new NetworkStateOverlay(this, networkOverlayView, this);
    }

    @Override
    protected void onDestroy() {
        // Removes pending countdown ticks and cancels the timeout so neither runs against the
        // destroyed screen.
        super.onDestroy();
        try {
            handler.removeCallbacks(countdownRunnable);
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ServerUrlListActivity.setInstance(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so the receiver is active
        // only while the screen is in the foreground. Open primary dialogs are dismissed on both
        // sides.
        unregisterReceiver(networkChangeReceiver);
        DialogHelper.dismissPrimaryDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DialogHelper.dismissPrimaryDialog();
        // Listens for connectivity changes; these reach onNetworkDisconnected and onNetworkResumed
        // through the receiver.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityClosed() {
        // Also finishes this screen when the base class reports the activity closed.
        super.onActivityClosed();
        finish();
    }
}
