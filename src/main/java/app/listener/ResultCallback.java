/*
 * Two-path callback: onResult receives data and a tag, and onError receives a message.
 */
package app.listener;

public interface ResultCallback {
    void onResult(Object data, String tag);
    void onError(String msg);
}
