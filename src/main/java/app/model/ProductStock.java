package app.model;

/**
 * visible starts true, while selected and disabled start false.
 */
public class ProductStock {
    public String sku, name, unit;
    public int count;
    public boolean visible = true;
    public boolean selected = false;
    public boolean disabled = false;
}
