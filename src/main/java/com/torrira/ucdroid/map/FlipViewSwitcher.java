/*
 * Shows one of two views inside a container and flips between them in two rotation halves. flip
 * starts the outgoing half on the container; when it ends, the listener posts animateIn, which
 * swaps visibility and plays the incoming half. The current side lives only in the views'
 * visibility: index 1 means the front is visible and 2 the back, and each method that reads or
 * changes it locks on frontView.
 */
package com.torrira.ucdroid.map;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

public class FlipViewSwitcher  {
	private View container;
	private View frontView;
	private View backView;

	private final Animation.AnimationListener flipListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Posted rather than run inline, so the second half starts on a later pass of the
			// container's message queue instead of inside the end callback.
			container.post(new Runnable() {
				@Override
				public void run() {
					animateIn();
				}
			});
		}
	};

	public FlipViewSwitcher(View container, View frontView, View backView) {
		this(container, frontView, backView, 1);
	}

	/**
	 * Any initialView other than 1 starts on the back view.
	 */
	public FlipViewSwitcher(View container, View frontView, View backView, int initialView) {
		this.container = container;
		this.frontView = frontView;
		this.backView = backView;

		if (initialView == 1) {
			this.backView.setVisibility(View.GONE);
			this.frontView.setVisibility(View.VISIBLE);
			this.frontView.requestFocus();
		} else {
			this.frontView.setVisibility(View.GONE);
			this.backView.setVisibility(View.VISIBLE);
			this.backView.requestFocus();
		}
	}

	private void animateIn() {
		float centerX = container.getWidth() / 2f;
		float centerY = container.getHeight() / 2f;
		FlipAnimation rotation = new FlipAnimation(-90f, 0f, centerX, centerY, container.getWidth(), false);
		rotation.setDuration(300);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new DecelerateInterpolator());
		// Swapped before the incoming rotation starts, so the newly shown side is the one that
		// turns into view.
		toggleView();
		container.startAnimation(rotation);
	}

	private void animateOut() {
		float centerX = container.getWidth() / 2f;
		float centerY = container.getHeight() / 2f;
		// Only this half carries flipListener, so only its end triggers the next step;
		// setFillAfter keeps the turned pose until animateIn starts.
		FlipAnimation rotation = new FlipAnimation(0f, 90f, centerX, centerY, container.getWidth(), true);
		rotation.setDuration(300);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(flipListener);
		container.startAnimation(rotation);
	}

	public void toggleView() {
		synchronized (frontView) {
			if (frontView.getVisibility() == View.VISIBLE) {
				frontView.setVisibility(View.GONE);
				backView.setVisibility(View.VISIBLE);
				backView.requestFocus();
			} else {
				backView.setVisibility(View.GONE);
				frontView.setVisibility(View.VISIBLE);
				frontView.requestFocus();
			}
		}
	}

	/**
	 * Does nothing when the requested view is already visible or index is neither 1 nor 2, and
	 * runs no animation.
	 */
	public void showView(int index) {
		synchronized (frontView) {
			if (index == 1 && frontView.getVisibility() == View.GONE) {
				backView.setVisibility(View.GONE);
				frontView.setVisibility(View.VISIBLE);
				frontView.requestFocus();
			} else if (index == 2 && backView.getVisibility() == View.GONE) {
				frontView.setVisibility(View.GONE);
				backView.setVisibility(View.VISIBLE);
				backView.requestFocus();
			}
		}
	}

	public void flip() {
		animateOut();
	}

	public int getCurrentIndex() {
		synchronized (frontView) {
			return frontView.getVisibility() == View.VISIBLE ? 1 : 2;
		}
	}
}
