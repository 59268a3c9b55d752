package com.landavik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.landavik.Phone;
import com.landavik.R;
import com.landavik.utils.AlertConstants;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Monitoring while the network goes and comes back. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobTest {
    @Rule
    public final Phone phone = new Phone();

    /** Android keeps the last connectivity broadcast sticky: a receiver gets it when it registers. */
    private void connectivityChanged() {
        phone.app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        phone.idle();
    }

    /**
     * Counts the device's continuous-monitor reports with the status network_restart.
     */
    private long networkRestarts(String deviceId) {
        return phone.server.reports(deviceId, "continuous-monitor").stream()
                .filter(report -> report.getAsJsonObject("body").get("status").getAsString().equals("network_restart")).count();
    }

    /** The Connect server can't be reached when the user opens the settings: the request ends rather than retrying at once, on and on. */
    @Test
    public void anUnreachableServerEndsTheRequest() {
        StartupActivity startup = phone.signIn();
        // With the server down, the settings request must finish, leaving no active task in the
        // AsyncTask pool.
        phone.server.stop();
        startup.findViewById(R.id.btnStop).performClick();
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        phone.await("the request's end", () -> requests.getActiveCount() == 0);
    }

    @Test
    public void losingTheNetworkShowsTheDialogAndOverlayUntilItResumes() {
        // Sent before monitoring starts, so the receiver that monitoring registers gets the sticky
        // broadcast at once.
        connectivityChanged();
        StartupActivity startup = phone.signIn();
        String deviceId = phone.deviceId();
        MonitoringActivity monitoring = phone.startMonitoring(startup);
        // Starting monitoring itself reports one network_restart; the return of the network makes
        // it 2.
        phone.await("the monitor's start", () -> networkRestarts(deviceId) == 1);
        ConnectivityManager connectivity = phone.app.getSystemService(ConnectivityManager.class);
        // The connected network is kept so that it can be restored later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        NotificationManager notifications = phone.app.getSystemService(NotificationManager.class);

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        connectivityChanged();
        Dialog lost = phone.dialog();
        assertNotNull(lost);
        assertEquals(monitoring.getString(R.string.cant_connect_network),
                ((TextView) lost.findViewById(R.id.customDialogTitle)).getText().toString());
        assertNotNull(shadowOf(notifications).getNotification(AlertConstants.NETWORK_LOST_NOTIFICATION_ID));
        // OK closes the dialog, but the overlay stays until the network returns.
        phone.tapInDialog(R.id.customDialogOk);
        View overlay = monitoring.findViewById(R.id.networkOverlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        connectivityChanged();
        // The network's return hides the overlay and closes any dialog.
        assertEquals(View.GONE, overlay.getVisibility());
        assertNull(phone.dialog());
        assertNotNull(shadowOf(notifications).getNotification(AlertConstants.NETWORK_RESUMED_NOTIFICATION_ID));
        phone.await("the monitor's network restart", () -> networkRestarts(deviceId) == 2);
    }
}
