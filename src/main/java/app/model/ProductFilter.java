package app.model;

import java.util.List;

/**
 * All three flags default to false and modSeq defaults to 0. Every string and list stays null until
 * filled. OptionItem and AttributeItem are static, so they need no enclosing instance.
 */
public class ProductFilter {
    public boolean compared = false;
    public boolean starred = false;
    public boolean allLots = false;
    public String flavor;
    public String freeOfClaims;
    public String sugar;
    public String productType;
    public String intake;
    public String packageSize;
    public String country;
    public String serving;
    public String fat;
    public String calories;
    public List<OptionItem> images;
    public List<AttributeItem> lots;
    public String contactPerson;
    public String contactNo;
    public String website;
    public String brand;
    public String purpose;
    public String name;
    public String protein;
    public String carbohydrate;
    public String contactEmail;
    public int modSeq;

    public static class OptionItem {
        public String imageUrl;
    }

    public static class AttributeItem {
        public String lotNumber;
        public String lotDate;
    }
}
