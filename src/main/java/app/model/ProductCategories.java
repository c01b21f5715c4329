/*
 * A title with a list of string items, both null until assigned.
 */
package app.model;

import java.util.List;

public class ProductCategories {
    public List<String> items;
    public String title;
}
