package app.model;

/**
 * Only title and description have getters, and url is read through the field.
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
