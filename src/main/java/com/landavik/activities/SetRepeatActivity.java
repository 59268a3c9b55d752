package com.landavik.activities;

import android.os.Bundle;

/**
 * Repeat screen of the check-in timer. Nothing opens it now (SetTimerActivity chooses the repeat
 * type itself); it keeps the static handle other screens use to close it.
 */
public class SetRepeatActivity extends LonerActivity {
    private static SetRepeatActivity instance;

    public static SetRepeatActivity getInstance() {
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
        // Cleared on destroy, so getInstance returns null once this screen has gone and before
        // onCreate runs.
        instance = null;
    }
}
