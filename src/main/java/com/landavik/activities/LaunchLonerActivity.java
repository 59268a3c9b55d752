/*
 * Front screen with a login button and an activation-help button; on first run, while
 * intro_displayed is false, it also opens IntroductionActivity on top. Login opens
 * EnterPinActivity and finishes this screen. Holding the logo runs a CountdownTimer, and releasing
 * or cancelling the touch stops it. If the timer reaches onFinish, ServeUrlUpdateActivity opens.
 */
package com.landavik.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import timer.CountdownTimer;
import app.alert.LogFacade;
import app.prefs.PreferenceStore;
import app.ui.LearnMoreDialog;
import timer.CountdownListener;

import com.landavik.R;

public class LaunchLonerActivity extends FragmentActivity implements View.OnClickListener,CountdownListener {
    private Button loginButton, activationCodeButton;
    private LearnMoreDialog helpDialog;
    private CountdownTimer countdownTimer;
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_login:
                intent = new Intent(LaunchLonerActivity.this, EnterPinActivity.class);
                startActivityForResult(intent, 1);
                finish();
                break;
            case R.id.btn_activation_code:
                helpDialog = new LearnMoreDialog(LaunchLonerActivity.this);
                // The help dialog is shown only when it has a window, because the 0.3 dim amount
                // and the transparent background are set on that window.
                if (helpDialog.getWindow() != null) {
                    helpDialog.getWindow().setDimAmount(.3f);
                    helpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    helpDialog.show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frontscreen);
        LogFacade.logWithContext(this,"LaunchLonerActivity :: onCreate");
        // Runs 7000 ms in 1000 ms ticks while the logo is held; a completed hold opens the server
        // URL edit screen.
        countdownTimer = new CountdownTimer(7000, 1000, this);
        loginButton = findViewById(R.id.btn_login);
        activationCodeButton = findViewById(R.id.btn_activation_code);
        loginButton.setOnClickListener(this);
        activationCodeButton.setOnClickListener(this);
        boolean introDisplayed = PreferenceStore.getBoolean(this,"intro_displayed", false);
        if (!introDisplayed)
            startActivity(new Intent(this, IntroductionActivity.class));

        findViewById(R.id.loner_logo).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The timer starts only when it is not already running, so a repeated ACTION_DOWN
                // does not restart it.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    if (!countdownTimer.isRunning()) countdownTimer.start();

                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    countdownTimer.cancel();
                    // Cancels the countdown and clears the running flag that the ACTION_DOWN check
                    // reads, so the next press starts a fresh 7000 ms hold.
                    countdownTimer.setRunning(false);
                }
                // Consuming every touch keeps the view receiving this gesture's later events,
                // including the ACTION_UP or ACTION_CANCEL that stops the timer.
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        startActivity(new Intent(this, ServeUrlUpdateActivity.class));
    }
}
