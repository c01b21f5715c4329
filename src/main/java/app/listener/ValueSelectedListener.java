/*
 * Callback passing a selected string value together with a caller-chosen tag string.
 */
package app.listener;

public interface ValueSelectedListener {
    void onSelected(String value, String tag);
}
