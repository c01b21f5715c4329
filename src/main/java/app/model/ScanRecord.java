package app.model;

/**
 * modSeq, imageUrl and name are all null until assigned.
 */
public class ScanRecord {
    public String modSeq;
    public String imageUrl;
    public String name;
}
