/*
 * Holds the id, image and name of one, two or three compared products. The constructor overload
 * that is chosen decides how many slots get filled.
 */
package app.model;

/**
 * Header row of a comparison: id, image URL and name of up to three products. The slots past the
 * count given to the constructor stay null. Fields are package-private with getters only.
 */
public class CompareTable {
    String modSeq1;
    String modSeq2;
    String modSeq3;
    String image1;
    String image2;
    String image3;
    String name1;
    String name2;
    String name3;

    /**
     * One-product table: every field ending in 2 or 3 stays null.
     */
    public CompareTable(String modSeq1, String image1, String name1) {
        this.modSeq1 = modSeq1;
        this.image1 = image1;
        this.name1 = name1;
    }

    /**
     * Arguments come as both ids first and then an image/name pair per product, so their order
     * differs from the field order.
     */
    public CompareTable(String modSeq1, String modSeq2, String image1, String name1, String image2, String name2) {
        this.modSeq1 = modSeq1;
        this.modSeq2 = modSeq2;
        this.image1 = image1;
        this.name1 = name1;
        this.image2 = image2;
        this.name2 = name2;
    }

    /**
     * Three-product order: the three ids, then image and name for product 1, 2 and 3, for example
     * (a, b, c, i1, n1, i2, n2, i3, n3).
     */
    public CompareTable(String modSeq1, String modSeq2, String modSeq3, String image1, String name1, String image2,
                        String name2, String image3, String name3) {
        this.modSeq1 = modSeq1;
        this.modSeq2 = modSeq2;
        this.modSeq3 = modSeq3;
        this.image1 = image1;
        this.name1 = name1;
        this.image2 = image2;
        this.name2 = name2;
        this.image3 = image3;
        this.name3 = name3;
    }

    /**
     * The getters return the stored value as is, so callers must allow for null in slots 2 and 3
     * when fewer products were given.
     */
    public String getModSeq1() {
        return modSeq1;
    }

    public String getModSeq2() {
        return modSeq2;
    }

    public String getModSeq3() {
        return modSeq3;
    }

    public String getImage1() {
        return image1;
    }

    public String getImage2() {
        return image2;
    }

    public String getImage3() {
        return image3;
    }

    public String getName1() {
        return name1;
    }

    public String getName2() {
        return name2;
    }

    public String getName3() {
        return name3;
    }
}
