package app.model;

/**
 * A code with its count, and count defaults to 0.
 */
public class CountedItem {
    public String code;
    public int count;
}
