package app.model;

/**
 * Only url and label have getters, and type is read through the field.
 */
public class ProductLink {
    public String url, label, type;

    public String getUrl() {
        return url;
    }

    public String getLabel() {
        return label;
    }
}
