/*
 * Hosts one WebView page inside a sliding-menu screen and opens the URL carried by each incoming
 * intent. loadWebView sorts the intents: a file-chooser result goes to deliverFileChooserResult, a
 * URL that UrlUtils opens elsewhere finishes the activity, and any other URL goes to openPage.
 * openPage builds a fresh WebView and attaches the shared page, chrome, error and Google Fit
 * callbacks to it. The error prompt and the Google Fit prompt share one dialog field, so only one
 * of them shows at a time. Login, push and lifecycle events are forwarded to the current WebView
 * once one exists.
 */
package com.torrira.ucdroid.ucapp.ui.others;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentManager;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.slidemenu.SlidingMenuActivity;
import com.torrira.ucdroid.map.AppDialogFragment;
import com.torrira.ucdroid.ucapp.controller.KokosilBaseService;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.ui.noscreen.BrowserFileChooserActivity;
import com.torrira.ucdroid.ucapp.ui.noscreen.DialogActivity;
import com.torrira.ucdroid.ucapp.ui.noscreen.StartupActivity;
import com.torrira.ucdroid.util.widget.DialogWebChromeClient;
import com.torrira.ucdroid.util.widget.KokosilBaseWebView;
import com.torrira.ucdroid.util.widget.ProgressWebViewClient;
import com.torrira.ucdroid.util.widget.UcdroidWebView;

import java.util.HashMap;
import java.util.Map;

public class BrowserActivity extends SlidingMenuActivity {
	private static final SiteManager siteManager = SiteManager.getInstance();
 	private UcdroidWebView wv;
	private FrameLayout container;
	private SimpleTitlebarFragment titlebar;
    /**
     * Holds the hash part cut off by decomposeHashtag until the next page finishes loading, when
     * it is passed once to the page's init().
     */
    private String scriptString = null;
    private ValueCallback<Uri> filePathCallback;
    /**
     * Pending file-chooser callback from the WebView; set in onShowFileChooser and cleared after
     * one result is delivered.
     */
    private ValueCallback<Uri[]> filePathCallbackLollipop;
    
    // Dialog
    private AppDialogFragment dialog = null;

    private final ProgressWebViewClient wvClient = new ProgressWebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return UrlUtils.openUrl(BrowserActivity.this, url);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (scriptString != null) {
                // Backslashes are escaped before quotes so the quote escapes are not doubled; for
                // example a"b\c becomes a\"b\\c, which stays one JavaScript string literal.
                String arg = scriptString.replace("\\", "\\\\").replace("\"", "\\\"");
                String s = "javascript:init(\"" + arg + "\")" ;
                view.loadUrl(s);
                // Cleared so init() runs only once; later page loads in the same WebView skip it.
                scriptString = null;
            }
        }
	};

    private final DialogWebChromeClient wvChromeClient = new DialogWebChromeClient() {
		@Override
		public boolean onShowFileChooser(WebView webView,
				ValueCallback<Uri[]> filePathCallback,
				WebChromeClient.FileChooserParams fileChooserParams) {
			// A request still waiting is answered with null, as a cancel, before it is replaced,
			// so the WebView is not left holding an unanswered chooser.
			if (filePathCallbackLollipop != null) {
				filePathCallbackLollipop.onReceiveValue(null);
			}
			filePathCallbackLollipop = filePathCallback;
			
			// BrowserFileChooserActivity picks the file and hands it back with IS_CHOSE_FILE
			Intent intent = new Intent(BrowserActivity.this, BrowserFileChooserActivity.class);
			intent.putExtra("MIME_TYPE", "image/*");
			startActivity(intent);
			// Returning true means this activity now owns the callback and must answer it later
			// through deliverFileChooserResult.
			return true;
		}
		
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The third argument, false, keeps the grant from being remembered, so each new prompt
            // comes back here and is granted again.
            callback.invoke(origin, true, false);// 位置情報の取得をデフォルトで許可する。
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            String s = getLocalizedString(title, siteManager.getCurrentSite().getLang());
            titlebar.setTitle(s);
        }
	};
	
    /**
     * Google Fit events from the WebView: an auth request opens the login prompt, and a connection
     * failure shows the exception text in the error dialog.
     */
    private final KokosilBaseWebView.GoogleFitCallback fitCallback = new KokosilBaseWebView.GoogleFitCallback() {
		@Override
		public void onAuthRequired() {
			showGoogleFitDialog();
		}
		@Override
		public void onConnectionFailed(Exception e) {
			showErrorDialog(e.toString());
		}
    };

	/** dismiss dialog when fragment exists. */
	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	/**
	 * URLを開きます。既にWebViewが画面上に存在する場合はそれを破棄します。
	 * @param url URL
	 * @param clearCache キャッシュを消すどうかを指定する
	 */
    private void openPage(String url, boolean clearCache) {
    	// Only one WebView exists at a time: the old one is destroyed and detached before a
    	// replacement is built.
    	if (container.getChildCount() > 0) {
    		wv.destroy();
			container.removeAllViews();
    	}

		wv = new UcdroidWebView(this);
		if (clearCache) {
			wv.clearCache(true);
		}

        wv.getSettings().setSupportZoom(true);
        wv.getSettings().setDisplayZoomControls(false);
        wv.getSettings().setGeolocationEnabled(true);
        
        // The clients and listeners are attached before loadUrl, so the first load already reports
        // progress and errors and can run the pending init() call.
        wv.setWebViewClientWithBar(wvClient, (ProgressBar) findViewById(R.id.progressbar));
        wv.setWebChromeClient(wvChromeClient);
		wv.setOnReceivedErrorListener(new UcdroidWebView.OnReceivedErrorListener() {
            @Override
            public boolean onReceivedError(int errorCode, String description, String failingUrl) {
            	// Only a connection failure is handled here; returning false for any other code
            	// marks it as not handled by this listener.
            	if (errorCode == WebViewClient.ERROR_CONNECT) {
            		// 接続できないときは, オフラインエラーを発動する。
            		Intent intent = new Intent(BrowserActivity.this, DialogActivity.class);
            		intent.putExtra("DIALOG_KIND", 2);
            		startActivity(intent);
            		return true;
            	}
            	return false;
            }
        });

		wv.setGoogleFitInitialCallback(fitCallback);
		
		// On the API levels where decomposeHashtag acts, the hash is stripped and scriptString set
		// before loading, so onPageFinished can hand it to init().
		url = decomposeHashtag(url);
		SiteInfo site = siteManager.getCurrentSite();
		Map<String, String> map = new HashMap<String, String>();
		// Requests carry the current site's language as Accept-Language, and loadSite hands the
		// site to the view before the URL is loaded.
		map.put("Accept-Language", site.getLang());
		wv.loadSite(site.getSiteLabel(), site);
		wv.loadUrl(url, map);

		container.addView(wv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    
	/**
	 * Intentで受け取ったURLを開きます。
	 * @param intent 受け取ったIntent
	 */
    private void loadWebView(Intent intent) {
		// Without an intent there is nothing to show, so the activity closes.
		if (intent == null) {
			finish();
			return;
		}
		Bundle extras = intent.getExtras();
		Uri uri = intent.getData();
        // File-chooser results arrive as new intents flagged IS_CHOSE_FILE. They are checked
        // before the null-URI test because they only answer the pending callback and must not
        // replace the page.
        if (extras != null && extras.getBoolean("IS_CHOSE_FILE")) {
        	deliverFileChooserResult(uri);
        	return;
        }
        if (uri == null) {
        	finish();
        	return;
        }
		
		// 外部で処理されたURLの場合は終了する。
		if (UrlUtils.openUrl(this, uri.toString())) {
			finish();
		} else {
			// CLEAR_CACHE stays false when there are no extras or the key is absent.
			boolean clearCache = false;
			if (extras != null) {
				clearCache = extras.getBoolean("CLEAR_CACHE");
			}
			openPage(uri.toString(), clearCache);
		}
    }
    
	 private void initTitlebar() {
		 FragmentManager fm = getSupportFragmentManager();
		 // The title bar is a fragment declared in the layout, so it can be found only after
		 // initSlidingMenu has set the content view.
		 titlebar = (SimpleTitlebarFragment) fm.findFragmentById(R.id.fragment_titlebar_browser);
		 attachMenuFragment().commit(); 
	 }
	 
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	        super.onActivityResult(requestCode, resultCode, intent);
	        // Request code 1 answers the pending file chooser, with null for a cancelled pick.
	        // Request code 100 connects Google Fit on RESULT_OK; any other result shows the error
	        // dialog, which closes the activity.
	        if (requestCode == 1) {
	        	deliverFileChooserResult(resultCode == RESULT_OK ? intent.getData() : null);
	        	return;
	        }
	        if (requestCode == 100) {
	            if (resultCode == RESULT_OK) {
	            	wv.connectFitAndDrain();
	            	
	            } else {
	            	showErrorDialog("resultCode = " + resultCode);
	            }
	        }
	    }
    
    private void deliverFileChooserResult(Uri result) {
		// Picks the callback by API level: the single-Uri callback before Lollipop, the array
		// callback from Lollipop on. Each callback is answered at most once and then cleared; with
		// no pending callback the result is dropped.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
    		if (filePathCallback == null) {
    			return;
    		}
    		filePathCallback.onReceiveValue(result);
    		filePathCallback = null;
    		
    	} else {
    		if (filePathCallbackLollipop == null) {
    			return;
    		}
    		// A chosen Uri is wrapped in a one-element array; null stays null, which the WebView
    		// treats as a cancelled pick.
    		filePathCallbackLollipop.onReceiveValue(result != null ? new Uri[] {result} : null);
    		filePathCallbackLollipop = null;
    	}
    }

    /**
     * 外部アプリから来たURLのハッシュ部分を切り離す。
     * @param url 元のURL
     * @return ハッシュ部分を除いたURL
     */
    private String decomposeHashtag(String url) {
    	int current = Build.VERSION.SDK_INT;
    	// Only API levels from Honeycomb up to, but not including, Jelly Bean split off the hash;
    	// on all others the URL loads unchanged.
    	if (!(Build.VERSION_CODES.HONEYCOMB <= current && current < Build.VERSION_CODES.JELLY_BEAN)) {
    		return url;
    	}
    	if (!url.contains("#")) {
    		return url;
    	}

    	// ハッシュ部分はページ読み込み後に init() へ渡す。
        String[] splitString = url.split("#", -1);
        url = splitString[0];
        scriptString = splitString[1];

        return url;
    }
    
    private void showErrorDialog(String text) {
        // The shared dialog field allows one dialog at a time; a request made while one is showing
        // is ignored.
        if (dialog != null) {
        	return;
        }
        dialog = AppDialogFragment.newInstance();
        dialog.setThemeResId(R.style.Theme_AppCompat_Light_Dialog);
        dialog.setIconResId(R.drawable.ic_launcher);
        dialog.setTitleText("Error");
        dialog.setMessageText(text);
        dialog.setPositiveButtonText(getString(R.string.ub_about_decline));
        // Either button dismisses the dialog and closes the activity, so an error always ends this
        // screen.
        dialog.setActionListener(new AppDialogFragment.DialogActionListener() {
			@Override
			public void onPositiveClick() {
				dismissDialog();
				finish();
			}
			@Override
			public void onNegativeClick() {
				dismissDialog();
				finish();
			}
		});
        dialog.show(getSupportFragmentManager(), "dialog");
    }
    
    private void showGoogleFitDialog() {
        if (dialog != null) {
        	return;
        }
        dialog = AppDialogFragment.newInstance();
        dialog.setThemeResId(R.style.Theme_AppCompat_Light_Dialog);
        dialog.setIconResId(R.drawable.ic_launcher);
        dialog.setTitleText(getString(R.string.grant_permission_title));
        StringBuilder sb = new StringBuilder();
        sb.append("本機能では Google Fit経由であなたの歩数データなどを利用します。\n");
        sb.append("Google Fitを利用するために、Googleにログインしてください。");
        dialog.setMessageText(sb.toString());
        dialog.setPositiveButtonText("Googleにログイン");
        dialog.setNegativeButtonText("拒否する（この機能を終了する）");
        // The dialog can't be cancelled, so the user must choose: logging in starts the Fit
        // permission request through the WebView, and declining closes the activity.
        dialog.setCancelable(false);
        dialog.setActionListener(new AppDialogFragment.DialogActionListener() {
			@Override
			public void onPositiveClick() {
				dismissDialog();
				wv.requestFitPermission(BrowserActivity.this);
			}
			@Override
			public void onNegativeClick() {
				dismissDialog();
				finish();
			}
		});
        dialog.show(getSupportFragmentManager(), "dialog");
    }

	@Override
	protected String getPageName() {
		return "BrowserActivity";
	}
	
    @Override
    protected void onSiteLoginChanged(boolean isLogin) {
    	// wv stays null until the first page opens, so login changes before then are ignored;
    	// afterwards the WebView gets the current site's user info along with the new login state.
    	if (wv != null) {
    		wv.pushUserInfoAndNotify(siteManager.getCurrentSite(), isLogin);
    	}
    }
    
	@Override
	protected void onPushChanged(boolean value) {
		if (wv != null) {
			// Same null guard as for login changes; only the current site's user info is pushed,
			// with no login flag.
			wv.pushUserInfo(siteManager.getCurrentSite());
		}
	}
	
	@Override
	protected void onMenuStateChanged(int state) {
		titlebar.setTitleColor(state);
	}
    
    @Override
    public void onBackPressed() {
    	// An open sliding menu takes the back press first; the activity goes back only when the
    	// menu is closed.
    	if (closeMenu()) {
   			return;
    	}
       	super.onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// If the service is not enabled, StartupActivity is launched with this class name under
		// DISPATCH_CLASS_NAME and the original data URI, and this instance ends before any layout
		// is built.
		if (!KokosilBaseService.isServiceEnabled(this)) {
			Intent intent = new Intent(this, StartupActivity.class);
			intent.putExtra("DISPATCH_CLASS_NAME", BrowserActivity.class.toString());
			intent.setData(getIntent().getData());
			startActivity(intent);
			finish();
			return;
		}
        
        // The layout must come first: initTitlebar and the container lookup need the views it
        // inflates, and loadWebView needs container.
        initSlidingMenu(R.layout.activity_browser, SlidingMenu.TOUCHMODE_NONE);
        initTitlebar();
        container = (FrameLayout) findViewById(R.id.container_webview);
        loadWebView(getIntent());
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (wv != null) {
        	// wv is null if no page was ever opened.
        	wv.reset();
        }
    }
    
    @Override
    public void onNewIntent(Intent intent) {
       	super.onNewIntent(intent);
    	// A new intent either delivers a file-chooser result or replaces the current page.
    	loadWebView(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    	if (wv != null) {
    		// The WebView is paused and resumed along with the activity once it exists.
    		wv.onPause();
    	}
    }

    @Override
    public void onResume() {
    	super.onResume();
    	if (wv != null) {
    		wv.onResume();
    	}
    }
}
