/*
 * Callback interface for delivering one String result to a listener.
 */
package app.alert;

public interface OnStringResultListener {
    void onStringResult(String result);

}
