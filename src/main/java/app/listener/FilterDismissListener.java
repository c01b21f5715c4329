package app.listener;

/**
 * Marks a screen that hosts the filter chips. It declares no methods.
 */
public interface FilterDismissListener {
}
