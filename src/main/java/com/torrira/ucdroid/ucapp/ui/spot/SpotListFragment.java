/*
 * Lists loaded spots and drives paging. When the list is scrolled to its end, it shows a progress
 * footer and asks SpotActivity for the next page. updateSpots, called with each response, removes
 * the footer and appends or replaces items. While the footer is attached, scrolling does not start
 * another request. Tapping a row passes its position and Place to the activity.
 */
package com.torrira.ucdroid.ucapp.ui.spot;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.ui.adapter.ContentListAdapter;

import java.util.List;

public class SpotListFragment extends ListFragment {
	private ContentListAdapter adapter;
	private SpotActivity spotActivity;
	private ListView listView;
	private int savedPosition;
	private View footerView;

	private void hideFooter() {
		synchronized (footerView) {
			listView.removeFooterView(footerView);
		}
	}

	private void setupScrollListener() {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				// True when the last row, counting the footer, is on screen.
				if ((totalItemCount == firstVisibleItem + visibleItemCount)) {
					// load more (if any)
					if (listView.getCount() == 0) {
						return;
					}

					// if NO more, then skip
					if (spotActivity.getPageOffset() < 0) {
						// pageOffset -1 means paging has ended, so any footer still attached is
						// removed.
						hideFooter();
						return;
					}

					// if current network is processing loading more spots, skip
					if (listView.getFooterViewsCount() != 0) {
						return;
					}

					// The footer is added before the request, so repeated scroll callbacks stop at
					// the footer check above until the response removes it.
					showFooter();
					// false: later pages show only the footer, not the activity's full-screen
					// progress overlay.
					spotActivity.loadSpots(false);
				}
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes the adapter directly; the footer sits after all spot rows.
		Place spot = (Place)adapter.getItem(position);

		spotActivity.onSpotSelected(position, spot);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("data", savedPosition);
	}

	public void updateSpots(List<Place> spots, boolean renew) {
		// The footer is removed on every response, which lets the next end-of-list scroll request
		// another page.
		hideFooter();

		// renew is true for a first page, which replaces the list instead of appending.
		if (renew) {
			adapter.clear();
		}

		// ArrayAdapter.addAll exists only from API 11; older versions add items one by one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			adapter.addAll(spots);
		} else {
			for (Place spot : spots) {
				adapter.add(spot);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			savedPosition = savedInstanceState.getInt("data");
		}

		adapter = new ContentListAdapter(spotActivity, spotActivity.getImageLoader(), 2);
		// Inflated without a parent; it is attached and detached as a list footer.
		footerView = spotActivity.getLayoutInflater().inflate(R.layout.progressbar_listview_footer, null);
		listView = getListView();

		setupScrollListener();
		// The footer shows loading for the first page and is added before setListAdapter, because
		// older ListView versions accept footers only before an adapter is set.
		showFooter();

		setListAdapter(adapter);
	}

	private void showFooter() {
		synchronized (footerView) {
			listView.addFooterView(footerView);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Every transition uses the same R.anim.no_animation resource, whatever transit, enter and
		// nextAnim are.
		Animation animation = AnimationUtils.loadAnimation(spotActivity, R.anim.no_animation);
		return animation;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stored here because onActivityCreated, the scroll listener and row clicks all use it.
		spotActivity = (SpotActivity) getActivity();
		return inflater.inflate(R.layout.fragment_content_list, container, false);
	}
}
