package app.model;

/**
 * count defaults to 0, and name and imageUrl stay null until assigned.
 */
public class LotNumber {
    public String name;
    public String imageUrl;
    public int count;
}
