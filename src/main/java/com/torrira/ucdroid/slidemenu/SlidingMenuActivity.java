/*
 * Base activity that attaches a left sliding menu to its content and reacts to site broadcasts. A
 * subclass calls initSlidingMenu once with its layout. That call sets the content view, builds the
 * menu and registers one receiver for six actions. attachMenuFragment returns an uncommitted
 * transaction that puts the menu fragment into the menu layout, and toggleMenu needs that fragment
 * to exist. Login and push broadcasts are forwarded to the abstract hooks, the menu is closed on
 * pause, and the receiver is unregistered on destroy only if it was registered.
 */
package com.torrira.ucdroid.slidemenu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.map.OfflineAwareActivity;
import com.torrira.ucdroid.util.widget.KokosilBaseWebView;

public abstract class SlidingMenuActivity extends OfflineAwareActivity {
	private SlidingMenu slidingMenu;
	private SlidemenuFragment menuFragment;
	private TextView selectTip;
	/**
	 * Guards onDestroy, so an activity whose initSlidingMenu never ran does not unregister a
	 * receiver it never registered.
	 */
	private boolean receiverRegistered = false;

	private final BroadcastReceiver siteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A site change or a shutdown stops playback through the static stopMediaPlayer and
			// then finishes this activity. The other four actions only pass a flag to the subclass
			// hooks.
			if (action.equals("com.torrira.ucdroid.ucapp.action.KOKOSIL_SITE_CHANGE") 
					|| action.equals("com.torrira.ucdroid.ucapp.action.KOKOSIL_SHUTDOWN")) {
				KokosilBaseWebView.stopMediaPlayer();
				finish();
			} else if (action.equals("com.torrira.ucdroid.ucapp.action.KOKOSIL_SITE_LOGIN")) {
				onSiteLoginChanged(true);
			} else if (action.equals("com.torrira.ucdroid.ucapp.action.KOKOSIL_SITE_LOGOUT")) {
				onSiteLoginChanged(false);
			} else if (action.equals("com.torrira.ucdroid.ucapp.action.KOKOSIL_SITE_PUSHON")) {
				onPushChanged(true);
			} else if (action.equals("com.torrira.ucdroid.ucapp.action.KOKOSIL_SITE_PUSHOFF")) {
				onPushChanged(false);
			}
		}
	};

	/**
	 * The behind offset equals the title bar menu button width, so that much of the content stays
	 * visible while the menu is open. A zero scroll scale and fade degree keep the menu still and
	 * unfaded during the slide.
	 */
	private SlidingMenu createSlidingMenu(int touchModeAbove) {
		SlidingMenu menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);

		menu.setTouchModeAbove(touchModeAbove);

		// disable the shadow of SlideMenu.
		menu.setShadowDrawable(null);
		
		menu.setBehindOffsetRes(R.dimen.titlebar_menu_btn_width);
		menu.setBehindScrollScale(0.0f);
		menu.setFadeDegree(0.0f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		// The placeholder layout holds R.id.container_slidemenu_temp, whose contents
		// attachMenuFragment replaces with the real menu fragment.
		menu.setMenu(R.layout.fragment_slidemenu_temp);

		menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			@Override
			public void onOpened() {
				// selectTip is null only before the first opening, so the tip fades in once per
				// activity instance and hides after 3000 ms. Later openings skip this block
				// because the field stays set.
				if (selectTip == null) {
					final Animation tipIn = AnimationUtils.loadAnimation(SlidingMenuActivity.this, R.anim.select_tip_in);
					selectTip = (TextView) findViewById(R.id.textview_select_tip);
					selectTip.startAnimation(tipIn);
					selectTip.setVisibility(View.VISIBLE);

					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Animation tipOut = AnimationUtils.loadAnimation(SlidingMenuActivity.this, R.anim.select_tip_out);
							selectTip.startAnimation(tipOut);
							selectTip.setVisibility(View.GONE);
						}
					}, 3000);
				}
			}
		});

		return menu;
	}

	protected FragmentTransaction attachMenuFragment() {
		FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
		menuFragment = SlidemenuFragment.newInstance();
		// Because this is replace rather than add, a second call swaps out the earlier menu
		// fragment. The caller must commit the returned transaction.
		fTransaction.replace(R.id.container_slidemenu_temp, menuFragment);
		return fTransaction;
	}

	/**
	 * Returns true only when sliding is enabled and a showing menu is now being hidden. Otherwise
	 * it does nothing and returns false.
	 */
	public final boolean closeMenu() {
		if (!slidingMenu.isSlidingEnabled()) {
			return false;
		}
		
		if (slidingMenu.isMenuShowing()) {
			slidingMenu.showContent();
			return true;
		}
		return false;
	}

	protected abstract void onSiteLoginChanged(boolean login);
	protected abstract void onPushChanged(boolean on);
	
	public final void initSlidingMenu(int layoutResID, int touchModeAbove) {
		setContentView(layoutResID);
		slidingMenu = createSlidingMenu(touchModeAbove);
		
		registerReceiver(siteReceiver, new IntentFilter("com.torrira.ucdroid.ucapp.action.KOKOSIL_SITE_CHANGE"));
		registerReceiver(siteReceiver, new IntentFilter("com.torrira.ucdroid.ucapp.action.KOKOSIL_SHUTDOWN"));
		registerReceiver(siteReceiver, new IntentFilter("com.torrira.ucdroid.ucapp.action.KOKOSIL_SITE_LOGIN"));
		registerReceiver(siteReceiver, new IntentFilter("com.torrira.ucdroid.ucapp.action.KOKOSIL_SITE_LOGOUT"));
		registerReceiver(siteReceiver, new IntentFilter("com.torrira.ucdroid.ucapp.action.KOKOSIL_SITE_PUSHON"));
		registerReceiver(siteReceiver, new IntentFilter("com.torrira.ucdroid.ucapp.action.KOKOSIL_SITE_PUSHOFF"));
		receiverRegistered = true;
	}
	
	protected abstract void onMenuStateChanged(int state);


	/**
	 * Despite its name, this method only opens the menu: if the menu is already showing, it
	 * returns false and leaves it open. Each opening refreshes the menu fragment's login buttons,
	 * so attachMenuFragment must have run first.
	 */
	public final boolean toggleMenu() {
		if (!slidingMenu.isSlidingEnabled()) {
			return false;
		}
		
		if (!slidingMenu.isMenuShowing()) {
			slidingMenu.showMenu();
			menuFragment.updateLoginButtons();
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiverRegistered) {
			unregisterReceiver(siteReceiver);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closing here means the activity comes back to the content rather than the open menu.
		closeMenu();
	}
}
