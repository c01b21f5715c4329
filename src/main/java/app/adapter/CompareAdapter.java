/*
 * Drives a RecyclerView that shows up to three products side by side. Row 0 is a header bound from
 * a CompareTable, with each product's image, name, clear button and view-product button. Every
 * later row is a CategoryItem holding one attribute title and one value per product. On each bind
 * the product count is reread from Prefs under "compare_count", and that count (1, 2 or 3) picks
 * which header columns and value cells are visible. Taps are passed on: clear buttons go to the
 * CompareListener, view-product and image taps go to the CompareFragment, and name taps open
 * ProductDetailsActivity.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.app.nsfsport.R;
import com.app.nsfsport.activities.ProductDetailsActivity;
import com.app.nsfsport.utils.Utility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;

import app.announcements.CompareFragment;
import app.listener.CompareListener;
import app.model.CategoryItem;
import app.model.CompareTable;
import app.prefs.Prefs;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The items list must hold a CompareTable at index 0 and a CategoryItem at every other index,
 * because onBindViewHolder casts by position without checking; any other arrangement throws
 * ClassCastException when that row is bound.
 */
public class CompareAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Receives remove requests from the clear buttons. It stays null until setListener is called,
     * so it must be set before any clear button in the header can be tapped.
     */
    CompareListener listener;

    /**
     * View-type codes returned by getItemViewType and compared in onCreateViewHolder; only
     * position 0 gets the header code.
     */
    int headerViewType = 0;
    int contentViewType = 1;

    /**
     * Mixed list kept by reference: index 0 is the CompareTable header and the rest are
     * CategoryItem rows. getItemCount reads its size directly.
     */
    ArrayList<Object> items;
    /**
     * Every keyboard-hiding handler casts this to Activity, so it must be an Activity. It is also
     * used to start ProductDetailsActivity, to load images with Glide and to read Prefs.
     */
    Context context;
    /**
     * Overwritten from Prefs at the start of every onBindViewHolder call. Click handlers never
     * read it, so it only decides which views a bind shows.
     */
    int compareCount;

    /**
     * Fragment that handles view-product taps through requestLabel and image taps through
     * showFullImage, each given the context and a parsed modSeq or an image URL.
     */
    CompareFragment imageActions;


    /**
     * Roboto Light face loaded once in the constructor and applied to every product name view the
     * header shows.
     */
    Typeface typeface;


    /**
     * The list, context and fragment are stored as given. The listener is not part of construction
     * and must be supplied through setListener.
     */
    public CompareAdapter(ArrayList<Object> items, Context context, CompareFragment imageActions) {
        this.items = items;
        this.context = context;
        this.imageActions = imageActions;

        // Each call reads a font file from the assets "Font/" folder. If a file is missing,
        // createFromAsset throws while the adapter is being constructed. Only the Roboto Light
        // face is kept; it is applied to the product names.
        Typeface.createFromAsset(context.getAssets(), "Font/Poppins-Medium.ttf");
        typeface = Typeface.createFromAsset(context.getAssets(), "Font/Roboto-Light.ttf");
        Typeface.createFromAsset(context.getAssets(), "Font/Roboto-LightItalic.ttf");
    }

    /**
     * One header row plus one row per attribute, exactly as the list holds them. An empty list
     * shows no rows and never reaches the header cast.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Must be called before a header clear button is tapped, because those handlers call
     * listener.removeProduct without a null check.
     */
    public void setListener(CompareListener listener) {
        this.listener = listener;
    }

    /**
     * Only position 0 is a header. For example, a list of one CompareTable and four CategoryItems
     * yields types 0, 1, 1, 1, 1.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return headerViewType;
        } else {
            return contentViewType;
        }
    }

    /**
     * Each branch inflates its row without attaching it, since RecyclerView attaches it. Each also
     * adds a touch listener that hides the soft keyboard and returns false, so the touch is not
     * consumed and taps still reach child views and their click handlers.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == headerViewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_compare_product_header, parent, false);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Utility.hideKeyboard((Activity) context);
                    return false;
                }
            });
            return new ProductViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_compare_product_content, parent, false);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Utility.hideKeyboard((Activity) context);
                    return false;
                }
            });
            return new DetailViewHolder(view);
        }
    }


    /**
     * compareCount is refreshed here on every bind, so a changed stored count shows up as rows are
     * rebound. Each branch sets every visibility again because holders are recycled across counts.
     * A count outside 1 to 3 runs no branch, so the holder keeps whatever it showed from its last
     * bind or from inflation.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        compareCount = Prefs.getInt2(context, "compare_count");
        // Position 0 is always bound as the header from the CompareTable; every other position
        // takes the CategoryItem branch further down.
        if (position == 0) {
            final ProductViewHolder productHolder = (ProductViewHolder) holder;
            final CompareTable table = (CompareTable) items.get(position);

            // With one product, column 1 and productLayout0 are shown and columns 2 and 3 are
            // hidden. productName12 and addToCompareText both get the add-another-product prompt
            // string.
            if (compareCount == 1) {

                productHolder.productLayout0.setVisibility(View.VISIBLE);
                productHolder.productLayout1.setVisibility(View.VISIBLE);
                productHolder.productLayout2.setVisibility(View.GONE);
                productHolder.productLayout3.setVisibility(View.GONE);
                Log.d("Product_1", table.getImage1() + "");
                try {

                    // Encode the image URL while keeping its scheme, path separators, query string and escapes
                    Glide.with(context).load(URLEncoder.encode(table.getImage1(), "UTF-8").replace("%3A",":").replace("%2F","/")
                            .replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%").replace("+","%20"))
                            .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.product).into(productHolder.productImage1);
                } catch (Exception e) {
                    // Any exception from encoding or from starting the Glide load is printed and
                    // reported to Crashlytics. Binding then continues with the names and handlers
                    // below.
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }

                // The product name and the prompt text share the Roboto Light face.
                productHolder.productName1.setTypeface(typeface);
                productHolder.productName12.setTypeface(typeface);

                productHolder.productName1.setText(table.getName1());
                productHolder.productName12.setText(R.string.add_another_product_to_compare);

                // A name tap opens ProductDetailsActivity with the product's modSeq parsed to an
                // int, its name, and a position extra of 1. modSeq must be a numeric string, or
                // parseInt throws inside the click handler.
                productHolder.productName1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startActivity(new Intent(context, ProductDetailsActivity.class).putExtra("modSeq", Integer.parseInt(table.getModSeq1())).putExtra("productName", table.getName1()).putExtra("position", 1));
                    }
                });

                // The prompt is set only in the one-product case; the other branches leave this
                // view's text as it was.
                productHolder.addToCompareText.setText(R.string.add_another_product_to_compare);

                // Sends the parsed modSeq to the listener, which handles the removal; this adapter
                // never changes items itself.
                productHolder.clearButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.removeProduct(Integer.parseInt(table.getModSeq1()));
                    }
                });

                // A view-product tap sends the same parsed modSeq to the fragment's requestLabel.
                productHolder.viewProductButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imageActions.requestLabel(context, Integer.parseInt(table.getModSeq1()));
                    }
                });

                // An empty image URL shows a toast instead of opening the viewer. Any exception in
                // the check or in the viewer, such as a null URL failing on equals, is printed and
                // reported instead of crashing the tap. The keyboard is hidden only if nothing
                // before it threw.
                productHolder.productImage1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (!table.getImage1().equals("")) {
                                imageActions.showFullImage(context, table.getImage1());
                            } else {
                                Toast.makeText(context, "No product image available!", Toast.LENGTH_SHORT).show();
                            }
                            Utility.hideKeyboard((Activity) context);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    }
                });

                // Returns false so the click handler above still receives the tap after the
                // keyboard is hidden.
                productHolder.productImage1.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Utility.hideKeyboard((Activity) context);
                        return false;
                    }
                });

            } else if (compareCount == 2) {

                // With two products, columns 1 and 2 are shown and both productLayout0 and column
                // 3 are hidden, so no prompt text is set in this case.
                productHolder.productLayout1.setVisibility(View.VISIBLE);
                productHolder.productLayout2.setVisibility(View.VISIBLE);
                productHolder.productLayout0.setVisibility(View.GONE);
                productHolder.productLayout3.setVisibility(View.GONE);
                Log.d("Product_1", table.getImage1() + "");
                Log.d("Product_2", table.getImage2() + "");
                // Image 2 is loaded before image 1 inside one try block, so an exception on image
                // 2 skips the load of image 1.
                try {

                    Glide.with(context).load(URLEncoder.encode(table.getImage2(), "UTF-8").replace("%3A",":").replace("%2F","/")
                            .replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%").replace("+","%20")).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.product).into(productHolder.productImage2);
                    Glide.with(context).load(URLEncoder.encode(table.getImage1(), "UTF-8").replace("%3A",":").replace("%2F","/")
                            .replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%").replace("+","%20")).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.product).into(productHolder.productImage1);

                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }

                // Each column has a primary name view and secondary views that show the other
                // products' names. Here productName2 shows name 2 and productName21 shows name 1,
                // while productName1 shows name 1 and productName11 shows name 2.
                productHolder.productName2.setTypeface(typeface);
                productHolder.productName21.setTypeface(typeface);
                productHolder.productName2.setText(table.getName2());
                productHolder.productName21.setText(table.getName1());

                productHolder.productName1.setTypeface(typeface);
                productHolder.productName11.setTypeface(typeface);
                productHolder.productName1.setText(table.getName1());
                productHolder.productName11.setText(table.getName2());

                // Only primary name views get tap handlers in any branch; the secondary name views
                // never receive one.
                productHolder.productName1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startActivity(new Intent(context, ProductDetailsActivity.class).putExtra("modSeq", Integer.parseInt(table.getModSeq1())).putExtra("productName", table.getName1()).putExtra("position", 1));
                    }
                });

                productHolder.productName2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startActivity(new Intent(context, ProductDetailsActivity.class).putExtra("modSeq", Integer.parseInt(table.getModSeq2())).putExtra("productName", table.getName2()).putExtra("position", 1));
                    }
                });

                // Handlers are replaced on every bind, so a recycled holder's buttons act on the
                // products in the current table rather than on an earlier one.
                productHolder.clearButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.removeProduct(Integer.parseInt(table.getModSeq2()));
                    }
                });

                // Column 1's clear and view-product handlers are set again here because this
                // branch does not reuse anything from the one-product case.
                productHolder.clearButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.removeProduct(Integer.parseInt(table.getModSeq1()));
                    }
                });

                productHolder.viewProductButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imageActions.requestLabel(context, Integer.parseInt(table.getModSeq2()));
                    }
                });

                productHolder.viewProductButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imageActions.requestLabel(context, Integer.parseInt(table.getModSeq1()));
                    }
                });

                // Same image-tap rule as the one-product case: an empty URL shows a toast, and
                // failures are printed and reported.
                productHolder.productImage2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (!table.getImage2().equals("")) {
                                imageActions.showFullImage(context, table.getImage2());
                            } else {
                                Toast.makeText(context, "No product image available!", Toast.LENGTH_SHORT).show();
                            }
                            Utility.hideKeyboard((Activity) context);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    }
                });
                // Like every image touch handler, this one hides the keyboard and returns false so
                // the click still fires.
                productHolder.productImage2.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Utility.hideKeyboard((Activity) context);
                        return false;
                    }
                });
                // Column 1's image handlers are reassigned as in the one-product case, so a holder
                // bound earlier with a different table points at this table's image 1.
                productHolder.productImage1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (!table.getImage1().equals("")) {
                                imageActions.showFullImage(context, table.getImage1());
                            } else {
                                Toast.makeText(context, "No product image available!", Toast.LENGTH_SHORT).show();
                            }
                            Utility.hideKeyboard((Activity) context);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    }
                });


                productHolder.productImage1.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Utility.hideKeyboard((Activity) context);
                        return false;
                    }
                });

            } else if (compareCount == 3) {

                // With three products, all three columns are shown and productLayout0 is hidden.
                productHolder.productLayout1.setVisibility(View.VISIBLE);
                productHolder.productLayout2.setVisibility(View.VISIBLE);
                productHolder.productLayout3.setVisibility(View.VISIBLE);
                productHolder.productLayout0.setVisibility(View.GONE);
                Log.d("Product_1", table.getImage1() + "");
                Log.d("Product_2", table.getImage2() + "");
                Log.d("Product_3", table.getImage3() + "");

                try {

                    // Loads start in order 3, 2, 1 inside one try block; the first one that throws
                    // skips those after it.
                    Glide.with(context).load(URLEncoder.encode(table.getImage3(), "UTF-8").replace("%3A",":").replace("%2F","/")
                            .replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%").replace("+","%20")).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.product).into(productHolder.productImage3);
                    Glide.with(context).load(URLEncoder.encode(table.getImage2(), "UTF-8").replace("%3A",":").replace("%2F","/")
                            .replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%").replace("+","%20")).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.product).into(productHolder.productImage2);
                    Glide.with(context).load(URLEncoder.encode(table.getImage1(), "UTF-8").replace("%3A",":").replace("%2F","/")
                            .replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%").replace("+","%20")).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.product).into(productHolder.productImage1);

                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }

                // Every name view gets Roboto Light. In column n the primary view shows product n
                // and its two secondary views show the other two products: column 1 shows 1, 2, 3;
                // column 2 shows 2, 1, 3; column 3 shows 3, 1, 2.
                productHolder.productName1.setTypeface(typeface);
                productHolder.productName11.setTypeface(typeface);
                productHolder.productName12.setTypeface(typeface);
                productHolder.productName2.setTypeface(typeface);
                productHolder.productName21.setTypeface(typeface);
                productHolder.productName22.setTypeface(typeface);
                productHolder.productName3.setTypeface(typeface);
                productHolder.productName31.setTypeface(typeface);
                productHolder.productName32.setTypeface(typeface);


                productHolder.productName3.setText(table.getName3());
                productHolder.productName31.setText(table.getName1());
                productHolder.productName32.setText(table.getName2());
                productHolder.productName2.setText(table.getName2());
                productHolder.productName21.setText(table.getName1());
                productHolder.productName22.setText(table.getName3());
                productHolder.productName1.setText(table.getName1());
                productHolder.productName11.setText(table.getName2());
                // This overwrites productName12, which a one-product bind filled with the prompt,
                // so a recycled holder shows product 3's name.
                productHolder.productName12.setText(table.getName3());


                // Each primary name opens details for its own product's modSeq and name, with the
                // position extra fixed at 1 as in the other branches.
                productHolder.productName1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startActivity(new Intent(context, ProductDetailsActivity.class).putExtra("modSeq", Integer.parseInt(table.getModSeq1())).putExtra("productName", table.getName1()).putExtra("position", 1));
                    }
                });

                productHolder.productName2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startActivity(new Intent(context, ProductDetailsActivity.class).putExtra("modSeq", Integer.parseInt(table.getModSeq2())).putExtra("productName", table.getName2()).putExtra("position", 1));
                    }
                });

                productHolder.productName3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startActivity(new Intent(context, ProductDetailsActivity.class).putExtra("modSeq", Integer.parseInt(table.getModSeq3())).putExtra("productName", table.getName3()).putExtra("position", 1));
                    }
                });

                // Each clear button sends its own product's parsed modSeq to the listener, so
                // column 3 removes product 3 and so on.
                productHolder.clearButton3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.removeProduct(Integer.parseInt(table.getModSeq3()));
                    }
                });

                productHolder.clearButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.removeProduct(Integer.parseInt(table.getModSeq2()));
                    }
                });

                productHolder.clearButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.removeProduct(Integer.parseInt(table.getModSeq1()));
                    }
                });

                // Each view-product button requests the label for its own column's product from
                // the fragment.
                productHolder.viewProductButton3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imageActions.requestLabel(context, Integer.parseInt(table.getModSeq3()));
                    }
                });

                productHolder.viewProductButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imageActions.requestLabel(context, Integer.parseInt(table.getModSeq2()));
                    }
                });

                productHolder.viewProductButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imageActions.requestLabel(context, Integer.parseInt(table.getModSeq1()));
                    }
                });

                // Image taps follow the same empty-URL and exception handling as the other counts,
                // one handler per column.
                productHolder.productImage3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (!table.getImage3().equals("")) {
                                imageActions.showFullImage(context, table.getImage3());
                            } else {
                                Toast.makeText(context, "No product image available!", Toast.LENGTH_SHORT).show();
                            }
                            Utility.hideKeyboard((Activity) context);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }

                    }
                });

                // Returns false so the tap still reaches the image's click handler after the
                // keyboard is hidden.
                productHolder.productImage3.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Utility.hideKeyboard((Activity) context);
                        return false;
                    }
                });

                productHolder.productImage2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (!table.getImage2().equals("")) {
                                imageActions.showFullImage(context, table.getImage2());
                            } else {
                                Toast.makeText(context, "No product image available!", Toast.LENGTH_SHORT).show();
                            }
                            Utility.hideKeyboard((Activity) context);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    }
                });
                productHolder.productImage2.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Utility.hideKeyboard((Activity) context);
                        return false;
                    }
                });
                productHolder.productImage1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (!table.getImage1().equals("")) {
                                imageActions.showFullImage(context, table.getImage1());
                            } else {
                                Toast.makeText(context, "No product image available!", Toast.LENGTH_SHORT).show();
                            }
                            Utility.hideKeyboard((Activity) context);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }

                    }
                });

                productHolder.productImage1.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Utility.hideKeyboard((Activity) context);
                        return false;
                    }
                });

            }

        } else {


            // Attribute rows: the CategoryItem gives one title and one value per product, and the
            // same count-driven visibility rule as the header decides which value cells show.
            final DetailViewHolder detailHolder = (DetailViewHolder) holder;
            CategoryItem category = (CategoryItem) items.get(position);

            // With one product, value cell 1 and cell 0 are shown and cells 2 and 3 are hidden.
            // Cell 0's text is never set by this adapter, so it shows its layout text.
            if (compareCount == 1) {
                detailHolder.detailContent1.setVisibility(View.VISIBLE);
                detailHolder.detailContent0.setVisibility(View.VISIBLE);
                detailHolder.detailContent2.setVisibility(View.GONE);
                detailHolder.detailContent3.setVisibility(View.GONE);

                // The title is set inside each branch, so a count outside 1 to 3 leaves a recycled
                // row's old title in place.
                detailHolder.detailTitle.setText(category.getTitle());
                // The literal string "null" marks a missing value and is shown as "-". For
                // example, a value1 of "null" displays "-", while "12 g" displays unchanged. A
                // Java null here would throw on equals.
                if (category.getValue1().equals("null")) {
                    detailHolder.detailContent1.setText("-");
                } else {
                    detailHolder.detailContent1.setText(category.getValue1());
                }
            } else if (compareCount == 2) {

                // With two products, cells 1 and 2 are shown and cells 0 and 3 are hidden; each
                // visible cell gets the same "null" to "-" mapping.
                detailHolder.detailContent1.setVisibility(View.VISIBLE);
                detailHolder.detailContent2.setVisibility(View.VISIBLE);
                detailHolder.detailContent0.setVisibility(View.GONE);
                detailHolder.detailContent3.setVisibility(View.GONE);

                detailHolder.detailTitle.setText(category.getTitle());
                if (category.getValue1().equals("null")) {
                    detailHolder.detailContent1.setText("-");
                } else {
                    detailHolder.detailContent1.setText(category.getValue1());
                }

                if (category.getValue2().equals("null")) {
                    detailHolder.detailContent2.setText("-");
                } else {
                    detailHolder.detailContent2.setText(category.getValue2());
                }

            } else if (compareCount == 3) {

                // With three products, cells 1 to 3 are shown and cell 0 is hidden. Each value is
                // mapped on its own, so one missing value shows "-" without affecting the others.
                detailHolder.detailContent1.setVisibility(View.VISIBLE);
                detailHolder.detailContent2.setVisibility(View.VISIBLE);
                detailHolder.detailContent3.setVisibility(View.VISIBLE);
                detailHolder.detailContent0.setVisibility(View.GONE);

                detailHolder.detailTitle.setText(category.getTitle());

                if (category.getValue1().equals("null")) {
                    detailHolder.detailContent1.setText("-");
                } else {
                    detailHolder.detailContent1.setText(category.getValue1());
                }
                if (category.getValue2().equals("null")) {
                    detailHolder.detailContent2.setText("-");
                } else {
                    detailHolder.detailContent2.setText(category.getValue2());
                }
                if (category.getValue3().equals("null")) {
                    detailHolder.detailContent3.setText("-");
                } else {
                    detailHolder.detailContent3.setText(category.getValue3());
                }
            }
        }

    }


    /**
     * Looks up every header view once, when the row is inflated, so each bind reuses the
     * references. The fields are private, but the enclosing adapter reads them directly, which
     * Java allows for nested classes. Column n uses productLayoutn, productImagen, productNamen,
     * clearButtonn and viewProductButtonn; productLayout0 is shown only when one product is
     * compared.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout productLayout0;
        private final LinearLayout productLayout1;
        private final LinearLayout productLayout2;
        private final LinearLayout productLayout3;
        private final ImageView productImage1;
        private final ImageView productImage2;
        private final ImageView productImage3;
        private final TextView productName1;
        private final TextView productName11;
        private final TextView productName12;
        private final TextView productName2;
        private final TextView productName21;
        private final TextView productName22;
        private final TextView productName3;
        private final TextView productName31;
        private final TextView productName32;
        private final TextView addToCompareText;
        private final RelativeLayout viewProductButton1;
        private final RelativeLayout viewProductButton2;
        private final RelativeLayout viewProductButton3;
        private final RelativeLayout clearButton1;
        private final RelativeLayout clearButton2;
        private final RelativeLayout clearButton3;


        public ProductViewHolder(View view) {
            super(view);

            // Each id must exist in row_type_compare_product_header. findViewById returns null for
            // a missing id, and the cast field would then fail on its first use in a bind.
            productLayout0 = (LinearLayout) itemView.findViewById(R.id.ll_product0);

            productLayout1 = (LinearLayout) itemView.findViewById(R.id.ll_product1);

            productLayout2 = (LinearLayout) itemView.findViewById(R.id.ll_product2);

            productLayout3 = (LinearLayout) itemView.findViewById(R.id.ll_product3);

            productImage1 = (ImageView) itemView.findViewById(R.id.iv_product_image1);

            productImage2 = (ImageView) itemView.findViewById(R.id.iv_product_image2);

            productImage3 = (ImageView) itemView.findViewById(R.id.iv_product_image3);

            productName1 = (TextView) itemView.findViewById(R.id.tv_product_name1);

            productName11 = (TextView) itemView.findViewById(R.id.tv_product_name11);

            productName12 = (TextView) itemView.findViewById(R.id.tv_product_name12);

            productName2 = (TextView) itemView.findViewById(R.id.tv_product_name2);

            productName21 = (TextView) itemView.findViewById(R.id.tv_product_name21);

            productName22 = (TextView) itemView.findViewById(R.id.tv_product_name22);

            productName3 = (TextView) itemView.findViewById(R.id.tv_product_name3);

            productName31 = (TextView) itemView.findViewById(R.id.tv_product_name31);

            productName32 = (TextView) itemView.findViewById(R.id.tv_product_name32);

            addToCompareText = (TextView) itemView.findViewById(R.id.tv_add_another_product_to_compare);

            clearButton1 = (RelativeLayout) itemView.findViewById(R.id.rl_clear1);

            clearButton2 = (RelativeLayout) itemView.findViewById(R.id.rl_clear2);

            clearButton3 = (RelativeLayout) itemView.findViewById(R.id.rl_clear3);

            viewProductButton1 = (RelativeLayout) itemView.findViewById(R.id.rl_view_product1);

            viewProductButton2 = (RelativeLayout) itemView.findViewById(R.id.rl_view_product2);

            viewProductButton3 = (RelativeLayout) itemView.findViewById(R.id.rl_view_product3);


        }
    }

    /**
     * Holds one attribute row's title and value cells. Cells 1 to 3 receive product values, while
     * cell 0 is only toggled visible or gone.
     */
    public class DetailViewHolder extends RecyclerView.ViewHolder {
        private final TextView detailContent1;
        private final TextView detailContent0;
        private final TextView detailContent2;
        private final TextView detailContent3;
        private final TextView detailTitle;


        public DetailViewHolder(View view) {
            super(view);

            // Each id must exist in row_type_compare_product_content, or the field is null and the
            // first bind that touches it throws.
            detailContent1 = (TextView) view.findViewById(R.id.tv_detail_content1);
            detailContent0 = (TextView) view.findViewById(R.id.tv_detail_content0);
            detailContent2 = (TextView) view.findViewById(R.id.tv_detail_content2);
            detailContent3 = (TextView) view.findViewById(R.id.tv_detail_content3);
            detailTitle = (TextView) view.findViewById(R.id.tv_detail_title);
        }
    }

}
