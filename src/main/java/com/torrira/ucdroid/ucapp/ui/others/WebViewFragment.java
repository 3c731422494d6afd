/*
 * Hosts a single custom web view, built in onCreate from the "site" and "url" arguments and
 * returned as the fragment's view, and feeds events from the device into the page. Through its
 * listener callbacks the page switches location updates and tag reception (NFC foreground dispatch
 * plus BLE tags) on or off. Those requests are kept in flags, so onPause drops the registrations
 * and onResume restores them. Location fixes, QR results, BLE tags, timers and places reach the
 * page through notify calls. Places, timers and ucodes that arrive while no web view exists are
 * buffered and replayed in setupWebView, and tour broadcasts toggle keep-screen-on.
 */
package com.torrira.ucdroid.ucapp.ui.others;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.geo.LocationFix;
import com.torrira.ucdroid.core.location.LocationHub;
import com.torrira.ucdroid.ucapp.controller.LocationTracker;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.ui.noscreen.QrReaderActivity;
import com.torrira.ucdroid.util.widget.DialogWebChromeClient;
import com.torrira.ucdroid.util.widget.KokosilWebView;
import com.torrira.ucdroid.util.widget.KokosilBaseWebView;
import com.torrira.ucdroid.util.widget.PageEntry;
import com.torrira.ucdroid.util.widget.ProgressWebViewClient;
import com.torrira.ucdroid.util.widget.ScanManager;

public class WebViewFragment extends Fragment {
    /**
     * Shared singletons. The hub supplies fixes, the scan manager decides keep-screen-on at pause
     * and resume, and the site manager supplies the injected site and the title language.
     */
    private static final LocationHub locationHub = LocationHub.getInstance();
    private static final ScanManager scanManager = ScanManager.getInstance();
    private static final SiteManager siteManager = SiteManager.getInstance();

    private Activity activity;
    private Window window;
    private KokosilWebView webView = null;
    private Dialog dialog = null;
    /**
     * The tag-reception state the page last asked for, kept apart from the real registration so
     * onResume can register again after onPause released it.
     */
    private boolean nfcForeground;
    /**
     * The location-update state the page last asked for, replayed by onResume the same way as
     * nfcForeground.
     */
    private boolean observing;

    // Events received before the web view exists, delivered once it is set up
    private UCode pendingUcode;
    private String pendingSource;
    private String pendingTimer;
    private String pendingPlace;
    /**
     * Only meaningful together with pendingPlace.
     */
    private boolean pendingEnter;

    /**
     * Null when the device has no NFC or NFC was off at setup. setNfcForeground then only switches
     * the BLE tag listener.
     */
    private NfcAdapter nfcAdapter = null;
    private PendingIntent pendingIntent = null;
    private IntentFilter[] intentFilters = null;
    /**
     * Four single-entry lists, each naming one tag technology, so a tag supporting any one of them
     * matches.
     */
    private String[][] techLists = null;

    /**
     * Broadcast receiver for asynchronously receiving start/stop tour request.
     */
    private final BroadcastReceiver tourReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts without an action are ignored rather than compared.
            if (action == null) {
                return;
            }
            if (action.equals("com.torrira.ucdroid.ucapp.action.KOKOSIL_WEBVIEW_TOUR_START")) {
                // window is set before the receiver is registered in onCreate and cleared only
                // after it is unregistered in onDestroy, so it is available here.
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else if (action.equals("com.torrira.ucdroid.ucapp.action.KOKOSIL_WEBVIEW_TOUR_STOP")) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    };

    /**
     * URL link listener.
     */
    private final ProgressWebViewClient pageListener = new ProgressWebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning the helper's result lets it decide. When it returns true, the web view
            // does not load the link itself.
            return UrlUtils.openUrl(activity, url);
        }
    };

    /**
     * Web chrome client that shows the page title as the activity title.
     */
    private final DialogWebChromeClient chromeClient = new DialogWebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // The raw page title is localized with the current site's language before it is shown,
            // and the cast requires the host activity to be an ExtServiceActivity.
            String langTitle = getLocalizedString(title, siteManager.getCurrentSite().getLang());
            ((ExtServiceActivity)activity).setTitle(langTitle);
        }
    };

    /**
     * Listener for location updates.
     */
    private final LocationHub.LocationListener stateListener = new LocationHub.LocationListener() {
        @Override
        public void onFixChanged(LocationFix fix, int source) {
            // The web view is null after onDestroy, and null fixes are skipped.
            if (webView != null && fix != null) {
                webView.notifyLocation(fix);
            }
        }

        @Override
        public void onBeaconsChanged(UCode qrCode, int numQrItems, int version) {
        }
    };

    /**
     * Listener for internal WebView event monitoring.
     */
    private KokosilWebView.Listener webViewCallback = new KokosilWebView.Listener() {
        @Override
        public void onOverScrolled(Context context, int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
            // Do nothing
        }

        @Override
        public void onQrReaderLaunch() {
            // The listener is set statically before the reader starts, so its result comes back
            // through qrListener.
            QrReaderActivity.setListener(qrListener);
            Intent intent = new Intent(activity, QrReaderActivity.class);
            activity.startActivity(intent);
         }

         @Override
         public void onLocationUpdate(boolean enabled) {
             // The request is stored first so pause and resume can replay it, then applied at
             // once.
             observing = enabled;
             setListening(enabled);
         }

        @Override
        public void onUcodeUpdate(boolean enabled) {
             nfcForeground = enabled;
             setNfcForeground(enabled);
        }

        @Override
        public void onPlay(Uri uri, int loop, PageEntry pageEntry) {
            // Do nothing
        }

        @Override
        public void onAnalytics(String category, String action, String label, String value, PageEntry pageEntry) {
            // Do nothing
        }

        @Override
        public void onNotify(int title, String message, String url) {
            // Every notification shows the same reload prompt, whatever its title, message or URL.
            showReloadDialog();
        }
    };

    /**
     * Handler for receiving QR code results.
     */
    private final QrReaderActivity.ResultListener qrListener = new QrReaderActivity.ResultListener() {
        @Override
        public void onResult(UCode barcode) {
            // QR results are forwarded to the page tagged "QR".
            webView.notifyUcode(barcode, "QR");
        }

        @Override
        public void onUrl(String url) {
            // Ignore
        }
    };

    private final LocationTracker.TagListener bleListener = new LocationTracker.TagListener() {
        @Override
        public void onTagEntered(UCode tag) {
            // BLE tag entries are forwarded tagged "BLE". This listener is installed only while
            // setNfcForeground(true) is in effect.
            webView.notifyUcode(tag, "BLE");
        }
    };

    /**
     * Clearing the field after dismissing it means a stale dialog is never dismissed twice.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void setupNfc() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        // A disabled adapter is treated like a missing one, so no foreground dispatch is
        // attempted.
        if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
            nfcAdapter = null;
        }

        // The intent targets the host activity's own class with SINGLE_TOP, so a dispatched tag
        // reaches the running instance instead of starting a new one.
        Intent intent = new Intent(activity, activity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);

        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            // The wildcard accepts NDEF messages of any MIME type. The checked exception is
            // rethrown unchecked.
            ndef.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }
        intentFilters = new IntentFilter[] { ndef };
        techLists = new String[][] { new String[] { NfcF.class.getName() }, new String[] { NfcA.class.getName() },
                new String[] { NfcB.class.getName() }, new String[] { Ndef.class.getName() } };
    }

    private void setupWebView() {
        // Requires arguments to be set, and both keys are read from them.
        final String siteLabel = getArguments().getString("site");
        final String url = getArguments().getString("url");

        // Create an internal web view
        webView = new KokosilWebView(activity);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setWebViewClientWithBar(pageListener, (ProgressBar)activity.findViewById(R.id.progressbar));
        webView.setWebChromeClient(chromeClient);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setCallback(webViewCallback);
        // The site object is looked up by the same label that is passed alongside it.
        webView.injectInterface(siteLabel, siteManager.findSiteByLabel(siteLabel));
        webView.loadUrl(url);

        // Deliver pending events now that the web view has been set up
        if (pendingUcode != null) {
            webView.notifyUcode(pendingUcode, pendingSource);
        }
        if (pendingTimer != null) {
            webView.notifyTimer(pendingTimer);
        }
        if (pendingPlace != null) {
            webView.notifyPlace(pendingPlace, pendingEnter);
        }
    }

    /**
     * Adding the listener only brings later changes, so the last known fix is pushed right away
     * and the page does not wait for the next change.
     */
    private synchronized void setListening(boolean enable) {
        if (enable) {
            locationHub.addListener(stateListener);
            LocationFix fix = locationHub.getLastFix();
            if (fix != null) {
                webView.notifyLocation(fix);
            }
        } else {
            locationHub.removeListener(stateListener);
        }
    }

    private void showReloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.reload);
        // Not cancelable, so the dialog closes only through a button, and both buttons clear the
        // dialog field.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                webView.reload();
                dismissDialog();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                dismissDialog();
            }
        });
        // Kept so dismissDialog can close it.
        dialog = builder.show();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        activity = getActivity();
        window = activity.getWindow();

        // No call-backs are registered yet
        nfcForeground = false;
        observing = false;

        // Set up the web view container
        setupWebView();

        // One filter per action, both on the same receiver, which onDestroy unregisters.
        activity.registerReceiver(tourReceiver, new IntentFilter("com.torrira.ucdroid.ucapp.action.KOKOSIL_WEBVIEW_TOUR_START"));
        activity.registerReceiver(tourReceiver, new IntentFilter("com.torrira.ucdroid.ucapp.action.KOKOSIL_WEBVIEW_TOUR_STOP"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set up NFC adapter and related objects BEFORE returning the fragment view
        setupNfc();

        // We will provide a web view in place of a fragment view
        return webView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the page and stops the shared media player so no audio continues in the
        // background.
        webView.onPause();
        KokosilBaseWebView.stopMediaPlayer();

        // Release the screen and unregister call-backs if necessary
        if (scanManager.isRunning()) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Only what the page asked for is released. The flags stay set so onResume can register
        // again.
        if (nfcForeground) {
            setNfcForeground(false);
        }
        if (observing) {
            setListening(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();

        // Keep the screen on and register call-backs if necessary
        if (scanManager.isRunning()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (nfcForeground) {
            // Foreground dispatch can only be enabled while the activity is in the foreground,
            // which is why it is redone on every resume.
            setNfcForeground(true);
        }
        if (observing) {
            setListening(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(tourReceiver);
        // The page is told to terminate before the reference is dropped.
        webView.notifyTerminate();
        // With webView null, the setPending methods go back to buffering and the pushUserInfo methods
        // do nothing.
        webView = null;
        window = null;
        activity = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A view still attached to a parent cannot be added to a new container. Because the web
        // view is reused, its old container is emptied here.
        if (webView != null) {
            ViewGroup parent = (ViewGroup)webView.getParent();
            if (parent != null) {
                parent.removeAllViewsInLayout();
            }
        }
    }

    public void loadUrlIfChanged(String url) {
        // Example: current "page.html#top" and requested "page.html" match after the split, so
        // nothing loads. Requesting "page.html#end" while on "page.html#top" does load.
        String currentUrl = webView.getUrl();
        // Skip loading if the URL is the current one, or the current one without its fragment
        if (url.equals(currentUrl) || (!url.contains("#") && currentUrl.contains("#") &&
                url.equals(currentUrl.split("#")[0]))) {
            return;
        }
        webView.loadUrl(url);
    }

    /**
     * A later place replaces an undelivered one.
     */
    public void setPendingPlace(String place, boolean enter) {
        if (webView != null) {
            webView.notifyPlace(place, enter);
        } else {
            pendingPlace = place;
            pendingEnter = enter;
        }
    }

    /**
     * A later timer id replaces an undelivered one.
     */
    public void setPendingTimer(String timerId) {
        if (webView != null) {
            webView.notifyTimer(timerId);
        } else {
            pendingTimer = timerId;
        }
    }

    public void setPendingUcode(UCode ucode, String source) {
        if (webView != null) {
            webView.notifyUcode(ucode, source);
        } else {
            // Only one pending ucode is kept. A later call replaces one that has not been delivered
            // yet.
            pendingUcode = ucode;
            pendingSource = source;
        }
    }

    /**
     * No buffering here: user info is dropped while no web view exists.
     */
    public void pushUserInfo(SiteInfo siteInfo) {
        if (webView != null) {
            webView.pushUserInfo(siteInfo);
        }
    }

    public void pushUserInfoAndNotify(SiteInfo siteInfo, boolean isLogin) {
        if (webView != null) {
            webView.pushUserInfoAndNotify(siteInfo, isLogin);
        }
    }

    /**
     * Synchronized like setListening, because both run from page callbacks as well as from pause
     * and resume.
     */
    private synchronized void setNfcForeground(boolean enable) {
        if (nfcAdapter != null) {
            if (enable) {
                nfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, techLists);
            } else {
                nfcAdapter.disableForegroundDispatch(activity);
            }
        }
        // The BLE listener is switched regardless of NFC, so tags still arrive on devices without
        // an adapter. Passing null removes it.
        if (enable) {
            LocationTracker.setTagListener(bleListener);
        } else {
            LocationTracker.setTagListener(null);
        }
    }
}
