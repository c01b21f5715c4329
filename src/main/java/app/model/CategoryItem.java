/*
 * Holds a name plus up to three strings. Every constructor sets name and code, and the longer ones
 * also set price, then unit, leaving any unset field null. getTitle returns name, and getValue1,
 * getValue2 and getValue3 return code, price and unit in that order.
 */
package app.model;

public class CategoryItem {
    String name;
    String code;
    String price;
    String unit;

    public CategoryItem(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public CategoryItem(String name, String code, String price) {
        this.name = name;
        this.code = code;
        this.price = price;
    }

    public CategoryItem(String name, String code, String price, String unit) {
        this.name = name;
        this.code = code;
        this.price = price;
        this.unit = unit;
    }

    public String getValue1() {
        return code;
    }

    public String getValue2() {
        return price;
    }

    public String getValue3() {
        return unit;
    }

    public String getTitle() {
        return name;
    }
}
