/*
 * A titled list of LotItem. lots is public and also reachable through its getter and setter, while
 * title has a getter only.
 */
package app.model;

import java.util.ArrayList;

public class LotGroup {
    public ArrayList<LotItem> lots;
    public String title;

    public ArrayList<LotItem> getLots() {
        return lots;
    }

    public void setLots(ArrayList<LotItem> lots) {
        this.lots = lots;
    }

    public String getTitle() {
        return title;
    }
}
