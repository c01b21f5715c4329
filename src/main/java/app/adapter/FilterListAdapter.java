/*
 * Drives an expandable list of filter groups, each a LotGroup whose LotItem entries show as
 * checkboxes. Taps change item selection flags in place and report every change as a group title
 * and item name pair to the PairActionListener. The first tap inside a group makes the tapped item
 * the group's only selection and records the group title in selectedNames; any later tap in that
 * group toggles only the tapped item. Each bind redraws checkboxes from the item flags, so the
 * notifyDataSetChanged after a tap is what brings the screen in line with the data.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.listener.FilterDismissListener;
import app.listener.PairActionListener;
import app.model.LotGroup;
import app.model.LotItem;
import app.prefs.Prefs;

import com.app.nsfsport.R;

import java.util.ArrayList;

public class FilterListAdapter extends BaseExpandableListAdapter {
    /**
     * Gets onValueChecked and onValueUnchecked with group title and item name; null when built
     * with the one-argument constructor.
     */
    PairActionListener listener;
    /**
     * Holds the caller's list, so selection changes made here are visible to whoever passed it in.
     */
    ArrayList<LotGroup> groups = new ArrayList<>();
    /**
     * Scratch holders reassigned on every getChildView or getGroupView call and valid only during
     * that call, which is why the click listener copies the child one into a final local.
     */
    ChildHolder childHolder;
    GroupHolder groupHolder;
    /**
     * Titles of groups that have had their first tap; a title stays here once added, which
     * switches that group to toggle mode.
     */
    ArrayList<String> selectedNames = new ArrayList<>();
    Typeface typeface;
    private Context context;

    public FilterListAdapter(Context context) {
        this.context = context;
    }

    public FilterListAdapter(Context context, ArrayList<LotGroup> groups,
                             PairActionListener listener, String text,
                             final FilterDismissListener filterMenuListener) {
        this.context = context;
        this.groups = groups;
        this.listener = listener;
        Typeface.createFromAsset(context.getAssets(),"Font/Poppins-Medium.ttf");
        // Only the Roboto Light face is kept; it styles both group titles and child labels.
        typeface = Typeface.createFromAsset(context.getAssets(),"Font/Roboto-Light.ttf");
         Typeface.createFromAsset(context.getAssets(),"Font/Roboto-LightItalic.ttf");
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Throws IndexOutOfBoundsException for a group or item position out of range.
        return groups.get(groupPosition).lots.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final LotItem item = (LotItem) getChild(groupPosition, childPosition);
        final LotGroup itemGroup =(LotGroup) getGroup(groupPosition);
        // A fresh row is inflated only when there is no view to reuse; its holder goes into the
        // tag so reused rows skip the findViewById lookups.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.row_filter_results_child,
                    null);
            childHolder = new ChildHolder();
            childHolder.container = (LinearLayout) convertView.findViewById(R.id.ll_parent_layout);
            childHolder.checkBox = (CheckBox) convertView.findViewById(R.id.chk_filter_child);
            childHolder.label = (TextView) convertView.findViewById(R.id.tv_filter_child);
            childHolder.label.setTypeface(typeface);
            convertView.setTag(childHolder);
        } else childHolder = (ChildHolder) convertView.getTag();
        // The listener is replaced on every bind, so a recycled row always acts on the item, group
        // and holder of its latest position.
        final ChildHolder holder = childHolder;
        childHolder.container.setOnClickListener(new View.OnClickListener() {
            // Reset from item.selected at the start of each click, so it carries nothing between
            // clicks.
            boolean isSelected = false;
            @Override
            public void onClick(View v) {
                Prefs pref = null;
                // Records in preferences that a filter has been touched, flipping
                // "IsFilterSelected" from "No" to "Yes".
                if(pref.getText(context, "IsFilterSelected").equalsIgnoreCase("No"))
                    pref.putString(context,"IsFilterSelected","Yes");
                isSelected = item.selected;
                // The checkbox is flipped from the item's flag, not from what the checkbox
                // currently shows.
                if (isSelected){
                    holder.checkBox.setChecked(false);
                }
                else{
                    holder.checkBox.setChecked(true);
                }
                isSelected = holder.checkBox.isChecked();
                // Example: group "Size" with items A, B, C and A selected; a first tap on B clears
                // A and C and reports them unchecked, selects B and reports it checked, and
                // records "Size"; a second tap on B then unchecks it and reports it unchecked.
                if(!selectedNames.contains(itemGroup.title)){
                    // First selection in this group: deselect every other item of the group
                    ArrayList<LotItem> lots = itemGroup.getLots();
                    for (int i = 0; i < lots.size(); i++) {
                        LotItem lot = lots.get(i);
                        // Names are compared ignoring case, so an item whose name differs from the
                        // tapped one only in case is left untouched.
                        if(!item.name.equalsIgnoreCase(lot.name)){
                                lot.setSelected(false);
                                // Every item cleared here is reported to onValueUnchecked with its group
                                // title and name.
                                listener.onValueUnchecked(itemGroup.getTitle(), lot.getName());
                        }
                        }
                    // The tapped item becomes the group's one selection, whether or not it
                    // started selected.
                    item.setSelected(true);
                    itemGroup.setLots(lots);
                    groups.set(groupPosition, itemGroup);
                    selectedNames.add(itemGroup.title);
                    // Redraws so every checkbox in the group picks up its cleared or set flag on
                    // rebind.
                    notifyDataSetChanged();

                    if (listener != null) {
                        // The tapped item is selected now, so like a check below it goes to
                        // onValueChecked.
                        if(item.isSelected()){
                            listener.onValueChecked(itemGroup.getTitle(), item.getName());
                        }else{
                            listener.onValueUnchecked(itemGroup.getTitle(), item.getName());
                        }

                    }
                }
                else{
                    // Later taps: every item whose name matches the tapped one ignoring case takes
                    // the new checkbox state, and the rest of the group is left as is.
                    ArrayList<LotItem> lots = itemGroup.getLots();
                    for (int i = 0; i < lots.size(); i++) {
                        LotItem lot = lots.get(i);
                        if(item.name.equalsIgnoreCase(lot.name)){
                            lot.setSelected(isSelected);
                        }
                        }
                    itemGroup.setLots(lots);
                    groups.set(groupPosition, itemGroup);
                    notifyDataSetChanged();

                    if (listener != null) {
                        // This path decides on the new checkbox state, as the first-tap path does
                        // on the tapped item's new flag.
                        if(isSelected){
                            listener.onValueChecked(itemGroup.getTitle(), item.getName());
                        }else{
                            listener.onValueUnchecked(itemGroup.getTitle(), item.getName());
                        }

                    }
                }

              }
        });
        childHolder.label.setText(item.getName().toString());
        // Set from the flag on every bind, so a reused row never keeps the check of the item it
        // showed before.
        childHolder.checkBox.setChecked(item.isSelected());
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getLots().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // A null groups list counts as no groups.
        return groups != null ? groups.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group and child ids are simply their positions.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LotGroup group = (LotGroup) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.row_filter_results_parent,
                    null);
            groupHolder = new GroupHolder();
            groupHolder.title = (TextView) convertView.findViewById(R.id.tv_filter_parent);
            groupHolder.arrow = (ImageView) convertView.findViewById(R.id.iv_filter_arrow);
            convertView.setTag(groupHolder);
        } else {
            groupHolder = (GroupHolder) convertView.getTag();
        }
        groupHolder.title.setText(group.getTitle());
        groupHolder.title.setTypeface(typeface);
        // Expanded groups with items show the down arrow; an expanded empty group keeps whatever
        // arrow its view last showed, while collapsed groups always show the right arrow.
        if (isExpanded) {
            if (group.lots.size() > 0) {
                groupHolder.arrow.setImageResource(R.drawable.ic_filter_bottom_arrow);
            }
        } else {
            groupHolder.arrow.setImageResource(R.drawable.ic_filter_right_arrow);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;

    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Views of a group row, cached in the row's tag.
     */
    static class GroupHolder {
        ImageView arrow;
        TextView title;
    }

    /**
     * Views of a child row; container takes the tap and checkBox mirrors the item flag.
     */
    static class ChildHolder {
        CheckBox checkBox;
        TextView label;
        LinearLayout container;
    }

}
