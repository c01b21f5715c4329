package app.model;

/**
 * quantity is boxed and may be null. All three flags start false.
 */
public class ProductVariant {
    public boolean enabled = false;
    public boolean expired = false;
    public boolean selected = false;
    public String code;
    public String hint = null;
    public Integer quantity;
    public String label, value;
}
