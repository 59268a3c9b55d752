package com.landavik.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.landavik.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

import app.alert.AndroidUtility;
import app.alert.DateUtils;
import app.alert.LocaleHelper;
import app.alert.LogFacade;
import app.alert.TimerConfig;
import app.countdown.ConnectRequestManager;
import app.prefs.AppSettings;

/**
 * Check-in timer screen, opened by MonitoringActivity for result. Save sends the interval to the
 * server as the manual check-in timeout; once it is accepted the interval (AppSettings, seconds),
 * the repeat type text and the specific time (TimerConfig) are stored and the result is 102.
 * Turning the timer off returns 60. Static handle set in onCreate and cleared in onDestroy, so
 * other screens can close it.
 */
public class SetTimerActivity extends LonerActivity implements View.OnClickListener {
    private static SetTimerActivity instance;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private Spinner repeatSpinner;
    private DatePicker datePicker;
    private TimePicker timePicker;
    /**
     * Set only when Save is pressed with the specific-time type; onSuccess stores whatever it
     * holds, whichever type is picked.
     */
    private String specificTime = " ";

    public static SetTimerActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.set_timer);
        LogFacade.logWithContext(this, "SetTimerActivity :: onCreate");

        TextView title = findViewById(R.id.nameOftheScreenTxt);
        title.setText(R.string.set_timer);
        title.setTypeface(getRegularFont());
        findViewById(R.id.btnStop).setOnClickListener(this);

        hourPicker = findViewById(R.id.timerHourPicker);
        hourPicker.setMaxValue(23);
        // Pickers start from the last accepted interval kept in TimerConfig.
        hourPicker.setValue(TimerConfig.getInstance().getHourPickerValue());
        minutePicker = findViewById(R.id.timerMinutePicker);
        minutePicker.setMaxValue(59);
        minutePicker.setValue(TimerConfig.getInstance().getMinutePickerValue());
        datePicker = findViewById(R.id.specificDatePicker);
        timePicker = findViewById(R.id.specificTimePicker);

        // The texts are the repeat types MonitoringActivity.setTimerTypeFromText compares with.
        String[] repeatTypes = getResources().getStringArray(R.array.timer_repeat_types);
        repeatSpinner = findViewById(R.id.timerRepeatSpinner);
        repeatSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item_layout, R.id.title, repeatTypes));
        // A stored repeat type missing from the array, for example one saved under another
        // language, gives indexOf -1, and Math.max falls back to the first item.
        repeatSpinner.setSelection(Math.max(0, Arrays.asList(repeatTypes).indexOf(TimerConfig.getInstance().getRepeatType())));
        repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The date and time pickers show only while the specific-time type is picked.
                findViewById(R.id.specificTimeLayout).setVisibility(isSpecificTime() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Button saveButton = findViewById(R.id.btnSaveTimer);
        saveButton.setTypeface(getSemiboldFont());
        saveButton.setOnClickListener(this);
        Button offButton = findViewById(R.id.btnTurnOffTimer);
        offButton.setTypeface(getSemiboldFont());
        offButton.setOnClickListener(this);
        // Turn off is offered only while TimerConfig says a timer is on.
        offButton.setVisibility(TimerConfig.getInstance().isTimerEnabled() ? View.VISIBLE : View.GONE);
    }

    private boolean isSpecificTime() {
        // Both texts come from this activity's resources, so they share the locale applied in
        // attachBaseContext.
        return repeatSpinner.getSelectedItem().equals(getString(R.string.until_a_specific_item));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnStop:
                finish();
                break;
            case R.id.btnSaveTimer:
                if (isSpecificTime()) {
                    specificTime = DateUtils.formatAlertTime(timePicker.getHour(), timePicker.getMinute(),
                            datePicker.getDayOfMonth(), datePicker.getMonth(), datePicker.getYear());
                    // A time not in the future stops the save here: the dialog shows, nothing goes
                    // to the server and the screen stays open.
                    if (!DateUtils.isFuture(specificTime)) {
                        createAlertDialog(getClass().getName(), DialogType.LMDefaultDialog,
                                AndroidUtility.getStringResource(R.string.error, this),
                                AndroidUtility.getStringResource(R.string.specific_time_not_in_future, this),
                                AndroidUtility.getStringResource(R.string.okay, this), null, true, true);
                        return;
                    }
                }
                // The server gets minutes: hours 1 and minutes 30 are sent as 90.
                long seconds = DateUtils.toTotalSeconds(hourPicker.getValue(), minutePicker.getValue());
                // Nothing is stored yet; the answer arrives in onSuccess or onError.
                ConnectRequestManager.sendCheckInTimeout(this, this, DateUtils.secondsToMinutes(seconds));
                break;
            case R.id.btnTurnOffTimer:
                // Result 60 tells the caller to turn the timer off; nothing in TimerConfig changes
                // here.
                setResult(60);
                finish();
                break;
        }
    }

    @Override
    public void onSuccess(int requestCode, JSONObject response, String tag) {
        super.onSuccess(requestCode, response, tag);
        // Settings are written only after the server accepted the timeout, so a failed save keeps
        // the previous ones.
        TimerConfig.getInstance().setHourPickerValue(hourPicker.getValue());
        TimerConfig.getInstance().setMinutePickerValue(minutePicker.getValue());
        TimerConfig.getInstance().setRepeatType(repeatSpinner.getSelectedItem().toString());
        TimerConfig.getInstance().setSpecificTimeToCheckIn(specificTime);
        TimerConfig.getInstance().setTimerEnabled(true);
        AppSettings.getInstance().setCheckinTimerValue(DateUtils.toTotalSeconds(hourPicker.getValue(), minutePicker.getValue()));
        LogFacade.logWithContext(this, "SetTimerActivity :: timer set");
        // 102 tells the caller a new timer was saved.
        setResult(102);
        finish();
    }

    @Override
    public void onError(int requestCode, String error, String errorCode, String errorDescription) throws JSONException {
        super.onError(requestCode, error, errorCode, errorDescription);
        LogFacade.logWithContext(this, "SetTimerActivity :: onError :" + error);
        // The screen stays open after the dialog, so Save can be pressed again; nothing was
        // stored.
        createAlertDialog(getClass().getName(), DialogType.LMNetworkDialog,
                AndroidUtility.getStringResource(R.string.error, this),
                AndroidUtility.getStringResource(R.string.timer_not_saved, this),
                AndroidUtility.getStringResource(R.string.okay, this), null, true, true);
    }

    /**
     * Called when monitoring stops or an alert comes in: the screen closes without a result.
     */
    @Override
    public void onDismiss(boolean sameAlert) {
        super.onDismiss(sameAlert);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The saved language must be applied before resources load, so the title and repeat texts
        // follow it.
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so getInstance returns null once the screen is gone.
        instance = null;
    }
}
