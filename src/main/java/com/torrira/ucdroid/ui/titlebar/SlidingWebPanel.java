/*
 * Resizes an upper and a lower panel view in the activity against each other, over a map.
 * setPanelState measures the container on its first call, then animates both panel heights. When
 * the lower animation ends, one listener finishes the visibility changes for the new state and
 * reports it through PanelCallback. A view in front of the map forwards touches to the map, except
 * when collapsed, where a click on it reopens the panel. loadPage replaces the single web view in
 * the web container and loads a URL with the current site's headers. Its client hands some tapped
 * links to BrowserActivity.
 */
package com.torrira.ucdroid.ui.titlebar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.ui.others.BrowserActivity;
import com.torrira.ucdroid.util.widget.DialogWebChromeClient;
import com.torrira.ucdroid.util.widget.ProgressWebViewClient;
import com.torrira.ucdroid.util.widget.UcdroidWebView;

import org.json.JSONObject;

import java.util.Map;

public class SlidingWebPanel {
	public interface PanelCallback {
		void onPanelStateChanged(int panelState);
		boolean hasContent();
		boolean shouldOpenUrl(String url);
	}

	/**
	 * These codes are the only values setPanelState accepts. panelState starts at -1, which marks
	 * that no state has been set and the sizes are still unmeasured.
	 */
	private static final int PANEL_OPENED = 1;
	private static final int PANEL_COLLAPSED = 2;
	private static final int PANEL_CLOSED = 3;

	private static final SiteManager appController = SiteManager.getInstance();
	private FragmentActivity activity;
	private PanelCallback panelCallback;
	private View container;
	private View upperPanel;
	private View lowerPanel;
	private View mapFront;
	private Gallery gallery;
	private FrameLayout webContainer;
	private int panelState = -1;
	/**
	 * All three heights are in pixels. For a 1000 px container where dpToPx gives 252, peekHeight
	 * is 252 and mapOffset is 748.
	 */
	private int fullHeight = 0;
	private int mapOffset = 0;
	private int peekHeight = 0;
	private UcdroidWebView webView;
	private String pendingAnchor = null;

	/**
	 * Moves a view's layout height linearly from its height at construction to the target. The
	 * start is captured when the object is created, not when the animation starts.
	 */
	private static class HeightAnimation extends Animation {
		private View view;
		private int startHeight;
		private int endHeight;
		
		public HeightAnimation(View view, int toHeight) {
			this.view = view;
			this.startHeight = view.getHeight();
			this.endHeight = toHeight;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation transformation) {
			// With a start of 0, an end of 748 and an interpolated time of 0.5, the height becomes
			// 374.
			int newHeight = (int) (startHeight + (endHeight - startHeight) * interpolatedTime);
            view.getLayoutParams().height = newHeight;
            view.requestLayout();
		}
		
		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			// Replaces the reported parent width with the parent view's measured width and passes
			// the other sizes unchanged.
			super.initialize(width, height, ((View) view.getParent()).getWidth(), parentHeight);
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}
	
	private final ProgressWebViewClient pageListener = new ProgressWebViewClient() {
	    @Override
	    public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

	    	// The anchor is quoted as a JSON string, so quotes or backslashes in it stay inside
	    	// the script argument. It is cleared so that a later page load does not repeat it.
	    	if (pendingAnchor != null) {
	    		view.loadUrl("javascript:init(" + JSONObject.quote(pendingAnchor) + ")");
	    		pendingAnchor = null;
	    	}
	    	//1. disable go back
	    	view.clearHistory();
	    }
	    
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			WebView.HitTestResult result = webView.getHitTestResult();

			//1. 透過超連結開啟 web view
			if (result == null)
				return false;
			
			// When the last touch hit nothing of a known type, the load is not treated as a tapped
			// link, and the web view loads it in place.
			if (result.getType() <= WebView.HitTestResult.UNKNOWN_TYPE)
				return false;
			
			if (UrlUtils.openUrl(activity, url))
				return true;

			//2. don't carry on processing the event.
			Uri uri = Uri.parse(url);
			// Only hosts that isKokosilHost accepts, and that the callback does not veto, open in
			// BrowserActivity. Returning true stops the panel's own web view from loading the URL,
			// while false lets it load the URL in place.
			boolean carryOn = UrlUtils.isKokosilHost(url, uri.getAuthority());
			
			if (carryOn && panelCallback != null) {
				carryOn = panelCallback.shouldOpenUrl(url);
			}
			if (carryOn) {
				Intent intent = new Intent(activity, BrowserActivity.class);
				intent.setData(uri);
				activity.startActivity(intent);
			}
			return carryOn;
		}
	};
	
	private final DialogWebChromeClient chromeClient = new DialogWebChromeClient() {
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			 // A new window gets a fresh WebView, sent back through the transport message, only
			 // when the last hit test carries extra data. Otherwise it returns false and no window
			 // is made. The new view is not added to any layout here.
			 WebView newWebView = new WebView(view.getContext());
			 WebView.HitTestResult result = view.getHitTestResult();
			 if (result != null && result.getExtra() != null) {
				 WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				 transport.setWebView(newWebView);
				 resultMsg.sendToTarget();
				 return true;
			 }
			 return false;
		}
	};

	private Animation.AnimationListener transitionListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// panelState already holds the target state here, because setPanelState assigns it
			// before starting the animations. When closed, the upper panel is hidden only after it
			// reaches zero height. When opened, the web container is hidden and one back stack
			// entry is popped if any exists.
			switch (panelState) {
			case PANEL_CLOSED:
				upperPanel.setVisibility(View.GONE);
				break;
			case PANEL_OPENED:
				gallery.setVisibility(View.VISIBLE);
				webContainer.setVisibility(View.GONE);
				
				FragmentManager fm = activity.getSupportFragmentManager();
				if (fm.getBackStackEntryCount() > 0) {
					fm.popBackStack();
				}
				break;
			case PANEL_COLLAPSED:
				break;
			}
			
			if (panelCallback != null) {
				panelCallback.onPanelStateChanged(panelState);
			}
		}
	};
	
	public SlidingWebPanel(FragmentActivity activity, View container, final View mapView, PanelCallback callback) {
		this.activity = activity;
		this.container = container;

		upperPanel = this.activity.findViewById(R.id.upper);
		
		lowerPanel = this.activity.findViewById(R.id.lower);
		// The lower panel starts at zero height, so it is hidden until the first setPanelState
		// call.
		lowerPanel.getLayoutParams().height = 0;
		
		//轉接 touch event 給 map
		mapFront = this.activity.findViewById(R.id.map_front);
		mapFront.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false while collapsed lets the touch fall through to the click
				// listener, which reopens the panel. In every other state, each event goes to the
				// map and is consumed, so no click fires.
				if (panelState == PANEL_COLLAPSED)
					return false;
				
				mapView.dispatchTouchEvent(event);
				return true;
			}
		});
		mapFront.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (panelState == PANEL_COLLAPSED) {
					setPanelState(PANEL_OPENED);
				}
			}
		});
		
		gallery = (Gallery) this.activity.findViewById(R.id.gallery);
		
		webContainer = (FrameLayout) this.activity.findViewById(R.id.container_webview);
		
		this.panelCallback = callback;
	}

	public void setPanelState(int state) {
		// Measured only on the first call, because the container must already be laid out. Later
		// calls reuse these values even if the container changes size.
		if (panelState < 0) {
			fullHeight = container.getHeight();
			peekHeight = UrlUtils.dpToPx(activity, 126f);
			mapOffset = fullHeight - peekHeight;
		}
		
		// Initialize the animations
		Animation upperAnimation = null;
		Animation lowerAnimation = null;
		
		switch (state) {
		case PANEL_OPENED:
			boolean hasContent = true;
			// An empty gallery always means no content. Otherwise the callback decides, and with
			// no callback the answer is true. With 1000/252 sizes, content gives an upper height
			// of 748 and a lower height of 252; no content gives 1000 and 0.
			if (gallery.getCount() > 0) {
				if (panelCallback != null) {
					hasContent = panelCallback.hasContent();
				}
			} else {
				hasContent = false;
			}
			
			upperPanel.setVisibility(View.VISIBLE);
			if (hasContent) {
				upperAnimation = new HeightAnimation(upperPanel, mapOffset);
				lowerAnimation = new HeightAnimation(lowerPanel, peekHeight);
			} else {
				upperAnimation = new HeightAnimation(upperPanel, fullHeight);
				lowerAnimation = new HeightAnimation(lowerPanel, 0);
			}
			// Only lowerAnimation carries the listener, so onAnimationEnd runs once per transition.
			lowerAnimation.setAnimationListener(transitionListener);
			break;
		// The upper panel shrinks to the 252 peek, and the lower panel grows to 748 so the map
		// shows above the web view.
		case PANEL_COLLAPSED:
			upperPanel.setVisibility(View.VISIBLE);
			gallery.setVisibility(View.GONE);
			webContainer.setVisibility(View.VISIBLE);
			upperAnimation = new HeightAnimation(upperPanel, peekHeight);
			lowerAnimation = new HeightAnimation(lowerPanel, mapOffset);
			lowerAnimation.setAnimationListener(transitionListener);
			break;
		case PANEL_CLOSED:
			// The upper panel goes to 0 and the lower panel to the full 1000. Hiding the upper
			// panel waits for the listener.
			upperAnimation = new HeightAnimation(upperPanel, 0);
			lowerAnimation = new HeightAnimation(lowerPanel, fullHeight);
			
			lowerAnimation.setAnimationListener(transitionListener);
			break;
	    default:
	    	// Any other value throws before panelState changes.
	    	throw new IllegalStateException("undefined newStat.");
		}
		panelState = state;
		
		// With zero duration, the transformation is applied at its end value as soon as the
		// animation runs, so each switch happens in one step.
		upperAnimation.setDuration(0);
		lowerAnimation.setDuration(0);
		upperPanel.startAnimation(upperAnimation);
		lowerPanel.startAnimation(lowerAnimation);
	}

	public int getPanelState() {
		return panelState;
	}

	public void loadPage(String url) {
		// The container holds at most this one web view. The previous one is destroyed before it
		// is removed.
		if (webContainer.getChildCount() > 0) {
			webView.destroy();
			webContainer.removeAllViews();
		}
		webView = new UcdroidWebView(activity);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setDisplayZoomControls(false);
        webView.setWebViewClientWithBar(pageListener, (ProgressBar) activity.findViewById(R.id.progressbar));
        
        //enables the onCreateWindow callback
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(chromeClient);
		
		// drop the back history whenever the page is over-scrolled
     	webView.setOnOverScrolledListener(new UcdroidWebView.OnOverScrolledListener() {
			@Override
			public void onOverScrolled(
				Context context,
				int oldScrollX, 
				int oldScrollY,
				boolean clampedX,
				boolean clampedY
			) {
				if (webView.canGoBack()) {
					webView.clearHistory();
				}
			}
		});

		// on API 11-15 the anchor is removed from the url and handed to the page's init() after loading
     	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
     			Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && url.contains("#")) {
			// With limit -1, trailing empty parts are kept, so "page#" gives an empty anchor
			// rather than a one-element array. "a#b#c" gives url "a" and anchor "b", and drops
			// "c".
			String[] parts = url.split("#", -1);
			url = parts[0];
			pendingAnchor = parts[1];
		}
		
     	// The current site supplies both the label passed to loadSite and the header map sent with
     	// this first request.
     	SiteInfo siteInfo = appController.getCurrentSite();
		Map<String, String> headers = UrlUtils.buildAuthHeaders(siteInfo);

		webView.loadSite(siteInfo.getSiteLabel(), siteInfo);
		webView.loadUrl(url, headers);

		// The view is added after its load has started and fills the container.
		webContainer.addView(webView, FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
	}
}
