/*
 * Callback reporting that the item at a position was checked or unchecked.
 */
package app.listener;

public interface ItemCheckedListener {
    void onItemChecked(int position, boolean isChecked);
}
