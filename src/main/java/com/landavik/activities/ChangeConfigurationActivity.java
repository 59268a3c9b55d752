package com.landavik.activities;

import android.os.Bundle;

/**
 * Monitoring configuration screen. Nothing opens it now; it keeps the type ConfigurationSpinnerAdapter
 * takes and the static handle other screens use to close it.
 */
public class ChangeConfigurationActivity extends LonerActivity {
    /**
     * Null before onCreate and after onDestroy, so callers must check for null before using it.
     */
    private static ChangeConfigurationActivity instance;

    public static ChangeConfigurationActivity getInstance() {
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
        // Cleared so the static field does not keep a destroyed activity.
        instance = null;
    }
}
