/*
 * Shows a modal screen where sites are browsed as pages of a ViewPager, with a row of coloured
 * category tabs above it, an area spinner, an optional new-site notice and a sort dialog. onCreate
 * builds the title bar, spinner, tab track and pager before filling the track from SiteManager
 * categories, so trackContainer and pager already exist when tab clicks and page callbacks run.
 * Callers read the chosen area and the sort type through getSelectedArea and getSortType. The sort
 * type is kept in the default SharedPreferences, and changing the area or the sort type calls
 * refreshAdapter to reload every page.
 */
package com.torrira.ucdroid.ucapp.ui.modal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.model.Badge;
import com.torrira.ucdroid.map.AppDialogFragment;
import com.torrira.ucdroid.map.OfflineAwareActivity;
import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.ucapp.controller.SiteManager;

import java.util.ArrayList;
import java.util.List;

public class KokosilSelectActivity extends OfflineAwareActivity {

	/**
	 * One shared SiteManager instance supplies the categories, the areas and the new-site flag.
	 */
	private static final SiteManager appController = SiteManager.getInstance();

	private Spinner areaSpinner;

	private HorizontalScrollView trackScroller;
	private ViewGroup trackContainer;
	private ViewPager pager;
	private LinearLayout progressBar;

	private KokosilPagerAdapter pagerAdapter;

	/**
	 * Pixel sizes set in setupTabTrack: the selected tab is 44dp tall with no top margin, and the
	 * others are 40dp tall with a 4dp top margin. Both end at 44dp, so bottoms line up and the
	 * selected tab stands 4dp higher.
	 */
	private int selectedTabHeight;
	private int tabHeight;
	private int tabMargin;

	private LinearLayout newKokosilContainer;

	/**
	 * Key of the area picked in the spinner; it stays null until an item with a non-null key is
	 * selected.
	 */
	private String selectedArea;

	private AppDialogFragment sortDialog;

	@Override
	protected String getPageName() {
		return "KokosilSelectActivity";
	}

	public String getSelectedArea() {
		return selectedArea;
	}

	/**
	 * Reads the preference on every call, so pages reloaded after saveSortType see the new value.
	 */
	public int getSortType() {
		return loadSortType();
	}

	public void hideProgress() {
		progressBar.setVisibility(View.GONE);
	}

	public void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Preselects the radio button from the stored sort type (0 is distance, 1 is latest); any
	 * other stored value throws.
	 */
	public void showSortDialog() {
		View inner = LayoutInflater.from(this).inflate(R.layout.dialog_inner_sort, null);
		final RadioGroup sortGroup = (RadioGroup) inner.findViewById(R.id.radiogroup);
		switch (loadSortType()) {
		case 0:
			sortGroup.check(R.id.radiobutton_sort_by_distance);
			break;
		case 1:
			sortGroup.check(R.id.radiobutton_sort_by_latest);
			break;
		default:
			throw new IllegalStateException("undefined loadSortType().");
		}

		ImageButton button = (ImageButton) inner.findViewById(R.id.imagebutton_exit);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The preference is written only when the choice differs from the stored one, so
				// closing without a change skips the reload.
				boolean dispatchSort;
				switch (sortGroup.getCheckedRadioButtonId()) {
				case R.id.radiobutton_sort_by_distance:
					if (loadSortType() != 0) {
						saveSortType(0);
						dispatchSort = true;
					} else {
						dispatchSort = false;
					}
					break;
				case R.id.radiobutton_sort_by_latest:
					if (loadSortType() != 1) {
						saveSortType(1);
						dispatchSort = true;
					} else {
						dispatchSort = false;
					}
					break;
				default:
					throw new IllegalStateException("undefined loadSortType().");
				}

				dismissSortDialog();

				if (dispatchSort) {
					showProgress();
					// The reload runs 500 ms later on the UI thread, after the progress overlay
					// has been made visible.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							refreshAdapter();
							hideProgress();
						}
					}, 500);
				}
			}
		});

		// Not cancelable, so the exit button is the only way out, and that is where the choice is
		// applied.
		sortDialog = AppDialogFragment.newInstance();
		sortDialog.setCustomView(inner);
		sortDialog.setCancelable(false);
		sortDialog.setGravity(Gravity.RIGHT | Gravity.TOP);
		sortDialog.show(getSupportFragmentManager(), "dialog");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_kokosil_select);

		setupTitlebar();
		setupSpinner();
		setupTabTrack();
		setupViewPager();

		LayoutInflater inflater = LayoutInflater.from(this);

		// make track items by category
		List<Badge> badges = appController.getSiteCategories();
		// With no categories the whole tab track is hidden and no tabs exist.
		if (badges.size() == 0) {
			trackContainer.setVisibility(View.GONE);
		} else {
			for (Badge badge : badges) {
				TextView item = (TextView) inflater.inflate(R.layout.tab_item, trackContainer, false);
				item.setText(badge.getLabel());
				item.setTextColor(badge.getTextColor());

				GradientDrawable gd = new GradientDrawable();
				int corner = UrlUtils.dpToPx(this, 5);
				// The radii come as (x, y) pairs for top-left, top-right, bottom-right and
				// bottom-left, so only the top corners are rounded by 5dp.
				gd.setCornerRadii(new float[] { corner, corner, corner, corner, 0f, 0f, 0f, 0f });
				gd.setColor(badge.getBgColor());
				item.setBackground(gd);

				// The badge index is used as the pager position. The tab with index 0 starts
				// raised, matching pageChangeListener's initial currentPage of 0.
				final int index = badge.getIndex();
				if (index == 0) {
					selectTab(item);
				}
				item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						pager.setCurrentItem(index);
					}
				});
				trackContainer.addView(item);
			}
		}

		// The shared click listener acts only on the new-site container, so taps on the overlay
		// are swallowed without effect.
		progressBar = (LinearLayout) findViewById(R.id.progress_bar);
		progressBar.setOnClickListener(containerClickListener);

		handleIntent(getIntent());
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		handleIntent(intent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Runs after layout, when tab widths are known, and gives every tab the width of the
		// widest. For example, widths 80, 120 and 100 all become 120. It repeats on each focus
		// change.
		int count = trackContainer.getChildCount();
		List<TextView> children = new ArrayList<TextView>(count);

		int maxLen = 0;
		for (int i = 0; i < count; i++) {
			TextView tv = (TextView) trackContainer.getChildAt(i);
			if (tv.getWidth() > maxLen) {
				maxLen = tv.getWidth();
			}
			children.add(tv);
		}

		for (TextView child : children) {
			child.setWidth(maxLen);
		}
	}

	// private

	private void handleIntent(Intent intent) {

	}

	private void refreshAdapter() {
		pagerAdapter.refreshAll();
	}

	private void dismissSortDialog() {
		if (sortDialog != null) {
			sortDialog.dismiss();
			sortDialog = null;
		}
	}

	/**
	 * Falls back to 0 (distance) when no sort type has been saved yet.
	 */
	private int loadSortType() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getInt("preference_key_sort_type", 0);
	}

	private void saveSortType(int sortType) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("preference_key_sort_type", sortType);
		// commit writes synchronously and returns only when the write has finished.
		editor.commit();
	}

	private void setupTitlebar() {
		ModalTitlebarFragment titlebar = (ModalTitlebarFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_titlebar_kokosil_select);
		titlebar.setTitlebarWithRight(R.drawable.bg_style_titlebar_close_btn, R.string.kokosil_select, R.drawable.bg_style_titlebar_sort_btn);
	}

	private void setupSpinner() {
		// Also sets up the new-site notice, which is shown only while SiteManager reports a new
		// site.
		newKokosilContainer = (LinearLayout) findViewById(R.id.container_new_kokosil);

		// new kokosil notifier
		if (appController.shouldShowNewSite()) {
			newKokosilContainer.setVisibility(View.VISIBLE);
			newKokosilContainer.setOnClickListener(containerClickListener);
		} else {
			newKokosilContainer.setVisibility(View.GONE);
		}

		areaSpinner = (Spinner) findViewById(R.id.spinner);
		List<Badge> badges = appController.getSiteAreas();
		// With no areas, the spinner's parent view is hidden and no selection listener is set.
		if (badges.size() == 0) {
			((View) areaSpinner.getParent()).setVisibility(View.GONE);
		} else {
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for (Badge badge : badges) {
				spinnerAdapter.add(badge.getLabel());
			}
			areaSpinner.setAdapter(spinnerAdapter);
			areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Maps the position back through getSiteAreas, whose order matches the labels
					// added to the adapter above.
					Badge selected = appController.getSiteAreas().get(position);
					final String areaKey = selected.getKey();
					// Reloads unless both the old and new keys are null. For example, an initial
					// selection of an entry with a null key, while selectedArea is still null,
					// does not reload.
					if (areaKey != null || selectedArea != null) {
						selectedArea = areaKey;
						refreshAdapter();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}
	}

	private void setupTabTrack() {
		selectedTabHeight = UrlUtils.dpToPx(this, 44);
		tabHeight = UrlUtils.dpToPx(this, 40);
		tabMargin = UrlUtils.dpToPx(this, 4);
		trackScroller = (HorizontalScrollView) findViewById(R.id.track_scroller);
		trackContainer = (ViewGroup) findViewById(R.id.track);
	}

	/**
	 * The item's layout params must be MarginLayoutParams, because of the cast below.
	 */
	private void selectTab(TextView item) {
		ViewGroup.LayoutParams params = item.getLayoutParams();
		params.height = selectedTabHeight;
		item.requestLayout();

		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
		mlp.setMargins(mlp.leftMargin, 0, mlp.rightMargin, 0);
		item.setLayoutParams(mlp);
	}

	private void deselectTab(TextView item) {
		ViewGroup.LayoutParams params = item.getLayoutParams();
		params.height = tabHeight;
		item.requestLayout();

		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
		mlp.setMargins(mlp.leftMargin, tabMargin, mlp.rightMargin, 0);
		item.setLayoutParams(mlp);
	}

	private void setupViewPager() {
		pagerAdapter = new KokosilPagerAdapter(getSupportFragmentManager());

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(pageChangeListener);
	}

	private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		private int currentPage = 0;

		@Override
		public void onPageScrollStateChanged(int position) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Lowers the tab of the previous page and raises the new one; track child positions
			// are treated as pager positions.
			TextView previousTab = (TextView) trackContainer.getChildAt(currentPage);
			deselectTab(previousTab);

			TextView selectedTab = (TextView) trackContainer.getChildAt(position);
			selectTab(selectedTab);

			// keep the selected tab inside the visible scroll area
			int sx = trackScroller.getScrollX();
			// For example, with scroller width 300, scrollX 0, and a tab at left 280 with width
			// 100, 0+300 < 380, so it scrolls to 280+100+4-300 = 84. A tab at left 50 with scrollX
			// 120 scrolls to 46.
			int sl = trackScroller.getWidth();
			int tl = selectedTab.getLeft();
			int tw = selectedTab.getWidth();
			if (sx > tl) {
				trackScroller.scrollTo(tl - tabMargin, 0);
			} else if (sx + sl < tl + tw) {
				trackScroller.scrollTo(tl + tw + tabMargin - sl, 0);
			}
			currentPage = position;
		}
	};

	private final View.OnClickListener containerClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only the new-site notice reacts: it stops further new-site checks and hides itself.
			if (v.equals(newKokosilContainer)) {
				appController.suspendNewSiteCheck();
				newKokosilContainer.setVisibility(View.GONE);

			}
		}
	};
}
