/*
 * Callback interface for passing a single int value to a listener.
 */
package app.alert;

public interface OnIntValueListener {
    void onIntValue(int value);

}
