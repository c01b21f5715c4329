package app.model;

/**
 * Only url and label have getters, and type is read through the field.
 */
public class ProductLink {
    public String title, description, url;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
