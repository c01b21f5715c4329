/*
 * Single no-argument callback, refresh; each implementer decides what it does.
 */
package app.listener;

public interface RefreshListener {
    void refresh();
}
