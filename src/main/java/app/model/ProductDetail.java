package app.model;

/**
 * read defaults to false, seq to 0, and all strings to null.
 */
public class ProductDetail {
    public boolean read = false;
    public int seq;
    public String name;
    public String activeFrom;
    public String modSeq;
    public String url;
    public String type;
}
