// Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (the SlidingMenu library, not served), written
// from its callers: a layout that holds a menu behind the activity's content (the menu comes first in the view
// tree), slides the content aside to show the menu (showMenu/showContent, drags as the touch mode allows, a tap
// on the uncovered content closes it), and tells its OnOpenedListener once the menu is fully open.
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout behind;
	private final FrameLayout above;
	private final Paint fadePaint = new Paint();
	private final int touchSlop;
	private final int marginWidth;
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private Drawable shadowDrawable;
	private int behindOffset;
	private float behindScrollScale = 0.33f;
	private float fadeDegree = 0.33f;
	private OnOpenedListener openedListener;
	private boolean menuShowing;
	private float offset;// how far the content is slid aside, 0 (closed) to the menu's width (open)
	private ValueAnimator animator;
	private float downX;
	private float downY;
	private float downOffset;
	private boolean dragging;
	private boolean tapToClose;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		behind.setVisibility(INVISIBLE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		marginWidth = (int) (32 * getResources().getDisplayMetrics().density);
		setWillNotDraw(false);
	}

	public void setMode(int mode) {
		if (mode != LEFT && mode != RIGHT) {
			throw new IllegalStateException("SlidingMenu mode must be LEFT or RIGHT");
		}
		this.mode = mode;
		requestLayout();
	}

	public void setTouchModeAbove(int touchMode) {
		if (touchMode != TOUCHMODE_MARGIN && touchMode != TOUCHMODE_FULLSCREEN && touchMode != TOUCHMODE_NONE) {
			throw new IllegalStateException("TouchMode must be set to either TOUCHMODE_FULLSCREEN or TOUCHMODE_MARGIN or TOUCHMODE_NONE.");
		}
		touchModeAbove = touchMode;
	}

	/** The shadow drawn along the content's edge while the menu shows; null draws none. */
	public void setShadowDrawable(Drawable drawable) {
		shadowDrawable = drawable;
		invalidate();
	}

	/** How much of the content stays in view while the menu is open. */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	/** How far the menu moves along with the content: 0 keeps it still, 1 moves it as far as the content. */
	public void setBehindScrollScale(float scale) {
		if (scale < 0 || scale > 1) throw new IllegalStateException("ScrollScale must be between 0 and 1");
		behindScrollScale = scale;
		applyOffset(offset);
	}

	/** How dark the menu is faded while the content still covers it: 0 no fade, 1 black. */
	public void setFadeDegree(float degree) {
		if (degree < 0 || degree > 1) throw new IllegalStateException("The BehindFadeDegree must be between 0.0f and 1.0f");
		fadeDegree = degree;
		invalidate();
	}

	/** Moves the activity's content (or its whole window) into this layout and puts the layout in its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		if (getParent() != null) throw new IllegalStateException("This SlidingMenu appears to already be attached");
		ViewGroup host;
		if (slideStyle == SLIDING_WINDOW) {
			host = (ViewGroup) activity.getWindow().getDecorView();
		} else if (slideStyle == SLIDING_CONTENT) {
			host = (ViewGroup) activity.findViewById(android.R.id.content);
		} else {
			throw new IllegalArgumentException("slideStyle must be either SLIDING_WINDOW or SLIDING_CONTENT");
		}
		while (host.getChildCount() > 0) {
			View child = host.getChildAt(0);
			host.removeViewAt(0);
			above.addView(child);
		}
		host.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Inflates the menu layout behind the content. */
	public void setMenu(int layoutResId) {
		View menu = LayoutInflater.from(getContext()).inflate(layoutResId, behind, false);
		behind.removeAllViews();
		behind.addView(menu);
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		openedListener = listener;
	}

	/** Sliding works once there is a menu to slide to and the layout is in a window's view tree. */
	public boolean isSlidingEnabled() {
		return behind.getChildCount() > 0 && getParent() != null;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showContent() {
		menuShowing = false;
		slideTo(0);
	}

	public void showMenu() {
		menuShowing = true;
		slideTo(menuWidth());
	}

	private int menuWidth() {
		return Math.max(0, getWidth() - behindOffset);
	}

	private void slideTo(final float target) {
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
		final boolean opening = menuShowing;
		if (getWidth() == 0 || offset == target) {
			// Not laid out yet (onLayout puts the content in place) or already there.
			applyOffset(target);
			if (opening && openedListener != null) openedListener.onOpened();
			return;
		}
		final ValueAnimator slide = ValueAnimator.ofFloat(offset, target);
		slide.setDuration((long) (250 * Math.min(1f, Math.abs(target - offset) / Math.max(1, menuWidth()))) + 50);
		slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				applyOffset((Float) animation.getAnimatedValue());
			}
		});
		slide.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (animator == slide) animator = null;
				if (cancelled) return;
				applyOffset(target);
				if (opening && openedListener != null) openedListener.onOpened();
			}
		});
		animator = slide;
		slide.start();
	}

	private void applyOffset(float newOffset) {
		int menuWidth = menuWidth();
		offset = Math.max(0, Math.min(newOffset, menuWidth));
		float direction = mode == LEFT ? 1f : -1f;
		above.setTranslationX(direction * offset);
		behind.setTranslationX(-direction * (menuWidth - offset) * behindScrollScale);
		behind.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		above.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		behind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - behindOffset), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		above.layout(0, 0, width, height);
		int menuLeft = mode == LEFT ? 0 : width - behind.getMeasuredWidth();
		behind.layout(menuLeft, 0, menuLeft + behind.getMeasuredWidth(), height);
		if (animator == null && !dragging) applyOffset(menuShowing ? menuWidth() : 0);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);
		if (child == behind && fadeDegree > 0 && behind.getVisibility() == VISIBLE && menuWidth() > 0) {
			fadePaint.setColor(0xff000000);
			fadePaint.setAlpha((int) (255 * fadeDegree * (1 - offset / menuWidth())));
			float x = behind.getLeft() + behind.getTranslationX();
			canvas.drawRect(x, 0, x + behind.getWidth(), getHeight(), fadePaint);
		}
		return more;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (shadowDrawable != null && offset > 0 && shadowDrawable.getIntrinsicWidth() > 0) {
			int width = shadowDrawable.getIntrinsicWidth();
			int edge = (int) (mode == LEFT ? above.getLeft() + above.getTranslationX() : above.getRight() + above.getTranslationX());
			if (mode == LEFT) shadowDrawable.setBounds(edge - width, 0, edge, getHeight());
			else shadowDrawable.setBounds(edge, 0, edge + width, getHeight());
			shadowDrawable.draw(canvas);
		}
	}

	/** True where a touch falls on the content still in view beside the open menu. */
	private boolean onUncoveredContent(float x) {
		return mode == LEFT ? x >= offset : x <= getWidth() - offset;
	}

	private boolean mayStartOpening(float x) {
		if (menuShowing || touchModeAbove == TOUCHMODE_NONE) return false;
		if (touchModeAbove == TOUCHMODE_FULLSCREEN) return true;
		return mode == LEFT ? x <= marginWidth : x >= getWidth() - marginWidth;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				downOffset = offset;
				dragging = false;
				tapToClose = menuShowing && onUncoveredContent(downX);
				return tapToClose;
			case MotionEvent.ACTION_MOVE:
				float dx = event.getX() - downX;
				float dy = event.getY() - downY;
				boolean opensMenu = mode == LEFT ? dx > 0 : dx < 0;
				if (mayStartOpening(downX) && opensMenu && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
					dragging = true;
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				downOffset = offset;
				dragging = false;
				tapToClose = menuShowing && onUncoveredContent(downX);
				return tapToClose || mayStartOpening(downX);
			case MotionEvent.ACTION_MOVE: {
				float dx = event.getX() - downX;
				if (!dragging && Math.abs(dx) > touchSlop) dragging = true;
				if (dragging) {
					if (animator != null) {
						animator.cancel();
						animator = null;
					}
					applyOffset(downOffset + (mode == LEFT ? dx : -dx));
				}
				return true;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					if (offset > menuWidth() / 2f) showMenu();
					else showContent();
				} else if (tapToClose) {
					showContent();
				}
				dragging = false;
				tapToClose = false;
				return true;
			default:
				return true;
		}
	}

	public interface OnOpenedListener {
		void onOpened();
	}
}
