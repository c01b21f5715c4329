package app.model;

import java.util.ArrayList;

/**
 * quantity is a boxed Integer and may be null, so unboxing it then throws. note and variants start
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
    public Integer quantity;
    public String imageUrl;
    public String note = null;
    public ArrayList<ProductVariant> variants = null;
    public boolean removed = false;
}
