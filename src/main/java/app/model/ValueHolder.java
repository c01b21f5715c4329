/*
 * A name, an int type and an untyped value; only value has a getter.
 */
package app.model;

public class ValueHolder {
    public String name;
    public int type;
    public Object value;

    public Object getValue() {
        return value;
    }
}
