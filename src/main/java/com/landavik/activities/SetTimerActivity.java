package com.landavik.activities;

import android.os.Bundle;

/**
 * Check-in timer screen (the screen itself is written with the other missing activities).
 * Static handle set in onCreate and cleared in onDestroy, so other screens can close it.
 */
public class SetTimerActivity extends LonerActivity {
    private static SetTimerActivity instance;

    public static SetTimerActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }
}
