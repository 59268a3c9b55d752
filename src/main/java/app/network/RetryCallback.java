package app.network;

/**
 * Told whether the token refresh before a repeated reminder call worked.
 */
interface RetryCallback {
    /**
     * The token refresh failed, so the reminder call should not be repeated.
     */
    void onFail();

    void onSuccess();
}
