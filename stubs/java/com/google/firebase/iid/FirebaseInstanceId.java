/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (getInstance(), getToken()). The served
 * firebase-iid needs an initialised FirebaseApp and Google's servers to issue a token, and neither
 * is available, so this issues one random token per install, keeps it in the SharedPreferences of
 * the running application and hands it back.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    // getInstance() takes no Context: the running application is the one ActivityThread gives. It
    // is looked up on each call, so it is never a stale one.
    public static FirebaseInstanceId getInstance() {
        try {
            Object application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return new FirebaseInstanceId((Context) application);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running application", e);
        }
    }

    /**
     * Gives a token at once and never null; Firebase's getToken() returns null until a token has
     * been fetched, and Firebase may rotate that token later.
     */
    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_TOKEN, token).apply();
            }
            return token;
        }
    }
}
