/*
 * Plain holder for one compared product's identity, image and nutrition values. Every value is
 * kept as a String, including numeric ones such as calories and protein.
 */
package app.model;

/**
 * One product of a comparison. modSeq holds the product's MOD_SEQ as text. Every field stays null
 * until assigned.
 */
public class Product {
    public String modSeq;
    public String name;
    public String imageUrl;
    public String productForm;
    public String flavor;
    public String servingSize;
    public String brand;
    public String calories;
    public String totalFat;
    public String totalCarbs;
    public String totalSugars;
    public String protein;
}
