/*
 * Lets the user pick and connect a Bluetooth LE device. It scans for advertisers of three service
 * UUIDs, lists the results strongest-signal first, and hands the tapped address to a bound
 * UartService. The service reports back through the listener callbacks here. The connected row is
 * then saved as the default device, both in preferences and in a JSON file that grows by
 * appending. Control runs from initViews into either the monitoring path (countdown plus an
 * "already paired" dialog) or startScanFlow, then setupDeviceList, setScanning, scanCallback and
 * addScanResult. A tap runs itemClickListener, then connectToDevice, then onDuoConnected or the
 * 15-second timeout in showToastAndReset. The instance, device list, adapter and service are
 * static and shared across these steps.
 */
package com.landavik.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landavik.R;
import com.landavik.bluetooth.UartService;
import com.landavik.utils.AlertConstants;

import app.alert.AndroidUtility;
import app.alert.BleConstants;
import app.alert.DialogCallback;
import app.alert.DialogHelper;
import app.alert.LogFacade;
import app.alert.LocaleHelper;
import app.alert.TimerConfig;
import app.prefs.AppSettings;
import app.prefs.PreferenceStore;

import ble.connection.BleConnectionListener;
import ble.connection.WearableEventListener;
import ble.connection.DuoConnectionHandler;
import ble.connection.WearableBroadcastReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interfaces so the bound service (via setDeviceListener) and the wearable
 * broadcast receiver can call back into this screen. The animation callbacks are implemented but
 * left empty.
 */
@SuppressLint("InlinedApi")
public class DuoDevicesActivity extends LonerActivity implements OnClickListener, BleConnectionListener, AnimationListener, WearableEventListener {
    /**
     * Assigned only by startCountdown. onDestroy removes it from uiHandler so the one-second
     * self-reposting loop stops with the activity.
     */
    Runnable timerRunnable;
    /**
     * dismissProgressDialog checks it for null and isShowing before dismissing, so it may safely
     * stay unassigned.
     */
    public ProgressDialog progressDialog;
    ListView devicesListView;
    private Button scanButton;
    private Button doneButton;
    private RelativeLayout scanLayout;
    private ImageView blueIcon;
    private LinearLayout stopButtonLayout;
    private TextView lastPairedText;
    /**
     * Set by initBluetoothAdapter. Null when the device has no Bluetooth adapter.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Built by buildScanFilters only when the adapter is enabled, so it can stay null. Every
     * stopScan call site checks for that or catches the error.
     */
    private BluetoothLeScanner leScanner;
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;
    /**
     * Replaced by a new Handler on every setScanning call. Only the start branch posts to it.
     */
    private Handler scanHandler;
    private TextView statusText;
    private TextView titleText;
    /**
     * Loaded from the "defaultdevicename" preference or set by onDeviceConnected.
     * showDisconnectDialog reads it with contains(), so it must be non-null by then.
     */
    private String defaultDeviceName;

    private WearableBroadcastReceiver wearableReceiver;

    /**
     * Each map holds exactly one name-to-address pair, one per JSON record in the defaults file.
     */
    private List<HashMap<String, String>> defaultDevices;
    private List<String> defaultDeviceNames;
    private ArrayAdapter<String> spinnerAdapter, dialogAdapter;
    private ImageView scanOverlay;
    private Animation blinkAnimation;
    private Handler uiHandler;

    /**
     * Position of the last tapped row, or -1 for none. It lets a second tap on the same row be
     * ignored while a connect is in flight.
     */
    private int selectedIndex = -1;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null once this screen is
     * gone.
     */
    private static DuoDevicesActivity instance;
    /**
     * Timeout for the current connect attempt. connectToDevice replaces it, and onDuoConnected or
     * showToastAndReset cancels it.
     */
    public Timer connectTimer = null;
    /**
     * Static and replaced with a fresh list at each setupDeviceList call, so every scan starts
     * empty. Callbacks arriving before the first scan see null.
     */
    private static List<DeviceItem> deviceList;
    private static DeviceAdapter deviceAdapter;
    /**
     * Maps address to RSSI from the first sighting. Only devices that advertise a name are
     * recorded.
     */
    private Map<String, Integer> rssiByAddress;
    /**
     * Address parked when a tap happens while another device is still linked. retryPendingConnect
     * connects to it once and clears it.
     */
    private String pendingAddress = null;
    /**
     * Row that getView draws with a progress bar and grey background. -1 means no row is
     * connecting.
     */
    int connectingIndex = -1;
    /**
     * Static reference filled by serviceConnection when the bind completes. Null before that and
     * after onDestroy.
     */
    private static UartService uartService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The instance is registered before initViews, because initViews may start a scan whose
        // callbacks run against this activity.
        super.onCreate(savedInstanceState);
        LogFacade.logWithContext(this, "DuoDevicesActivity:: onCreate");
        setContentView(R.layout.duo_device);

        setInstance(this);
        initViews();
        if (MonitoringActivity.getInstance() == null) {
            // The service is bound only when no monitoring session exists. With monitoring on,
            // uartService stays whatever a previous bind left in the static field.
            bindUartService();
        }
        // Starts non-clickable. onNetworkDisconnected turns clicking on and onNetworkResumed turns
        // it off again, but only while monitoring runs.
        findViewById(R.id.parentLayoutId).setClickable(false);
    }

    /**
     * finish() only schedules the close, so the adapter lookup below still runs on hardware
     * without BLE. A null adapter only produces a toast.
     */
    private void initBluetoothAdapter() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * appendToDefaultFile writes records back to back with no separator, so JSON is split by hand.
     * At each '{' the loop copies characters up to the next '}' and parses that slice. For
     * example,
     * `{"DefaultDeviceName":"A","DefaultDeviceAddress":"X"}{"DefaultDeviceName":"B","DefaultDeviceAddress":"Y"}`
     * yields two maps, A→X and B→Y. A slice that fails to parse is skipped by the inner catch. A
     * missing file gives an empty list.
     */
    private ArrayList<HashMap<String, String>> loadDefaultDevices() {
        ArrayList<HashMap<String, String>> defaultDevices = new ArrayList<HashMap<String, String>>();
        try {
            String buffer = readDefaultDevicesFile();
            if (buffer != null) {
                for (int i = 0; i < buffer.length(); i++) {
                    char c = buffer.charAt(i);
                    if (c == '{') {
                        String jstring = "{";
                        // Reaching the end of the buffer before a '}' makes charAt throw. The
                        // outer catch then returns the maps collected up to that point.
                        while (c != '}') {
                            c = buffer.charAt(++i);
                            jstring += c;
                        }
                        try {
                            JSONObject object = new JSONObject(jstring);
                            String deviceName = object.getString("DefaultDeviceName");
                            String deviceAddress = object.getString("DefaultDeviceAddress");
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put(deviceName, deviceAddress);
                            defaultDevices.add(map);
                        } catch (JSONException e) {

                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultDevices;
    }

    /**
     * Re-reads the defaults file and rebuilds the name list and both adapters from it. Names come
     * out in file order, one per stored record.
     */
    private void refreshDefaultDeviceList() {

        try {

            defaultDevices = loadDefaultDevices();
            defaultDeviceNames = new ArrayList<String>();
            for (int i = 0; i < defaultDevices.size(); i++) {
                for (String key : defaultDevices.get(i).keySet()) {
                    defaultDeviceNames.add(key);
                }
            }

            dialogAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item,
                    defaultDeviceNames);
            // The spinner adapter is rebuilt only when at least one default device exists.
            // Otherwise the earlier spinner adapter is kept.
            if (!defaultDeviceNames.isEmpty()) {
                spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_layout,
                        R.id.title, defaultDeviceNames);
                defaultDeviceName = PreferenceStore.getString(this,
                        "defaultdevicename", null);
                int sel = defaultDeviceNames.indexOf(defaultDeviceName);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * With Bluetooth off, a dialog offers the system Bluetooth settings and no scan starts; Cancel
     * does nothing. With Bluetooth on, the scanning UI is shown and setupDeviceList clears the
     * list and starts a 10-second scan.
     */
    private void startScanFlow() {
        if (!bluetoothAdapter.isEnabled()) {
            // Prompt user to turn on Bluetooth.
            DialogCallback callback = new DialogCallback() {

                @Override
                public void onOk() {

                    Intent bleIntent = new Intent();
                    bleIntent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivity(bleIntent);
                }

                @Override
                public void onOption() {
                }
            };
            DialogHelper.showPrimaryAlertDialog(this, this,
                    AndroidUtility.getStringResource(R.string.bluetooth_alert_title, this),
                    AndroidUtility.getStringResource(R.string.bluetooth_alert_message, this),
                    AndroidUtility.getStringResource(R.string.settings, this),
                    AndroidUtility.getStringResource(R.string.cancel, this), callback);

        } else {
            if (null != uartService) {
                // The buzzer command goes out only when the service is already bound. It is
                // skipped silently otherwise.
                uartService.startDeviceBuzzer();
            }
            // Done stays disabled until onDuoConnected reports a link in the new scan.
            doneButton.setEnabled(false);
            statusText.setText(getResources().getString(R.string.scanBLETxt));
            findViewById(R.id.greenViewId).setVisibility(View.GONE);
            scanOverlay.setVisibility(View.VISIBLE);
            blueIcon.setBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.bluetooth_scanning_default, null));
            scanOverlay.startAnimation(blinkAnimation);
            setupDeviceList();
        }
    }

    /**
     * Closes the screen only through the service. If uartService is null, nothing happens and the
     * activity stays open. A live link first shows the disconnect dialog, whose OK buzzes and
     * finishes.
     */
    private void disconnectAndFinish() {
        // check for connection, if present, disconnect with dialog
        if (null != uartService) {
            if (uartService.isDeviceLinked()) {
                showDisconnectDialog();
            } else {
                // send buzzer command before finishing
                uartService.startDeviceBuzzer();

                finish();
            }

        }
    }

    /**
     * Creates one ScanFilter per UUID in serviceUuids. Android reports a result matching any
     * filter in the list, so a device advertising any of the three services appears. Low-latency
     * mode trades battery for faster discovery during the short scan window.
     */
    private void buildScanFilters() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            if (serviceUuids != null) {
                scanFilters = new ArrayList<>();
                for (UUID uuid : serviceUuids) {
                    ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build();
                    scanFilters.add(filter);
                }
            }
        }
    }

    /**
     * The adapter is looked up first because startScanFlow, called at the end, reads it.
     */
    private void initViews() {
        initBluetoothAdapter();
        uiHandler = new Handler();
        scanButton = findViewById(R.id.btnScanBLE);
        doneButton = findViewById(R.id.btnDone);
        doneButton.setEnabled(false);
        scanLayout = findViewById(R.id.sacnDuoBtn);
        blueIcon = findViewById(R.id.blueIconScan);
        stopButtonLayout = findViewById(R.id.btnStop);
        lastPairedText = findViewById(R.id.txtLastPairedDUO);
        lastPairedText.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        stopButtonLayout.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        scanLayout.setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.monitoring_overlay)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMonitoringScreens();
            }

        });
        titleText = findViewById(R.id.nameOftheScreenTxt);
        titleText.setText(getResources().getText(R.string.loner_duo_setup_title));
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        titleText.setTypeface(face);

        // Falls back to the localized "none" text when no device name is stored. The check below
        // compares against that same text to tell the two cases apart.
        lastPairedText.setText(PreferenceStore.getString(this,
                "defaultdevicename", AndroidUtility.getStringResource(
                        R.string.none_text, this)));
        // The help icon, which marks the label as tappable to forget the device, appears only when
        // a name is stored and no monitoring runs. That matches the condition onClick uses for the
        // label.
        if (!lastPairedText.getText().toString()
                .equals(AndroidUtility.getStringResource(R.string.none_text, this))
                && MonitoringActivity.getInstance() == null) {
            lastPairedText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.ic_help_outline_black_36dp, 0);
        }
        statusText = findViewById(R.id.sacnStatusTv);
        scanOverlay = findViewById(R.id.blueSacnOverlay);
        // The listener set below gets only empty callbacks. The animation keeps running until
        // resetScanUi clears it.
        blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_left_right);
        blinkAnimation.setRepeatMode(Animation.RESTART);
        blinkAnimation.setAnimationListener(this);

        applyTypefaces();
        // While monitoring, no scan starts: the countdown runs and the user is told a new device
        // cannot be paired. Otherwise the monitoring panel is hidden and scanning starts at once.
        if (MonitoringActivity.getInstance() != null) {
            LogFacade.logWithContext(this, "DuoDevicesActivity:: onCreate : Monitoring is ON");
            startCountdown();
            showAlreadyPairedDialog();

        } else {
            LogFacade.logWithContext(this, "DuoDevicesActivity:: onCreate :  Monitoring is OFF");
            findViewById(R.id.monitoringRef).setVisibility(View.GONE);
            startScanFlow();

        }
    }

    /**
     * Reads the file on every call. It relies on HashMap.equals comparing entries, so a stored
     * record matches only when both name and address are equal, e.g. {A=X} matches {A=X} but not
     * {A=Y}.
     */
    private boolean isDefaultDevice(String deviceName, String deviceAddress) {
        List<HashMap<String, String>> devlist = loadDefaultDevices();
        HashMap<String, String> deviceMap = new HashMap<String, String>();
        deviceMap.put(deviceName, deviceAddress);

        if (devlist.contains(deviceMap)) {

            return true;

        }

        return false;
    }

    /**
     * Appends one JSON record unless the exact name and address pair is already stored. getView
     * calls it on each redraw of a connected row, so this check keeps the file free of repeats.
     */
    private void saveDefaultDevice(String deviceName, String deviceAddress) {
        if (isDefaultDevice(deviceName, deviceAddress)) {
            return;
        }
        try {
            JSONObject object = new JSONObject();
            object.put("DefaultDeviceName", deviceName);
            object.put("DefaultDeviceAddress", deviceAddress);

            File default_devices_file = new File("/data/data/com.landavik/files/DefaultDevices/loner_default_devices.txt");
            if (default_devices_file.exists()) {

                appendToDefaultFile(default_devices_file, object);

            } else {
                // file not found
                default_devices_file = null;
                File data_dir = getFilesDir();
                File default_devices_dir = new File(data_dir, "DefaultDevices/");
                // If mkdirs fails, the file stays null. The FileOutputStream constructor in
                // appendToDefaultFile then throws, that method's catch takes it, and nothing is
                // written.
                if (default_devices_dir.exists()) {
                    // create file only
                    default_devices_file = new File(default_devices_dir, "loner_default_devices.txt");
                } else {
                    // create both directory and file
                    boolean result = default_devices_dir.mkdirs();
                    if (result) {
                        default_devices_file = new File(default_devices_dir, "loner_default_devices.txt");
                    }
                }
                appendToDefaultFile(default_devices_file, object);
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private void appendToDefaultFile(File default_devices_file, JSONObject object) {
        try {

            // The true flag opens in append mode, so records accumulate. loadDefaultDevices later
            // splits them on braces.
            FileOutputStream foutStream = new FileOutputStream(default_devices_file, true);
            byte[] bytes = object.toString().getBytes();
            foutStream.write(bytes);
            foutStream.flush();
            foutStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the whole file as one string with line breaks removed, or null when the file is
     * missing or reading throws.
     */
    private String readDefaultDevicesFile() {
        String buffer = null;
        try {
            File file = new File("/data/data/com.landavik/files/DefaultDevices/loner_default_devices.txt");
            if (file.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(new File(
                        "/data/data/com.landavik/files/DefaultDevices/loner_default_devices.txt")));
                StringBuilder sb = new StringBuilder("");
                String tempStr;
                while ((tempStr = reader.readLine()) != null) {
                    sb.append(tempStr);
                }
                reader.close();
                buffer = new String(sb.toString());
                return buffer;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * Returns without doing anything when the adapter exists but is off. Starting posts a stop
     * 10000 ms later: a scan begun at time t ends at t+10 s through resetScanUi, and the list
     * becomes tappable again. Stopping only halts the scanner and resets the status text.
     */
    private void setScanning(boolean scanning) {
        if (null != bluetoothAdapter && !bluetoothAdapter.isEnabled()) {
            return;
        }

        scanHandler = new Handler();
        if (scanning) {

            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanHandler = null;
                    resetScanUi();
                    // re-enable item select after scan
                    devicesListView.setEnabled(true);
                }
            }, 10000);
            // Filters and scanner are rebuilt just before each start, so a scanner obtained after
            // Bluetooth was re-enabled is used.
            buildScanFilters();
            leScanner.startScan(scanFilters, scanSettings, scanCallback);
            statusText.setText(getResources().getString(R.string.scanningBLETxt));
        } else {
            if (leScanner != null)
                leScanner.stopScan(scanCallback);
            statusText.setText(getResources().getString(R.string.scanBLETxt));
        }

    }

    /**
     * BIND_AUTO_CREATE starts the service if needed. The wearable receiver is registered on the
     * local broadcast bus with the actions from createUartIntentFilter, and onDestroy unregisters
     * it.
     */
    private void bindUartService() {
        Intent bindIntent = new Intent(this, UartService.class);
        bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // create wearable receiver
        wearableReceiver = new WearableBroadcastReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(wearableReceiver, createUartIntentFilter());
    }

    // Code to manage Service lifecycle
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            uartService = ((UartService.LocalBinder) rawBinder).getService();
            if (!uartService.isDeviceReady()) {
                finish();
            }
            uartService.setDeviceListener(DuoDevicesActivity.this);

        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            uartService = null;
        }
    };

    public static void setInstance(DuoDevicesActivity activity) {
        instance = activity;

    }

    public static DuoDevicesActivity getInstance() {
        return instance;
    }

    /**
     * Persists the name and address as the default device and shows the name. getView calls it
     * only when no default address was stored before the current connection.
     */
    private void onDeviceConnected(String deviceName, String deviceAddress) {

        // save this as default device
        defaultDeviceName = deviceName;
        LogFacade.logWithContext(this, "DuoDevicesActivity:: Connected devices :" + defaultDeviceName);
        PreferenceStore.putString(this, "defaultdevicename", defaultDeviceName);
        PreferenceStore.putString(this, "defaultdeviceaddress", deviceAddress);
        lastPairedText.setText(defaultDeviceName);

    }

    /**
     * The semibold font comes from the inherited getSemiboldFont. The regular font is loaded fresh
     * from assets on each call.
     */
    private void applyTypefaces() {
        ((Button) findViewById(R.id.btnScanBLE)).setTypeface(getRegularFont());
        ((Button) findViewById(R.id.btnDone)).setTypeface(getRegularFont());
        ((TextView) findViewById(R.id.availableTxtViewID)).setTypeface(getRegularFont());
        ((TextView) findViewById(R.id.defaultDeviceTxtViewID)).setTypeface(getRegularFont());
        ((TextView) findViewById(R.id.monitoringText)).setTypeface(getSemiboldFont());
        ((TextView) findViewById(R.id.txtCheckin)).setTypeface(getSemiboldFont());
        ((TextView) findViewById(R.id.txtTimer)).setTypeface(getSemiboldFont());
    }

    /**
     * On Item click listener
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // before connecting, check Bluetooth status
            if (null == bluetoothAdapter || !bluetoothAdapter.isEnabled()) {
                Toast.makeText(
                        getApplicationContext(),
                        AndroidUtility.getStringResource(R.string.bluetooth_alert_message,
                                DuoDevicesActivity.this), Toast.LENGTH_LONG).show();
                return;
            }

            resetScanUi();

            String address = deviceList.get(position).getAddress();

            try {
                // Tapping the row already selected does nothing. selectedIndex goes back to -1
                // in showToastAndReset and when a new scan builds a new list.
                if (selectedIndex == position) {
                    // ignore toggle selection, if same position
                    return;
                }
                selectedIndex = position;

                // check if any remote device is already connected
                if (uartService.isDeviceLinked()) {
                    uartService.startDeviceScan();
                    pendingAddress = address;
                } else {
                    // connect to this device
                    connectToDevice(address);
                }
                // Set after the connect call so the next adapter redraw shows the progress bar on
                // this row.
                connectingIndex = position;

                // set all devices disconnected
                for (DeviceItem item : deviceList) {
                    item.setConnected(false);
                }
                deviceAdapter.notifyDataSetChanged();
                // disable item click and done buttons
                devicesListView.setEnabled(false);
                doneButton.setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Only onScanResult does any work. Each result is moved to the UI thread, because deviceList
     * and the adapter are read and changed there. The device name may be null for devices that do
     * not advertise one.
     */
    private ScanCallback scanCallback =  new ScanCallback() {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BluetoothDevice device = result.getDevice();
                    Log.i("result", "BLE TEST :: " + result.toString());
                    Log.i("result", "BLE TEST Device name " + device.getName());

                    DeviceItem deviceItem = new DeviceItem(device.getName(), device.getAddress(), false, result.getRssi());
                    int rssi = result.getRssi();
                    addScanResult(deviceItem, rssi);
                }
            });
        }
    };

    /**
     * Keeps the first sighting of each address and ignores later ones, so a row's RSSI is never
     * updated. A new device is added, then the list is re-sorted strongest first. For example,
     * rows at -50 and -70 plus a new -60 become -50, -60, -70.
     */
    private void addScanResult(DeviceItem deviceItem, int rssi) {
        // check if device exist in list or not
        boolean deviceFound = false;

        for (DeviceItem listItem : deviceList) {
            if (listItem.getAddress().equals(deviceItem.getAddress())) {
                deviceFound = true;
                break;
            }
        }

        // add device to list if not found
        if (!deviceFound) {
            if (deviceItem.getName() != null) {
                rssiByAddress.put(deviceItem.getAddress(), rssi);
            }
            deviceList.add(deviceItem);
            Collections.sort(deviceList);
            deviceAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Each call builds a new list and adapter, so earlier results disappear and selectedIndex
     * resets. It then starts a 10-second scan.
     */
    private void setupDeviceList() {
        deviceList = new ArrayList<DeviceItem>();
        selectedIndex = -1;
        defaultDeviceName = PreferenceStore.getString(this,
                "defaultdevicename", null);
        if (defaultDeviceName != null && !defaultDeviceName.equalsIgnoreCase("")) {

        }
        deviceAdapter = new DeviceAdapter(this, deviceList);
        rssiByAddress = new HashMap<>();
        devicesListView = findViewById(R.id.availableDevicesListID);
        devicesListView.setAdapter(deviceAdapter);
        devicesListView.setOnItemClickListener(itemClickListener);
        setScanning(true);
    }

    /**
     * Registers nine action strings: seven namespaced service actions and two plain wearable ones.
     * The receiver constructed with this activity gets only these.
     */
    private static IntentFilter createUartIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.blacklinegps.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.blacklinegps.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.blacklinegps.ACTION_ALERT_RECIEVED");
        intentFilter.addAction("com.blacklinegps.ACTION_ACKNOWLEDGE_RECIEVED");
        intentFilter.addAction("com.blacklinegps.ACTION_BATTERY_MESSAGE_RECIEVED");
        intentFilter.addAction("com.blacklinegps.ACTION_CHECK_IN");
        intentFilter.addAction("com.blacklinegps.ACTION_MONITOR_RECEIVE");
        intentFilter.addAction("ACTION_WEARABLE_CONNECTED");
        intentFilter.addAction("ACTION_WEARABLE_DISCONNECTED");

        return intentFilter;
    }

    /**
     * Cancels the connect timeout first, so the try-again toast cannot fire after a successful
     * link. Every row whose address matches, ignoring case, is marked connected. The redraw that
     * follows is where getView saves the device as default.
     */
    @Override
    public void onDuoConnected(String address) {

        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
        // A callback can arrive before any scan has created the list, for example while monitoring
        // runs. Returning here avoids touching a null list.
        if (deviceList == null) {
            // fix force closing..
            return;
        }

        // mark device as connected
        for (DeviceItem item : deviceList) {
            if (item.getAddress().equalsIgnoreCase(address)) {
                item.setConnected(true);
            }
        }

        connectingIndex = -1;
        deviceAdapter.notifyDataSetChanged();

        // enable done button & item click
        doneButton.setEnabled(true);
        devicesListView.setEnabled(true);
    }

    /**
     * Clears the connected flag on matching rows and redraws only if something changed. Errors,
     * such as a null list before any scan, are caught and printed.
     */
    @Override
    public void onDuoDisconnected(String address) {

        try {
            boolean found = false;
            // mark old device as disconnected
            for (DeviceItem item : deviceList) {
                if (item.getAddress().equalsIgnoreCase(address)) {
                    item.setConnected(false);
                    found = true;
                }
            }
            // notify if changes found
            if (found) {
                deviceAdapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode 105 is handled as "forget the stored device". It clears both default-device
        // preferences, the stored "fduAdress", and the device type, and shows the "none" text
        // again. The only result-returning launch here is the forget screen from onClick.
        if (resultCode == 105) {
            PreferenceStore.putString(this, "defaultdeviceaddress", null);
            PreferenceStore.putString(this, "defaultdevicename", null);
            lastPairedText.setText(PreferenceStore.getString(this,
                    "defaultdevicename", AndroidUtility.getStringResource(
                            R.string.none_text, this)));
            DuoConnectionHandler.setDeviceType(AlertConstants.DeviceType.kNon);
            PreferenceStore.putString(this, "fduAdress", null);

            // With a live link, the service is asked to scan and all rows are marked disconnected,
            // so the connected mark and getView's preference writes stop.
            if (uartService != null && uartService.isDeviceLinked()) {
                uartService.startDeviceScan();

                // Set all devices disconnected
                for (DeviceItem item : deviceList) {
                    item.setConnected(false);
                }
                // Notify adapter that dataset has changed
                deviceAdapter.notifyDataSetChanged();
            }
            lastPairedText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            doneButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {
        // The last-paired label opens the forget screen only without monitoring and with a stored
        // name. Stop and Done behave the same. Both scan controls start a new scan unless
        // monitoring is on.
        switch (view.getId()) {
            case R.id.txtLastPairedDUO:
                if (MonitoringActivity.getInstance() == null) {
                    if (PreferenceStore.getString(this,
                            "defaultdevicename", null) != null) {
                        Intent intent = new Intent(this, ForgetBleDevice.class);
                        intent.putExtra("BLE_Device",
                                PreferenceStore.getString(this,
                                        "defaultdevicename", null));
                        startActivityForResult(intent, 1);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                }
                break;
            case R.id.btnStop:

                // check if monitoring is on or not
                if (MonitoringActivity.getInstance() != null) {
                    // fire finish event to close this activity
                    finish();
                } else {
                    disconnectAndFinish();
                }

                break;
            case R.id.btnDone:

                // check if monitoring is on or not
                if (MonitoringActivity.getInstance() != null) {
                    // fire finish event to close this activity
                    finish();
                } else {
                    disconnectAndFinish();
                }

                break;
            case R.id.btnScanBLE:
            case R.id.sacnDuoBtn:
                if (MonitoringActivity.getInstance() != null) {
                    showAlreadyPairedDialog();
                } else {
                    startScanFlow();
                }
                break;

            default:
                break;

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops an active scan when leaving the foreground. If the adapter is off, setScanning
        // returns early.
        setScanning(false);
    }

    @Override
    protected void onDestroy() {
        // Each teardown step has its own try block, so a failure in one, such as a null leScanner
        // when no scan ever started, does not skip unbinding or clearing the instance.
        super.onDestroy();
        uiHandler.removeCallbacks(timerRunnable);

        try {
            leScanner.stopScan(scanCallback);
        } catch (Exception e) {
            Log.e("DuoDevicesActivity",e.toString());
        }

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(wearableReceiver);
        } catch (Exception e) {
            Log.e("DuoDevicesActivity",e.toString());
        }

        if (null != wearableReceiver) {
            wearableReceiver = null;
        }

        if (serviceConnection != null) {
            try {
                unbindService(serviceConnection);
            } catch (Exception e) {
                Log.e("DuoDevicesActivity",e.toString());
            }
        }

        if (null != uartService) {
            uartService = null;
        }

        setInstance(null);
    }

    /**
     * One scan result row: name, address, connected flag and the RSSI captured at first sighting.
     * Its natural order is descending RSSI, which Collections.sort in addScanResult relies on.
     */
    class DeviceItem implements Comparable<DeviceItem> {

        private String deviceName;
        private String deviceAddress;
        private boolean connected;
        private int rssi;

        public DeviceItem(String deviceName, String deviceAddress, boolean connected, int rssi) {
            this.setName(deviceName);
            this.setAddress(deviceAddress);
            this.setConnected(connected);
            this.setRssi(rssi);
        }

        public String getAddress() {
            return deviceAddress;
        }

        public String getName() {
            return deviceName;
        }

        public boolean isConnected() {
            return connected;
        }

        public void setAddress(String deviceAddress) {
            this.deviceAddress = deviceAddress;
        }

        public void setName(String deviceName) {
            this.deviceName = deviceName;
        }

        public void setConnected(boolean connected) {
            this.connected = connected;
        }

        public void setRssi(int rssi) {
            this.rssi = rssi;
        }

        /**
         * The stronger (less negative) RSSI sorts first. Comparing -40 with -80 returns -1, so -40
         * is listed before -80. Equal values return 0 and keep their relative order, because
         * Collections.sort is stable.
         */
        @Override
        public int compareTo(DeviceItem another) {

            if (this.rssi > another.rssi) {
                return -1;
            } else if (this.rssi < another.rssi) {
                return 1;
            } else {
                return 0;
            }
        }

    }

    /**
     * Overrides the inherited font getter and loads the asset again on each call.
     */
    @Override
    protected Typeface getRegularFont() {
        return Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
    }

    /**
     * Holds the list by reference, so adding and sorting in addScanResult show up after
     * notifyDataSetChanged. Recycled views are reused. The item id is simply the position.
     */
    public class DeviceAdapter extends BaseAdapter {

        List<DeviceItem> devices;
        Context context;
        LayoutInflater inflater;

        public DeviceAdapter(Context context, List<DeviceItem> devices) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.devices = devices;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflating with a null parent avoids attaching the row to the list early. The list
         * attaches the returned view itself.
         */
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup vg;

            if (convertView != null) {
                vg = (ViewGroup) convertView;
            } else {
                vg = (ViewGroup) inflater.inflate(R.layout.device_element, null);
            }

            DeviceItem device = devices.get(position);
            ((TextView) vg.findViewById(R.id.BLEDeviceNameTxtID)).setText(device.getName());
            TextView connectedTxt = ((TextView) vg.findViewById(R.id.connectedTxtID));
            ImageView connectedImgView = ((ImageView) vg.findViewById(R.id.connectedImgViewID));
            ProgressBar progressBar = vg.findViewById(R.id.progressBar);
            RelativeLayout parentLayout = vg.findViewById(R.id.listparentLayout);
            // update connecting progress
            if (position == connectingIndex) {
                connectedImgView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                parentLayout.setBackgroundColor(ContextCompat
                        .getColor(context, R.color.ble_device_list_grey));
            } else {
                connectedImgView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                parentLayout.setBackgroundColor(Color.TRANSPARENT);
            }

            // This branch runs on every draw of a connected row, not once per connection. It
            // rewrites the preferences, re-saves to the defaults file, which skips duplicates, and
            // rebuilds the default list each time the list is redrawn.
            if (device.isConnected()) {
                connectedImgView.setVisibility(View.VISIBLE);
                PreferenceStore.putString(DuoDevicesActivity.this, "fduAdress",
                        deviceList.get(position).getAddress());
                connectedTxt.setText(AndroidUtility.getStringResource(R.string.connected,
                        DuoDevicesActivity.this));
                lastPairedText.setText(device.getName());
                lastPairedText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_help_outline_black_36dp, 0);
                // The old address is read before it is overwritten. onDeviceConnected therefore
                // fires only when no default was stored, e.g. on the first pairing after a forget.
                String oldDeviceAddress = PreferenceStore.getString(DuoDevicesActivity.this,
                        "defaultdeviceaddress", null);
                PreferenceStore.putString(DuoDevicesActivity.this,
                        "defaultdeviceaddress", deviceList.get(position)
                                .getAddress());
                PreferenceStore.putString(DuoDevicesActivity.this,
                        "defaultdevicename", deviceList.get(position)
                                .getName());
                // call connect event if new device
                if (oldDeviceAddress == null) {
                    onDeviceConnected(device.getName(), device.getAddress());
                }
                saveDefaultDevice(device.getName(), device.getAddress());
                refreshDefaultDeviceList();
            } else {
                connectedImgView.setVisibility(View.INVISIBLE);
                connectedTxt.setText("");
            }

            return vg;
        }


    }

    /**
     * Informational only: one OK button and no action on either callback.
     */
    private void showAlreadyPairedDialog() {
        DialogHelper.showPrimaryAlertDialog(this, this,
                AndroidUtility.getStringResource(R.string.app_name, this),
                AndroidUtility.getStringResource(R.string.new_duo_cant_paired, this),
                AndroidUtility.getStringResource(R.string.okay, this), null, new DialogCallback() {
            @Override
            public void onOk() {
                // do nothing
            }

            @Override
            public void onOption() {
                // do nothing
            }
        });
    }

    /**
     * Picks the message from the stored device name. OK sends the buzzer command if the service is
     * bound and then closes the screen. The option callback leaves the screen open.
     */
    private void showDisconnectDialog() {
        int message = R.string.duo_disconnect_message;
        // If the name contains neither "DUO" nor "V.ALRT", the DUO message is shown.
        // defaultDeviceName must be non-null here.
        if (defaultDeviceName.contains("DUO")) {
            message = R.string.duo_disconnect_message;
        } else if (defaultDeviceName.contains("V.ALRT")) {
            message = R.string.vbttn_disconnect_message;
        }
        DialogHelper.showPrimaryAlertDialog(this, this,
                AndroidUtility.getStringResource(R.string.app_name, this),
                AndroidUtility.getStringResource(message, this),
                AndroidUtility.getStringResource(R.string.okay, this), null, new DialogCallback() {
            @Override
            public void onOk() {
                // send buzzer command before finishing
                if (null != uartService) {
                    uartService.startDeviceBuzzer();
                }

                finish();
            }

            @Override
            public void onOption() {
                // do nothing
            }
        });
    }

    /**
     * Shows a success icon when at least one device was found, and the idle icon otherwise. It
     * then stops the scanner and hides the scanning overlay. Both the 10-second timer and a row
     * tap call it.
     */
    private void resetScanUi() {

        // Set status icon
        if (deviceList.size() > 0) {
            statusText.setText(getResources().getString(R.string.scan_sucessfull));
            blueIcon.setBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.bluetooth_scanning_connected, null));
        } else {
            statusText.setText(getResources().getString(R.string.scanBLETxt));
            blueIcon.setBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.bluetooth_scanning_default, null));
        }

        // stop ble scann
        if (leScanner != null) {
            leScanner.stopScan(scanCallback);
        }
        scanOverlay.clearAnimation();
        scanOverlay.setVisibility(View.GONE);
    }

    /**
     * Called only from the monitoring branch of initViews, so MonitoringActivity.getInstance() is
     * non-null here. The countdown shows when manual check-in is on and the monitoring timer is
     * off, or when the global timer is enabled. Otherwise the countdown panel is hidden.
     */
    private void startCountdown() {
        // start timer update
        // check if next checkin is enabled, check if timer is already ON
        if ((AppSettings.getInstance().isManualCheckIn() && !MonitoringActivity.getInstance().timerEnabled)
                || TimerConfig.getInstance().isTimerEnabled()) {

            timerRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The task reschedules itself before updating the text, so the countdown
                        // keeps ticking every 1000 ms even if the update throws. onDestroy removes
                        // these callbacks.
                        uiHandler.postDelayed(timerRunnable, 1000);
                        ((TextView) findViewById(R.id.txtTimer)).setText(MonitoringActivity.getCountdownText());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // The first tick is posted immediately. Each tick re-posts itself one second later.
            uiHandler.post(timerRunnable);
        } else {
            // Hide the checkin layout if timer disabled
            findViewById(R.id.relCountdownLayout).setVisibility(View.GONE);
        }

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Called back after the earlier link has been dropped. It connects once to the parked address
     * and clears it, so a second call does nothing.
     */
    @Override
    public void retryPendingConnect() {
        if (pendingAddress != null) {
            connectToDevice(pendingAddress);
            // reset after using
            pendingAddress = null;
        }
    }

    public boolean connectToDevice(String address) {

        if (address.equalsIgnoreCase("")) {
        }

        // getRemoteDevice throws IllegalArgumentException for an address that is not a valid
        // Bluetooth address. Callers pass addresses taken from scan results.
        BluetoothDevice remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        boolean result = false;
        if (remoteDevice != null) {
            // The result returned to callers is the service's answer to the connect request. The
            // outcome arrives later through onDuoConnected.
            result = uartService.connectDeviceFromScan(address);

            if (connectTimer != null) {
                connectTimer.cancel();
                connectTimer = null;
            }

            // Any earlier timer is cancelled first, so only one timeout is pending. If no connect
            // callback arrives within 15000 ms, showToastAndReset runs on the timer thread and
            // moves its UI work to the main thread.
            connectTimer = new Timer();

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    showToastAndReset(getString(R.string.toast_msg_try_again));
                }
            };
            // add delay of 15 sec to finish timeout
            connectTimer.schedule(task, 15000L);
        }

        return result;
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();

        }
    }

    /**
     * The pending address and selection are cleared on the calling thread, which may be the timer
     * thread. Timer cancellation and view updates run on the UI thread. With a null message, only
     * the dialog and timer are handled: the list stays disabled and the progress row stays marked.
     */
    @Override
    public void showToastAndReset(final String message) {

        pendingAddress = null;
        selectedIndex = -1;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                // cancel timer
                if (null != connectTimer) {
                    connectTimer.cancel();
                    connectTimer = null;
                }
                // show toast msg and notify adapter
                if (message != null) {
                    connectingIndex = -1;
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    devicesListView.setEnabled(true);
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * These listener callbacks are empty on this screen. Watch, alert, battery and
     * connection-progress events arrive here but change nothing.
     */
    @Override
    public void onDataFromWatch() {

    }

    @Override
    public void onWatchAlertCheckin(String message) {

    }

    @Override
    public void onSosConnectionFail() {

    }

    @Override
    public void onAlertFrom(String message, boolean isAcknowledged) {

    }

    @Override
    public void onWatchManualCheckin(String message) {

    }

    @Override
    public void onDuoConnectionProgress(boolean enable) {

    }
    @Override
    public void onAlertTriggered(AlertConstants.AlertType type) {

    }
    @Override
    public void onWearableDisconnect() {
    }
    @Override
    public void onWearableConnected(String message) {
    }
    @Override
    public void onBatteryMessageReceived(int batteryLevel) {
    }

    /**
     * The only wearable event handled: an acknowledgement from the watch is logged as an analytics
     * event through the inherited helper.
     */
    @Override
    public void onAlertAcknowledged() {
        logAnalyticsEvent("ack_from_watch", "Acknowledgement received from watch");

    }
    /**
     * Wraps the base context with the saved locale before it is attached, so every string resource
     * this screen loads uses that locale.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
    }

    @Override
    public void sendMonitorStart() {

    }

    /**
     * Network state changes affect this screen only during monitoring. There the inherited
     * handling runs and the root layout's clickability is toggled.
     */
    @Override
    public void onNetworkResumed() {
        if (MonitoringActivity.getInstance() != null) {
            super.onNetworkResumed();
            findViewById(R.id.parentLayoutId).setClickable(false);
        }

    }
    @Override
    public void onNetworkDisconnected() {
        if (MonitoringActivity.getInstance() != null) {
            super.onNetworkDisconnected();

            findViewById(R.id.parentLayoutId).setClickable(true);
        }
    }

    @Override
    public void onActivityClosed() {
        super.onActivityClosed();
        finish();
    }

    /**
     * Instance field initialized at construction, so it exists before onCreate. buildScanFilters
     * makes one filter per entry, three in all.
     */
    UUID[] serviceUuids = new UUID[]{
            BleConstants.IMMEDIATE_ALERT_SERVICE_ALT,
            BleConstants.NORDIC_UART_SERVICE,
            BleConstants.SERIAL_PORT_SERVICE};
    /**
     * Dismisses any dialog and stops an active scan when the screen is no longer visible. A null
     * scanner means no scan was ever started.
     */
    @Override
    public void onStop() {

        super.onStop();
        dismissProgressDialog();
        if (leScanner != null) {
            leScanner.stopScan(scanCallback);
        }
    }
}
