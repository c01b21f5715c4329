package app.model;

/**
 * A name with its count, and count defaults to 0.
 */
public class CountedItem {
    public String name;
    public int count;
}
