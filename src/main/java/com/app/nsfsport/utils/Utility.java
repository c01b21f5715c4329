/*
 * Static helpers used across the app: device identity, network and package checks, hiding the
 * keyboard, showing dates, and small lists stored through Prefs. The compare list, the read-update
 * list and recent searches are kept as preference values, either comma-separated strings or
 * numbered keys. Counters stored beside them are read and rewritten on every call, so any other
 * code that writes those keys must use the same formats. No method keeps state of its own.
 */
package com.app.nsfsport.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import app.prefs.Prefs;
import com.crashlytics.android.Crashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Utility {

    /**
     * Returns the ANDROID_ID secure setting, or the empty string if the lookup throws, after
     * logging the error to Crashlytics.
     */
    public static String getDeviceId(Context context) {
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.d("Utility Get DeviceID", e.toString());
            Crashlytics.logException(e);
        }
        return androidId;
    }

    /**
     * Keeps CompareProducts as a comma-separated list with the newest ID first, and compare_count
     * alongside it. Adding 5 to "7,3" with a count of 2 stores "5,7,3" and a count of 3 and
     * returns "Added". The add branch does not check whether the ID is already listed.
     */
    public static String toggleCompareProduct(Context context, boolean remove, int productId) {
        String result;
        int compareCount = Prefs.getInt2(context, "compare_count");
        if (!remove) {
            // When the count is exactly 3, the method shows a dialog and returns "Exceeded"
            // without touching either preference.
            if (compareCount == 3) {// limit to 3 products to compare
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setMessage("Remove at least one product from the compare list to add a new product to compare.");
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.create().show();
                return "Exceeded";
            }
            String compareProductsText = Prefs.getText(context, "CompareProducts");
            if (compareProductsText.equalsIgnoreCase("")) {
                Prefs.putString(context, "CompareProducts", String.valueOf(productId));
            } else {
                Prefs.putString(context, "CompareProducts", String.valueOf(productId) + "," + compareProductsText);
            }
            compareCount++;
            Prefs.putInt(context, "compare_count", compareCount);
            result = "Added";
        } else {
            String compareProductsText = Prefs.getText(context, "CompareProducts");
            // With two or more entries, the list is split, the first entry equal to the ID is
            // dropped, and the rest are rejoined in order. Then the count drops by one, so "5,7,3"
            // without 7 becomes "5,3" with a count of 2.
            if (compareProductsText.contains(",")) {
                List<String> compareProductsList = new ArrayList<String>(Arrays.asList(compareProductsText.split(",")));
                compareProductsList.remove(String.valueOf(productId));
                compareProductsText = "";
                for (int i = 0; i < compareProductsList.size(); i++) {
                    if (!compareProductsText.equalsIgnoreCase("")) {
                        compareProductsText = compareProductsText + ",";
                    }
                    compareProductsText = compareProductsText + compareProductsList.get(i);
                }
                Prefs.putString(context, "CompareProducts", compareProductsText);
                compareCount--;
                Prefs.putInt(context, "compare_count", compareCount);
            } else {
                Prefs.putString(context, "CompareProducts", "");
                Prefs.putInt(context, "compare_count", 0);
            }
            result = "Removed";
        }
        return result;
    }

    /**
     * Parsing and then formatting again gives the date in the pattern's standard form, using the
     * default locale's month names. Returns "Today" when that text equals today's date in the same
     * form, and null when the input cannot be parsed.
     */
    public static String formatDate(String dateInputText) {   // Pass date string as "dd-MMM-yyyy"
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
        String strDate = null;
        try {
            strDate = format.format(format.parse(dateInputText));
            if (strDate.equalsIgnoreCase(format.format(new Date()))) {
                strDate = "Today";
            }
        } catch (ParseException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return strDate;
    }

    /**
     * Any exception, such as the input method service being unavailable, is logged and swallowed,
     * so callers get no signal.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View view = activity.getCurrentFocus();
            // With nothing focused, a new detached View stands in so getWindowToken is not called
            // on null.
            if (view == null) {
                view = new View(activity);
            }
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Adds updateId to UpdatesReadId without checking for duplicates. An empty value becomes just
     * the ID, and a single entry gets ",id" appended.
     */
    public static void markUpdateRead(Context context, int updateId) {
        try {
            String updatesReadIdsText;
            updatesReadIdsText = Prefs.getText(context, "UpdatesReadId");
            if (updatesReadIdsText.equalsIgnoreCase("")) {
                Prefs.putString(context, "UpdatesReadId", String.valueOf(updateId));
            } else {
                if (updatesReadIdsText.contains(",")) {
                    // With two or more entries, the loop prepends each item, which reverses the
                    // order and leaves a trailing comma. "1,2" plus 3 becomes "3,2,1,".
                    // String.split drops the trailing empty piece on the next call, so "3,2,1,"
                    // plus 4 becomes "4,1,2,3,".
                    List<String> updatesReadIdsList = new ArrayList<String>(Arrays.asList(updatesReadIdsText.split(",")));
                    updatesReadIdsList.add(String.valueOf(updateId));
                    updatesReadIdsText = "";
                    for (int i = 0; i < updatesReadIdsList.size(); i++) {
                        updatesReadIdsText = updatesReadIdsList.get(i) + "," + updatesReadIdsText;
                    }
                    Prefs.putString(context, "UpdatesReadId", updatesReadIdsText);
                } else {
                    Prefs.putString(context, "UpdatesReadId", updatesReadIdsText + "," + String.valueOf(updateId));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * A missing package ends in NameNotFoundException, which is logged to Crashlytics and turned
     * into false.
     */
    public static boolean isPackageInstalled(Context mContext, String packagename) {
        PackageManager pm = mContext.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
            return false;
        }
    }

    /**
     * Keeps up to five recent searches in search_1 to search_5, with search_1 the newest, and
     * their number in search_count. Text that is blank after trimming is ignored.
     */
    public static void saveSearch(Context context, String searchText) {
        if (searchText.trim().length() > 0) {// Save only if actual characters
            if (Prefs.getCount(context, "search_count") == 0) {
                Prefs.putInt(context, "search_count", 1);
                Prefs.putString(context, "search_1", searchText);
            } else {
                int searchCount = Prefs.getInt2(context, "search_count");
                String searchKey1 = "", searchKey2 = "", searchKey3 = "", searchKey4 = "", searchKey5 = "";
                // Slots that do not exist yet stay empty strings, so the duplicate check below can
                // compare against all five.
                if (Prefs.getString2(context, "search_1") != null) {
                    searchKey1 = Prefs.getText(context, "search_1");
                }
                if (Prefs.getString2(context, "search_2") != null) {
                    searchKey2 = Prefs.getText(context, "search_2");
                }
                if (Prefs.getString2(context, "search_3") != null) {
                    searchKey3 = Prefs.getText(context, "search_3");
                }
                if (Prefs.getString2(context, "search_4") != null) {
                    searchKey4 = Prefs.getText(context, "search_4");
                }
                if (Prefs.getString2(context, "search_5") != null) {
                    searchKey5 = Prefs.getText(context, "search_5");
                }
                // A search that matches any stored one, ignoring case, is not saved again, and the
                // count is left unchanged.
                if (!searchKey1.equalsIgnoreCase(searchText) && !searchKey2.equalsIgnoreCase(searchText)
                        && !searchKey3.equalsIgnoreCase(searchText) && !searchKey4.equalsIgnoreCase(searchText)
                        && !searchKey5.equalsIgnoreCase(searchText)) {// if the current search key is unique
                    // Each case moves the filled slots down one place before writing the new text
                    // to search_1. With a count of 2 and slots "a","b", saving "c" gives
                    // "c","a","b" and a count of 3.
                    switch (searchCount) {
                        case 1:
                            Prefs.putString(context, "search_2", searchKey1);
                            Log.d("Tag_2" , Prefs.getText(context , "search_2"));
                            Prefs.putString(context, "search_1", searchText);
                            Log.d("Tag_1" , Prefs.getText(context , "search_1"));

                            Log.d("Tag_2" , Prefs.getText(context , "search_2"));
                            break;
                        case 2:
                            Prefs.putString(context, "search_3", searchKey2);
                            Log.d("Tag_3" , Prefs.getText(context , "search_3"));

                            Prefs.putString(context, "search_2", searchKey1);
                            Log.d("Tag_2" , Prefs.getText(context , "search_2"));

                            Prefs.putString(context, "search_1", searchText);
                            Log.d("Tag_1" , Prefs.getText(context , "search_1"));

                            Log.d("Tag_2" , Prefs.getText(context , "search_2"));
                            Log.d("Tag_3" , Prefs.getText(context , "search_3"));
                            break;
                        case 3:
                            Prefs.putString(context, "search_4", searchKey3);
                            Prefs.putString(context, "search_3", searchKey2);
                            Prefs.putString(context, "search_2", searchKey1);
                            Prefs.putString(context, "search_1", searchText);
                            break;
                        case 4:
                        // At four or five entries, search_5 gets the old search_4, so with five
                        // stored the oldest is dropped.
                        case 5:
                            Prefs.putString(context, "search_5", searchKey4);
                            Prefs.putString(context, "search_4", searchKey3);
                            Prefs.putString(context, "search_3", searchKey2);
                            Prefs.putString(context, "search_2", searchKey1);
                            Prefs.putString(context, "search_1", searchText);
                            break;
                    }
                    // The count stops at 5, matching the number of slots.
                    if (searchCount < 5) {
                        Prefs.putInt(context, "search_count", (searchCount + 1));
                    }
                }
            }
        }
    }

    /**
     * Checks only the Wi-Fi network first and then mobile data, so a connection of any other type
     * still returns false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Devices without a given radio report no NetworkInfo for it
        if (wifi != null && wifi.isConnected()) {
            return true;
        } else if (mobile != null && mobile.isConnected()) {
            if (mobile.isConnected()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

}
