package app.model;

import java.util.ArrayList;

/**
 * quantity is an int and defaults to 0. note and variants start
 * null.
 */
public class CartItem {
    public String name;
    public String sku;
    public String brand;
    public String size;
    public String color;
    public boolean inStock = false;
    public boolean favorite = false;
    public int quantity;
    public String imageUrl;
    public String note = null;
    public ArrayList<ProductVariant> variants = null;
    public boolean removed = false;
}
