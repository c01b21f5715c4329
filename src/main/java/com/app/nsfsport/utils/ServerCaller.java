/*
 * Sends one JSON POST per request to a listings web service and turns the JSON reply into app
 * model objects, which it hands to a ResultCallback. start stores the request's context, action,
 * dialog and callback in fields, then runs ServerCall. ServerCall posts the body and buffers the
 * reply on a worker thread. Back on the UI thread, handleHttpResponse reads the text,
 * parseResponse checks the success flag, and dispatchResponse picks the parser named by the action
 * string. Each parser builds its result, calls onResult or onError and closes the dialog, while
 * the optional status views switch between loading, empty and result states. Several parsers also
 * read or write shared Prefs values such as the compare list and product counts.
 */
package com.app.nsfsport.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.listener.ResultCallback;
import app.model.BrandModel;
import app.model.CartItem;
import app.model.CodeCount;
import app.model.CountedItem;
import app.model.LotGroup;
import app.model.LotItem;
import app.model.LotNumber;
import app.model.ProductFilter;
import app.model.ProductLink;
import app.model.ProductMatch;
import app.model.ProductStock;
import app.model.ProductVariant;
import app.model.ValueHolder;
import app.prefs.Prefs;

import com.crashlytics.android.Crashlytics;

import org.apache.http.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request's state lives in instance fields that each start overwrites, so a reply is always
 * parsed with the action, callback and dialog of the latest start. Keep one request in flight per
 * instance.
 */
public class ServerCaller {

    /**
     * Gets the outcome of each completed request. parseResponse's inner branches and the parsers
     * call it without a null check, so a null callback turns those paths into caught exceptions
     * and no result is delivered.
     */
    ResultCallback callback;
    Context context;
    /**
     * Selects the parser in dispatchResponse and is passed back as the second onResult argument.
     * Matching there is case-sensitive, while the save_device_info test in parseResponse ignores
     * case.
     */
    String action;
    /**
     * Optional dialog shown in onPreExecute and closed through dismissProgress; every use checks
     * it for null first.
     */
    ProgressDialog progressDialog;
    /**
     * Used only together with statusText: no visibility changes unless both are set. Loading shows
     * the layout and hides the text, a failed or empty reply shows the text and hides the layout,
     * and search results hide both.
     */
    RelativeLayout statusLayout;
    TextView statusText;
    /**
     * The base comes from the listings.url system property when it is set, else the built-in
     * default. url is the full endpoint of the current request, built in start by plain
     * concatenation with no slash added or removed.
     */
    String baseUrl = System.getProperty("listings.url", "https://listings.example/listingsws/"), url;

    /**
     * The task from the most recent start that found a network; cancelRequest acts on it.
     */
    public ServerCall serverTask;
    /**
     * Per-request HTTP objects, rebuilt in every doInBackground. httpResponse is also read back in
     * handleHttpResponse, and start clears it, so a post that fails before a reply arrives returns
     * null.
     */
    org.apache.http.params.HttpParams httpParams;
    org.apache.http.client.HttpClient httpClient;
    org.apache.http.client.methods.HttpPost httpRequest;
    org.apache.http.HttpResponse httpResponse;

    /**
     * Runs on the UI thread from onPostExecute. A null response means no reply was obtained and
     * becomes onError("Server busy"). Otherwise the body is read from the httpResponse field, the
     * same object doInBackground returned, and passed as text to parseResponse.
     */
    private void handleHttpResponse(org.apache.http.HttpResponse httpResponse) {
        if (httpResponse != null) {
            try {
                InputStream in = this.httpResponse.getEntity().getContent();
                // Decodes the body as UTF-8 whatever charset the server declares, matching the
                // charset used for the request.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = "";
                // Lines are joined without separators. Raw line breaks in valid JSON only sit
                // between tokens, so dropping them does not change the parse.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                in.close();
                parseResponse(sb.toString());
            } catch (Exception e) {
                dismissProgress();
                e.printStackTrace();
                if (callback != null) {
                    callback.onError("Server busy");
                }
                Crashlytics.logException(e);
            }
        } else {
            dismissProgress();
            if (callback != null) {
                callback.onError("Server busy");
            }
            Log.d("ResponseMessage", "Null Response returned");
        }
    }

    /**
     * Sorts a reply body into error, failure or success. The literal text null gives onError. A
     * JSON object whose success value reads as true goes to dispatchResponse; org.json renders a
     * boolean true as the text true, so both forms match. Any other success value reports
     * onResult(null, action). A missing success key, or a body that is not a JSON object, throws
     * and reports API Exception.
     */
    private void parseResponse(String response) {
        try {
            Log.d("ServerCall_Response", response);
            // Replies to save_device_info are only logged: no callback runs and the dialog is not
            // closed here.
            if (!action.equalsIgnoreCase("save_device_info")) {
                try {
                    if (!response.equalsIgnoreCase("null")) {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("success").equalsIgnoreCase("true")) {
                            dispatchResponse(jsonObject);
                        } else {
                            dismissProgress();
                            // A null result, not onError, marks a reply the server flagged as
                            // unsuccessful. Receivers must tell it apart from the empty lists that
                            // parsers send for empty data. The status text is then shown as the
                            // empty state.
                            callback.onResult(null, action);
                            if (statusText != null && statusLayout != null) {
                                statusText.setVisibility(View.VISIBLE);
                                statusLayout.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        dismissProgress();
                        callback.onError("API Exception");
                    }
                } catch (Exception e) {
                    dismissProgress();
                    callback.onError("API Exception");
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        } catch (Exception e) {
            dismissProgress();
            if (callback != null) {
                callback.onError("API Exception");
            }
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Can be called any number of times: it only dismisses a dialog that is showing, and any
     * exception from dismiss is logged rather than thrown.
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

    // Routes a successful response to the parser for the current action.
    private Object dispatchResponse(JSONObject response) {
        try {
            // Matches action with case-sensitive String equals. An action not listed here,
            // including one that differs only in case, gets no callback and leaves the dialog
            // open. Each parser catches its own errors, so this catch sees exceptions thrown from
            // a parser's error path, such as onError on a null callback.
            switch (action) {
                case "BrandInfo": {
                    parseBrandInfo(response);
                    break;
                }
                case "BrandProducts": {
                    parseBrandProducts(response);
                    break;
                }
                case "Goal": {
                    parseGoals(response);
                    break;
                }
                case "SupplementType": {
                    parseSupplementTypes(response);
                    break;
                }
                case "ProductInfo": {
                    parseProductInfo(response);
                    break;
                }
                case "FilterSearch": {
                    parseFilterSearch(response);
                    break;
                }
                case "StarredBrandList": {
                    parseStarredBrands(response);
                    break;
                }
                case "StarredProductList": {
                    parseStarredProducts(response);
                    break;
                }
                case "getLotNos": {
                    parseLotNumbers(response);
                    break;
                }
                case "ResearchPapers": {
                    parseResearchPapers(response);
                    break;
                }
                case "ProductLabel": {
                    parseProductLabel(response);
                    break;
                }
                case "BrandLogo": {
                    parseBrandLogo(response);
                    break;
                }
                case "SearchSuggestion": {
                    parseSearchSuggestions(response);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        // The result always travels through the callback; this return is always null and
        // parseResponse ignores it.
        return null;
    }

    /**
     * Cancels a running task and interrupts its worker thread. A cancelled AsyncTask skips
     * onPostExecute, so no callback fires and this class never closes the dialog for that request.
     * The status views are set back to the loading state.
     */
    public void cancelRequest() {
        // A task that already finished is left alone and the views are not touched.
        if (serverTask != null && serverTask.getStatus() != AsyncTask.Status.FINISHED) {
            serverTask.cancel(true);
            if (statusText != null && statusLayout != null) {
                statusText.setVisibility(View.GONE);
                statusLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * context serves the network check, the toast and Prefs. api is the path joined to the base.
     * action must not be null: parseResponse calls equalsIgnoreCase on it, and the
     * NullPointerException ends in the outer handler without a result. A null requestJson makes
     * doInBackground throw and return null, which reports Server busy.
     */
    public void start(Context context, String api, ProgressDialog progress, String action, ResultCallback callback, JSONObject requestJson) {
        this.context = context;
        // The path is appended to the fixed base, and the last reply is dropped, so a second start
        // goes to its own path and never gets the first start's reply.
        this.url = baseUrl + api;
        this.httpResponse = null;
        this.progressDialog = progress;
        this.action = action;
        this.callback = callback;
        // Turns off StrictMode checks for the whole calling thread from here on, not just for this
        // request.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);
        // Without a network the toast is the only outcome. No task starts, no callback runs, this
        // class neither shows nor closes the dialog, and serverTask still points at the previous
        // task.
        if (Utility.isNetworkAvailable(this.context)) {
            serverTask = new ServerCall();
            serverTask.execute(requestJson);
        } else {
            Toast.makeText(this.context, "No internet connection available!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Optional. Both views must be set for any visibility change, and they stay attached for later
     * starts on this instance.
     */
    public void setStatusViews(TextView statusText, RelativeLayout statusLayout) {
        this.statusText = statusText;
        this.statusLayout = statusLayout;
    }

    /**
     * Fills a BrandModel from the data object. IS_STARRED N, in any case, means not starred, any
     * other value means starred, and an absent key leaves BrandModel's own default.
     */
    public void parseBrandInfo(JSONObject res) {
        try {
            JSONObject info = res.getJSONObject("data");
            BrandModel brand = new BrandModel();
            if (info != null) {
                brand.contactName = info.getString("CONTACT_NAME");
                // The COMPANY_COUNTRY read keeps no value; getString still throws on a missing key,
                // so a response without COMPANY_ADDR3, COMPANY_STATE_NAME or COMPANY_COUNTRY fails
                // the whole brand with "API Exception".
                brand.address3 = info.getString("COMPANY_ADDR3");
                brand.email = info.getString("CONTACT_EMAIL");
                brand.postCode = info.getString("COMPANY_ZIP");
                brand.city = info.getString("COMPANY_CITY");
                brand.state = info.getString("COMPANY_STATE_NAME");
                brand.contactNo = info.getString("CONTACT_PHONE");
                info.getString("COMPANY_COUNTRY");
                brand.address1 = info.getString("COMPANY_ADDR1");
                brand.address2 = info.getString("COMPANY_ADDR2");
                brand.plantState = info.getString("PLANT_STATE");
                if (info.has("IS_STARRED")) {
                    if (info.getString("IS_STARRED").equalsIgnoreCase("N")) {
                        brand.starred = false;
                    } else {
                        brand.starred = true;
                    }
                }
            }
            // The brand is reported before the finally block closes the dialog, which happens on
            // success and failure alike.
            callback.onResult(brand, action);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError("API Exception");
            Crashlytics.logException(e);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Passes the imagePath text straight through, tagged with the action set by start.
     */
    public void parseBrandLogo(JSONObject res) {
        try {
            String logo = res.getString("imagePath");
            callback.onResult(logo, action);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError("API Exception");
            Crashlytics.logException(e);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Builds a brand's product list. Each data entry is a group: a group with one product becomes
     * a Product item, and any other count, zero included, becomes a Family item that holds
     * variants. MOD_SEQ is kept in quantity and checked against the CompareProducts preference to
     * set compared.
     */
    public void parseBrandProducts(JSONObject res) {
        ArrayList<CartItem> cartItems;
        try {
            cartItems = new ArrayList<>();
            // CompareProducts holds MOD_SEQ values joined by commas. For "12,15" the list is [12,
            // 15], so a product with MOD_SEQ 15 is marked compared. split does not trim, so "12,
            // 15" yields " 15", which matches nothing.
            String compareStr = Prefs.getText(context, "CompareProducts");
            ArrayList<String> compares = new ArrayList<>();
            if (!compareStr.equalsIgnoreCase("")) {
                if (compareStr.contains(",")) {
                    String[] series = compareStr.split(",");
                    compares = new ArrayList<>(Arrays.asList(series));
                } else {
                    compares.add(compareStr);
                }
            }
            JSONArray info = res.getJSONArray("data");
            int size = info.length();
            // Running total of products across groups, written to the ProductCount preference
            // after each group. For a single product followed by a family with three parsed
            // variants it goes 1, then 4. With an empty data array the preference is not written
            // and keeps its old value.
            int productCount = 0;
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    JSONObject group = info.getJSONObject(i);
                    JSONArray products = group.getJSONArray("product");
                    // A missing field in a single product, or in a family's productFamily or
                    // FAMILY_IMAGE_PATH, aborts the whole parse with API Exception, though
                    // ProductCount may already hold a partial total.
                    if (products.length() == 1) {
                        JSONObject item = products.getJSONObject(0);
                        CartItem cartProduct = new CartItem();
                        cartProduct.kind = "Product";
                        cartProduct.title = item.getString("PRODUCT_NAME");
                        cartProduct.familyImageUrl = "";
                        cartProduct.variants = new ArrayList<>();
                        cartProduct.productName = item.getString("PRODUCT_NAME");
                        cartProduct.quantity = item.getInt("MOD_SEQ");
                        cartProduct.imageUrl = item.getString("IMAGE_PATH");
                        cartProduct.brand = item.getString("BRAND");
                        if (item.has("IS_STARRED")) {
                            if (item.getString("IS_STARRED").equalsIgnoreCase("N")) {
                                cartProduct.starred = false;
                            } else {
                                cartProduct.starred = true;
                            }
                        }
                        if (compares.size() > 0 && compares.contains(String.valueOf(cartProduct.quantity))) {
                            cartProduct.compared = true;
                        }
                        productCount++;
                        Prefs.putInt(context, "ProductCount", productCount);
                        cartItems.add(cartProduct);
                    } else {
                        CartItem cartProduct = new CartItem();
                        cartProduct.kind = "Family";
                        cartProduct.title = group.getString("productFamily");
                        cartProduct.familyImageUrl = group.getString("FAMILY_IMAGE_PATH");
                        cartProduct.brand = "";
                        ArrayList<ProductVariant> variants = new ArrayList<>();
                        if (products == null) {
                            cartProduct.variants = null;
                        } else {
                            int productsLength = products.length();
                            if (productsLength > 0) {
                                for (int j = 0; j < productsLength; j++) {
                                    // A bad variant is logged and skipped without being counted.
                                    // The family's brand ends as the BRAND of the last variant
                                    // that got that far.
                                    try {
                                        JSONObject item = products.getJSONObject(j);
                                        ProductVariant variant = new ProductVariant();
                                        variant.label = item.getString("PRODUCT_NAME");
                                        variant.value = item.getString("BRAND");
                                        variant.quantity = item.getInt("MOD_SEQ");
                                        variant.imageUrl = item.getString("IMAGE_PATH");
                                        cartProduct.brand = item.getString("BRAND");
                                        if (item.has("IS_STARRED")) {
                                            if (item.getString("IS_STARRED").equalsIgnoreCase("N")) {
                                                variant.starred = false;
                                            } else {
                                                variant.starred = true;
                                            }
                                        }
                                        if (compares.size() > 0 && compares.contains(String.valueOf(variant.quantity))) {
                                            variant.compared = true;
                                        }
                                        productCount++;
                                        variants.add(variant);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Crashlytics.logException(e);
                                    }
                                }
                                cartProduct.variants = variants;
                            } else {
                                cartProduct.variants = null;
                            }
                        }
                        Prefs.putInt(context, "ProductCount", productCount);
                        cartItems.add(cartProduct);
                    }
                }
                // Both branches report a list, so a brand with no products gives an empty list
                // rather than the null that parseResponse sends for an unsuccessful reply.
                callback.onResult(cartItems, action);
            } else {
                callback.onResult(new ArrayList<>(), action);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError("API Exception");
            Crashlytics.logException(e);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Turns facet arrays into selectable groups. Each present key adds one LotGroup, in the fixed
     * order Product Form, Purpose / Goal, Flavor, Product Type, Free of Claims, Brand; an absent
     * key just drops its group. Each entry needs NAME and an integer COUNT. COUNT is read only to
     * reject entries without it, and a failing entry is skipped on its own. A present key whose
     * value is not an array fails the whole search with Server busy.
     */
    public void parseFilterSearch(JSONObject res) {
        try {
            ArrayList<LotGroup> groups = new ArrayList<>();
            JSONArray forms = new JSONArray();
            JSONArray attributes = new JSONArray();
            JSONArray claims = new JSONArray();
            JSONArray brands = new JSONArray();
            JSONArray types = new JSONArray();
            JSONArray goals = new JSONArray();
            if (res.has("intakeMethods")){
                forms = res.getJSONArray("intakeMethods");
                LotGroup group = new LotGroup();
                group.title = "Product Form";
                ArrayList<LotItem> items = new ArrayList<>();
                for (int i = 0; i < forms.length(); i++) {
                    try {
                        JSONObject form = forms.getJSONObject(i);
                        LotItem item = new LotItem();
                        item.name = form.getString("NAME");
                        form.getInt("COUNT");
                        item.selected = true;
                        // Only the form and goal groups drop entries with an empty name; the other
                        // groups keep them.
                        if (!item.name.equalsIgnoreCase("")) {
                            items.add(item);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
                group.lots = items;
                groups.add(group);
            }
            if (res.has("goal")){
                goals = res.getJSONArray("goal");
                LotGroup group = new LotGroup();
                group.title = "Purpose / Goal";
                ArrayList<LotItem> items = new ArrayList<>();
                for (int i = 0; i < goals.length(); i++) {
                    try {
                        JSONObject goal = goals.getJSONObject(i);
                        LotItem item = new LotItem();
                        item.name = goal.getString("NAME");
                        goal.getInt("COUNT");
                        item.selected = true;
                        if (!item.name.equalsIgnoreCase("")) {
                            items.add(item);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
                group.lots = items;
                groups.add(group);
            }
            if (res.has("flavour")){
                attributes = res.getJSONArray("flavour");
                LotGroup group = new LotGroup();
                group.title = "Flavor";
                ArrayList<LotItem> items = new ArrayList<>();
                for (int i = 0; i < attributes.length(); i++) {
                    try {
                        JSONObject flavor = attributes.getJSONObject(i);
                        LotItem item = new LotItem();
                        item.name = flavor.getString("NAME");
                        flavor.getInt("COUNT");
                        item.selected = true;
                        items.add(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
                group.lots = items;
                groups.add(group);
            }
            if (res.has("supplementtype")){
                attributes = res.getJSONArray("supplementtype");
                LotGroup group = new LotGroup();
                group.title = "Product Type";
                ArrayList<LotItem> items = new ArrayList<>();
                for (int i = 0; i < attributes.length(); i++) {
                    try {
                        JSONObject attribute = attributes.getJSONObject(i);
                        LotItem item = new LotItem();
                        item.name = attribute.getString("NAME");
                        attribute.getInt("COUNT");
                        item.selected = true;
                        items.add(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
                group.lots = items;
                groups.add(group);
            }
            if (res.has("dietaryrequirements")){
                claims = res.getJSONArray("dietaryrequirements");
                LotGroup group = new LotGroup();
                group.title = "Free of Claims";
                ArrayList<LotItem> items = new ArrayList<>();
                for (int i = 0; i < claims.length(); i++) {
                    try {
                        JSONObject claim = claims.getJSONObject(i);
                        LotItem item = new LotItem();
                        item.name = claim.getString("NAME");
                        claim.getInt("COUNT");
                        // All claims start selected when the array has fewer than 17 entries, and
                        // none do otherwise: 16 entries gives 16 selected, 17 gives 0. The count
                        // includes entries that later fail to parse.
                        if (claims.length() < 17) {
                            item.selected = true;
                        } else {
                            item.selected = false;
                        }
                        items.add(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
                group.lots = items;
                groups.add(group);
            }
            if (res.has("brand")){
                brands = res.getJSONArray("brand");
                LotGroup group = new LotGroup();
                group.title = "Brand";
                ArrayList<LotItem> items = new ArrayList<>();
                for (int i = 0; i < brands.length(); i++) {
                    try {
                        JSONObject brand = brands.getJSONObject(i);
                        LotItem item = new LotItem();
                        item.name = brand.getString("NAME");
                        brand.getInt("COUNT");
                        item.selected = true;
                        items.add(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
                group.lots = items;
                groups.add(group);
            }
            // The dialog is closed before the callback runs, unlike the parsers that close it in
            // finally after their callback.
            dismissProgress();
            callback.onResult(groups, action);
        } catch (Exception e) {
            e.printStackTrace();
            dismissProgress();
            callback.onError("Server busy");
            Crashlytics.logException(e);
        }
    }

    /**
     * Lists lot numbers with their MOD_SEQ as text; org.json's getString also renders a numeric
     * MOD_SEQ as text. One entry missing either key fails the whole list with API Exception. The
     * result is tagged getLotNos, the only action that reaches this parser.
     */
    public void parseLotNumbers(JSONObject res) {
        try {
            ArrayList<ProductMatch> lotNos = new ArrayList<>();
            JSONArray info = res.getJSONArray("data");
            for (int i = 0; i < info.length(); i++) {
                ProductMatch item = new ProductMatch();
                item.lotNo = info.getJSONObject(i).getString("LOT_NO");
                item.modSeqNo = info.getJSONObject(i).getString("MOD_SEQ");
                lotNos.add(item);
            }
            callback.onResult(lotNos, "getLotNos");
        } catch (Exception e) {
            callback.onError("API Exception");
            e.printStackTrace();
            Crashlytics.logException(e);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Each GOAL name goes into name with its COUNT in count. Failures report "Server busy"
     * without a stack trace.
     */
    public void parseGoals(JSONObject res) {
        try {
            ArrayList<LotNumber> items = new ArrayList<>();
            // The array sits under the goal key. A missing key, or an entry without GOAL or an
            // integer COUNT, fails the whole list rather than one entry.
            JSONArray info = res.getJSONArray("goal");
            for (int i = 0; i < info.length(); i++) {
                JSONObject result = info.getJSONObject(i);
                LotNumber item = new LotNumber();
                item.name = result.getString("GOAL");
                item.count = result.getInt("COUNT");
                items.add(item);
            }
            callback.onResult(items, "Goal");
        } catch (Exception e) {
            callback.onError("Server busy");
            Crashlytics.logException(e);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Builds one ProductFilter from four required parts. contactInfo, productInfo, lotNos and
     * images must all exist, even when the lots are ignored later, or the whole product reports
     * API Exception. Every contact and product field read here is required, and MOD_SEQ must be an
     * integer.
     */
    public void parseProductInfo(JSONObject res) {
        try {
            ProductFilter filter = new ProductFilter();
            JSONObject contactInfo = res.getJSONObject("contactInfo");
            JSONObject productInfo = res.getJSONObject("productInfo");
            JSONArray batchInfo = res.getJSONArray("lotNos");
            JSONArray options = res.getJSONArray("images");
            filter.contactPerson = contactInfo.getString("CONTACT_NAME");
            filter.contactEmail = contactInfo.getString("CONTACT_EMAIL");
            filter.contactNo = contactInfo.getString("CONTACT_PHONE");
            filter.website = contactInfo.getString("WEBSITE");
            filter.serving = productInfo.getString("SERVING_SIZE");
            filter.flavor = productInfo.getString("PRODUCT_FLAVOR");
            filter.freeOfClaims = productInfo.getString("DIETARY_RESTRICTION");
            filter.sugar = productInfo.getString("SUGAR");
            filter.fat = productInfo.getString("FAT");
            filter.calories = productInfo.getString("CALORIES");
            filter.country = productInfo.getString("COUNTRY_OF_SALE");
            filter.packageSize = productInfo.getString("PACKAGE_SIZE");
            filter.protein = productInfo.getString("PROTEIN");
            filter.carbohydrate = productInfo.getString("CARBOHYDRATES");
            filter.purpose = productInfo.getString("GOAL");
            filter.productType = productInfo.getString("SUPPLEMENT_TYPE");
            filter.intake = productInfo.getString("INTAKE_METHOD");
            filter.brand = productInfo.getString("BRAND");
            filter.modSeq = productInfo.getInt("MOD_SEQ");
            filter.name = productInfo.getString("PRODUCT_NAME");
            // IS_STARRED N, in any case, means not starred; other values mean starred; absence
            // keeps ProductFilter's default.
            if (productInfo.has("IS_STARRED")) {
                if (productInfo.getString("IS_STARRED").equalsIgnoreCase("N")) {
                    filter.starred = false;
                } else {
                    filter.starred = true;
                }
            }
            // When isAllCertified is absent, allLots keeps whatever ProductFilter starts with.
            if (res.has("isAllCertified")) {
                filter.allLots = res.getBoolean("isAllCertified");
            }
            // Lots are listed only when not all are certified. A failing lot entry leaves lots
            // unassigned, so it keeps ProductFilter's own value, and the product is still
            // reported.
            try {
                ArrayList<ProductFilter.AttributeItem> attributes = new ArrayList<>();
                if (!filter.allLots) {
                    for (int i = 0; i < batchInfo.length(); i++) {
                        ProductFilter.AttributeItem item = new ProductFilter.AttributeItem();
                        item.lotNumber = batchInfo.getJSONObject(i).getString("LOT_NO");
                        item.lotDate = batchInfo.getJSONObject(i).getString("EXPIRY_DATE");
                        attributes.add(item);
                    }
                }
                filter.lots = attributes;
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            // Images follow the same rule. DEFAULT_FLAG is required in each entry but not stored,
            // and one bad entry leaves images unassigned.
            try {
                ArrayList<ProductFilter.OptionItem> optionItems = new ArrayList<>();
                for (int i = 0; i < options.length(); i++) {
                    ProductFilter.OptionItem item = new ProductFilter.OptionItem();
                    item.imageUrl = options.getJSONObject(i).getString("IMAGE_PATH");
                    options.getJSONObject(i).getString("DEFAULT_FLAG");
                    optionItems.add(item);
                }
                filter.images = optionItems;
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            // A problem reading the compare list only leaves compared unset; the product is still
            // reported.
            try {
                ArrayList<String> compares = new ArrayList<>();
                String compareStr = Prefs.getText(context, "CompareProducts");
                if (!compareStr.equalsIgnoreCase("")) {
                    if (compareStr.contains(",")) {
                        String[] series = compareStr.split(",");
                        compares = new ArrayList<>(Arrays.asList(series));
                    } else {
                        compares.add(compareStr);
                    }
                }
                // The product is marked compared when its MOD_SEQ is in the CompareProducts list.
                if (compares.size() > 0 && compares.contains(String.valueOf(filter.modSeq))) {
                    filter.compared = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            callback.onResult(filter, "ProductInfo");
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError("API Exception");
            Crashlytics.logException(e);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Same shape as parseBrandLogo: the imagePath text is passed on as the label.
     */
    public void parseProductLabel(JSONObject res) {
        try {
            String label = res.getString("imagePath");
            callback.onResult(label, action);
        } catch (Exception e) {
            callback.onError("API Exception");
            e.printStackTrace();
            Crashlytics.logException(e);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Each paper needs HEADING, SUMMARY, URL and ACTIVE_FROM; ACTIVE_FROM is read only to require
     * it. One bad entry fails the whole list. Both branches report a list, which is empty when
     * data is empty.
     */
    public void parseResearchPapers(JSONObject res) {
        try {
            ArrayList<ProductLink> items = new ArrayList<>();
            JSONArray info = res.getJSONArray("data");
            if (info.length() > 0) {
                for (int i = 0; i < info.length(); i++) {
                    JSONObject result = info.getJSONObject(i);
                    ProductLink item = new ProductLink();
                    item.title = result.getString("HEADING");
                    item.description = result.getString("SUMMARY");
                    result.getString("ACTIVE_FROM");
                    item.url = result.getString("URL");
                    items.add(item);
                }
                callback.onResult(items, action);
            } else {
                callback.onResult(new ArrayList<>(), action);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError("API Exception");
            Crashlytics.logException(e);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Builds a flat, typed row list: a ProductHeader row first, one Product row per data group, an
     * optional Count row, then a TypeHeader and one Types row per supplement type. For 3 groups,
     * totalCount 40 and 2 types, the list holds 8 rows: header, 3 products, Count 40, type header,
     * 2 types.
     */
    public void parseSearchSuggestions(JSONObject res) {
        ArrayList<ValueHolder> holders;
        try {
            holders = new ArrayList<>();
            ValueHolder holder = new ValueHolder();
            holder.name = "ProductHeader";
            holders.add(holder);
            JSONArray info = res.getJSONArray("data");
            for (int i = 0; i < info.length(); i++) {
                try {
                    JSONObject result = info.getJSONObject(i);
                    JSONArray products = result.getJSONArray("product");
                    ValueHolder item = new ValueHolder();
                    // Groups split the same way as in parseBrandProducts but carry no starred or
                    // compared flags. A group that fails is dropped on its own, and a family keeps
                    // the variants that parsed.
                    if (products.length() == 1) {
                        JSONObject product = products.getJSONObject(0);
                        CartItem cartProduct = new CartItem();
                        cartProduct.kind = "Product";
                        cartProduct.title = product.getString("PRODUCT_NAME");
                        cartProduct.familyImageUrl = "";
                        cartProduct.variants = new ArrayList<>();
                        cartProduct.productName = product.getString("PRODUCT_NAME");
                        cartProduct.quantity = product.getInt("MOD_SEQ");
                        cartProduct.imageUrl = product.getString("IMAGE_PATH");
                        cartProduct.brand = product.getString("BRAND");
                        item.name = "Product";
                        item.value = cartProduct;
                        holders.add(item);
                    } else {
                        CartItem cartProduct = new CartItem();
                        cartProduct.kind = "Family";
                        cartProduct.title = result.getString("productFamily");
                        cartProduct.familyImageUrl = result.getString("FAMILY_IMAGE_PATH");
                        ArrayList<ProductVariant> variants = new ArrayList<>();
                        for (int j = 0; j < products.length(); j++) {
                            try {
                                JSONObject product = products.getJSONObject(j);
                                ProductVariant variant = new ProductVariant();
                                variant.label = product.getString("PRODUCT_NAME");
                                variant.value = product.getString("BRAND");
                                variant.quantity = product.getInt("MOD_SEQ");
                                variant.imageUrl = product.getString("IMAGE_PATH");
                                cartProduct.brand = product.getString("BRAND");
                                variants.add(variant);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Crashlytics.logException(e);
                            }
                        }
                        cartProduct.variants = variants;
                        item.name = "Product";
                        item.value = cartProduct;
                        holders.add(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
            // The Count row needs at least 3 data entries, counted before any were dropped, and
            // carries totalCount in type. A missing totalCount drops only this row.
            int size = info.length();
            if (size >= 3) {
                try {
                    ValueHolder item = new ValueHolder();
                    item.name = "Count";
                    item.type = res.getInt("totalCount");
                    holders.add(item);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
            // SearchSuggestionExpand is Y for 0 to 2 data entries and N otherwise. It is written
            // before supplementTypes is read, so it is stored even when that key is missing and
            // the call fails.
            String flag = "N";
            if (info.length() <= 2) {
                flag = "Y";
            }
            Prefs.putString(context, "SearchSuggestionExpand", flag);
            // supplementTypes is required. Without it the suggestions report API Exception after
            // the products have been parsed.
            JSONArray types = res.getJSONArray("supplementTypes");
            if (types.length() > 0) {
                ValueHolder item = new ValueHolder();
                item.name = "TypeHeader";
                holders.add(item);
                for (int k = 0; k < types.length(); k++) {
                    try {
                        ValueHolder typeItem = new ValueHolder();
                        JSONObject result = types.getJSONObject(k);
                        // Each type row needs PRODUCT_DESC and an integer COUNT; a bad row is
                        // skipped on its own.
                        CountedItem type = new CountedItem();
                        type.name = result.getString("PRODUCT_DESC");
                        type.count = result.getInt("COUNT");
                        typeItem.name = "Types";
                        typeItem.value = type;
                        holders.add(typeItem);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }
            dismissProgress();
            // With no products and no types the receiver gets an empty list, not the header-only
            // rows, and the empty-state text is shown. Otherwise both status views are hidden.
            if (info.length() == 0 && types.length() == 0) {
                callback.onResult(new ArrayList<>(), action);
                if (statusText != null && statusLayout != null) {
                    statusText.setVisibility(View.VISIBLE);
                    statusLayout.setVisibility(View.GONE);
                }
            } else {
                callback.onResult(holders, action);
                if (statusText != null && statusLayout != null) {
                    statusText.setVisibility(View.GONE);
                    statusLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception err) {
            dismissProgress();
            err.printStackTrace();
            callback.onError("API Exception");
            Crashlytics.logException(err);
        }
    }

    /**
     * Each starred brand keeps IMAGE_PATH in code, BRAND in label and its integer COUNT.
     * starredCount is written with the entry count only after every entry has parsed, so a failure
     * leaves the old value.
     */
    public void parseStarredBrands(JSONObject res) {
        try {
            JSONArray info = res.getJSONArray("data");
            ArrayList<CodeCount> brands = new ArrayList<>();
            for (int i = 0; i < info.length(); i++) {
                CodeCount item = new CodeCount();
                item.code = info.getJSONObject(i).getString("IMAGE_PATH");
                item.count = info.getJSONObject(i).getInt("COUNT");
                item.label = info.getJSONObject(i).getString("BRAND");
                brands.add(item);
            }
            Prefs.putInt(context, "starredCount", info.length());
            callback.onResult(brands, "StarredBrandList");
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError("API Exception");
            Crashlytics.logException(e);
        } finally {
            dismissProgress();
        }
    }

    /**
     * A starred product is marked compared when its MOD_SEQ is in CompareProducts. CREATED_DATE
     * and PRODUCT_FAMILY are read only to require them.
     */
    public void parseStarredProducts(JSONObject res) {
        try {
            ArrayList<String> compares = new ArrayList<>();
            String compareStr = Prefs.getText(context, "CompareProducts");
            if (!compareStr.equalsIgnoreCase("")) {
                if (compareStr.contains(",")) {
                    String[] series = compareStr.split(",");
                    compares = new ArrayList<>(Arrays.asList(series));
                } else {
                    compares.add(compareStr);
                }
            }
            // Products sit under the products key. count holds MOD_SEQ, the value checked against
            // the compare list. One bad entry fails the whole list.
            JSONArray info = res.getJSONArray("products");
            ArrayList<ProductStock> stocks = new ArrayList<>();
            for (int i = 0; i < info.length(); i++) {
                ProductStock item = new ProductStock();
                item.imageUrl = info.getJSONObject(i).getString("IMAGE_PATH");
                info.getJSONObject(i).getString("CREATED_DATE");
                item.count = info.getJSONObject(i).getInt("MOD_SEQ");
                info.getJSONObject(i).getString("PRODUCT_FAMILY");
                item.name = info.getJSONObject(i).getString("PRODUCT_NAME");
                item.company = info.getJSONObject(i).getString("BRAND");
                if (compares.size() > 0 && compares.contains(String.valueOf(item.count))) {
                    item.compared = true;
                }
                stocks.add(item);
            }
            callback.onResult(stocks, "StarredProductList");
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError("API Exception");
            Crashlytics.logException(e);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Mirrors parseGoals with the supplementtype key and SUPPLEMENT_TYPE names, tagged
     * SupplementType. Failures report Server busy without a stack trace.
     */
    public void parseSupplementTypes(JSONObject res) {
        try {
            ArrayList<LotNumber> items = new ArrayList<>();
            JSONArray info = res.getJSONArray("supplementtype");
            for (int i = 0; i < info.length(); i++) {
                JSONObject result = info.getJSONObject(i);
                LotNumber item = new LotNumber();
                item.name = result.getString("SUPPLEMENT_TYPE");
                item.count = result.getInt("COUNT");
                items.add(item);
            }
            callback.onResult(items, "SupplementType");
        } catch (Exception e) {
            callback.onError("Server busy");
            Crashlytics.logException(e);
        } finally {
            dismissProgress();
        }
    }

    /**
     * Runs one request: onPreExecute and onPostExecute on the UI thread, doInBackground on a
     * worker thread. It writes the outer HTTP fields, so only one task per ServerCaller should run
     * at a time.
     */
    public class ServerCall extends AsyncTask<JSONObject, Void, org.apache.http.HttpResponse> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Puts the dialog into indeterminate loading mode, and shows it only if the caller has
            // not already done so.
            if (progressDialog != null) {
                progressDialog.setMessage("Loading. Please wait...");
                progressDialog.setIndeterminate(true);
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
            if (statusText != null && statusLayout != null) {
                statusText.setVisibility(View.GONE);
                statusLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected org.apache.http.HttpResponse doInBackground(JSONObject... req) {
            try {
                Log.d("ServerCall_RequestJson", req[0].toString());
                Log.d("ServerCall_URL", url);
                // Connect and socket-read timeouts are each 3000 ms, so a server slower than that
                // fails the request and reports Server busy.
                httpParams = new org.apache.http.params.BasicHttpParams();
                org.apache.http.params.HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                org.apache.http.params.HttpConnectionParams.setSoTimeout(httpParams, 3000);
                httpClient = new DefaultHttpClient();
                httpRequest = new org.apache.http.client.methods.HttpPost(url);
                org.apache.http.entity.StringEntity se = new org.apache.http.entity.StringEntity(req[0].toString(), "UTF-8");
                httpRequest.setHeader("Content-Type", "application/json;charset=UTF-8");
                httpRequest.setEntity(se);
                httpResponse = httpClient.execute(httpRequest);
                // The body is read here, off the UI thread, and the network stream is closed even if
                // that fails.
                httpResponse.setEntity(new org.apache.http.entity.ByteArrayEntity(org.apache.http.util.EntityUtils.toByteArray(httpResponse.getEntity())));
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            return httpResponse;
        }

        /**
         * Skipped for a task cancelled through cancelRequest, so no parse or callback follows a
         * cancel.
         */
        @Override
        protected void onPostExecute(org.apache.http.HttpResponse response) {
            handleHttpResponse(response);
        }
    }
}
