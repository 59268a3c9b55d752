/*
 * Callback receiving the position of a tapped row in CountryListAdapter.
 */
package app.alert;

public interface OnIndexSelectedListener {
    void onIndexSelected(int index);

}
