package app.model;

/**
 * starred starts true, while compared and swipeOpen start false.
 */
public class ProductStock {
    public String imageUrl, name, company;
    public int count;
    public boolean starred = true;
    public boolean compared = false;
    public boolean swipeOpen = false;
}
