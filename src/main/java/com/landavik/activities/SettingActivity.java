package com.landavik.activities;

import android.os.Bundle;

/**
 * Settings hub (the screen itself is written with the other missing activities).
 * Static handle set in onCreate and cleared in onDestroy, so other screens can close it.
 */
public class SettingActivity extends LonerActivity {
    private static SettingActivity instance;

    public static SettingActivity getInstance() {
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
