package app.alert;

/**
 * Told by CallStateListener when a phone call starts (ringing or off-hook) and when it ends.
 */
public interface CallStateHandler {
    void onPhoneCallInitiated();

    /**
     * Comes after onPhoneCallInitiated, once the call has finished.
     */
    void onPhoneCallEnded();
}
