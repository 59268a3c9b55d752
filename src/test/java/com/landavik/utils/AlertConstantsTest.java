package com.landavik.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.landavik.utils.AlertConstants.AlertType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlertConstantsTest {

    @Test
    public void alertTypeOrdinalsAreTheDuoByteCodes() {
        assertEquals(0, AlertType.kAlertTypeEmerency.ordinal());
        assertEquals(3, AlertType.kAlertTypeAcknowledge.ordinal());
        assertEquals(4, AlertType.kAlertTypeSilent.ordinal());
        assertEquals(9, AlertType.kAlertTypeNone.ordinal());
        assertEquals(10, AlertType.kAlertTypeSosFind.ordinal());
    }

    @Test
    public void requestsGoToTheListedServerElseTheTypedOneElseTheDefault() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(AlertConstants.DEFAULT_BASE_URL, AlertConstants.getBaseUrl(context));
        PreferenceStore.putString2(context, "base_url", "https://typed.example");
        assertEquals("https://typed.example", AlertConstants.getBaseUrl(context));
        assertEquals(AlertConstants.DEFAULT_BASE_URL, AlertConstants.getServerUrl(context));
        PreferenceStore.putString2(context, "server_url", "https://listed.example");
        assertEquals("https://listed.example", AlertConstants.getBaseUrl(context));
    }
}
