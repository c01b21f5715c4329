package app.model;

/**
 * starred starts true, while selected and disabled start false.
 */
public class ProductStock {
    public String sku, name, unit;
    public int count;
    public boolean starred = true;
    public boolean selected = false;
    public boolean disabled = false;
}
