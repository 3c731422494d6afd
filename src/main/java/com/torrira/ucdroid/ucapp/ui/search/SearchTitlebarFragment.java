/*
 * Wires the search title bar. Its text box and its close, clear and search buttons are found on
 * the hosting SearchActivity, not in this fragment's own view. A search runs either from the
 * search button or from releasing Enter in the box. Both paths go through submitSearch, which
 * passes non-empty text to SearchActivity.openSpots and hides the soft keyboard. The close button
 * finishes the activity, and the clear button empties the box.
 */
package com.torrira.ucdroid.ucapp.ui.search;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.torrira.ucdroid.R;

public class SearchTitlebarFragment extends Fragment {
	private EditText searchBox;
	private SearchActivity searchActivity;
	/**
	 * Written to and restored from the instance-state bundle under the key "data".
	 */
	private int savedIndex;
	
	/**
	 * getQueryText returns null for an empty box, so nothing happens then: no search is opened and
	 * the keyboard stays up.
	 */
	private void submitSearch() {
		String queryText = getQueryText();
		if (queryText != null) {
			searchActivity.openSpots(queryText, null);
			InputMethodManager imm = (InputMethodManager)searchActivity.getSystemService(Context.INPUT_METHOD_SERVICE); 
			// The keyboard is hidden through the search box's window token, after the query has
			// been handed to the activity.
			imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
		}
	}
	
	private String getQueryText() {
		String queryText = searchBox.getText().toString();
		// Maps an empty string to null, so callers test a single case.
		return ((queryText != null) && (queryText.length() > 0)) ? queryText : null;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.imagebutton_close:
				searchActivity.finish();
				break;
	
			case R.id.imagebutton_searchbox_clear:
				searchBox.setText(null);
				break;
	
			case R.id.imagebutton_searchbox_search:
				submitSearch();
				break;
	
			default:
				// Only the three buttons wired in onActivityCreated share this listener, so any
				// other id is treated as a programming error.
				throw new IllegalStateException("undefined view id.");
			}
		}
	};
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("data", savedIndex);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			// Restore value of members from saved state
			savedIndex = savedInstanceState.getInt("data");
		}

		// searchActivity is assigned only in onCreateView, so onCreateView must have run before this point or these
		// lookups fail. The views are looked up on the activity, not in this fragment's own view.
		searchBox = (EditText)searchActivity.findViewById(R.id.edittext_searchbox);
		searchBox.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// The listener is attached only to searchBox; this guard ignores any other view.
				if (view != searchBox) {
					return false;
				}

				if (keyCode != KeyEvent.KEYCODE_ENTER) {
					return false;
				}

				// Enter sends both DOWN and UP events. Acting on UP alone submits once per press.
				// Returning false for everything else leaves normal key handling to the box.
				if (event.getAction() != KeyEvent.ACTION_UP) {
					return false;
				}

				// signal search
				submitSearch();
				// Returning true consumes the Enter release so the box does not also handle it.
				return true;
			}

		});

		// set click listeners for buttons
		ImageButton closeButton = (ImageButton)searchActivity.findViewById(R.id.imagebutton_close);
		ImageButton submitButton = (ImageButton)searchActivity.findViewById(R.id.imagebutton_searchbox_search);
		ImageButton clearButton = (ImageButton)searchActivity.findViewById(R.id.imagebutton_searchbox_clear);
		closeButton.setOnClickListener(clickListener);
		submitButton.setOnClickListener(clickListener);
		clearButton.setOnClickListener(clickListener);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Every transition, entering or leaving, uses the same R.anim.no_animation resource;
		// transit and nextAnim are ignored.
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.no_animation);
		return animation;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stored before any view exists, because onActivityCreated and the listeners use it.
		searchActivity = (SearchActivity) getActivity();
		return inflater.inflate(R.layout.fragment_titlebar_search, container, false);
	}
}
