/*
 * Keeps filter state on the Application object, so screens that cast getApplication() reach one
 * shared copy, and sets up Crashlytics and a default font at process start. incrementPending is
 * the only member with logic. BottomNavController calls it with 1 on each home tap, and its reset
 * path ends by calling the empty onStateChanged hook.
 */
package com.app.nsfsport.utils;

import android.app.Application;

import com.app.nsfsport.R;
import com.crashlytics.android.Crashlytics;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Application subclass holding filter state shared across screens, such as grouped items, query,
 * category, list title and value, and refreshing flag.
 */
public class AppConfig extends Application {

    HashMap<String, ArrayList<String>> groupedItems = new HashMap<>();
    int selectedPosition = 0;
    String queryText;
    boolean refreshing = false;
    String category;
    String listTitle;
    String subValue;
    /**
     * Running total for incrementPending; that method leaves it at 0 or below.
     */
    int pendingCount = 0;

    public void clearGroupedItems() {
        // Installs a new map instead of emptying the current one, so a map already fetched through
        // getGroupedItems keeps its entries.
        setGroupedItems(new HashMap<String, ArrayList<String>>());
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    public void setGroupedItems(HashMap<String, ArrayList<String>> groupedItems) {
        this.groupedItems = groupedItems;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public String getQueryText(){return queryText;}

    /**
     * Empty here; incrementPending calls it with null after resetting the filter fields.
     */
    public void onStateChanged(String filterString){}

    /**
     * Any positive running total resets the filter state and sets pendingCount back to 0, so it
     * never stays positive. For example, -2 then +1 gives -1 with no reset; a further +2 gives 1,
     * which resets. The query text and selected position are kept.
     */
    public void incrementPending(int count){
        pendingCount += count;
        if (pendingCount > 0){
            setCategory(null);
            setRefreshing(false);
            clearGroupedItems();
            pendingCount = 0;
            setListTitle(null);
            setSubValue(null);
            onStateChanged(null);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public HashMap<String, ArrayList<String>> getGroupedItems() {
        return groupedItems;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    public String getListTitle() {
        return listTitle;
    }

    public String getSubValue() {
        return subValue;
    }

    public void setListTitle(String listTitle) {
        this.listTitle = listTitle;
    }

    public void setSubValue(String subValue) {
        this.subValue = subValue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers Crashlytics with Fabric when the process starts, ahead of the font setup.
        io.fabric.sdk.android.Fabric.with(this, new Crashlytics());
        io.github.inflationx.viewpump.ViewPump.Builder builder = io.github.inflationx.viewpump.ViewPump.builder();
        // Views with no font of their own get this asset font; a fontPath attribute in layout XML
        // picks another.
        CalligraphyConfig config = new CalligraphyConfig.Builder().setDefaultFontPath("Font/Roboto-Light.ttf").setFontAttrId(R.attr.fontPath).build();
        builder.addInterceptor(new CalligraphyInterceptor(config));
        // Installed in Application.onCreate so it is in place before any activity inflates its
        // views.
        io.github.inflationx.viewpump.ViewPump.init(builder.build());
    }
}
