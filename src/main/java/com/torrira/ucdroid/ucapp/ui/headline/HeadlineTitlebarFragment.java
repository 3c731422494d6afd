/*
 * Drives a title bar whose views are found in the hosting HeadlineActivity's layout rather than in
 * this fragment's own inflated view. onActivityCreated sets the title from the current site, looks
 * up the balloon, count and history-arrow views, and routes the menu and notice buttons to the
 * activity's toggle methods. The public setters use those looked-up views, so they work only after
 * onActivityCreated has run.
 */
package com.torrira.ucdroid.ucapp.ui.headline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.ucapp.controller.SiteManager;

public class HeadlineTitlebarFragment extends Fragment {
	private static final SiteManager controller = SiteManager.getInstance();
	/**
	 * Only saved to and restored from the instance state under the key "data".
	 */
	private int savedPosition;
	private TextView titleView;
	private ImageView historyArrow;
	private FrameLayout balloonContainer;
	private FrameLayout countContainer;
	private TextView noticeCountView;
	private HeadlineActivity activity;

	/**
	 * Reads the arrow found in onActivityCreated; before that runs, the field is null.
	 */
	public int getHistoryArrowVisibility() {
		return historyArrow.getVisibility();
	}

	public void setHistoryArrowVisibility(int visibility) {
		historyArrow.setVisibility(visibility);
	}

	public void setTitleColor(int color) {
		titleView.setTextColor(color);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("data", savedPosition);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			// the fragment is being created with saved state, restore it
			savedPosition = savedInstanceState.getInt("data");
		}
		// The lookups go through the activity, so these ids must already be in its view hierarchy
		// when onActivityCreated runs.
		titleView = (TextView) activity.findViewById(R.id.textview_title);
		titleView.setText(controller.getCurrentSite().getTitle());

		balloonContainer = (FrameLayout) activity
				.findViewById(R.id.container_balloon);
		countContainer = (FrameLayout) activity
				.findViewById(R.id.container_count);
		noticeCountView = (TextView) activity
				.findViewById(R.id.textview_notice_count);
		historyArrow = (ImageView) activity
				.findViewById(R.id.imageview_history_arrow);

		activity.findViewById(R.id.imagebutton_menu).setOnClickListener(
				clickListener);
		activity.findViewById(R.id.imagebutton_notice).setOnClickListener(
				clickListener);
	}

	/**
	 * One listener serves both buttons; any other view id throws IllegalStateException.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.imagebutton_menu:
				activity.toggleMenu();
				break;
			case R.id.imagebutton_notice:
				activity.toggleHistoryList();
				break;
			default:
				throw new IllegalStateException("undefined view id.");
			}
		}
	};

	/**
	 * A negative count hides the balloon, zero shows it without a number, and a positive count shows the
	 * number, e.g. 3 shows "3".
	 */
	public void setNoticeCount(int count) {
		if (count < 0) {
			// A negative count hides only the outer balloon; countContainer keeps its last
			// visibility but is hidden inside it.
			this.balloonContainer.setVisibility(View.GONE);
		} else if (count == 0) {
			this.balloonContainer.setVisibility(View.VISIBLE);
			countContainer.setVisibility(View.GONE);
		} else {
			this.balloonContainer.setVisibility(View.VISIBLE);
			countContainer.setVisibility(View.VISIBLE);
			noticeCountView.setText(String.valueOf(count));
		}
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter,
			int nextAnim) {
		// Every transition of this fragment, entering or leaving, uses the no_animation resource.
		return AnimationUtils.loadAnimation(activity, R.anim.no_animation);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Captured here, before onActivityCreated uses it for its lookups.
		activity = (HeadlineActivity) getActivity();
		return inflater.inflate(R.layout.fragment_titlebar_headline, container,
				false);
	}
}
