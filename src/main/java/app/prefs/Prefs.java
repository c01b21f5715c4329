/*
 * Static helpers that read and write single values in the private "NSFSport_Pref" shared
 * preferences file. Every method opens the file through getPrefs. Missing int keys read as 0 and
 * missing strings as null, and every setter commits its one change synchronously before returning.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    public static int getInt2(Context context, String key) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getInt(key, 0);
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("NSFSport_Pref", Context.MODE_PRIVATE);
    }

    public static Boolean getBoolean2(Context c, String keyFlag, boolean defaultVal) {
        SharedPreferences prefs = getPrefs(c);
        return prefs.getBoolean(keyFlag, defaultVal);
    }

    public static void putInt(Context c, String key, int value) {
        SharedPreferences.Editor edit = getPrefs(c).edit();
        edit.putInt(key, value);
        edit.commit();
    }

    public static void putBoolean(Context c, String keyFlag, Boolean val) {
        SharedPreferences.Editor edit = getPrefs(c).edit();
        edit.putBoolean(keyFlag, val);
        edit.commit();
    }

    public static void putString(Context c, String key, String value) {
        SharedPreferences.Editor edit = getPrefs(c).edit();
        edit.putString(key, value);
        edit.commit();
    }

    public static int getCount(Context c, String key) {
        SharedPreferences prefs = getPrefs(c);
        return prefs.getInt(key, 0);
    }

    public static boolean hasString(Context c, String key, String value) {
        SharedPreferences prefs = getPrefs(c);
        return prefs.getString(key, null) != null;
    }

    public static String getString2(Context c, String key) {
        SharedPreferences prefs = getPrefs(c);
        return prefs.getString(key, null);
    }

    /**
     * Gives the same result as getString2, returning null when the key was never stored.
     */
    public static String getText(Context c,String key){
        SharedPreferences sh = getPrefs(c);
        return sh.getString(key, null);
    }

    /**
     * Reads the flag as an int, so if a boolean was stored under the same key with putBoolean,
     * getInt throws ClassCastException.
     */
    public static boolean getFlag(Context c, String key) {
        SharedPreferences sh = getPrefs(c);
        return (sh.getInt(key, 0) != 0);
    }

}
