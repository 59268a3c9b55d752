package app.alert;

/**
 * The activity that asked NetworkChecker for permissions.
 */
public interface ResponseListener {
    void onPermissionsGranted(int requestCode);

    /**
     * Called on every denial, before the explanation dialog is shown.
     */
    void onPermissionsDenied();
}
