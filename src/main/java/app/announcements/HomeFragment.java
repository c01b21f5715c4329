/*
 * Builds the home tab. onCreateView inflates the layout, bindViews caches its text and row views
 * in fields, applyTypefaces sets fonts on the text views, and click listeners on four rows each
 * start a list activity. bindViews must run first, because both the font step and the listeners
 * read the fields it fills. Two of the rows open the same list activity and differ only in the
 * Title extra they send.
 */
package app.announcements;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.nsfsport.R;
import com.app.nsfsport.activities.BrandListActivity;
import com.app.nsfsport.activities.PurposeTypeListActivity;
import com.app.nsfsport.activities.RecentlyAddedActivity;

public class HomeFragment extends androidx.fragment.app.Fragment {

    //widgets
    TextView browseText,purposeText,productTypeText,brandText,recentlyAddedText;
    RelativeLayout purposeLayout,supplementLayout,brandLayout,productHeaderLayout;

    /**
     * Looks up each widget by id in the inflated view. An id missing from the layout leaves its
     * field null, and the fragment then fails later when that field is used.
     */
    private void bindViews(View view){

        browseText=view.findViewById(R.id.tv_browse);
        purposeText=view.findViewById(R.id.tv_purpose);
        productTypeText=view.findViewById(R.id.tv_productType);
        brandText=view.findViewById(R.id.tv_brand);
        recentlyAddedText=view.findViewById(R.id.tv_recently_added);
        purposeLayout=view.findViewById(R.id.rl_purpose);
        supplementLayout=view.findViewById(R.id.rl_supplement);
        brandLayout=view.findViewById(R.id.rl_brand);
        productHeaderLayout=view.findViewById(R.id.rl_product_header);
    }

    /**
     * Loads two font files from the app assets on every call: medium for the four section labels
     * and regular for the browse text. getContext() must be non-null, which is why this is called
     * from onCreateView while the fragment is attached.
     */
    private void applyTypefaces(){

        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),"Font/Poppins-Medium.ttf");
        Typeface regularTypeface = Typeface.createFromAsset(getContext().getAssets(),"Font/Poppins-Regular.ttf");
        browseText.setTypeface(regularTypeface);
        purposeText.setTypeface(typeface);
        productTypeText.setTypeface(typeface);
        brandText.setTypeface(typeface);
        recentlyAddedText.setTypeface(typeface);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.fragment_home,container,false);
        bindViews(v);
        applyTypefaces();
        // The purpose row and the supplement row start the same list activity and differ only in
        // the Title extra, which is read from string resources.
        purposeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), PurposeTypeListActivity.class)
                        .putExtra("Title",getResources().getString(R.string.purpose_goal)));
            }
        });

        supplementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(),PurposeTypeListActivity.class)
                        .putExtra("Title",getResources().getString(R.string.supplement_type)));
            }
        });

        brandLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), BrandListActivity.class));
            }
        });

        // The header row opens the recently added screen with Count passed as the string "0", not
        // as an int.
        productHeaderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), RecentlyAddedActivity.class).putExtra("Count","0"));
            }
        });

        return v;
    }
}
