/*
 * Shows research paper links in a RecyclerView with a text search. papers holds the full list and
 * filteredPapers the shown subset; both start as the same list, and getItemCount and
 * onBindViewHolder read only filteredPapers. The Filter builds a subset from papers, and
 * publishResults swaps it in, redraws and tells listener whether anything matched. A row click
 * opens the paper's URL in a browser, or shows a toast when it has none.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.app.nsfsport.R;
import com.crashlytics.android.Crashlytics;

import app.listener.ItemCheckedListener;
import app.model.ProductLink;

import java.util.ArrayList;

public class ResearchPaperAdapter extends RecyclerView.Adapter<ResearchPaperAdapter.ResearchPaperViewHolder> implements Filterable {

    ArrayList<ProductLink> papers;
    ItemCheckedListener listener;
    Context context;
    private ArrayList<ProductLink> filteredPapers;

    public ResearchPaperAdapter(Context context, ArrayList<ProductLink> papers) {
        this.context=context;
        this.papers = papers;
        this.filteredPapers = papers;
    }

    @Override
    public int getItemCount() {
        return filteredPapers.size();
    }

    @Override
    public void onBindViewHolder(final ResearchPaperViewHolder holder, final int position) {
        final ProductLink link = filteredPapers.get(position);

        holder.titleView.setText(Html.fromHtml(link.getTitle()));
        holder.descriptionView.setText(Html.fromHtml(link.getDescription()));
        // Both branches append "...read more>>" (14 characters), after cutting the description to
        // 99 characters when longer, so the span below colours exactly the suffix. Example: a
        // 150-character description becomes 99 + 14 = 113 characters, coloured from 99 to 113.
        // toString drops the spans fromHtml made, so the text is plain apart from that colour.
        if (holder.descriptionView.length() > 99) {
            holder.descriptionView.setText(holder.descriptionView.getText().toString().substring(0, 99) + "...read more>>");
        } else {
            holder.descriptionView.setText(holder.descriptionView.getText().toString() + "...read more>>");
        }
        // Colour the trailing "...read more>>" suffix
        Spannable sb = new SpannableString(holder.descriptionView.getText().toString());
        sb.setSpan(new ForegroundColorSpan(Color.parseColor("#303030")), holder.descriptionView.getText().length() - 14, holder.descriptionView.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.descriptionView.setText(sb);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!link.url.equals("")) {
                    if (!link.url.startsWith("http://") && !link.url.startsWith("https://")){
                        link.url = "http://" + link.url;
                    }
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.url));
                    context.startActivity(browserIntent);
                }else{
                    Toast.makeText(context,"No link available",Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * publishResults calls listener without a null check, so it must be set before any filtering
     * finishes.
     */
    public void setListener(ItemCheckedListener listener) {
        this.listener = listener;
    }

    @Override
    public ResearchPaperViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_research_paper_list, parent, false);
        return new ResearchPaperViewHolder(itemView);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                /* Keep the papers whose title or description contains the query, ignoring case.
                 * */
                FilterResults filterResults = new FilterResults();
                try {
                // An empty query restores the full list. Otherwise a paper stays when its title or
                // description contains the query, ignoring case.
                String constraintString = charSequence.toString();
                if (constraintString.isEmpty()) {
                    // An empty query hands back the papers list itself, so filteredPapers and
                    // papers become the same object again.
                    filterResults.values = papers;
                } else {
                    ArrayList<ProductLink> filterList = new ArrayList<>();
                    for (ProductLink paper : papers) {
                        if (paper.title.toLowerCase().contains(constraintString.toLowerCase()) || paper.description.toLowerCase().contains(constraintString.toLowerCase())) {
                            filterList.add(paper);
                        }
                    }
                    filterResults.values = filterList;
                }
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs after performFiltering has built its result. Whether any paper matched goes
                // to listener as the boolean, with the first argument fixed at 1.
                filteredPapers = (ArrayList<ProductLink>) filterResults.values;
                notifyDataSetChanged();
                if (filteredPapers.size() == 0) {
                    listener.onItemChecked(1, false);

                } else {
                    listener.onItemChecked(1, true);

                }

            }
        };
    }

    /**
     * Looks up the title and description views once per inflated row, so each bind reuses them.
     */
    public class ResearchPaperViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView descriptionView;

        public ResearchPaperViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.tv_title);
            descriptionView = (TextView) view.findViewById(R.id.tv_description);
        }


    }
}
