/*
 * Drives a search bar: tracks typed text, fetches grouped suggestions from the server, keeps a
 * five-slot recent-search history in Prefs, and opens SearchResultsActivity. A screen first calls
 * initSuggestionListeners (bar over other content) or initActivityListeners (a screen that exists
 * for searching); either call sets the italic typeface that later resets use. Text changes run
 * updateSuggestions, which starts a ServerCaller with this object as its callback, and onResult or
 * onError then fill or empty suggestionList. The field suggestions is replaced by the watchers, by
 * updateSuggestions and by onResult, so it always holds the list behind the latest adapter.
 */
package com.app.nsfsport.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.RecentSearchAdapter;
import app.adapter.SearchExpandableAdapter;
import app.listener.ResultCallback;
import app.model.ValueHolder;
import app.prefs.Prefs;

import com.app.nsfsport.R;
import com.app.nsfsport.activities.SearchResultsActivity;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Receives suggestion replies through ResultCallback; every view it touches is passed in by the
 * host screen, which keeps ownership of them.
 */
public class SearchBarController implements ResultCallback {
	public AutoCompleteTextView searchInput;
	public Activity activity;
	public Context context;
	public ImageView clearIcon, searchIcon;
	/**
	 * italicTypeface is set by either init method and stays null until one runs; lightTypeface is
	 * set only by initActivityListeners.
	 */
	Typeface italicTypeface, lightTypeface;
	private RecentSearchAdapter recentSearchAdapter;
	private AutoCompleteTextView suggestionDropdown;
	/**
	 * Checked when the field is touched, not on focus: if true and the field is blank, the
	 * recent-search dropdown opens.
	 */
	private boolean showDropdownOnFocus;
	private ExpandableListView suggestionList;
	private RelativeLayout overlayView,loadingView;
	private TextView emptyView;
	/**
	 * Holds only the newest suggestion request; an older one is cancelled before this is replaced.
	 */
	ServerCaller suggestionRequest;
	ArrayList<ValueHolder> suggestions = new ArrayList<>();

	/**
	 * Only stores references; no listener is attached until one of the init methods is called.
	 */
	public SearchBarController(Context context, AutoCompleteTextView searchInput, ImageView searchIcon,
			ImageView clearIcon, Activity activity, AutoCompleteTextView suggestionDropdown,
			boolean showDropdownOnFocus, ExpandableListView suggestionList, RelativeLayout overlayView,
			RelativeLayout loadingView,TextView emptyView) {
		this.context = context;
		this.searchIcon = searchIcon;
		this.clearIcon = clearIcon;
		this.searchInput = searchInput;
		this.activity = activity;
		this.suggestionDropdown = suggestionDropdown;
		this.showDropdownOnFocus = showDropdownOnFocus;
		this.suggestionList = suggestionList;
		this.overlayView = overlayView;
		this.loadingView = loadingView;
		this.emptyView = emptyView;
	}

	/* METHOD TO SET MARGINS */
	@SuppressWarnings("SameParameterValue")
	private void setMargins(View v, int l, int t, int r, int b) {
		// Views whose layout params carry no margins are left unchanged. Values are in pixels, as
		// LayoutParams margins are.
		if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			p.setMargins(l, t, r, b);
			// The new margins apply only after the next layout pass, which this requests.
			v.requestLayout();
		}
	}
	/**
	 * Starts a server suggestion lookup when the text is long enough, otherwise clears the list at
	 * once; the reply arrives later in onResult or onError.
	 */
	private void updateSuggestions() {
		// Three trimmed characters are needed: "ab " trims to length 2 and goes to the clearing
		// branch, "abc" sends a request.
		if (searchInput.getText().toString().trim().length() >= 3) {
			emptyView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			try {
				if (suggestionRequest != null) {
					suggestionRequest.cancelRequest();
				}
				emptyView.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);
				JSONObject sendParams = new JSONObject();
				sendParams.put("deviceId", Utility.getDeviceId(context));
				// Leading and trailing whitespace is removed, so "  shoe " is sent as "shoe".
				sendParams.put("searchKey",
						searchInput.getText().toString().replaceAll("^\\s+", "").replaceAll("\\s+$", ""));
				suggestionRequest = new ServerCaller();
				// The request object gets the empty and loading views as well, alongside the
				// visibility set here.
				suggestionRequest.setStatusViews(emptyView, loadingView);
				// Passing this routes the reply to onResult or onError.
				suggestionRequest.start(context, "product/suggest", null, "SearchSuggestion", this, sendParams);
			} catch (Exception e) {
				e.printStackTrace();
				Crashlytics.logException(e);
			}
		} else {
			try {
				// A pending request for longer text is cancelled, so its late reply can't refill
				// the emptied list.
				if (suggestionRequest != null) {
					suggestionRequest.cancelRequest();
				}
				// A fresh empty list and adapter replace the old ones, so no suggestions from
				// earlier text stay on screen.
				suggestions = new ArrayList<>();
				SearchExpandableAdapter suggestionAdapter = new SearchExpandableAdapter(context, suggestions,
						searchInput.getText().toString(), this, activity);
				suggestionList.setAdapter(suggestionAdapter);
				emptyView.setVisibility(View.GONE);
				suggestionList.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
				Crashlytics.logException(e);
			}
		}
	}
	/**
	 * Returns the bar to its idle look. setText("") also fires the TextWatcher registered by
	 * whichever init method ran, so that watcher's empty-text branch runs as well.
	 */
	public void resetSearch() {
		searchInput.setTypeface(italicTypeface);
		searchIcon.setVisibility(View.VISIBLE);
		clearIcon.setVisibility(View.GONE);
		searchInput.setText("");
		searchInput.clearFocus();
		overlayView.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		SearchExpandableAdapter suggestionAdapter = new SearchExpandableAdapter(context, new ArrayList<ValueHolder>(),
				searchInput.getText().toString(), this, activity);
		// The adapter is built with an empty list, so the list shows no groups.
		suggestionList.setAdapter(suggestionAdapter);
	}
	/**
	 * Records the text in the recent history, then either opens results or only drops focus,
	 * depending on whether the overlay is showing. The context and searchInput parameters are used
	 * for the history; the fields are used for the overlay, intent and icons.
	 */
	public void submitSearch(Context context,EditText searchInput) {
		if (searchInput.getText().toString().trim().length() > 0) {
			// With no stored count, the text becomes the single entry and the shifting below is
			// skipped.
			if (Prefs.getCount(context, "search_count") == 0) {
				Prefs.putInt(context, "search_count", 1);
				Prefs.putString(context, "search_1", searchInput.getText().toString());
			} else {
				int count = Prefs.getInt2(context, "search_count");
				String search1 = "";
				String search2 = "";
				String search3 = "";
				String search4 = "";
				String search5 = "";
				if (Prefs.getString2(context, "search_1") != null) {
					search1 = Prefs.getText(context, "search_1");
				}
				if (Prefs.getString2(context, "search_2") != null) {
					search2 = Prefs.getText(context, "search_2");
				}
				if (Prefs.getString2(context, "search_3") != null) {
					search3 = Prefs.getText(context, "search_3");
				}
				if (Prefs.getString2(context, "search_4") != null) {
					search4 = Prefs.getText(context, "search_4");
				}
				if (Prefs.getString2(context, "search_5") != null) {
					search5 = Prefs.getText(context, "search_5");
				}
				// Case-insensitive duplicate check: if "Shoes" is stored, "shoes" leaves the
				// history and count untouched. Empty slots hold "" and never match non-blank text.
				if (!search1.equalsIgnoreCase(searchInput.getText().toString())
						&& !search2.equalsIgnoreCase(searchInput.getText().toString())
						&& !search3.equalsIgnoreCase(searchInput.getText().toString())
						&& !search4.equalsIgnoreCase(searchInput.getText().toString())
						&& !search5.equalsIgnoreCase(searchInput.getText().toString())) {

					// Shift the stored recent searches down one slot and put the new one first
					switch (count) {
					case 1:
						Prefs.putString(context, "search_2", search1);
						Log.d("Tag_2", Prefs.getText(context, "search_2"));
						Prefs.putString(context, "search_1", searchInput.getText().toString());
						Log.d("Tag_1", Prefs.getText(context, "search_1"));
						Log.d("Tag_2", Prefs.getText(context, "search_2"));
						break;
					case 2:
						Prefs.putString(context, "search_3", search2);
						Log.d("Tag_3", Prefs.getText(context, "search_3"));
						Prefs.putString(context, "search_2", search1);
						Log.d("Tag_2", Prefs.getText(context, "search_2"));
						Prefs.putString(context, "search_1", searchInput.getText().toString());
						Log.d("Tag_1", Prefs.getText(context, "search_1"));
						Log.d("Tag_2", Prefs.getText(context, "search_2"));
						Log.d("Tag_3", Prefs.getText(context, "search_3"));
						break;
					// Example with count 5 and slots [a,b,c,d,e] and new text x: slot 5 takes d,
					// then the shared branch gives [x,a,b,c,d], so e drops out. Count 4 works the
					// same way but fills slot 5 for the first time.
					case 4:
					case 5:
						Prefs.putString(context, "search_5", search4);
						// falls through
					case 3:
						Prefs.putString(context, "search_4", search3);
						Prefs.putString(context, "search_3", search2);
						Prefs.putString(context, "search_2", search1);
						Prefs.putString(context, "search_1", searchInput.getText().toString());
						break;
					}
					// The count stops at 5, the number of slots. A count outside 1 to 5 matches no
					// case, so nothing is stored.
					if (count < 5) {
						Prefs.putInt(context, "search_count", count + 1);
					}
				}
			}
			// The overlay is visible while the user is typing with this bar, and only then are
			// results opened.
			if (overlayView.getVisibility() == View.VISIBLE) {
				Prefs.putString(this.context, "SearchValue", searchInput.getText().toString());
				activity.startActivity(new Intent(this.context, SearchResultsActivity.class)
						.putExtra("SearchText", searchInput.getText().toString()));
				// When the bar sits on a results screen, that screen is finished so the new
				// results screen replaces it.
				if (activity.getClass().getSimpleName().equalsIgnoreCase("SearchResultsActivity")) {
					activity.finish();
				}
				searchInput.setTypeface(italicTypeface);
				searchIcon.setVisibility(View.VISIBLE);
				clearIcon.setVisibility(View.GONE);
				searchInput.setText("");
				searchInput.clearFocus();
				overlayView.setVisibility(View.GONE);

			} else {
				// Without the overlay the search only ends editing and hides the keyboard.
				searchInput.clearFocus();
				try {
					InputMethodManager imm = (InputMethodManager) this.context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// getCurrentFocus can return null; the resulting exception is caught and
					// logged.
					imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}
			}
		}
	}
	/**
	 * Same history update as submitSearch but for a given string, and results always open whatever
	 * the overlay state.
	 */
	public void submitQuery(Context context,String query) {
		if (query.trim().length() > 0) {
			if (Prefs.getCount(context, "search_count") == 0) {
				Prefs.putInt(context, "search_count", 1);
				Prefs.putString(context, "search_1", query);
			} else {
				int count = Prefs.getInt2(context, "search_count");
				String search1 = "";
				String search2 = "";
				String search3 = "";
				String search4 = "";
				String search5 = "";
				if (Prefs.getString2(context, "search_1") != null) {
					search1 = Prefs.getText(context, "search_1");
				}
				if (Prefs.getString2(context, "search_2") != null) {
					search2 = Prefs.getText(context, "search_2");
				}
				if (Prefs.getString2(context, "search_3") != null) {
					search3 = Prefs.getText(context, "search_3");
				}
				if (Prefs.getString2(context, "search_4") != null) {
					search4 = Prefs.getText(context, "search_4");
				}
				if (Prefs.getString2(context, "search_5") != null) {
					search5 = Prefs.getText(context, "search_5");
				}
				if (!search1.equalsIgnoreCase(query) && !search2.equalsIgnoreCase(query)
						&& !search3.equalsIgnoreCase(query) && !search4.equalsIgnoreCase(query)
						&& !search5.equalsIgnoreCase(query)) {

					// Shift the stored recent searches down one slot and put the new one first
					switch (count) {
					case 1:
						Prefs.putString(context, "search_2", search1);
						Log.d("Tag_2", Prefs.getText(context, "search_2"));
						Prefs.putString(context, "search_1", query);
						Log.d("Tag_1", Prefs.getText(context, "search_1"));
						Log.d("Tag_2", Prefs.getText(context, "search_2"));
						break;
					case 2:
						Prefs.putString(context, "search_3", search2);
						Log.d("Tag_3", Prefs.getText(context, "search_3"));
						Prefs.putString(context, "search_2", search1);
						Log.d("Tag_2", Prefs.getText(context, "search_2"));
						Prefs.putString(context, "search_1", query);
						Log.d("Tag_1", Prefs.getText(context, "search_1"));
						Log.d("Tag_2", Prefs.getText(context, "search_2"));
						Log.d("Tag_3", Prefs.getText(context, "search_3"));
						break;
					case 4:
					case 5:
						Prefs.putString(context, "search_5", search4);
						// falls through
					case 3:
						Prefs.putString(context, "search_4", search3);
						Prefs.putString(context, "search_3", search2);
						Prefs.putString(context, "search_2", search1);
						Prefs.putString(context, "search_1", query);
						break;
					}
					if (count < 5) {
						Prefs.putInt(context, "search_count", count + 1);
					}
				}
			}

			Prefs.putString(this.context, "SearchValue", query);
			// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing results screen in the task to the
			// front instead of stacking another one.
			activity.startActivity(new Intent(this.context, SearchResultsActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
					.putExtra("SearchText", query));
		}
	}
	/**
	 * Handles the reply to the "SearchSuggestion" request. A null or empty list shows the empty
	 * view; the finally block hides the loading view on every path, including a failed cast.
	 */
	@Override
	public void onResult(Object obj, String method) {
		try {
			if (obj != null) {
				// The reply object is cast directly to the list type; any other type throws, which
				// the outer catch logs.
				suggestions = (ArrayList<ValueHolder>) obj;
				if (suggestions.size() > 0) {
					emptyView.setVisibility(View.GONE);
					suggestionList.setVisibility(View.VISIBLE);
					SearchExpandableAdapter suggestionAdapter = new SearchExpandableAdapter(context, suggestions,
							searchInput.getText().toString(), this, activity);
					suggestionList.setAdapter(suggestionAdapter);
					try {
						if (suggestions != null && suggestions.size() > 0) {
							// Groups from index 1 onward follow the "SearchSuggestionExpand"
							// preference ("Y" in any case expands); group 0 is left as the adapter
							// sets it. With 4 groups, groups 1 to 3 are changed.
							if (Prefs.getText(context, "SearchSuggestionExpand")
									.equalsIgnoreCase("Y")) {
								for (int i = 1; i < suggestions.size(); i++) {
									suggestionList.expandGroup(i);
								}
							} else {
								for (int i = 1; i < suggestions.size(); i++) {
									suggestionList.collapseGroup(i);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Crashlytics.logException(e);
					}
					Log.d("Tag", suggestions.toString());
				} else {
					emptyView.setVisibility(View.VISIBLE);
					suggestionList.setVisibility(View.GONE);
				}
			} else {
				emptyView.setVisibility(View.VISIBLE);
				suggestionList.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		} finally {
			loadingView.setVisibility(View.GONE);
		}
	}
	/**
	 * Shows the server's error text and swaps the loading view for the empty view; the list keeps
	 * its current adapter.
	 */
	@Override
	public void onError(String error) {
		Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
		loadingView.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);
	}
	/**
	 * Wires the bar for use inside a screen. The light face is a local captured by the watcher,
	 * and the italic face marks the empty state.
	 */
	public void initSuggestionListeners() {
		final Typeface lightFace = Typeface.createFromAsset(context.getAssets(), "Font/Roboto-Light.ttf");
		italicTypeface = Typeface.createFromAsset(context.getAssets(), "Font/Roboto-LightItalic.ttf");
		searchInput.setTypeface(italicTypeface);
		emptyView.setTypeface(italicTypeface);
		// An empty click handler still makes the view clickable, so taps on the empty message are
		// consumed there.
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 
			}
		});
		/* SEARCH INPUT TOUCH LISTENER */
		searchInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A new RecentSearchAdapter is built on every touch so the dropdown reflects the
				// history as stored now.
				recentSearchAdapter = new RecentSearchAdapter(context, R.layout.row_recent_search_item);
				suggestionDropdown.setAdapter(recentSearchAdapter);
				if (showDropdownOnFocus && searchInput.getText().toString().trim().length() == 0) {
					suggestionDropdown.showDropDown();
				}
				// Returning false lets the field still handle the touch itself, placing the cursor
				// and raising the keyboard.
				return false;
			}
		});
		suggestionDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The chosen row's toString value becomes the query, so the adapter's items must
				// render as the search text.
				String selection = suggestionDropdown.getAdapter().getItem(position).toString();
				submitQuery(context,selection);
				searchInput.setTypeface(italicTypeface);
				searchIcon.setVisibility(View.VISIBLE);
				clearIcon.setVisibility(View.GONE);
				// Clearing the text here also fires the TextWatcher below, which takes its
				// empty-text branch.
				searchInput.setText("");
				searchInput.clearFocus();
				overlayView.setVisibility(View.GONE);
			}
		});
		/* SEARCH INPUT TEXT LISTENER */
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Any edit shows the overlay and closes the recent dropdown, so only one list
					// is on screen while typing.
					overlayView.setVisibility(View.VISIBLE);
					suggestionDropdown.dismissDropDown();
					if (searchInput.getText().toString().length() > 0) {
						searchIcon.setVisibility(View.GONE);
						clearIcon.setVisibility(View.VISIBLE);
						searchInput.setTypeface(lightFace);
						// The left margin moves from 45 to 50 pixels when the search icon is
						// hidden and text is shown.
						setMargins(searchInput, 50, 0, 0, 0);
						updateSuggestions();
					} else {
						searchIcon.setVisibility(View.VISIBLE);
						clearIcon.setVisibility(View.GONE);
						searchInput.setTypeface(italicTypeface);
						setMargins(searchInput, 45, 0, 0, 0);
						// On empty text the suggestions are cleared and the overlay hidden, ending
						// search mode.
						suggestions = new ArrayList<>();
						SearchExpandableAdapter suggestionAdapter = new SearchExpandableAdapter(context, suggestions,
								searchInput.getText().toString(), SearchBarController.this, activity);
						suggestionList.setAdapter(suggestionAdapter);
						overlayView.setVisibility(View.GONE);
						suggestionList.setVisibility(View.VISIBLE);
						loadingView.setVisibility(View.GONE);
						searchInput.clearFocus();
						// The keyboard is hidden only when some view still has focus, since the
						// call needs its window token.
						if (activity.getCurrentFocus() != null) {
							InputMethodManager imm = (InputMethodManager) context
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		/* SEARCH INPUT FOCUS CHANGE LISTENER */
		searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		/* SEARCH INPUT KEY LISTENER */
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (searchInput.getText().toString().trim().length() > 0) {
					// Only the keyboard's search action submits, and only for non-blank text;
					// returning true marks the action handled, and false leaves other actions to
					// default handling.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						submitSearch(context,searchInput);
						return true;
					}
				}
				return false;
			}
		});
		/* BUTTON CLEAR LISTENER */
		clearIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					searchInput.setTypeface(italicTypeface);
					searchIcon.setVisibility(View.VISIBLE);
					clearIcon.setVisibility(View.GONE);
					// Clearing the text fires the TextWatcher as well; the keyboard hide that
					// follows throws if no view has focus, which the catch logs.
					searchInput.setText("");
					searchInput.clearFocus();
					overlayView.setVisibility(View.GONE);
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}
			} 
		});
		/* OVERLAY CLICK LISTENER */
		overlayView.setOnClickListener(new View.OnClickListener() {
			// Empty handler keeps the overlay clickable so taps on it do not reach views behind
			// it.
			@Override
			public void onClick(View v) {

			}
		});

	}
	/**
	 * Sets up the bar for a screen opened only to search. It starts in the typing look (clear icon
	 * shown, margin 50), and the screen finishes whenever the text becomes empty or the clear icon
	 * is tapped.
	 */
	public void initActivityListeners() {
		/* DECLARATION OF VARIABLES */
		final boolean[] firstCall = { true };
		Typeface.createFromAsset(context.getAssets(), "Font/Poppins-Medium.ttf");
		// These assignments must run before any listener below fires, since the handlers read both
		// typeface fields.
		italicTypeface = Typeface.createFromAsset(context.getAssets(), "Font/Roboto-LightItalic.ttf");
		lightTypeface = Typeface.createFromAsset(context.getAssets(), "Font/Roboto-Light.ttf");
		/* PROPERTIES ASSIGNED TO VARIABLES */
		setMargins(searchInput, 50, 0, 0, 0);
		// The initial icon state assumes the screen opens already in typing mode.
		searchIcon.setVisibility(View.GONE);
		clearIcon.setVisibility(View.VISIBLE);
		searchInput.setCursorVisible(true);
		emptyView.setTypeface(italicTypeface);
		// Empty handler makes the empty message consume taps.
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 
			}
		});
		/* BUTTON CLEAR LISTENER */
		clearIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {

					searchInput.setTypeface(italicTypeface);
					searchIcon.setVisibility(View.VISIBLE);
					clearIcon.setVisibility(View.GONE);
					searchInput.setText("");
					// The clear icon closes the screen instead of only emptying the bar.
					activity.finish();
					// Passing 0 for both animations closes the screen without a transition.
					activity.overridePendingTransition(0, 0);
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}
			}
		});
		/* SEARCH INPUT TEXT LISTENER */
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				try {
					// firstCall is a one-element array because the anonymous watcher can only
					// capture effectively final locals, and the array lets it flip the flag. The
					// first change only restyles and keeps the overlay hidden; no suggestions are
					// fetched.
					if (firstCall[0]) {
						firstCall[0] = false;
						overlayView.setVisibility(View.GONE);
						if (searchInput.getText().toString().length() > 0) {
							searchIcon.setVisibility(View.GONE);
							clearIcon.setVisibility(View.VISIBLE);
							searchInput.setTypeface(lightTypeface);
							setMargins(searchInput, 50, 0, 0, 0);
							// Non-empty first text returns here, so the screen stays open.
							return;
						} else {
							searchIcon.setVisibility(View.VISIBLE);
							clearIcon.setVisibility(View.GONE);
							searchInput.setTypeface(italicTypeface);
							setMargins(searchInput, 45, 0, 0, 0);
							activity.overridePendingTransition(0, 0);
							suggestions = new ArrayList<>();
							SearchExpandableAdapter suggestionAdapter = new SearchExpandableAdapter(context, suggestions,
									searchInput.getText().toString(), SearchBarController.this, activity);
							suggestionList.setAdapter(suggestionAdapter);
							overlayView.setVisibility(View.GONE);
							loadingView.setVisibility(View.GONE);
						}

						// Reached only when the text is empty, so emptying the field closes the
						// screen.
						activity.finish();

					} else {
						// Every later change shows the overlay; non-blank text fetches suggestions
						// and returns early.
						overlayView.setVisibility(View.VISIBLE);
						if (searchInput.getText().toString().length() > 0) {
							searchIcon.setVisibility(View.GONE);
							clearIcon.setVisibility(View.VISIBLE);
							searchInput.setTypeface(lightTypeface);
							setMargins(searchInput, 50, 0, 0, 0);
							updateSuggestions();
							return;
						} else {
							searchIcon.setVisibility(View.VISIBLE);
							clearIcon.setVisibility(View.GONE);
							searchInput.setTypeface(italicTypeface);
							setMargins(searchInput, 45, 0, 0, 0);
							activity.overridePendingTransition(0, 0);
							suggestions = new ArrayList<>();
							SearchExpandableAdapter suggestionAdapter = new SearchExpandableAdapter(context, suggestions,
									searchInput.getText().toString(), SearchBarController.this, activity);
							suggestionList.setAdapter(suggestionAdapter);
							overlayView.setVisibility(View.GONE);
							loadingView.setVisibility(View.GONE);
						}
						// As on the first call, an empty field finishes the screen after clearing
						// the list.
						activity.finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		/* SEARCH INPUT KEY LISTENER */
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Same rule as the other editor listener: only the search action with non-blank
				// text submits and consumes the event.
				if (searchInput.getText().toString().trim().length() > 0) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						submitSearch(context,searchInput);
						return true;
					}
				}
				return false;
			}
		});
		// Empty handler keeps the overlay clickable so taps stop at it.
		overlayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}
}
