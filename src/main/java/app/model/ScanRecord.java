package app.model;

/**
 * barcode, type and name are all null until assigned.
 */
public class ScanRecord {
    public String barcode;
    public String type;
    public String name;
}
