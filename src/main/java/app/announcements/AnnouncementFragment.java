/*
 * Drives a three-tab screen (announcements, research papers, about) whose views are found once in
 * initViews and then shown or hidden by showTab, with updateTabIcons marking the chosen tab. Each
 * server request passes this fragment as the callback together with a string tag, and onResult
 * uses that tag to decide which list or message to update, so a tag sent by a request must match a
 * case there. Announcements load whenever tab 0 is shown, research papers load each time tab 1 is
 * clicked, and the device's notification choices load once on creation. The notification options
 * and the "more" options each open in a full-width popup below the tab bar, sharing the one popup
 * field and its showing flag. The search boxes filter whichever adapter holds data, and the
 * adapters report back through onItemChecked whether the list or an empty message should be
 * visible.
 */
package app.announcements;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AnnouncementAdapter;
import app.adapter.ResearchPaperAdapter;
import app.listener.ItemCheckedListener;
import app.listener.ResultCallback;
import app.model.ProductDetail;
import app.model.ProductLink;

import com.app.nsfsport.R;
import com.app.nsfsport.utils.ServerCall;
import com.app.nsfsport.utils.ServerCaller;
import com.app.nsfsport.utils.Utility;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Acts as the click listener for the tabs and menu triggers, as the result callback for every
 * server request it starts, and as the listener handed to both list adapters once their data
 * arrives.
 */
public class AnnouncementFragment extends Fragment implements View.OnClickListener, ResultCallback, ItemCheckedListener {

    /**
     * Inflated in onCreateView and the source of every findViewById in initViews, so it must be
     * set before initViews runs.
     */
    private View rootView;

    /**
     * Loaded by loadTypefaces and used by selectMoreItem to bold the chosen "more" entry and
     * lighten the rest; if the load fails they stay null.
     */
    private Typeface boldTypeface, lightTypeface;
    /**
     * Reassigned from the newly inflated popup each time showNotificationMenu runs, so they always
     * refer to the most recently built menu.
     */
    CheckBox policyUpdateCheck, researchPaperCheck, productAddCheck, productDropCheck;
    private LinearLayout announcementTab, researchPaperTab, aboutTab, belowAnnouncementLayout, tabLayout, belowAboutLayout;
    private RelativeLayout setNotificationLayout, moreLayout, aboutContentLayout, belowResearchPaperLayout;
    private TextView aboutTitle;
    private ImageView announcementIcon, researchPaperIcon, aboutIcon, recentSearchCloseIcon, researchSearchCloseIcon;
    private EditText mostRecentEdit, searchEdit;

    private RecyclerView announcementList, researchPaperList;
    AnnouncementAdapter announcementAdapter;

    ProgressDialog progressDialog;
    /**
     * Replaced wholesale by the list received in onResult; the research search box filters only
     * while this holds at least one entry.
     */
    ArrayList<ProductLink> researchPapers = new ArrayList<ProductLink>();
    /**
     * Replaced by the list received under the "notification_announcements" tag; the recent search
     * box filters only while it is non-empty.
     */
    ArrayList<ProductDetail> announcements = new ArrayList<ProductDetail>();
    /**
     * Holds the option strings the device is subscribed to; it is filled from the server on
     * creation, then edited locally by addNotification and removeNotification before their
     * requests are sent, and read to pre-check the boxes each time the notification menu opens.
     */
    ArrayList<String> selectedNotifications = new ArrayList<String>();
    ResearchPaperAdapter researchPaperAdapter;
    private AppCompatTextView emptyMessageView, viewMoreView;

    /**
     * Shared by both popups: whichever of showNotificationMenu or showMoreMenu ran last owns this
     * reference, and the close handlers of that popup dismiss it through this field.
     */
    PopupWindow morePopup;

    /**
     * Set true right after a popup is shown and reset to false by every dismiss path, including
     * the dismiss listener, so an outside tap also clears it.
     */
    boolean morePopupShowing = false;
    /**
     * Remembers which "more" entry (1 to 4) was last picked so the next opening of that menu bolds
     * the same one; starts at 1.
     */
    int selectedMoreItem = 1;
    private String viewMoreText = "View More";

    /**
     * Builds the screen in a fixed order: views first, then listeners that use them, then fonts,
     * then the first tab, which also starts the announcements request. An exception anywhere in
     * that block is logged and the rest of the block is skipped, but the listener setup below
     * still runs against whatever views were found.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_announcements, container, false);

        try {
            initViews();

            setTabClickListeners();

            loadTypefaces();

            // Tab 0 is selected first; search text is cleared here before the text watchers below
            // are attached, so this clearing triggers no filtering.
            updateTabIcons(0);

            // Showing tab 0 starts the announcements request when the network is up.
            showTab(0);

            // The empty message starts hidden and is shown later only by onResult or
            // onItemChecked.
            emptyMessageView.setVisibility(View.GONE);
            if (Utility.isNetworkAvailable(getContext())) {
                fetchSelectedNotifications();
            } else {
                Toast.makeText(getContext(), "No internet connection available!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // Returning false lets the EditText still handle the touch itself (focus, cursor
        // placement) after the cursor is made visible again; the list touch listeners in initViews
        // hide it.
        searchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                searchEdit.setCursorVisible(true);
                return false;
            }
        });

        mostRecentEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mostRecentEdit.setCursorVisible(true);
                return false;
            }
        });


        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (searchEdit.getText().length() > 0) {
                    researchSearchCloseIcon.setVisibility(View.VISIBLE);
                } else {
                    researchSearchCloseIcon.setVisibility(View.GONE);
                }

                // Filtering is skipped until research papers have arrived, since the adapter is
                // created only when the list is non-empty. An empty query is passed through too,
                // which is how clearing the box (by the close icon or by updateTabIcons) resets
                // the filter.
                if (researchPapers.size() > 0) {
                    try {
                        if (researchPaperAdapter != null) {
                            researchPaperAdapter.getFilter().filter(searchEdit.getText().toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }
        });

        mostRecentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mostRecentEdit.getText().length() > 0) {
                    recentSearchCloseIcon.setVisibility(View.VISIBLE);
                } else {
                    recentSearchCloseIcon.setVisibility(View.GONE);
                }

                // Same rule as the research search: the announcement filter runs only once
                // announcements exist and the adapter has been built.
                if (announcements.size() > 0) {
                    try {
                        if (announcementAdapter != null) {
                            announcementAdapter.getFilter().filter(mostRecentEdit.getText().toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }

        });


        // Emptying the text fires the watcher above, which hides this icon and re-filters with an
        // empty query.
        recentSearchCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mostRecentEdit.setText("");
            }
        });

        researchSearchCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEdit.setText("");
            }
        });


        // The underline span covers the whole label, from index 0 to its length, with no span
        // flags.
        SpannableString content = new SpannableString(viewMoreText);
        content.setSpan(new UnderlineSpan(), 0, viewMoreText.length(), 0);
        viewMoreView.setText(content);

        return rootView;
    }

    /**
     * Called by an adapter given this fragment as its listener: listType 0 refers to the
     * announcement list and 1 to the research paper list, and any other value changes nothing.
     * When active is false the list is hidden and the "no results" message shown in its place; in
     * both cases the other list is hidden so only one list can be visible.
     */
    @Override
    public void onItemChecked(int listType, boolean active) {
        switch (listType) {
            case 0:
                if (active) {
                    emptyMessageView.setVisibility(View.GONE);
                    announcementList.setVisibility(View.VISIBLE);
                } else {
                    emptyMessageView.setVisibility(View.VISIBLE);
                    announcementList.setVisibility(View.GONE);
                    emptyMessageView.setText(getString(R.string.no_results_found));
                }
                researchPaperList.setVisibility(View.GONE);
                break;
            case 1:
                if (active) {
                    emptyMessageView.setVisibility(View.GONE);
                    researchPaperList.setVisibility(View.VISIBLE);
                } else {
                    emptyMessageView.setVisibility(View.VISIBLE);
                    researchPaperList.setVisibility(View.GONE);
                    emptyMessageView.setText(getString(R.string.no_results_found));
                }
                announcementList.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onResult(Object result, String callbackTag) {
        try {
            switch (callbackTag) {
                case "ResearchPapers":
                    // The announcement list is hidden before deciding, so after this reply only
                    // the paper list or the empty message can be visible.
                    researchPapers = (ArrayList<ProductLink>) result;
                    announcementList.setVisibility(View.GONE);
                    if (researchPapers.size() > 0) {
                        // A new adapter, layout manager and animator are created on every reply,
                        // so a repeat visit to tab 1 replaces the previous adapter and drops any
                        // filter it held.
                        researchPaperAdapter = new ResearchPaperAdapter(getContext(), researchPapers);
                        researchPaperList.setLayoutManager(new LinearLayoutManager(getContext()));
                        researchPaperList.setItemAnimator(new DefaultItemAnimator());
                        researchPaperList.setAdapter(researchPaperAdapter);
                        // Registering this fragment lets the adapter report through onItemChecked
                        // whether a filter left any rows.
                        researchPaperAdapter.setListener(this);
                        emptyMessageView.setVisibility(View.GONE);
                        researchPaperList.setVisibility(View.VISIBLE);
                    } else {
                        emptyMessageView.setVisibility(View.VISIBLE);
                        researchPaperList.setVisibility(View.GONE);
                        emptyMessageView.setText("No Research papers found!");
                    }
                    break;
                case "notification_get_selected":
                    // Only the list from the second assignment is kept; this is the list that
                    // showNotificationMenu reads to pre-check its boxes.
                    selectedNotifications = new ArrayList<String>();
                    selectedNotifications = (ArrayList<String>) result;
                    break;
                case "setnotification":
                    String responseMessage = (String) result;
                    // Concatenating with "" turns a null message into the text "null" rather than
                    // throwing.
                    Toast.makeText(getContext(), "" + responseMessage, Toast.LENGTH_SHORT).show();
                    break;
                case "notification_remove":
                    Toast.makeText(getContext(), "" + result, Toast.LENGTH_SHORT).show();
                    break;
                case "notification_announcements":
                    announcements = new ArrayList<ProductDetail>();
                    // Replaces any previously held list, so searches after this reply filter only
                    // the new data.
                    announcements = (ArrayList<ProductDetail>) result;
                    researchPaperList.setVisibility(View.GONE);
                    if (announcements.size() > 0) {
                        announcementAdapter = new AnnouncementAdapter(getContext(), announcements);
                        announcementList.setLayoutManager(new LinearLayoutManager(getContext()));
                        announcementList.setItemAnimator(new DefaultItemAnimator());
                        announcementList.setAdapter(announcementAdapter);
                        announcementAdapter.setListener(this);
                        emptyMessageView.setVisibility(View.GONE);
                        announcementList.setVisibility(View.VISIBLE);
                        // INVISIBLE keeps the paper list's layout space while hiding it, unlike
                        // the GONE set just above.
                        researchPaperList.setVisibility(View.INVISIBLE);
                    } else {
                        // With no announcements, the message replaces the list and the paper list
                        // is kept hidden.
                        researchPaperList.setVisibility(View.INVISIBLE);
                        emptyMessageView.setVisibility(View.VISIBLE);
                        announcementList.setVisibility(View.GONE);
                        emptyMessageView.setText("No announcement available!");
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onError(String errorMessage) {
        // A null errorMessage shows as "null" because of the string concatenation. A reply that
        // comes after the tab was left has no screen to show it on.
        if (getContext() != null)
            Toast.makeText(getContext(), "" + errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the device id to the research papers endpoint under the "ResearchPapers" tag, which
     * onResult handles. The shared progress dialog is made non-cancelable first so it cannot be
     * dismissed by the user while this request is in progress. Unlike the other requests this one
     * goes through ServerCaller.start rather than ServerCall.execute2.
     */
    public void fetchResearchPapers() {
        try {
            JSONObject json = new JSONObject();
            json.put("deviceId", Utility.getDeviceId(getContext()));
            progressDialog.setCancelable(false);
            ServerCaller serverCaller = new ServerCaller();
            serverCaller.start(getContext(), "notification/researchpapers", progressDialog, "ResearchPapers", this, json);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_announcement:
                // Icons are updated before the tab is shown; updateTabIcons also clears both
                // search boxes, so a returning tab starts unfiltered.
                updateTabIcons(0);
                showTab(0);
                break;
            case R.id.ll_research_paper:
                updateTabIcons(1);
                showTab(1);
                // Research papers are requested on every click of this tab, not only the first,
                // and each reply rebuilds the adapter in onResult.
                if (Utility.isNetworkAvailable(getContext())) {
                    fetchResearchPapers();
                } else {
                    Toast.makeText(getContext(), "No internet connection available!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ll_about_nsf:
                updateTabIcons(2);
                showTab(2);
                break;
            case R.id.rl_set_notification:
                showNotificationMenu();
                break;
            case R.id.rl_more:
                showMoreMenu();
                break;
            case R.id.tv_view_more:
                openAboutPage();
                break;
        }
    }

    /**
     * Must run after rootView is inflated and before setTabClickListeners and any showTab call,
     * since those use the fields set here. The ProgressDialog is created here and shared by most
     * requests.
     */
    private void initViews() {
        progressDialog = new ProgressDialog(getContext());
        announcementTab = (LinearLayout) rootView.findViewById(R.id.ll_announcement);
        announcementIcon = (ImageView) rootView.findViewById(R.id.iv_announcement);
        recentSearchCloseIcon = (ImageView) rootView.findViewById(R.id.img_recent_search_close);
        researchPaperTab = (LinearLayout) rootView.findViewById(R.id.ll_research_paper);
        researchPaperIcon = (ImageView) rootView.findViewById(R.id.iv_research_paper);

        researchSearchCloseIcon = (ImageView) rootView.findViewById(R.id.img_research_search_close);
        aboutTab = (LinearLayout) rootView.findViewById(R.id.ll_about_nsf);
        aboutIcon = (ImageView) rootView.findViewById(R.id.iv_about_nsf);
        belowAnnouncementLayout = (LinearLayout) rootView.findViewById(R.id.ll_below_announcement);
        setNotificationLayout = (RelativeLayout) rootView.findViewById(R.id.rl_set_notification);
        mostRecentEdit = (EditText) rootView.findViewById(R.id.et_most_recent);
        belowResearchPaperLayout = (RelativeLayout) rootView.findViewById(R.id.ll_below_research_paper);
        searchEdit = (EditText) rootView.findViewById(R.id.et_search);
        belowAboutLayout = (LinearLayout) rootView.findViewById(R.id.ll_below_about);
        moreLayout = (RelativeLayout) rootView.findViewById(R.id.rl_more);
        tabLayout = (LinearLayout) rootView.findViewById(R.id.ll_tab_layout);
        announcementList = (RecyclerView) rootView.findViewById(R.id.rv_announcement);
        researchPaperList = (RecyclerView) rootView.findViewById(R.id.rv_paper);
        aboutContentLayout = (RelativeLayout) rootView.findViewById(R.id.rl_about_content);
        emptyMessageView = rootView.findViewById(R.id.tv_empty_msg);
        viewMoreView = rootView.findViewById(R.id.tv_view_more);
        aboutTitle = rootView.findViewById(R.id.txt_about_nsf_title);

        // Touching a list hides the cursor and the keyboard; returning false lets the RecyclerView
        // still receive the touch for scrolling and item clicks.
        researchPaperList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                searchEdit.setCursorVisible(false);
                Utility.hideKeyboard(getActivity());
                return false;
            }
        });

        announcementList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mostRecentEdit.setCursorVisible(false);
                Utility.hideKeyboard(getActivity());
                return false;
            }
        });

    }


    /**
     * Fonts are read from the app's assets by path; a missing file makes createFromAsset throw,
     * which is caught by the try in onCreateView.
     */
    private void loadTypefaces() {
        boldTypeface = Typeface.createFromAsset(getActivity().getAssets(), "Font/Roboto-Bold.ttf");
        lightTypeface = Typeface.createFromAsset(getActivity().getAssets(), "Font/Roboto-Light.ttf");
    }

    /**
     * Posts the device id under the "notification_announcements" tag with the shared progress
     * dialog, so the dialog is handed to ServerCall while the announcements load.
     */
    private void fetchAnnouncements() {
        try {
            JSONObject json = new JSONObject();
            json.put("deviceId", Utility.getDeviceId(getContext()));
            ServerCall serverCall = new ServerCall();
            serverCall.execute2(getContext(), "notification/announcements", progressDialog, "notification_announcements", this, json);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Passes null instead of a progress dialog, so this request runs without one; its reply,
     * tagged "notification_get_selected", only refills selectedNotifications.
     */
    private void fetchSelectedNotifications() {
        try {
            JSONObject json = new JSONObject();
            json.put("deviceId", Utility.getDeviceId(getContext()));
            ServerCall serverCall = new ServerCall();
            serverCall.execute2(getContext(), "notification/getselected", null, "notification_get_selected", this, json);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * The option is added to the local list before the request is sent, so the menu shows it as
     * selected even if the request later fails; ArrayList.add does not check for an existing
     * entry.
     */
    private void addNotification(String notificationType) {
        try {
            JSONObject json = new JSONObject();
            json.put("deviceId", Utility.getDeviceId(getContext()));
            json.put("option", notificationType);
            selectedNotifications.add(notificationType);
            ServerCall serverCall = new ServerCall();
            serverCall.execute2(getContext(), "setnotification", progressDialog, "setnotification", this, json);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * ArrayList.remove drops only the first matching entry, and removing an absent option is a
     * no-op on the local list while the request is still sent.
     */
    private void removeNotification(String notificationType) {
        try {
            JSONObject json = new JSONObject();
            json.put("deviceId", Utility.getDeviceId(getContext()));
            json.put("option", notificationType);
            selectedNotifications.remove(notificationType);
            ServerCall serverCall = new ServerCall();
            serverCall.execute2(getContext(), "notification/remove", progressDialog, "notification_remove", this, json);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Every click registered here is handled by this fragment's onClick, which switches on the
     * view id.
     */
    private void setTabClickListeners() {
        announcementTab.setOnClickListener(this);
        researchPaperTab.setOnClickListener(this);
        aboutTab.setOnClickListener(this);
        setNotificationLayout.setOnClickListener(this);
        moreLayout.setOnClickListener(this);
        viewMoreView.setOnClickListener(this);
    }

    /**
     * Index 0 shows announcements, 1 research papers, 2 the about content; any other value changes
     * nothing. Each branch sets its own panel and list visible and hides the others. Only tab 0
     * starts a request from here; tab 1 is fetched by onClick, and tab 2 shows static content.
     */
    private void showTab(int selectedTab) {
        if (selectedTab == 0) {
            belowAnnouncementLayout.setVisibility(View.VISIBLE);
            belowResearchPaperLayout.setVisibility(View.GONE);
            belowAboutLayout.setVisibility(View.GONE);
            announcementList.setVisibility(View.VISIBLE);
            researchPaperList.setVisibility(View.GONE);
            aboutContentLayout.setVisibility(View.GONE);
            if (Utility.isNetworkAvailable(getContext())) {
                fetchAnnouncements();
            } else {
                Toast.makeText(getContext(), "No internet connection available!", Toast.LENGTH_SHORT).show();
            }
        } else if (selectedTab == 1) {
            belowResearchPaperLayout.setVisibility(View.VISIBLE);
            belowAnnouncementLayout.setVisibility(View.GONE);
            belowAboutLayout.setVisibility(View.GONE);
            researchPaperList.setVisibility(View.VISIBLE);
            announcementList.setVisibility(View.GONE);
            aboutContentLayout.setVisibility(View.GONE);
        } else if (selectedTab == 2) {
            belowAboutLayout.setVisibility(View.VISIBLE);
            belowAnnouncementLayout.setVisibility(View.GONE);
            belowResearchPaperLayout.setVisibility(View.GONE);
            aboutContentLayout.setVisibility(View.VISIBLE);
            announcementList.setVisibility(View.GONE);
            researchPaperList.setVisibility(View.GONE);
        }
    }

    /**
     * Gives the chosen tab its selector drawable and the other two their plain icons; positions
     * outside 0 to 2 leave the icons unchanged but still run the reset below.
     */
    private void updateTabIcons(int position) {
        if (position == 0) {
            setIconResource(announcementIcon, R.drawable.ic_most_recent_selector);
            researchPaperIcon.setImageResource(R.drawable.ic_research_paper);
            aboutIcon.setImageResource(R.drawable.ic_about_nsf);
        } else if (position == 1) {
            setIconResource(announcementIcon, R.drawable.ic_most_recent);
            researchPaperIcon.setImageResource(R.drawable.ic_research_paper_selector);
            aboutIcon.setImageResource(R.drawable.ic_about_nsf);
        } else if (position == 2) {
            setIconResource(announcementIcon, R.drawable.ic_most_recent);
            researchPaperIcon.setImageResource(R.drawable.ic_research_paper);
            aboutIcon.setImageResource(R.drawable.ic_about_nsf_selector);
        }

        // Leaving or entering any tab hides both cursors and the keyboard. Clearing both search
        // boxes fires their text watchers, which re-filter any loaded list with an empty query.
        searchEdit.setCursorVisible(false);
        mostRecentEdit.setCursorVisible(false);
        Utility.hideKeyboard(getActivity());
        searchEdit.setText("");
        mostRecentEdit.setText("");
    }

    private void setIconResource(ImageView imageView, int drawable) {
        imageView.setImageResource(drawable);
    }

    /**
     * Builds a new popup on each call from its own layout, with four rows that each toggle one
     * notification option. The boxes start unchecked from the layout and are checked here for each
     * option found in selectedNotifications.
     */
    private void showNotificationMenu() {
        try {
            // Inflate the custom layout/view
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customView = inflater.inflate(R.layout.menu_updation_announcement, null);
            RelativeLayout titleLayout = customView.findViewById(R.id.rl_title);
            LinearLayout policyUpdateRow = customView.findViewById(R.id.ll_item1);
            LinearLayout researchPaperRow = customView.findViewById(R.id.ll_item2);
            LinearLayout productAddRow = customView.findViewById(R.id.ll_item3);
            LinearLayout productDropRow = customView.findViewById(R.id.ll_item4);
            LinearLayout menuContent = customView.findViewById(R.id.ll_menu_right_left);
            policyUpdateCheck = customView.findViewById(R.id.chk_select1);
            researchPaperCheck = customView.findViewById(R.id.chk_select2);
            productAddCheck = customView.findViewById(R.id.chk_select3);
            productDropCheck = customView.findViewById(R.id.chk_select4);
            // Pre-check the options the device is already subscribed to
            for (String notification : selectedNotifications) {
                // The option strings compared here are the same ones sent to the server by the row
                // handlers below; any other string in the list checks no box.
                if (notification.equals("POLICY_UPDATE")) {
                    policyUpdateCheck.setChecked(true);
                } else if (notification.equals("RESEARCH_PAPER")) {
                    researchPaperCheck.setChecked(true);
                } else if (notification.equals("PRODUCT_ADD")) {
                    productAddCheck.setChecked(true);
                } else if (notification.equals("PRODUCT_DROP")) {
                    productDropCheck.setChecked(true);
                }
            }

            // Initialize a new instance of popup window
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // The popup is made as wide as the display in pixels and as tall as its content.
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            morePopup = new PopupWindow(customView, width, ViewGroup.LayoutParams.WRAP_CONTENT);

            // A focusable, outside-touchable popup with a background drawable is dismissed by a
            // touch outside it; the transparent drawable supplies that background without drawing
            // anything.
            morePopup.setFocusable(true);
            morePopup.setOutsideTouchable(true);
            morePopup.setTouchable(true);

            morePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Show the popup below the tabs, or dismiss it if it is already showing
            if (morePopup != null) {
                if (!morePopupShowing) {
                    // Anchored under the tab bar with no offset, so it drops down just below the
                    // tabs.
                    morePopup.showAsDropDown(tabLayout, 0, 0);
                    morePopupShowing = true;
                } else {
                    morePopup.dismiss();
                    morePopupShowing = false;
                }
            }

            // Attached after the popup is shown so any dismissal, including an outside tap, clears
            // the showing flag.
            morePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    morePopupShowing = false;
                }
            });

            titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismiss the popup window
                    morePopup.dismiss();
                    morePopupShowing = false;
                }
            });

            policyUpdateRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no network the checkbox is left as it was and no request is made.
                    // Otherwise the box is flipped first and the matching request sent, so the box
                    // reflects the change before the server replies.
                    if (Utility.isNetworkAvailable(getContext())) {
                        if (policyUpdateCheck.isChecked()) {
                            policyUpdateCheck.setChecked(false);
                            removeNotification("POLICY_UPDATE");
                        } else {
                            policyUpdateCheck.setChecked(true);
                            addNotification("POLICY_UPDATE");
                        }
                    } else {
                        Toast.makeText(getContext(), "No internet connection available!", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            researchPaperRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utility.isNetworkAvailable(getContext())) {
                        if (researchPaperCheck.isChecked()) {
                            researchPaperCheck.setChecked(false);
                            removeNotification("RESEARCH_PAPER");
                        } else {
                            researchPaperCheck.setChecked(true);
                            addNotification("RESEARCH_PAPER");
                        }
                    } else {
                        Toast.makeText(getContext(), "No internet connection available!", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            productAddRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utility.isNetworkAvailable(getContext())) {
                        if (productAddCheck.isChecked()) {
                            productAddCheck.setChecked(false);
                            removeNotification("PRODUCT_ADD");
                        } else {
                            productAddCheck.setChecked(true);
                            addNotification("PRODUCT_ADD");
                        }
                    } else {
                        Toast.makeText(getContext(), "No internet connection available!", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            productDropRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utility.isNetworkAvailable(getContext())) {
                        if (productDropCheck.isChecked()) {
                            productDropCheck.setChecked(false);
                            removeNotification("PRODUCT_DROP");
                        } else {
                            productDropCheck.setChecked(true);
                            addNotification("PRODUCT_DROP");
                        }
                    } else {
                        Toast.makeText(getContext(), "No internet connection available!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // A tap on the menu's content area, outside the individual rows, closes the popup.
            menuContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismiss the popup window
                    morePopup.dismiss();
                    morePopupShowing = false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Builds a new popup listing four entries; the one remembered in selectedMoreItem is bolded
     * and its label copied into the about title before the popup shows. Choosing an entry records
     * its index, bolds it, updates the title and closes the popup.
     */
    private void showMoreMenu() {
        try {
            // Inflate the custom layout/view
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customView = inflater.inflate(R.layout.menu_updation_more, null);
            final TextView close = customView.findViewById(R.id.tv_title);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            morePopup = new PopupWindow(customView, width, ViewGroup.LayoutParams.WRAP_CONTENT);

            morePopup.setFocusable(true);
            morePopup.setOutsideTouchable(true);
            morePopup.setTouchable(true);

            morePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Labels come from string resources and are wrapped so setUnderlinedText can add a
            // span to each.
            SpannableString moreitem1 = new SpannableString(getString(R.string.more_item1));
            SpannableString moreitem2 = new SpannableString(getString(R.string.more_item2));
            SpannableString moreitem3 = new SpannableString(getString(R.string.more_item3));
            SpannableString moreitem4 = new SpannableString(getString(R.string.more_item4));

            final TextView item1 = customView.findViewById(R.id.tv_item1);
            final TextView item2 = customView.findViewById(R.id.tv_item2);
            final TextView item3 = customView.findViewById(R.id.tv_item3);
            final TextView item4 = customView.findViewById(R.id.tv_item4);

            setUnderlinedText(item1, moreitem1);
            setUnderlinedText(item2, moreitem2);
            setUnderlinedText(item3, moreitem3);
            setUnderlinedText(item4, moreitem4);

            // For example, selectedMoreItem 3 passes item3 first, making it bold, item1, item2 and
            // item4 light, and the more_item3 text the about title. A value outside 1 to 4 leaves
            // the fonts as the layout set them and the title unchanged.
            if (selectedMoreItem == 1) {
                selectMoreItem(item1, item2, item3, item4, getString(R.string.more_item1));
            } else if (selectedMoreItem == 2) {
                selectMoreItem(item2, item1, item3, item4, getString(R.string.more_item2));
            } else if (selectedMoreItem == 3) {
                selectMoreItem(item3, item1, item2, item4, getString(R.string.more_item3));
            } else if (selectedMoreItem == 4) {
                selectMoreItem(item4, item1, item2, item3, getString(R.string.more_item4));
            }

            // Show the popup below the tabs, or dismiss it if it is already showing
            if (morePopup != null) {
                if (!morePopupShowing) {
                    morePopup.showAsDropDown(tabLayout, 0, 0);
                    morePopupShowing = true;
                } else {
                    morePopup.dismiss();
                    morePopupShowing = false;
                }
            }


            morePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    morePopupShowing = false;
                }
            });

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismiss the popup window
                    morePopup.dismiss();
                    morePopupShowing = false;
                }
            });

            // Each entry handler records its own index, so the next opening of this menu bolds the
            // same entry; the flag is cleared before dismiss here, and the dismiss listener clears
            // it again.
            item1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectMoreItem(item1, item2, item3, item4, getString(R.string.more_item1));
                    morePopupShowing = false;
                    selectedMoreItem = 1;
                    morePopup.dismiss();
                }
            });

            item2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectMoreItem(item2, item1, item3, item4, getString(R.string.more_item2));
                    selectedMoreItem = 2;
                    morePopupShowing = false;
                    morePopup.dismiss();
                }
            });

            item3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectMoreItem(item3, item1, item2, item4, getString(R.string.more_item3));
                    selectedMoreItem = 3;
                    morePopupShowing = false;
                    morePopup.dismiss();
                }
            });

            item4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectMoreItem(item4, item1, item2, item3, getString(R.string.more_item4));
                    selectedMoreItem = 4;
                    morePopupShowing = false;
                    morePopup.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Underlines the whole string, from index 0 to its length, with no span flags, then shows it
     * in the given view.
     */
    private void setUnderlinedText(TextView textView, SpannableString spannableString) {
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        textView.setText(spannableString);
    }

    /**
     * The first argument is always the one made bold and the other three light, so callers pass
     * the chosen entry first. The about title shown on tab 2 follows the chosen entry's label.
     */
    private void selectMoreItem(TextView item1, TextView item2, TextView item3, TextView item4, String title) {
        item1.setTypeface(boldTypeface);
        item2.setTypeface(lightTypeface);
        item3.setTypeface(lightTypeface);
        item4.setTypeface(lightTypeface);
        aboutTitle.setText(title);
    }

    /**
     * Asks the system to open a fixed web page in whichever app handles ACTION_VIEW; if no app can
     * handle it, startActivity throws and the exception is logged.
     */
    private void openAboutPage() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sportcert.example/about.asp"));
            getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

}
