/*
 * Sends star and unstar requests for brands and products to the server. Each public method builds
 * a JSON body with the device's Android ID, a type of BRAND or PRODUCT and the given reference ID.
 * It passes that body to ServerCall.execute2 along with the add or remove endpoint, a tag for the
 * action and the caller's ResultCallback. Every request from one instance shares the
 * ProgressDialog made in the constructor, and each method sets it non-cancelable before sending.
 */
package com.app.nsfsport.utils;

import android.app.ProgressDialog;
import android.content.Context;

import app.listener.ResultCallback;
import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class Starred {

    Context context;
    ProgressDialog progressDialog;

    /**
     * The dialog is created once here and reused by every request made through this instance.
     */
    public Starred(Context context) {
        this.context = context;
        progressDialog = new ProgressDialog(this.context);
    }

    public void addBrand(String brandId, ResultCallback serverListener) {
        JSONObject postParams = new JSONObject();
        try {
            progressDialog.setCancelable(false);
            postParams.put("deviceId", Utility.getDeviceId(context));
            postParams.put("type", "BRAND");
            postParams.put("refId", brandId);
            // If any put throws JSONException, the catch below only logs it and execute2 is never
            // reached, so this method hands nothing to the callback.
            new ServerCall().execute2(context, "starred/add", progressDialog, "starred_added_brand", serverListener, postParams);
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    public void addProduct(String productId, ResultCallback serverListener) {
        JSONObject postParams = new JSONObject();
        try {
            progressDialog.setCancelable(false);
            postParams.put("deviceId", Utility.getDeviceId(context));
            postParams.put("type", "PRODUCT");
            postParams.put("refId", productId);
            new ServerCall().execute2(context, "starred/add", progressDialog, "starred_added_product", serverListener, postParams);
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    public void removeBrand(String brandId, ResultCallback serverListener) {
        JSONObject postParams = new JSONObject();
        try {
            progressDialog.setCancelable(false);
            postParams.put("deviceId", Utility.getDeviceId(context));
            postParams.put("type", "BRAND");
            postParams.put("refId", brandId);
            // Removal sends the same body as addBrand; only the endpoint and the tag passed to
            // execute2 differ.
            new ServerCall().execute2(context, "starred/remove", progressDialog, "starred_remove_brand", serverListener, postParams);
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    public void removeProduct(String productId, ResultCallback serverListener) {
        progressDialog.setCancelable(false);
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("deviceId", Utility.getDeviceId(context));
            postParams.put("type", "PRODUCT");
            postParams.put("refId", productId);
            new ServerCall().execute2(context, "starred/remove", progressDialog, "starred_remove_product", serverListener, postParams);
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
}
