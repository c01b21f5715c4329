package app.listener;

/**
 * Checked and unchecked both receive the same id and identifier pair.
 */
public interface PairActionListener {
    void onValueUnchecked(String id, String identifier);
    void onValueChecked(String id, String identifier);
}
