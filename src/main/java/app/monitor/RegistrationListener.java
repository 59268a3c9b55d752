package app.monitor;

/**
 * Outcome of the register and continuous-monitor calls: onFail on 403 or another error (register
 * again), onAuthFail on 401 (fetch a new token), onInvalidToken on 404.
 */
public interface RegistrationListener {
    void onSuccess();

    void onFail();

    void onAuthFail();

    void onInvalidToken();
}
