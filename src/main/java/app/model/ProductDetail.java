package app.model;

/**
 * favorite defaults to false, count to 0, and all strings to null.
 */
public class ProductDetail {
    public boolean favorite = false;
    public int count;
    public String name;
    public String brand;
    public String barcode;
    public String description;
    public String imageUrl;
}
