package app.model;

/**
 * quantity defaults to 0, and lotNo and expiry stay null until assigned.
 */
public class LotNumber {
    public String name;
    public String imageUrl;
    public int count;
}
