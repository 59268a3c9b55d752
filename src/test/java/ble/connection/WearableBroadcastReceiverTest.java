package ble.connection;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.landavik.utils.AlertConstants.AlertType;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The local broadcasts of UartService and MessageListenerServices reach the listener with their extras. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WearableBroadcastReceiverTest {
    final List<String> calls = new ArrayList<>();
    final BleConnectionListener listener = (BleConnectionListener) Proxy.newProxyInstance(
            BleConnectionListener.class.getClassLoader(), new Class<?>[]{BleConnectionListener.class},
            (proxy, method, args) -> {
                calls.add(method.getName() + (args == null ? "" : java.util.Arrays.toString(args)));
                return null;
            });

    private void send(Intent intent) {
        new WearableBroadcastReceiver(listener).onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    @Test
    public void eachActionCallsItsMethodWithItsExtra() {
        send(new Intent("com.blacklinegps.ACTION_ALERT_RECIEVED").putExtra("com.blacklinegps.ALERT_TYPE", 4));
        send(new Intent("com.blacklinegps.ACTION_BATTERY_MESSAGE_RECIEVED").putExtra("com.blacklinegps.BATTERY_PERCENT", 57));
        send(new Intent("ACTION_WEARABLE_CONNECTED").putExtra("com.blacklinegps.BATTERY_PERCENT", "80"));
        send(new Intent("com.blacklinegps.ACTION_GATT_CONNECTED").putExtra("com.blacklinegps.DUO_ADDRESS", "AA:BB"));
        send(new Intent("com.blacklinegps.ACTION_MANUAL_CHECK_IN").putExtra("com.blacklinegps.CHECK_IN_TYPE", "15"));
        send(new Intent("com.blacklinegps.ACTION_LOG_FIREBASE_EVENT").putExtra("com.blacklinegps.TYPE_OF_BLE_DEVICE", "SOS")
                .putExtra("com.blacklinegps.TYPE_OF_FIREBASE_EVENT_ACTION", true));
        send(new Intent("com.blacklinegps.ACTION_MONITOR_RECEIVE"));
        assertEquals(AlertType.kAlertTypeSilent, AlertType.values()[4]);
        assertEquals(List.of("onAlertTriggered[kAlertTypeSilent]", "onBatteryMessageReceived[57]", "onWearableConnected[80]",
                "onDuoConnected[AA:BB]", "onWatchManualCheckin[15]", "onAlertFrom[SOS, true]", "sendMonitorStart"), calls);
    }
}
