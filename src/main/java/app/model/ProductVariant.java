package app.model;

/**
 * quantity is an int and defaults to 0. All three flags start false.
 */
public class ProductVariant {
    public boolean enabled = false;
    public boolean expired = false;
    public boolean selected = false;
    public String code;
    public String hint = null;
    public int quantity;
    public String label, value;
}
