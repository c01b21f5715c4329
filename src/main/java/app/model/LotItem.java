/*
 * A lot name with a selection flag that starts false and is changed through setSelected.
 */
package app.model;

public class LotItem {
    public String name;
    public boolean selected;

    public String getName() {
        return name;
    }

    public void setSelected(boolean isSelected) {
        selected = isSelected;
    }

    public boolean isSelected() {
        return selected;
    }
}
