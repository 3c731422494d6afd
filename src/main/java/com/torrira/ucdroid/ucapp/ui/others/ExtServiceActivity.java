/*
 * Handles requests from other apps and from NFC, ucode, timer and place actions by showing a page
 * in a single WebViewFragment and handing it pending items. handleIntent first processes any data
 * URI, either opening it elsewhere through UrlUtils and finishing or loading it in the fragment,
 * and then the intent action. showWebFragment and showWebContext create or reuse the fragment kept
 * in webFragment. Leaving the screen takes two back presses within four seconds.
 */
package com.torrira.ucdroid.ucapp.ui.others;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.slidemenu.SlidingMenuActivity;
import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.ui.noscreen.NfcUcodeReader;
import com.torrira.ucdroid.util.widget.PageEntry;

/**
 * 外部アプリや定型アクションからの要求を処理するためのActivity
 */
public class ExtServiceActivity extends SlidingMenuActivity {
	private static final SiteManager siteManager = SiteManager.getInstance();
	
	private SimpleTitlebarFragment titlebar;
    private Handler handler;
    private boolean backPressedOnce;
	/**
	 * The one page fragment; null until the first URL is shown, after which new URLs go through
	 * loadUrlIfChanged.
	 */
	private WebViewFragment webFragment = null;

	
	private void handleIntent(Intent data) {
		if (data == null) {
			return;
		}
		
		// The data URI is handled before the action, so an intent that carries both can load the
		// page and then deliver its pending item.
		if (data.getData() != null) {
			String url = data.getData().toString();
			
			if (UrlUtils.openUrl(ExtServiceActivity.this, url)) {
				finish();
				return;
			} else {
				if (webFragment != null) {
					// URLが変更された場合のみWebViewに反映する
					webFragment.loadUrlIfChanged(url);
				} else {
					showWebFragment(url);
				}
			}
		}
			
		String action = data.getAction();
		if (action != null) {
			if (UrlUtils.isNfcAction(action)) {
				Parcelable[] messages = data.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
				// a tag read with no page shown (started without a data URI) has no page to go to
				if (messages != null && webFragment != null) {
					// Each NDEF message in the extra is read as a ucode and handed to the fragment
					// with source "NFC", in array order.
					for (int i=0; i<messages.length; i++) {
						UCode ucode = NfcUcodeReader.readUcode((NdefMessage)messages[i]);
						webFragment.setPendingUcode(ucode, "NFC");
					}
				}
				
			} else if (action.equals("com.torrira.ucdroid.ucapp.action.KOKOSIL_WEBVIEW_UCODE")) {
				// showWebContext runs first because it creates webFragment when none exists, so
				// the pending call that follows always has a fragment.
				showWebContext(data);
				UCode ucode = data.getParcelableExtra("UCODE");
				String source = data.getStringExtra("TYPE");
				webFragment.setPendingUcode(ucode, source);
				
			} else if (action.equals("com.torrira.ucdroid.ucapp.action.KOKOSIL_WEBVIEW_TIMER")) {
				showWebContext(data);
				String timerId = data.getStringExtra("ALARM_ID");
				webFragment.setPendingTimer(timerId);
				
			} else if (action.equals("com.torrira.ucdroid.ucapp.action.KOKOSIL_WEBVIEW_PLACE")) {
				showWebContext(data);
				String placeId = data.getStringExtra("PLACE_ID");
				boolean enter = data.getBooleanExtra("ENTER", false);
				webFragment.setPendingPlace(placeId, enter);
			}
		}
	}

	private void initTitlebar() {
		FragmentManager fm = getSupportFragmentManager();
		titlebar = (SimpleTitlebarFragment) fm.findFragmentById(R.id.fragment_titlebar_browser);
		attachMenuFragment().commit(); 
	}

	private void showWebFragment(String url) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The current fragment is detached before the tagged one is looked up.
		if (webFragment != null) {
			ft.detach(webFragment);
		}
		
		Fragment frag = fm.findFragmentByTag("ExtServiceActivity");
		// Only a newly created fragment receives the url and the site label as arguments; an
		// existing fragment with this tag is reattached as it is and keeps its own arguments.
		if (frag == null) {
			Bundle args = new Bundle();
			args.putString("url", url);
			args.putString("site", siteManager.getCurrentSiteLabel());
			frag = Fragment.instantiate(this, WebViewFragment.class.getName(), args);
			ft.add(R.id.container_webview, frag, "ExtServiceActivity");
		} else {
			ft.attach(frag);
		}
		webFragment = (WebViewFragment) frag;
		ft.commit();
	}
	
    private void showWebContext(Intent data) {
		PageEntry pageEntry = data.getParcelableExtra("WEB_CONTEXT");
		// The entry is (site label, page URL), as NotificationDispatcher reads it: the title is the page.
		String url = pageEntry.getTitle();
		
		if (webFragment != null) {
			// URLが変更された場合のみWebViewに反映する
			webFragment.loadUrlIfChanged(url);
		} else {
			showWebFragment(url);
		}
	}
    
	@Override
	protected String getPageName() {
		return "ExtServiceActivity";
	}
	
    @Override
    protected void onSiteLoginChanged(boolean isLogin) {
    	webFragment.pushUserInfoAndNotify(siteManager.getCurrentSite(), isLogin);
    }

	@Override
	protected void onPushChanged(boolean value) {
    	webFragment.pushUserInfo(siteManager.getCurrentSite());
    }

    @Override
    protected void onMenuStateChanged(int state) {
		titlebar.setTitleColor(state);
    }
    
    public void setTitle(String title) {
    	titlebar.setTitle(title);
    }
    
    @Override
    public void onBackPressed() {
    	if (closeMenu()) {
   			return;
    	}

    	// The first press only opens a four-second window and shows a toast. A second press inside
    	// that window cancels the pending reset and leaves the screen. After 4000 ms the flag is
    	// cleared, and the next press starts over.
    	if (! backPressedOnce) {
    		backPressedOnce = true;
       		handler.postDelayed(new Runnable() {
        		@Override
        		public void run() {
        			backPressedOnce = false;
        		}
       		}, 4000);

    		Toast.makeText(ExtServiceActivity.this, getString(R.string.extweb_back_key_message), 
    				Toast.LENGTH_LONG).show();
    	} else {
    		handler.removeCallbacksAndMessages(null);
    		super.onBackPressed();
    	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	initSlidingMenu(R.layout.activity_browser, SlidingMenu.TOUCHMODE_NONE);

    	// Created here because onBackPressed posts the four-second reset to it.
    	handler =  new Handler();
		backPressedOnce = false;
		initTitlebar();
		handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    	handleIntent(intent);
    }
}
