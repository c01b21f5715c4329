/*
 * Renders announcements in a RecyclerView. Each row shows a read badge, a reordered date, an HTML
 * title and an icon chosen by type. A tap opens either product details or a url, then marks the
 * entry read. Two lists are held: announcements is the full source, and filtered starts as the
 * very same list object and feeds both item count and binding. The filter from getFilter always
 * searches the full list, swaps filtered when results publish, and then tells the listener from
 * setListener whether anything matched, so setListener has to be called before the first filter
 * publishes.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.listener.ItemCheckedListener;
import app.model.ProductDetail;

import com.app.nsfsport.R;
import com.app.nsfsport.activities.ProductDetailsActivity;
import com.app.nsfsport.utils.Utility;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

public class AnnouncementAdapter extends RecyclerView.Adapter<AnnouncementAdapter.AnnouncementHolder> implements Filterable {

    /**
     * Full source list; every search starts from it, so narrowing or widening a query never
     * depends on the previous result.
     */
    ArrayList<ProductDetail> announcements;
    Context context;
    /**
     * Rows, click positions and read updates all index into this list.
     */
    private ArrayList<ProductDetail> filtered;
    /**
     * Receives onItemChecked after each filter publish; the position argument passed is always 0.
     */
    ItemCheckedListener listener;

    public AnnouncementAdapter(Context context, ArrayList<ProductDetail> announcements) {
        this.context = context;
        this.announcements = announcements;
        this.filtered = announcements;
    }


    private static void setImage(ImageView view, int id) {
        view.setImageResource(id);
    }


    @Override
    public int getItemCount() {
        // With a query that matches nothing this is 0 and the list shows empty.
        return filtered.size();
    }

    @Override
    public void onBindViewHolder(AnnouncementHolder holder, final int position) {
        try {
            final ProductDetail announcement = filtered.get(position);
            // read marks an announcement as read, so its badge is hidden.
            if(announcement.read)
                holder.badge.setVisibility(View.INVISIBLE);
            else
                holder.badge.setVisibility(View.VISIBLE);
            String date = announcement.activeFrom;
            // A dash-separated value has its first two parts swapped with a space between, so
            // "A-B-C" shows as "B A" and parts after the second are dropped.
            if (announcement.activeFrom.contains("-"))
                date = announcement.activeFrom.split("-")[1] + " " + announcement.activeFrom.split("-")[0];
            // An empty activeFrom leaves the date text blank.
            if(announcement.activeFrom.equals(""))
            holder.date.setText("");
            else
                holder.date.setText(date);
            // The name is parsed as HTML, so markup styles the title and entities such as &amp;
            // show as plain characters.
            holder.title.setText(Html.fromHtml(announcement.name));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (Utility.isNetworkAvailable(context)) {
                            // With no url, only "PRODUCT_ADD" entries whose modSeq is not
                            // "0" open details. The modSeq must parse as an int, or the catch
                            // below takes over.
                            if(announcement.url.equals("")) {
                                if (announcement.type.equals("PRODUCT_ADD")) {
                                    if (!announcement.modSeq.equalsIgnoreCase("0")) {
                                        // modSeq goes in as an int extra and the name as
                                        // productName; a parse failure throws before the
                                        // read-marking block runs, so the entry stays unread.
                                        context.startActivity(new Intent(context, ProductDetailsActivity.class).putExtra("modSeq", Integer.parseInt(announcement.modSeq)).
                                                putExtra("productName", announcement.name));
                                    }
                                }
                            }else{
                                if(!announcement.url.startsWith("http://") && !announcement.url.startsWith("https://"))
                                    announcement.url = "http://" + announcement.url;

                                // If no app handles the url, startActivity throws
                                // ActivityNotFoundException, the outer catch logs it, and the
                                // entry stays unread.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(announcement.url));
                                context.startActivity(browserIntent);
                            }
                            try{
                                // The entry is marked read only when the network is available,
                                // after the open attempt. Then read is set and the list is
                                // redrawn to hide the badge.
                                Utility.markUpdateRead(context,announcement.seq);
                                announcement.read = true;
                                // position is the one captured at bind time; writing the object
                                // back and redrawing every row hides the badge on the next bind.
                                filtered.set(position, announcement);
                                notifyDataSetChanged();
                            }catch (Exception ex){
                                ex.printStackTrace();
                                Crashlytics.logException(ex);
                            }
                        } else {
                            // Offline taps open nothing and leave the read state as it was.
                            Toast.makeText(context, "No internet connection available!", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            });
            // The icon is picked from the type tag: "POLICY_UPDATE" gets the logo and anything
            // else the paper icon.
            if (announcement.type.equals("POLICY_UPDATE")) {
                setImage(holder.image,R.drawable.ic_nsf_logo_new);
            } else {
                setImage(holder.image,R.drawable.ic_paper);
            }
        } catch (Exception e) {
            // Any failure while binding is logged, and views not yet set keep what a recycled
            // holder showed before.
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * The listener is told after each filter publish whether the result has rows.
     */
    public void setListener(ItemCheckedListener listener){
        this.listener = listener;
    }

    @Override
    public AnnouncementHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, since RecyclerView
        // attaches rows itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_annoucement_list, parent, false);
        return new AnnouncementHolder(itemView);
    }

    @Override
    public Filter getFilter() {
        // Filter runs performFiltering on a worker thread and publishResults on the UI thread, so
        // filtered only changes on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                FilterResults results = new FilterResults();

                try {
                    String pattern = charSequence.toString();
                    // An empty query publishes the full list itself rather than a copy.
                    if (pattern.isEmpty()) {
                        results.values = announcements;
                    } else {
                        ArrayList<ProductDetail> filteredList = new ArrayList<>();
                        for (ProductDetail p : announcements) {
                            // Case-insensitive substring match on name: the query "ball" keeps
                            // both "Football Pro" and "BALL PUMP".
                            if (p.name.toLowerCase().contains(pattern.toLowerCase())) {
                                filteredList.add(p);
                            }
                        }
                        results.values = filteredList;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Whichever list was published, full or matched, becomes the row source.
                filtered = (ArrayList<ProductDetail>) filterResults.values;
                notifyDataSetChanged();
                // Only the flag carries meaning: false when no row matched, true otherwise.
                if(filtered.size()==0) listener.onItemChecked(0,false);
                else listener.onItemChecked(0,true);
            }
        };
    }

    /**
     * Caches the four row views, found once per inflated row.
     */
    public class AnnouncementHolder extends RecyclerView.ViewHolder {

        private final ImageView image;
        private final TextView date;
        private final TextView title;
        private final TextView badge;

        public AnnouncementHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.iv_image);
            badge = (TextView) itemView.findViewById(R.id.tv_badge);
            date = (TextView) itemView.findViewById(R.id.tv_date);
            title = (TextView) itemView.findViewById(R.id.tv_title);
        }
    }
}
