package app.model;

import java.util.List;

/**
 * All three flags default to false and count defaults to 0. Every string and list stays null until
 * filled. OptionItem and AttributeItem are static, so they need no enclosing instance.
 */
public class ProductFilter {
    public boolean featured = false;
    public boolean inStock = false;
    public boolean verified = false;
    public String name;
    public String brand;
    public String category;
    public String price;
    public String currency;
    public String status;
    public String imageUrl;
    public String code;
    public String subtitle;
    public String description;
    public List<OptionItem> options;
    public List<AttributeItem> attributes;
    public String note;
    public String header;
    public String footer;
    public String url;
    public String image;
    public String message;
    public String phone;
    public String email;
    public String website;
    public int count;

    public static class OptionItem {
        public String label;
    }

    public static class AttributeItem {
        public String key;
        public String value;
    }
}
