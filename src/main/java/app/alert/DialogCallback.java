/*
 * Callbacks for a dialog's two buttons, each fired after dismissal.
 */
package app.alert;

public interface DialogCallback {

    void onOption();

    void onOk();

}
