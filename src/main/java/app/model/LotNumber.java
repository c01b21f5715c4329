package app.model;

/**
 * quantity defaults to 0, and lotNo and expiry stay null until assigned.
 */
public class LotNumber {
    public String lotNo;
    public String expiry;
    public int quantity;
}
