package app.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

import app.prefs.PreferenceStore;

/**
 * Asks for runtime permissions on behalf of an activity that is a ResponseListener. A denied
 * permission's text is shown and the request made again; one denied for good sends the user to
 * the app's settings, which the activity answers by asking again.
 */
public class NetworkChecker {
    /**
     * A single shared instance. Each getInstance call rebinds it to the calling activity, so
     * results and dialogs go to whichever activity asked last.
     */
    private static NetworkChecker instance;
    private Activity activity;
    private HashMap<String, String> messages = new HashMap<>();

    public static NetworkChecker getInstance(Activity activity) {
        if (instance == null) {
            instance = new NetworkChecker();
        }
        instance.activity = activity;
        return instance;
    }

    /** The network check made when the app starts. */
    public static boolean check(Context context) {
        return NetworkUtils.isNetworkConnected(context);
    }

    /** permissionMessages maps each permission to the text that says why it is needed. */
    public void requestPermissions(HashMap<String, String> permissionMessages, int requestCode) {
        // The map is kept so the result handler can find each denial's text and ask again for the
        // same set.
        messages = permissionMessages;
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissionMessages.keySet()) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            ((ResponseListener) activity).onPermissionsGranted(requestCode);
        } else {
            activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        }
    }

    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        // A LinkedHashSet lists a text shared by several denied permissions once, in the order the
        // permissions were denied.
        LinkedHashSet<String> texts = new LinkedHashSet<>();
        boolean deniedForGood = false;
        // The loop stops at the shorter array. An empty result, as from a cancelled request,
        // counts as all granted.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                texts.add(messages.get(permissions[i]));
                // No rationale after a denial means the system will not prompt again, and one such
                // permission is enough to send the user to Settings.
                deniedForGood |= !activity.shouldShowRequestPermissionRationale(permissions[i]);
            }
        }
        if (texts.isEmpty()) {
            ((ResponseListener) activity).onPermissionsGranted(requestCode);
            return;
        }
        ((ResponseListener) activity).onPermissionsDenied();
        final boolean openSettings = deniedForGood;
        // The dialog cannot be cancelled, so OK is the only way out: it either asks again or opens
        // Settings.
        new AlertDialog.Builder(activity)
                .setMessage(android.text.TextUtils.join("\n\n", texts))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (openSettings) {
                            // LonerApplication restarts the app once permissions come back from Settings.
                            PreferenceStore.putBoolean(activity, "isPermissionGranted", true);
                            activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", activity.getPackageName(), null)), requestCode);
                        } else {
                            // Asking again goes back through requestPermissions, so permissions
                            // granted in the meantime are skipped.
                            requestPermissions(messages, requestCode);
                        }
                    }
                })
                .show();
    }
}
