/*
 * Receives fetchAuthToken's result: the access token on 200, else onFail.
 */
package app.network;

public interface AuthTokenListener {
    void onFail();

    void onSuccess(String token);
}
