/*
 * Plain holder for a brand's contact card, address lines and starred flag, filled field by field.
 */
package app.model;

/**
 * starred defaults to false, and all strings stay null until assigned.
 */
public class BrandModel {
    public String contactName, contactNo, email;
    public String address1, address2, address3;
    public String city, state, postCode;
    public String plantState;
    public boolean starred = false;
}
