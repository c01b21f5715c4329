/*
 * Holds app-wide lists and objects in one lazily created shared instance, which callers read and
 * change directly through its public fields.
 */
package app.prefs;

import app.model.CartItem;
import app.model.ProductMatch;
import app.model.ProductStock;
import app.model.ProductVariant;

import java.util.ArrayList;

public class AppData {

    public ArrayList<CartItem> productList;
    public ArrayList<ProductMatch> labelList;
    public ArrayList<ProductStock> starredProducts;

    public byte[] scanImage;
    public CartItem detail;
    public ProductVariant starredVariant;

    private static AppData instance;

    /**
     * Creates the instance on the first call and returns that same object afterwards; objects made
     * with the public constructor are separate from it.
     */
    public static AppData getInstance() {
        if (instance == null) {
            instance = new AppData();
        }

        return instance;
    }

    /**
     * Every field starts non-null, and scanImage starts empty.
     */
    public AppData() {
        productList = new ArrayList<CartItem>();
        labelList = new ArrayList<ProductMatch>();
        starredProducts = new ArrayList<ProductStock>();
        scanImage = new byte[]{};
        detail = new CartItem();
        starredVariant = new ProductVariant();
    }

}
