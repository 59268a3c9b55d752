/*
 * Sign-in screen that sends the trimmed text of the password field to
 * ConnectRequestManager.registerDevice, with this activity as the callback target, and then
 * handles the reply in onSuccess or onError. A success reply that carries both device_id and
 * access_token is saved to PreferenceStore with the trimmed mobile ID. The activity then finishes
 * and opens StartupActivity; any other reply shows an alert. The shared cancelRequested flag links
 * the parts: onProgressCancelled sets it and cancels the request, and each new send from the
 * button or the Enter key clears it. Touches away from the focused EditText hide the soft
 * keyboard.
 */
package com.landavik.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.alert.AndroidUtility;
import app.alert.LocaleHelper;
import app.alert.LogFacade;
import app.countdown.ConnectRequestManager;
import app.prefs.PreferenceStore;
import app.ui.LearnMoreDialog;

import com.landavik.R;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterPinActivity extends BaseActivity implements View.OnClickListener {


    private Context appContext;
    private LearnMoreDialog helpDialog;

    /**
     * Set when the user cancels the progress dialog; while true, both request callbacks return
     * early so a late reply is ignored. Cleared when sign-in is sent again (button or Enter).
     */
    private boolean cancelRequested = false;
    private EditText mobileIdEditText, passwordEditText;

    /**
     * Empty hook run as the last step of initViews, so anything added here can rely on every view
     * being found and every listener being set.
     */
    private void onViewsReady() {

    }

    /**
     * Must run after setContentView in onCreate, since every findViewById here needs the inflated
     * layout; the four buttons share the single onClick switch.
     */
    private void initViews() {
        mobileIdEditText = findViewById(R.id.edMobileId);
        passwordEditText = findViewById(R.id.edPassword);
        ((ImageButton) findViewById(R.id.btnSignIn)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.btnHelp)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.btnSetting)).setOnClickListener(this);
        passwordEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Enter on the password field sends the same request as the sign-in button and,
                    // like it, clears cancelRequested, so the reply to this request is handled.
                    ConnectRequestManager.registerDevice(EnterPinActivity.this, EnterPinActivity.this, passwordEditText.getText().toString().trim());
                    cancelRequested = false;
                }
                // Returning false leaves the key event unconsumed, so the EditText still handles
                // Enter in its usual way.
                return false;
            }
        });
        findViewById(R.id.parentLayoutId).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!(v instanceof EditText))
                    hideKeyboard(EnterPinActivity.this);
                // Returning false leaves the touch unconsumed, so the layout's normal touch
                // handling still runs.
                return false;
            }
        });
        onViewsReady();
    }

    @Override
    public void onError(int requestId, String response, String errorCode, String optionalDetail) throws JSONException {
        super.onError(requestId, response, errorCode, optionalDetail);
        if (response != null) {
            LogFacade.logWithContext(this,"EnterPinActivity :: Error  message :" + response);
        }

        // Checked after logging, so a failure that arrives after a cancel is still written to the
        // log but shows no alert.
        if (cancelRequested) {
            LogFacade.logWithContext(this,"EnterPinActivity :: Error message :after cancel request");
            return;
        }
        // Calling equalsIgnoreCase on the literal keeps a null response from throwing; a null
        // response falls through to the network check.
        if (("SSL ERROR".equalsIgnoreCase(response))) {
            AndroidUtility.showAlertDialog(this, AndroidUtility.getStringResource(R.string.error, appContext), AndroidUtility.getStringResource(R.string.ssl_error, appContext), AndroidUtility.getStringResource(R.string.okay, appContext), false);
        } else if (isNetworkAvailable()) {

            AndroidUtility.showAlertDialog(this, AndroidUtility.getStringResource(R.string.activation_failure, appContext), AndroidUtility.getStringResource(R.string.activation_info, appContext), null, false);
            // Both fields are cleared only in this branch, so the user types fresh credentials
            // after a rejection but keeps them after an SSL or connection error.
            mobileIdEditText.setText("");
            passwordEditText.setText("");
        } else {

            AndroidUtility.showAlertDialog(this, AndroidUtility.getStringResource(R.string.connection_error, appContext), AndroidUtility.getStringResource(R.string.connection_info, appContext), null, false);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the saved locale before any resource lookup, so strings in
        // the layout and the alerts use that language.
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View currentFocus = getCurrentFocus();
            if (currentFocus instanceof EditText) {
                Rect visibleRect = new Rect();
                currentFocus.getGlobalVisibleRect(visibleRect);
                if (!visibleRect.contains((int) event.getRawX(), (int)
                        event.getRawY())) {
                    currentFocus.clearFocus();
                    InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (manager != null)
                        manager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);

                }
            }
        }
        // The event is always passed on to super, so the view that was touched still receives the
        // tap.
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onProgressCancelled() {
        super.onProgressCancelled();
        cancelRequested = true;
        ConnectRequestManager.cancelRequest(this);
        LogFacade.logWithContext(this,"EnterPinActivity :: Error message :after cancel request");

    }

    /**
     * Does nothing when there is no InputMethodManager or no focused view, because hiding needs
     * the focused view's window token.
     */
    public void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null!=inputManager&&activity.getCurrentFocus() != null)
            inputManager.hideSoftInputFromWindow((null == activity
                    .getCurrentFocus()) ? null : activity
                    .getCurrentFocus().getWindowToken(), 0);

    }

    /**
     * Returns true only when an active network exists and reports connected; a null
     * ConnectivityManager or no active network gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;

        if (connectivityManager != null)
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                startActivity(new Intent(EnterPinActivity.this, LaunchLonerActivity.class));
                finish();
                break;
            case R.id.btnSignIn:
                ConnectRequestManager.registerDevice(this, this, passwordEditText.getText().toString().trim());
                // Clearing the flag re-enables both reply callbacks after an earlier cancel.
                cancelRequested = false;

                break;
            case R.id.btnHelp:
                helpDialog = new LearnMoreDialog(this);
                helpDialog.show();
                break;
            case R.id.btnSetting:
                Intent intentSettings = new Intent(this, SettingActivity.class);
                intentSettings.putExtra("isCalledFromLogin", true);
                startActivity(intentSettings);
                break;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // recreate rebuilds the activity, which runs attachBaseContext and onCreate again, so the
        // layout and locale are reloaded for the new configuration.
        recreate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enterpin);
        // Kept for AndroidUtility.getStringResource calls in the reply callbacks.
        appContext = getApplicationContext();
       LogFacade.logWithContext(this,"EnterPinActivity :: onCreate");
        initViews();
    }

	@Override
    public void onSuccess(int requestCode, JSONObject response, String message) {
        super.onSuccess(requestCode, response, message);
        if (cancelRequested) {
           LogFacade.logWithContext(this,"EnterPinActivity ::  onError : after cancel request");
            return;
        }
        try {
            if (null != response && response.has("device_id") && response.has("access_token")) {
                String deviceId = response.getString("device_id");
                String accessToken = response.getString("access_token");
                PreferenceStore.putString(this,"device_id", deviceId);
                PreferenceStore.putString(this,"access_token", accessToken);
                // The stored phone number comes from the mobile ID field at the time the reply
                // arrives, not from the request, since registerDevice receives only the password
                // text.
                PreferenceStore.putString(this,"device_phone_number", mobileIdEditText.getText().toString().trim());
                finish();
               LogFacade.logWithContext(this,"EnterPinActivity ::  onSuccess");
                logAnalyticsEvent("login", "Login event occured for device id " + deviceId);
                startActivity(new Intent(this, StartupActivity.class));
            } else {

                AndroidUtility.showAlertDialog(this, AndroidUtility.getStringResource(R.string.activation_failure, appContext), AndroidUtility.getStringResource(R.string.activation_info, appContext), AndroidUtility.getStringResource(R.string.retry, appContext), false);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
