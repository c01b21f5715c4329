/*
 * Sends a JSON POST to a listings web service on a background task and turns the reply into model
 * objects for a callback. execute2 stores the context, full URL, optional progress dialog, request
 * type and listener in instance fields, then a RequestTask posts the body and buffers the reply.
 * Back on the UI thread, handleResponse reads the reply to text, handleJson checks its success
 * flag, and dispatchResponse picks a parser by request type. Each parser hands its result and the
 * same request type to listener.onResult, or an error text to onError, and then closes the dialog.
 * Four list parsers read a comparison id list from Prefs and write a running product total there,
 * and the announcements parser reads a read-id list. Fields set by execute2 are read again when
 * the reply arrives, so they tie an instance to the request last started.
 */
package com.app.nsfsport.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import app.model.CartItem;
import app.model.ExpandableSection;
import app.model.LotNumber;
import app.model.Product;
import app.model.ProductDetail;
import app.model.ProductVariant;

import app.listener.ResultCallback;
import app.prefs.Prefs;

import com.crashlytics.android.Crashlytics;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.HttpResponse;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one request's state in plain fields: execute2 writes them, and RequestTask's callbacks and
 * the parsers read them. Every parser is private and runs from dispatchResponse on the UI thread,
 * after the reply body has been buffered.
 */
public class ServerCall {
    /**
     * Used for Prefs reads and writes in the parsers and for the offline toast; set anew by each
     * execute2.
     */
    Context context;
    /**
     * Written by doInBackground on the worker thread and read by handleResponse on the UI thread.
     * execute2 clears it, so a post that throws before any reply arrives leaves it null, which
     * handleResponse reports as Server busy.
     */
    HttpResponse httpResponse;
    /**
     * The request objects are rebuilt in doInBackground for every request, so nothing carries over
     * between calls.
     */
    org.apache.http.client.methods.HttpPost httpPost;
    org.apache.http.client.HttpClient httpClient;
    org.apache.http.params.HttpParams httpParams;
    /**
     * May be null; onPreExecute and dismissProgress both check for that, so a request can run with
     * no dialog at all.
     */
    ProgressDialog progressDialog;
    /**
     * The base is read once per instance from the listings.url system property, with a built-in
     * fallback. url becomes the base plus the path given to execute2, and requestType is both the
     * dispatch key and the tag passed back with each result.
     */
    String baseUrl = System.getProperty("listings.url", "https://listings.example/listingsws/"), url, requestType;
    /**
     * Gets either the parsed result or an error text; both calls are made on the UI thread, from
     * onPostExecute onward.
     */
    ResultCallback listener;


    /**
     * Called on the finishing paths of both success and error. The null and isShowing checks make
     * a repeat call harmless, and any exception from dismiss is logged and swallowed, so the
     * caller can still go on to notify the listener.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }


    //Called when server responds.  Converts output to string.
    private void handleResponse(HttpResponse response) {
        String line; //To read response line by line
        // A null reply comes from doInBackground when the post threw before any response arrived;
        // it skips parsing and reports Server busy.
        if (response != null) {
            try {
                InputStream inStream = httpResponse.getEntity().getContent();
                // The reader's buffer is only 8 chars, which affects speed, not the result.
                // readLine drops line breaks, so a body sent over several lines is joined with no
                // separator; JSON parsing is unaffected because newlines between tokens are only
                // whitespace.
                BufferedReader response_reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"), 8);
                //Collects the response output
                StringBuilder sBuilder = new StringBuilder();
                while ((line = response_reader.readLine()) != null) {
                    sBuilder.append(line);
                }
                inStream.close();

                handleJson(sBuilder.toString());
            } catch (Exception e) {
                // Any read failure, such as an unsupported charset or a stream that fails
                // mid-read, is reported the same way as a missing reply.
                dismissProgress();
                e.printStackTrace();
                listener.onError("Server busy");
                Crashlytics.logException(e);
            }
        } else {
            dismissProgress();
            listener.onError("Server busy");
            Log.d("ServerCall_ResponseMSG", "Null Response returned");
        }
    }

    /**
     * Checks the reply envelope before any parser runs. The literal text null in any case and text
     * that is not a JSON object both report Server busy, and only a success field equal to true,
     * ignoring case, reaches dispatchResponse. A reply without a success field makes getString
     * throw, which also ends as Server busy.
     */
    private void handleJson(String responseString) {
        try {
            Log.d("ServerCall_Response", responseString);
            if (!responseString.equalsIgnoreCase("null")) {
                JSONObject jsonObject = new JSONObject(responseString);
                if (jsonObject.getString("success").equalsIgnoreCase("true")) {
                    dispatchResponse(jsonObject);
                } else {
                    // On failure msgKey wins over msg when both are present. If neither is
                    // present, the dialog is closed but the listener gets no call at all.
                    dismissProgress();
                    if (jsonObject.has("msgKey"))
                        listener.onError(jsonObject.getString("msgKey"));
                    else if (jsonObject.has("msg"))
                        listener.onError(jsonObject.getString("msg"));
                }
            } else {
                dismissProgress();
                listener.onError("Server busy");
            }
        } catch (Exception e) {
            dismissProgress();
            e.printStackTrace();
            listener.onError("Server busy");
            Crashlytics.logException(e);
        }
    }

    /**
     * LotNumber is reused for brands: name holds BRAND, imageUrl holds IMAGE_PATH and count
     * holds COUNT. A bad item is skipped, and a missing "brand" array reports "Server busy".
     */
    private void parseBrands(JSONObject jsonObject) {
        ArrayList<LotNumber> results;
        try {
            results = new ArrayList<>();
            JSONArray jsonArray = jsonObject.getJSONArray("brand");
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each item has its own try. For three items where the second lacks COUNT, the
                // list holds the first and third, in their original order.
                try {
                    JSONObject object = jsonArray.getJSONObject(i);
                    LotNumber result = new LotNumber();
                    result.name = object.getString("BRAND");
                    result.imageUrl = object.getString("IMAGE_PATH");
                    result.count = object.getInt("COUNT");
                    results.add(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }

            }
            // The list may be empty when the array was empty or every item failed; it is still
            // delivered as a result, not as an error.
            listener.onResult(results, requestType);
        } catch (Exception e) {
            listener.onError("Server busy");
            Crashlytics.logException(e);
        } finally {
            // Runs after the listener call in both outcomes, so the dialog closes only once the
            // callback has returned.
            dismissProgress();
        }
    }

    /**
     * Passes the reply's answer string through unchanged. A reply without an answer key reports
     * API Exception, the error text the parsers use once the envelope has passed, rather than
     * Server busy.
     */
    private void handleAnswer(JSONObject jsonObject) {
        try {
            String result = jsonObject.getString("answer");
            listener.onResult(result, requestType);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError("API Exception");
            Crashlytics.logException(e);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Builds one Product per element of data, with every listed key required. One missing or
     * mistyped field throws out of the loop, so the whole comparison fails with API Exception and
     * no partial list is delivered. MOD_SEQ is read as an int and stored as its decimal text, so a
     * value of 42 becomes "42".
     */
    private void parseCompare(JSONObject jsonObject) {
        ArrayList<Product> results = new ArrayList<>();
        Product product;
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            JSONObject object;
            for (int i = 0; i < jsonArray.length(); i++) {
                product = new Product();
                object = jsonArray.getJSONObject(i);
                product.servingSize = object.getString("SERVING_SIZE");
                product.totalFat = object.getString("TOTAL_FAT_PER_SERVING");
                product.imageUrl = object.getString("IMAGE_PATH");
                product.productForm = object.getString("INTAKE_METHOD");
                product.flavor = object.getString("PRODUCT_FLAVOR");
                product.modSeq = String.valueOf(object.getInt("MOD_SEQ"));
                product.name = object.getString("PRODUCT_NAME");
                product.calories = object.getString("CALORIES_PER_SERVING");
                product.brand = object.getString("BRAND");
                product.totalSugars = object.getString("SUGAR_PER_SERVING");
                product.totalCarbs = object.getString("CARBOHYDRATES");
                product.protein = object.getString("PROTEIN");
                results.add(product);
            }
            listener.onResult(results, requestType);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onError("API Exception");
            Crashlytics.logException(e);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError("API Exception");
            Crashlytics.logException(e);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Collects the OPTION_NAME strings in data order. The inner catch swallows JSON errors, so a
     * missing data array yields an empty list, and a bad element stops the loop while keeping the
     * names read before it. For items A, B, a broken one, then D, the result is A, B.
     */
    private void parseOptionNames(JSONObject jsonObject) {
        ArrayList<String> results;
        try {
            results = new ArrayList<>();
            try {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String result = object.getString("OPTION_NAME");
                    results.add(result);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            listener.onResult(results, requestType);
        } catch (Exception e) {
            listener.onError("Server busy");
            Crashlytics.logException(e);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Maps each data entry to a ProductDetail and flags those whose SEQ is in the comma-separated
     * UpdatesReadId preference. HEADING becomes name, and ACTIVE_FROM, URL, TYPE and MOD_SEQ are
     * copied as text. Any missing required key or a non-integer SEQ fails the whole reply with
     * Server busy.
     */
    private void parseAnnouncements(JSONObject jsonObject) {
        ArrayList<ProductDetail> results;
        try {
            results = new ArrayList<>();
            // An empty stored text leaves the id list empty, so no entry is marked read. Ids are
            // matched as exact strings against the decimal text of SEQ.
            String readIdsText = Prefs.getText(context, "UpdatesReadId");
            ArrayList<String> ids = new ArrayList<>();
            if (!readIdsText.equalsIgnoreCase("")) {
                if (readIdsText.contains(",")) {
                    String patterns[] = readIdsText.split(",");
                    ArrayList<String> arrList = new ArrayList<String>(Arrays.asList(patterns));
                    ids.addAll(arrList);
                } else {
                    ids.add(readIdsText);
                }
            }

            ProductDetail result;
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                result = new ProductDetail();
                result.name = object.getString("HEADING");
                object.getString("SUMMARY");
                result.activeFrom = object.getString("ACTIVE_FROM");
                result.url = object.getString("URL");
                result.type = object.getString("TYPE");
                result.modSeq = object.getString("MOD_SEQ");
                if (object.has("BRAND_NAME"))
                    object.getString("BRAND_NAME");
                int id = object.getInt("SEQ");
                result.seq = id;
                // For example, SEQ 7 with stored "3,7" is flagged as read.
                if (ids.contains(String.valueOf(id)))
                    result.read = true;
                results.add(result);
            }
            listener.onResult(results, requestType);
        } catch (Exception e) {
            listener.onError("Server busy");
            Crashlytics.logException(e);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Turns each data group into one CartItem. A group whose product array has exactly one element
     * becomes a Product entry filled from that element. Any other size, including zero, becomes a
     * Family entry whose variants come from the array. MOD_SEQ goes into quantity for products and
     * variants alike, and that value is the id checked against the CompareProducts preference.
     */
    private void parseGoal(JSONObject jsonObject) {
        ArrayList<CartItem> results;
        try {
            ArrayList<String> ids = new ArrayList<>();
            // Read before parsing, the comma-separated compare list holds MOD_SEQ ids as text. An
            // empty text leaves the list empty, so no entry is marked compared.
            String compareIdsText = Prefs.getText(context, "CompareProducts");
            if (!compareIdsText.equalsIgnoreCase("")) {
                if (compareIdsText.contains(",")) {
                    String patterns[] = compareIdsText.split(",");
                    ArrayList<String> arrList = new ArrayList<String>(Arrays.asList(patterns));
                    ids.addAll(arrList);
                } else {
                    ids.add(compareIdsText);
                }
            }

            results = new ArrayList<>();
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            int productsLength;
            // count totals single products plus family variants across the whole reply, and it is
            // written to ProductCount after each entry, so the stored value ends as the full
            // total. A group of one followed by a group of three stores 1, then 4.
            int count = 0;
            int length = jsonArray.length();
            JSONObject object, object2;
            CartItem productDetail;
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    object = jsonArray.getJSONObject(i);
                    // This lookup sits outside the per-entry try, so one group without a product
                    // array fails the whole reply with API Exception. Errors inside an entry only
                    // drop that entry.
                    JSONArray products = object.getJSONArray("product");
                    int len = products.length();
                    if (len == 1) {
                        try {
                            object2 = products.getJSONObject(0);
                            productDetail = new CartItem();
                            // kind carries the entry kind, "Product" or "Family". The image
                            // path goes into imageUrl for single products and into familyImageUrl for families.
                            productDetail.kind = "Product";
                            productDetail.title = object2.getString("PRODUCT_NAME");
                            productDetail.familyImageUrl = "";
                            productDetail.variants = new ArrayList<>();
                            productDetail.productName = object2.getString("PRODUCT_NAME");
                            productDetail.brand = object2.getString("BRAND");
                            productDetail.quantity = object2.getInt("MOD_SEQ");
                            productDetail.imageUrl = object2.getString("IMAGE_PATH");
                            // An IS_STARRED value of N in any case clears starred, and any other
                            // value sets it. When the key is absent, the CartItem keeps its own
                            // default.
                            if (object2.has("IS_STARRED")) {
                                if (object2.getString("IS_STARRED").equalsIgnoreCase("N"))
                                    productDetail.starred = false;
                                else
                                    productDetail.starred = true;
                            }
                            // An id on the compare list marks the entry as compared.

                            if (ids.size() > 0) {
                                // With CompareProducts "12,40" and MOD_SEQ 40, the text "40"
                                // matches and compared is set. MOD_SEQ 4 does not match, since "4"
                                // is not equal to "40".
                                if (ids.contains(String.valueOf(productDetail.quantity)))
                                    productDetail.compared = true;
                            }
                            // count rises only after every field has parsed, so a product dropped
                            // by the catch is not counted.
                            count++;
                            Prefs.putInt(context, "ProductCount", count);
                            results.add(productDetail);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    } else {
                        try {
                            productDetail = new CartItem();
                            // The family's title and image come from the group object, not from
                            // its products. A group without productFamily or FAMILY_IMAGE_PATH is
                            // dropped whole by the catch below.
                            productDetail.kind = "Family";
                            productDetail.title = object.getString("productFamily");
                            productDetail.familyImageUrl = object.getString("FAMILY_IMAGE_PATH");
                            productDetail.brand = "";
                            ArrayList<ProductVariant> variants = new ArrayList<>();
                            if (products != null) {
                                productsLength = products.length();
                                if (productsLength > 0) {
                                    for (int j = 0; j < productsLength; j++) {
                                        try {
                                            JSONObject variantObject = products.getJSONObject(j);
                                            ProductVariant variant = new ProductVariant();
                                            variant.label = variantObject.getString("PRODUCT_NAME");
                                            variant.value = variantObject.getString("BRAND");
                                            variant.quantity = variantObject.getInt("MOD_SEQ");
                                            variant.imageUrl = variantObject.getString("IMAGE_PATH");
                                            // brand is overwritten by each variant, so the family
                                            // ends with the brand of the last variant that parsed,
                                            // or stays empty if none did.
                                            productDetail.brand = variantObject.getString("BRAND");
                                            if (variantObject.has("IS_STARRED")) {
                                                if (variantObject.getString("IS_STARRED").equalsIgnoreCase("N"))
                                                    variant.starred = false;
                                                else
                                                    variant.starred = true;
                                            }
                                            // An id on the compare list marks the entry as compared.

                                            if (ids.size() > 0) {
                                                if (ids.contains(String.valueOf(variant.quantity)))
                                                    variant.compared = true;
                                            }
                                            // Counted after the variant's fields are read, so a
                                            // skipped variant does not add to the total.
                                            count++;

                                            variants.add(variant);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Crashlytics.logException(e);
                                        }

                                    }
                                    // A family keeps the variants that parsed, possibly none. An
                                    // empty product array leaves variants null instead of an empty
                                    // list, unlike single products, which always get an empty
                                    // list.
                                    productDetail.variants = variants;
                                } else
                                    productDetail.variants = null;
                            } else {
                                productDetail.variants = null;
                            }

                            Prefs.putInt(context, "ProductCount", count);
                            results.add(productDetail);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    }

                }
                // Entries keep data order, and dropped entries leave no gap.
                listener.onResult(results, requestType);
            } else {
                // An empty data array gives an empty result rather than an error, and ProductCount
                // is then left as it was.
                listener.onResult(new ArrayList(), requestType);
            }

        } catch (Exception e) {
            e.printStackTrace();
            listener.onError("API Exception");
            Crashlytics.logException(e);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Builds the same Product and Family entries as parseGoal from a reply of the same shape, with
     * the same compare flags, starred rule and ProductCount total.
     */
    private void parseSupplement(JSONObject jsonObject) {
        ArrayList<CartItem> productDetails;
        JSONArray jsonArray;
        int length;
        JSONObject object2;
        CartItem product;
        try {
            productDetails = new ArrayList<>();
            ArrayList<String> ids = new ArrayList<>();
            String compareIdsText = Prefs.getText(context, "CompareProducts");
            if (!compareIdsText.equalsIgnoreCase("")) {
                if (compareIdsText.contains(",")) {
                    String patterns[] = compareIdsText.split(",");
                    ArrayList<String> arrList = new ArrayList<String>(Arrays.asList(patterns));
                    ids.addAll(arrList);
                } else {
                    ids.add(compareIdsText);
                }
            }
            jsonArray = jsonObject.getJSONArray("data");
            length = jsonArray.length();
            int count = 0;
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    JSONObject jobject = jsonArray.getJSONObject(i);
                    // As in parseGoal, a group without the product array fails the whole reply,
                    // while a bad entry or variant is only skipped.
                    JSONArray products = jobject.getJSONArray("product");
                    int len = products.length();
                    if (len == 1) {
                        try {
                            object2 = products.getJSONObject(0);
                            product = new CartItem();
                            product.kind = "Product";
                            product.variants = new ArrayList<>();
                            product.title = object2.getString("PRODUCT_NAME");
                            product.familyImageUrl = "";
                            product.productName = object2.getString("PRODUCT_NAME");
                            product.brand = object2.getString("BRAND");
                            product.quantity = object2.getInt("MOD_SEQ");
                            product.imageUrl = object2.getString("IMAGE_PATH");
                            if (object2.has("IS_STARRED")) {
                                if (object2.getString("IS_STARRED").equalsIgnoreCase("N"))
                                    product.starred = false;
                                else
                                    product.starred = true;
                            }
                            // An id on the compare list marks the entry as compared.

                            if (ids.size() > 0) {
                                if (ids.contains(String.valueOf(product.quantity)))
                                    product.compared = true;
                            }
                            count++;
                            Prefs.putInt(context, "ProductCount", count);
                            productDetails.add(product);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    } else {
                        try {
                            product = new CartItem();
                            product.kind = "Family";
                            product.title = jobject.getString("productFamily");
                            product.familyImageUrl = jobject.getString("FAMILY_IMAGE_PATH");
                            product.brand = "";
                            ArrayList<ProductVariant> variants = new ArrayList<>();
                            if (products != null) {
                                int productsLength = products.length();
                                if (productsLength > 0) {
                                    for (int j = 0; j < productsLength; j++) {
                                        try {
                                            JSONObject object = products.getJSONObject(j);
                                            ProductVariant variant = new ProductVariant();
                                            variant.label = object.getString("PRODUCT_NAME");
                                            variant.value = object.getString("BRAND");
                                            variant.quantity = object.getInt("MOD_SEQ");
                                            variant.imageUrl = object.getString("IMAGE_PATH");
                                            // The family's brand follows the last variant that
                                            // reached this line.
                                            product.brand = object.getString("BRAND");
                                            if (object.has("IS_STARRED")) {
                                                if (object.getString("IS_STARRED").equalsIgnoreCase("N"))
                                                    variant.starred = false;
                                                else
                                                    variant.starred = true;
                                            }
                                            // An id on the compare list marks the entry as compared.

                                            if (ids.size() > 0) {
                                                if (ids.contains(String.valueOf(variant.quantity)))
                                                    variant.compared = true;
                                            }
                                            count++;

                                            variants.add(variant);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Crashlytics.logException(e);
                                        }

                                    }
                                    product.variants = variants;
                                } else
                                    product.variants = null;
                            } else {
                                product.variants = null;
                            }
                            // Written after each family, so the stored count includes that
                            // family's variants even before later groups are read.
                            Prefs.putInt(context, "ProductCount", count);
                            productDetails.add(product);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    }

                }
                listener.onResult(productDetails, requestType);
            } else {
                // No ProductCount write happens for an empty data array.
                listener.onResult(new ArrayList(), requestType);
            }

        } catch (Exception e) {
            e.printStackTrace();
            listener.onError("API Exception");
            Crashlytics.logException(e);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Builds the same Product and Family entries as parseGoal, but also copies LIST_DATE into
     * date. Unlike the other list parsers, neither the single-product branch nor the family header
     * has its own try. A missing field there ends the loop, and the listener gets API Exception
     * with no list; only a bad variant is skipped on its own.
     */
    private void parseRecentlyAdded(JSONObject jsonObject) {
        ArrayList<CartItem> productDetails;
        JSONArray jsonArray;
        int length;
        JSONObject object;
        CartItem product;
        try {
            ArrayList<String> ids = new ArrayList<>();
            String compareIdsText = Prefs.getText(context, "CompareProducts");
            if (!compareIdsText.equalsIgnoreCase("")) {
                if (compareIdsText.contains(",")) {
                    String patterns[] = compareIdsText.split(",");
                    ArrayList<String> arrList = new ArrayList<String>(Arrays.asList(patterns));
                    ids.addAll(arrList);
                } else {
                    ids.add(compareIdsText);
                }
            }

            productDetails = new ArrayList<>();
            jsonArray = jsonObject.getJSONArray("data");
            length = jsonArray.length();
            int count = 0;
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    object = jsonArray.getJSONObject(i);
                    JSONArray products = object.getJSONArray("product");
                    int len = products.length();
                    if (len == 1) {

                        // A missing PRODUCT_NAME, MOD_SEQ, IMAGE_PATH or BRAND here throws
                        // straight to the outer catch.
                        JSONObject object2 = products.getJSONObject(0);
                        product = new CartItem();
                        product.kind = "Product";
                        product.title = object2.getString("PRODUCT_NAME");
                        product.familyImageUrl = "";
                        product.variants = new ArrayList<>();
                        product.productName = object2.getString("PRODUCT_NAME");
                        product.quantity = object2.getInt("MOD_SEQ");
                        product.imageUrl = object2.getString("IMAGE_PATH");
                        // LIST_DATE is optional. Without it, date is "" rather than null.
                        if (object2.has("LIST_DATE")) {
                            product.date = object2.getString("LIST_DATE");
                        } else {
                            product.date = "";
                        }
                        product.brand = object2.getString("BRAND");
                        if (object2.has("IS_STARRED")) {
                            if (object2.getString("IS_STARRED").equalsIgnoreCase("N"))
                                product.starred = false;
                            else
                                product.starred = true;
                        }

                        // An id on the compare list marks the entry as compared.

                        if (ids.size() > 0) {
                            if (ids.contains(String.valueOf(product.quantity)))
                                product.compared = true;
                        }
                        count++;
                        // Written per entry as in parseGoal. If a later entry throws, the stored
                        // count keeps the total reached so far, though no list is delivered.
                        Prefs.putInt(context, "ProductCount", count);
                        productDetails.add(product);
                    } else {
                        product = new CartItem();
                        product.kind = "Family";
                        // The family title and image are required here; a group without them fails
                        // the whole reply.
                        product.title = object.getString("productFamily");
                        product.familyImageUrl = object.getString("FAMILY_IMAGE_PATH");
                        product.brand = "";
                        ArrayList<ProductVariant> variants = new ArrayList<>();
                        if (products != null) {
                            int productsLength = products.length();
                            if (productsLength > 0) {
                                for (int j = 0; j < productsLength; j++) {
                                    try {
                                        JSONObject object1 = products.getJSONObject(j);
                                        ProductVariant variant = new ProductVariant();
                                        variant.label = object1.getString("PRODUCT_NAME");
                                        variant.value = object1.getString("BRAND");
                                        variant.quantity = object1.getInt("MOD_SEQ");
                                        variant.imageUrl = object1.getString("IMAGE_PATH");
                                        // Optional like the single-product LIST_DATE: date becomes
                                        // "" when absent.
                                        if (object1.has("LIST_DATE")) {
                                            variant.date = object1.getString("LIST_DATE");
                                        } else {
                                            variant.date = "";
                                        }
                                        product.brand = object1.getString("BRAND");
                                        if (object1.has("IS_STARRED")) {
                                            if (object1.getString("IS_STARRED").equalsIgnoreCase("N"))
                                                variant.starred = false;
                                            else
                                                variant.starred = true;
                                        }
                                        // An id on the compare list marks the entry as compared.

                                        if (ids.size() > 0) {
                                            if (ids.contains(String.valueOf(variant.quantity)))
                                                variant.compared = true;
                                        }
                                        count++;

                                        variants.add(variant);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Crashlytics.logException(e);
                                    }

                                }
                                product.variants = variants;
                            } else
                                product.variants = null;
                        } else {
                            product.variants = null;
                        }

                        Prefs.putInt(context, "ProductCount", count);
                        productDetails.add(product);
                    }

                }
                // Reached only when every group parsed, since any group-level error jumps to the
                // catch.
                listener.onResult(productDetails, requestType);
            } else {
                listener.onResult(new ArrayList(), requestType);
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError("API Exception");
            Crashlytics.logException(e);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Returns the server's msg text as the result. The envelope has already succeeded, so a
     * missing msg is the only failure left, and it gives API Exception.
     */
    private void handleNotificationRemove(JSONObject jsonObject) {
        String result;
        try {
            result = jsonObject.getString("msg");
            listener.onResult(result, requestType);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError("API Exception");
            Crashlytics.logException(e);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Same msg pass-through as handleNotificationRemove, tagged with the save_answer request type.
     */
    private void handleSaveAnswer(JSONObject jsonObject) {
        String result;
        try {
            result = jsonObject.getString("msg");
            listener.onResult(result, requestType);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError("API Exception");
            Crashlytics.logException(e);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Packs a lot-check reply into one ExpandableSection. isAllCertified, when present, sets
     * expanded, and the lotNos list is read only when expanded is false, with LOT_NO as each
     * item's heading and EXPIRY_DATE as its content. The product fields fill text slots:
     * IMAGE_PATH goes to title, PRODUCT_NAME to body, MOD_SEQ to subtitle and BRAND to footer.
     */
    private void parseLotStatus(JSONObject jsonObject) {
        ExpandableSection expandableSection = new ExpandableSection();
        try {
            if (jsonObject.has("isAllCertified")) {
                expandableSection.expanded = jsonObject.getBoolean("isAllCertified");
            }
            ArrayList<ExpandableSection.SectionItem> sectionItems = new ArrayList<>();
            // Lot-list errors are only logged. A missing lotNos or a bad entry keeps the items
            // read so far, and the result is still delivered.
            try {
                if (!expandableSection.expanded) {
                    JSONArray jsonArray = jsonObject.getJSONArray("lotNos");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        ExpandableSection.SectionItem sectionItem = expandableSection.new SectionItem();
                        sectionItem.heading = object.getString("LOT_NO");
                        sectionItem.content = object.getString("EXPIRY_DATE");
                        sectionItems.add(sectionItem);
                    }
                }
            } catch (Exception ex) {
                Crashlytics.log(ex.toString());
            }
            expandableSection.sections = sectionItems;
            jsonObject.getString("status");
            // productInfo and each of its read keys are required; any missing one throws
            // JSONException and reports API Exception.
            JSONObject productInfo = jsonObject.getJSONObject("productInfo");
            productInfo.getString("LIST_DATE");
            expandableSection.title = productInfo.getString("IMAGE_PATH");
            productInfo.getString("PRODUCT_FAMILY");
            expandableSection.body = productInfo.getString("PRODUCT_NAME");
            expandableSection.subtitle = productInfo.getString("MOD_SEQ");
            expandableSection.footer = productInfo.getString("BRAND");


            listener.onResult(expandableSection, requestType);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onError("API Exception");
            Crashlytics.logException(e);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Uses the same group-to-entry rules, compare flags, starred rule and ProductCount total as
     * parseGoal. A variant's brand is copied into the family after its compare check rather than
     * before, which does not change the result.
     */
    private void parseProductSearch(JSONObject jsonObject) {
        ArrayList<CartItem> productDetails;
        JSONObject object;
        JSONArray jsonArray;
        int length;
        CartItem product;
        try {
            productDetails = new ArrayList<>();
            ArrayList<String> ids = new ArrayList<>();
            String compareIdsText = Prefs.getText(context, "CompareProducts");
            if (!compareIdsText.equalsIgnoreCase("")) {
                if (compareIdsText.contains(",")) {
                    String patterns[] = compareIdsText.split(",");
                    ArrayList<String> arrList = new ArrayList<String>(Arrays.asList(patterns));
                    ids.addAll(arrList);
                } else {
                    ids.add(compareIdsText);
                }
            }

            jsonArray = jsonObject.getJSONArray("data");
            length = jsonArray.length();
            int count = 0;
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    object = jsonArray.getJSONObject(i);
                    // A group without a product array fails the whole search with API Exception.
                    JSONArray products = object.getJSONArray("product");
                    int len = products.length();
                    if (len == 1) {
                        try {
                            product = new CartItem();
                            JSONObject object2 = products.getJSONObject(0);
                            product.kind = "Product";
                            product.title = object2.getString("PRODUCT_NAME");
                            product.familyImageUrl = "";
                            product.variants = new ArrayList<>();
                            product.productName = object2.getString("PRODUCT_NAME");
                            product.brand = object2.getString("BRAND");
                            product.imageUrl = object2.getString("IMAGE_PATH");
                            product.quantity = object2.getInt("MOD_SEQ");
                            if (object2.has("IS_STARRED")) {
                                if (object2.getString("IS_STARRED").equalsIgnoreCase("N"))
                                    product.starred = false;
                                else
                                    product.starred = true;
                            }
                            // An id on the compare list marks the entry as compared.

                            if (ids.size() > 0) {
                                if (ids.contains(String.valueOf(product.quantity)))
                                    product.compared = true;
                            }
                            count++;
                            Prefs.putInt(context, "ProductCount", count);
                            productDetails.add(product);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    } else {
                        try {
                            product = new CartItem();
                            product.kind = "Family";
                            product.title = object.getString("productFamily");
                            product.familyImageUrl = object.getString("FAMILY_IMAGE_PATH");
                            product.brand = "";
                            ArrayList<ProductVariant> variants = new ArrayList<>();
                            if (products != null) {
                                int productsLength = products.length();
                                if (productsLength > 0) {
                                    for (int j = 0; j < productsLength; j++) {
                                        try {
                                            JSONObject object1 = products.getJSONObject(j);
                                            ProductVariant variant = new ProductVariant();
                                            variant.label = object1.getString("PRODUCT_NAME");
                                            variant.value = object1.getString("BRAND");
                                            variant.quantity = object1.getInt("MOD_SEQ");
                                            variant.imageUrl = object1.getString("IMAGE_PATH");
                                            if (object1.has("IS_STARRED")) {
                                                if (object1.getString("IS_STARRED").equalsIgnoreCase("N"))
                                                    variant.starred = false;
                                                else
                                                    variant.starred = true;
                                            }
                                            // An id on the compare list marks the entry as compared.

                                            if (ids.size() > 0) {
                                                if (ids.contains(String.valueOf(variant.quantity)))
                                                    variant.compared = true;
                                            }
                                            product.brand = object1.getString("BRAND");
                                            count++;

                                            variants.add(variant);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Crashlytics.logException(e);
                                        }

                                    }
                                    product.variants = variants;
                                } else
                                    product.variants = null;
                            } else {
                                product.variants = null;
                            }

                            Prefs.putInt(context, "ProductCount", count);
                            productDetails.add(product);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    }

                }
                listener.onResult(productDetails, requestType);
            } else {
                // An empty search returns an empty list and leaves ProductCount unchanged.
                listener.onResult(new ArrayList(), requestType);
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError("API Exception");
            Crashlytics.logException(e);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Passes msg through as the result for the setnotification request.
     */
    private void handleSetNotification(JSONObject jsonObject) {
        String result;
        try {
            result = jsonObject.getString("msg");
            listener.onResult(result, requestType);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError("API Exception");
            Crashlytics.logException(e);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Passes msg through. When msg reads Starred List Exceeds in any case, 30 is stored under
     * starredCount first, so the value is saved before the listener runs.
     */
    private void handleStarredAdded(JSONObject jsonObject) {
        String result;
        try {
            result = jsonObject.getString("msg");
            if (result.equalsIgnoreCase("Starred List Exceeds"))
                Prefs.putInt(context, "starredCount", 30);
            listener.onResult(result, requestType);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError("API Exception");
            Crashlytics.logException(e);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Passes msg through for both starred_remove types.
     */
    private void handleStarredRemove(JSONObject jsonObject) {
        String result;
        try {
            result = jsonObject.getString("msg");
            listener.onResult(result, requestType);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError("API Exception");
            Crashlytics.logException(e);
        } finally {
            dismissProgress();
        }
    }

    //Routes a successful response to the parser for the current request type.
    private Object dispatchResponse(JSONObject jsonObject) {
        // Matches requestType exactly and case-sensitively. A type with no case calls no parser,
        // so no callback runs and the dialog is not closed. A null requestType throws, and the
        // catch logs it. The return value is always null.
        try {
            switch (requestType) {
                case "product_search_result":
                    parseProductSearch(jsonObject);
                    break;
                case "recently_added_products":
                    parseRecentlyAdded(jsonObject);
                    break;

                case "goal":
                    parseGoal(jsonObject);
                    break;

                case "supplement":
                    parseSupplement(jsonObject);
                    break;

                case "type_brand":
                    parseBrands(jsonObject);
                    break;


                case "notification_get_selected":
                    parseOptionNames(jsonObject);
                    break;

                case "setnotification":
                    handleSetNotification(jsonObject);
                    break;


                case "notification_announcements":
                    parseAnnouncements(jsonObject);
                    break;

                case "notification_remove":
                    handleNotificationRemove(jsonObject);
                    break;

                // Both starred-add types share one handler; the request type passed back lets the
                // listener tell a product from a brand.
                case "starred_added_product":
                case "starred_added_brand":
                    handleStarredAdded(jsonObject);
                    break;


                case "starred_remove_product":
                case "starred_remove_brand":
                    handleStarredRemove(jsonObject);
                    break;

                case "product_compare":
                    parseCompare(jsonObject);
                    break;


                // Both lot types share parseLotStatus. The second key includes its trailing
                // underscore, so the caller must pass it exactly that way.
                case "scan_lotno_getstatus":
                case "scan_lotno_confirm_":
                    parseLotStatus(jsonObject);
                    break;

                case "save_answer":
                    handleSaveAnswer(jsonObject);
                    break;

                case "get_answer":
                    handleAnswer(jsonObject);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return null;
    }

    /**
     * url is a path relative to the base, progressDialog may be null, and jsonObject becomes the
     * POST body. Must be called on the UI thread, since AsyncTask.execute requires it.
     */
    public void execute2(Context ctx, String url, final ProgressDialog progressDialog, final String requestType, final ResultCallback listener, JSONObject jsonObject) {
        context = ctx;
        // The path is appended to the fixed base, and the last reply is dropped, so a second call
        // goes to its own path and never gets the first call's reply.
        this.url = baseUrl + url;
        httpResponse = null;
        this.progressDialog = progressDialog;
        this.requestType = requestType;
        this.listener = listener;
        // The permit-all thread policy is set on the calling thread and stays in effect after this
        // call returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // When offline, only a short toast is shown. The task never
        // starts, so no dialog is shown and the listener gets no call.
        if (Utility.isNetworkAvailable(context))
            new RequestTask().execute(jsonObject);
        else
            Toast.makeText(context, "No internet connection available!", Toast.LENGTH_SHORT).show();
    }


    //Private class to send request using AsyncTask Class.
    private class RequestTask extends AsyncTask<JSONObject, Void, HttpResponse> {

        /**
         * Runs on a worker thread and posts the JSON body with a UTF-8 JSON content type. Any
         * failure is logged and the field's current value is returned, which is null if execute
         * threw, since execute2 cleared it.
         */
        @Override
        protected HttpResponse doInBackground(JSONObject... params) {
            try {
                Log.d("ServerCall_RequestJson", params[0].toString());
                Log.d("ServerCall_URL", url);
                httpParams = new org.apache.http.params.BasicHttpParams();
                org.apache.http.params.HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                org.apache.http.params.HttpConnectionParams.setSoTimeout(httpParams, 3000);

                httpClient = new DefaultHttpClient();
                httpPost = new org.apache.http.client.methods.HttpPost(url);

                // params[0] is the jsonObject handed to execute2; its toString text is sent as the
                // body, encoded as UTF-8.
                org.apache.http.entity.StringEntity se = new org.apache.http.entity.StringEntity(params[0].toString(), "UTF-8");
                httpPost.setHeader("Content-Type", "application/json;charset=UTF-8");
                httpPost.setEntity(se);

                // Kept in the field because handleResponse reads the body from here. The body is
                // read here, off the UI thread, and the network stream is closed even if that fails.
                httpResponse = httpClient.execute(httpPost);
                httpResponse.setEntity(new org.apache.http.entity.ByteArrayEntity(org.apache.http.util.EntityUtils.toByteArray(httpResponse.getEntity())));


            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            return httpResponse;
        }

        /**
         * Runs on the UI thread after doInBackground, so all parsing, Prefs writes and listener
         * calls happen there.
         */
        @Override
        protected void onPostExecute(HttpResponse result) {
            handleResponse(result);
        }

        /**
         * Runs on the UI thread before the post starts. A dialog that is already showing only gets
         * its message and indeterminate mode updated.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.setMessage("Loading. Please wait...");
                progressDialog.setIndeterminate(true);
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        }
    }

}
