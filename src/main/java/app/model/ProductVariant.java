package app.model;

/**
 * quantity is an int and defaults to 0. All three flags start false.
 */
public class ProductVariant {
    public boolean starred = false;
    public boolean compared = false;
    public boolean swipeOpen = false;
    public String imageUrl;
    public String date = null;
    public int quantity;
    public String label, value;
}
