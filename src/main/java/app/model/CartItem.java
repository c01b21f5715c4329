package app.model;

import java.util.ArrayList;

/**
 * quantity is an int and defaults to 0. date and variants start
 * null.
 */
public class CartItem {
    public String familyImageUrl;
    public String title;
    public String brand;
    public String imageUrl;
    public String productName;
    public boolean swipeOpen = false;
    public boolean starred = false;
    public int quantity;
    public String kind;
    public String date = null;
    public ArrayList<ProductVariant> variants = null;
    public boolean compared = false;
}
