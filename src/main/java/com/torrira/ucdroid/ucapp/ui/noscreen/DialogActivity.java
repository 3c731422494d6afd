/*
 * Shows one system-wide confirmation dialog at a time, chosen by the integer DIALOG_KIND extra
 * each time the Activity is created or receives a new Intent. It turns the user's answer into a
 * logout, a switch between online and offline mode, or the start of a browser, spot,
 * external-service or headline screen. The shown AppDialogFragment and the site and spot it
 * concerns are kept in fields that all handlers share, and dismissDialog clears the old dialog
 * before another is built. When the Intent names a site, a launch first asks for confirmation,
 * then changes site through SiteManager behind a progress layout and opens the screens from the
 * download-finished callback.
 */
package com.torrira.ucdroid.ucapp.ui.noscreen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup.LayoutParams;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.feedback.AlertFeedback;
import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.map.AppDialogFragment;
import com.torrira.ucdroid.map.OfflineAwareActivity;
import com.torrira.ucdroid.api.ApiUris;
import com.torrira.ucdroid.api.HttpClient;
import com.torrira.ucdroid.ucapp.controller.LocationTracker;
import com.torrira.ucdroid.ucapp.controller.NotificationDispatcher;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.ui.headline.HeadlineActivity;
import com.torrira.ucdroid.ucapp.ui.others.BrowserActivity;
import com.torrira.ucdroid.ucapp.ui.others.ExtServiceActivity;
import com.torrira.ucdroid.ucapp.ui.spot.SpotActivity;
import com.torrira.ucdroid.ucapp.ui.zipdownload.DownloadLauncher;
import com.torrira.ucdroid.util.widget.PageEntry;

/**
 * Activity without a screen of its own that shows dialogs system-wide. The
 * dialog to show is chosen by the "DIALOG_KIND" extra of the starting Intent:
 * <p>
 * 1: logout confirmation, 2: network / offline mode dialog, 3: switch to
 * offline mode directly, 4 and 5: spot notification, 6: launch URL, 7: external
 * service, 8: entering a service area.
 * </p>
 */
public class DialogActivity extends OfflineAwareActivity {

    /**
     * Singleton fetched once at class load; every dialog looks up, switches and logs out sites
     * through it.
     */
    private static final SiteManager siteManager = SiteManager.getInstance();

    /**
     * Dialog currently shown on the screen; null when none is shown.
     */
    private AppDialogFragment dialog;

    /**
     * Dialog kind requested by the last Intent; 0 before any was handled.
     */
    private int currentDialogKind;
    /**
     * Spot of the last spot dialog (kinds 4 and 5); it is never cleared, so once set, onPause
     * records a visit for it on each pause.
     */
    private Place currentSpot;
    /**
     * Site the dialogs name and startLoading switches to; set by resolveSiteFromIntent, or from
     * the manager's current site after going online.
     */
    private SiteInfo currentSite;
    /**
     * Screen to open after the site change, following HeadlineActivity; null when only
     * HeadlineActivity should open.
     */
    private Intent pendingIntent;

    /**
     * Handed to SiteManager.changeSite by startLoading. HeadlineActivity is started first and the
     * pending Intent after it, then this Activity finishes.
     */
    private DownloadLauncher.DownloadFinishListener finishListener = new DownloadLauncher.DownloadFinishListener() {

        @Override
        public void onDownloadFinished() {

            DialogActivity.this.startActivity(new Intent(DialogActivity.this, HeadlineActivity.class));

            if (DialogActivity.this.pendingIntent != null) {
                DialogActivity.this.startActivity(DialogActivity.this.pendingIntent);
            }
            DialogActivity.this.finish();

        }
    };

    @Override
    protected String getPageName() {
        return "DialogActivity";
    }

    /**
     * Replaces the dialog with the full-window progress layout and changes to currentSite, so
     * callers must set currentSite first; the Intent may be null, as from connectSite.
     */
    private void startLoading(Intent intent) {
        this.pendingIntent = intent;
        this.setContentView(R.layout.activity_startup_progress1);
        this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        siteManager.changeSite(this.currentSite, "OTHERS", this.finishListener);

    }

    /**
     * Records against the site and spot held in the fields; called from the Later button and from
     * onPause.
     */
    private void recordSpotVisit() {
        NotificationDispatcher.getInstance().recordSpotVisit(this.currentSite, this.currentSpot);
    }

    /**
     * If the dialog is currently shown on the screen, remove from there. If
     * make finish, call its finish() function.
     * 
     * @param makeFinish
     *            whether to shut down the Activity call finish()
     */
    private void dismissDialog(boolean makeFinish) {
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
        if (makeFinish) {
            this.finish();
        }
    }

    /**
     * DIALOG_KIND is read with getInt, so a missing extra gives 0, which matches no case and shows
     * nothing; getExtras() must not return null.
     */
    private void dispatchDialogKind(Intent intent) {
        // Previously shown dialog kind
        int dialogKindBefore = this.currentDialogKind;
        // Kind of dialog to be shown now, specified by caller
        final int dialogKindNow = intent.getExtras().getInt("DIALOG_KIND");
        // The old kind is saved before this overwrite so that case 8 can tell whether this
        // instance already handled a request.
        this.currentDialogKind = dialogKindNow;

        // Branching on current dialog kind
        switch (dialogKindNow) {
            // Kinds 1, 2 and 4 to 7 dismiss any open dialog first, so a newer request replaces
            // what is on screen without finishing the Activity.
            case 1:
                this.dismissDialog(false);
                this.showLogoutDialog();
                break;
            case 2:
                this.dismissDialog(false);
                this.showOfflineModeDialog();
                break;
            // Kind 3 shows no dialog: it goes straight to offline mode and leaves any open dialog
            // as it is.
            case 3:
                connectSite(true);
                break;
            case 4:
                this.dismissDialog(false);
                this.showSpotDialog(intent, true);
                break;
            case 5:
                this.dismissDialog(false);
                this.showSpotDialog(intent, false);
                break;
            case 6:
                this.dismissDialog(false);
                this.showLaunchUrlDialog(intent);
                break;
            case 7:
                this.dismissDialog(false);
                this.showExtServiceDialog(intent);
                break;
            // The service-area dialog appears only for the first request this instance handles.
            // Example: kind 4 followed by kind 8 through onNewIntent keeps the spot dialog and
            // ignores the 8.
            case 8:
                if (dialogKindBefore == 0) {
                    this.showHeadlineDialog(intent);

                }
                break;
        }
    }

    /**
     * Resolve current site from intent. When SITE_LABEL is set in the extra
     * Bundle, the site with that label becomes the current site; when absent,
     * the site manager's current site is used.
     * 
     * @param intent
     *            Intent provided by caller
     * @return the site label from the Intent, or null when absent
     */
    private String resolveSiteFromIntent(Intent intent) {

        // Use the site by which caller called this Activity; if the site is
        // not set, use the current site instead.
        final String siteName = intent.getExtras().getString("SITE_LABEL");

        if (siteName != null) {
            this.currentSite = siteManager.findSiteByLabel(siteName);
        } else {
            this.currentSite = siteManager.getCurrentSite();
        }
        // Callers take a non-null result to mean a launch must first confirm the change to that
        // site.
        return siteName;
    }

    /**
     * Cancel only finishes. OK logs out every site the manager holds, then clears cookies, and
     * broadcasts only if the current site was logged in.
     */
    private void showLogoutDialog() {
        this.dialog = AppDialogFragment.newInstance();
        this.dialog.setIconResId(R.drawable.ic_launcher);
        this.dialog.setTitleResId(R.string.all_logout);
        this.dialog.setMessageResId(R.string.all_logout_message);
        this.dialog.setPositiveButtonResId(R.string.ok);
        this.dialog.setNegativeButtonResId(R.string.cancel);
        this.dialog.setCancelable(true);
        this.dialog.setActionListener(new AppDialogFragment.DialogActionListener() {
            @Override
            public void onNegativeClick() {
                DialogActivity.this.dismissDialog(true);
            }

            @Override
            public void onPositiveClick() {

                // Read before the loop, so the broadcast depends on whether the current site had a
                // login user before UrlUtils.logoutUser ran.
                boolean needsLogout = siteManager.getCurrentSite().getAccessToken() != null;
                for (SiteInfo siteinfo : siteManager.getSites()) {
                    UrlUtils.logoutUser(siteinfo);
                }
                // Runs after the loop, once every site has been passed to logoutUser.
                UrlUtils.clearCookiesIfNoSession(DialogActivity.this, siteManager);
                if (needsLogout) {
                    DialogActivity.this.sendBroadcast(new Intent("com.torrira.ucdroid.ucapp.action.KOKOSIL_SITE_LOGOUT"));
                }

                DialogActivity.this.dismissDialog(true);
            }

        });
        this.dialog.show(this.getSupportFragmentManager(), "dialog");
    }

    /**
     * The title uses currentSite, so resolveSiteFromIntent has to run first. OK opens LAUNCH_URL
     * in BrowserActivity, at once when no site label came, or after confirmation and the site
     * change when one did.
     */
    private void showLaunchUrlDialog(Intent intent) {

        final String siteName = this.resolveSiteFromIntent(intent);
        final String url = intent.getExtras().getString("LAUNCH_URL");

        this.dialog = AppDialogFragment.newInstance();
        this.dialog.setIconResId(R.drawable.ic_launcher);
        this.dialog.setTitleText(this.currentSite.getTitle());
        this.dialog.setMessageResId(R.string.received_arbitrary_marker);

        this.dialog.setPositiveButtonResId(R.string.ub_push_launch);
        this.dialog.setNegativeButtonResId(R.string.cancel);
        this.dialog.setCancelable(true);
        this.dialog.setActionListener(new AppDialogFragment.DialogActionListener() {

            @Override
            public void onNegativeClick() {

                DialogActivity.this.dismissDialog(true);
            }

            @Override
            public void onPositiveClick() {

                final Intent launchIntent = new Intent(DialogActivity.this, BrowserActivity.class);
                launchIntent.setData(Uri.parse(url));

                if (siteName != null) {
                    // dismissDialog(false) keeps the Activity alive for the confirmation dialog
                    // that replaces this one.
                    DialogActivity.this.dismissDialog(false);
                    DialogActivity.this.showConfirmDialog(launchIntent);
                } else {
                    DialogActivity.this.startActivity(launchIntent);
                    DialogActivity.this.dismissDialog(true);
                }
            }

        });
        this.dialog.show(this.getSupportFragmentManager(), "dialog");

    }

    /**
     * Shared by URL, spot and external-service launches that carry a site label; the site title
     * fills the format string. It is not cancelable, so the user must press a button: Cancel
     * finishes, and OK shows progress and starts the site change that later opens the given
     * Intent.
     */
    private void showConfirmDialog(final Intent intent) {
        String message = String.format(this.getString(R.string.kokosil_select_confirm), this.currentSite.getTitle());
        this.dialog = AppDialogFragment.newInstance();
        this.dialog.setMessageText(message);
        this.dialog.setPositiveButtonResId(R.string.ok);
        this.dialog.setNegativeButtonResId(R.string.cancel);
        this.dialog.setCancelable(false);
        this.dialog.setActionListener(new AppDialogFragment.DialogActionListener() {
            @Override
            public void onNegativeClick() {
                DialogActivity.this.dismissDialog(true);
            }

            @Override
            public void onPositiveClick() {
                DialogActivity.this.dismissDialog(false);
                DialogActivity.this.startLoading(intent);

            }
        });

        this.dialog.show(this.getSupportFragmentManager(), "dialog");
    }

    /**
     * Show dialog for external service
     * 
     * @param intent
     *            Intent carrying SITE_LABEL and WEB_CONTEXT extras
     */
    private void showExtServiceDialog(final Intent intent) {

        String siteName = resolveSiteFromIntent(intent);
        // Feedback plays before either path, including the one that shows no prompt dialog.
        AlertFeedback.playFeedback(this);

        // Intent that starts ExtServiceActivity
        final Intent startIntent = (Intent) intent.clone();

        // The clone keeps every extra of the incoming Intent, DIALOG_KIND and SITE_LABEL included;
        // only the target class changes.
        startIntent.setClass(this, ExtServiceActivity.class);
        // WEB_CONTEXT must hold a PageEntry whose extra text is non-null; that text becomes the
        // prompt.
        final String message = ((PageEntry) intent.getParcelableExtra("WEB_CONTEXT")).getExtra();

        // An empty prompt skips the first dialog: with a site label it goes straight to
        // confirmation, otherwise ExtServiceActivity starts and this Activity finishes at once.
        if (message.length() == 0) {
            if (siteName != null) {
                showConfirmDialog(startIntent);
            } else {
                this.startActivity(startIntent);
                this.finish();
            }
            return;
        }

        this.dialog = AppDialogFragment.newInstance();
        this.dialog.setTitleResId(R.string.confirm);
        this.dialog.setMessageText(message);
        this.dialog.setPositiveButtonResId(R.string.ok);
        this.dialog.setNegativeButtonResId(R.string.cancel);
        this.dialog.setCancelable(true);
        this.dialog.setActionListener(new AppDialogFragment.DialogActionListener() {

            @Override
            public void onNegativeClick() {

                DialogActivity.this.dismissDialog(true);
            }

            @Override
            public void onPositiveClick() {
                if (siteName != null) {
                    DialogActivity.this.dismissDialog(false);
                    DialogActivity.this.showConfirmDialog(startIntent);
                } else {
                    DialogActivity.this.startActivity(startIntent);
                    DialogActivity.this.dismissDialog(true);
                }
            }
        });
        this.dialog.show(this.getSupportFragmentManager(), "dialog");
    }

    private void showHeadlineDialog(final Intent intent) {
        // The return value is not needed: here the label only picks currentSite, and Launch always
        // goes through the site change.
        resolveSiteFromIntent(intent);
        AlertFeedback.playFeedback(this);

        final String message = String.format(this.getString(R.string.kokosil_select_enter_service_area),
                this.currentSite.getTitle());
        this.dialog = AppDialogFragment.newInstance();
        this.dialog.setMessageText(message);
        this.dialog.setPositiveButtonResId(R.string.ub_push_launch);
        this.dialog.setNegativeButtonResId(R.string.cancel);
        this.dialog.setCancelable(false);
        this.dialog.setActionListener(new AppDialogFragment.DialogActionListener() {

            @Override
            public void onNegativeClick() {
                DialogActivity.this.dismissDialog(true);
            }

            @Override
            public void onPositiveClick() {

                DialogActivity.this.dismissDialog(false);
                // HeadlineActivity is passed as the pending screen of the site change, and
                // finishListener also starts HeadlineActivity itself.
                DialogActivity.this.startLoading(new Intent(DialogActivity.this, HeadlineActivity.class));

            }
        });
        this.dialog.show(this.getSupportFragmentManager(), "dialog");
    }

    /**
     * Show dialog for Notification Spot
     * 
     * @param intent
     *            Intent carrying SITE_LABEL and SPOT_INFO extras
     * @param popupWhenLater
     *            whether to show the bookmark message instead of the received
     *            marker message
     */
    private void showSpotDialog(Intent intent, final boolean popupWhenLater) {

        // siteLabel holds the SITE_LABEL extra returned by resolveSiteFromIntent and is null when
        // that extra is absent.
        final String siteLabel = resolveSiteFromIntent(intent);

        // SPOT_INFO must be present, as its title and ucode are read below; storing it in the
        // field also makes each later onPause record a visit.
        this.currentSpot = intent.getExtras().getParcelable("SPOT_INFO");

        this.dialog = AppDialogFragment.newInstance();
        this.dialog.setIconResId(R.drawable.ic_launcher);
        this.dialog.setTitleText(this.currentSpot.getTitle());
        // Kind 4 passes true and gets the fixed bookmark message; kind 5 passes false and gets the
        // received-marker text filled with the spot title.
        if (popupWhenLater) {
            this.dialog.setMessageResId(R.string.lb_bookmark_push_msg);
        } else {
            this.dialog.setMessageText(String.format(this.getString(R.string.received_marker), this.currentSpot.getTitle()));
        }
        this.dialog.setPositiveButtonResId(R.string.ub_push_launch);
        this.dialog.setNegativeButtonResId(R.string.ub_push_later);
        this.dialog.setCancelable(true);
        this.dialog.setActionListener(new AppDialogFragment.DialogActionListener() {
            @Override
            public void onNegativeClick() {
                // Later records the visit before finishing, so a spot that was put off is still
                // recorded.
                DialogActivity.this.recordSpotVisit();
                DialogActivity.this.dismissDialog(true);
            }

            @Override
            public void onPositiveClick() {
                Intent launchIntent = new Intent(DialogActivity.this, SpotActivity.class);

                if (siteLabel != null) {
                    // With a site label, SpotActivity gets a URI built from placeUrlFormat with
                    // the site's label, its language and the spot's ucode. It starts only after
                    // confirmation and the site download. Without a label, it gets the spot itself
                    // as SPOT_INFO.
                    launchIntent.setData(Uri.parse(String.format(ApiUris.placeUrlFormat,
                            DialogActivity.this.currentSite.getSiteLabel(), DialogActivity.this.currentSite.getLang(),
                            DialogActivity.this.currentSpot.getUcodeKey())));
                    DialogActivity.this.dismissDialog(false);
                    DialogActivity.this.showConfirmDialog(launchIntent);
                } else {
                    launchIntent.putExtra("SPOT_INFO", DialogActivity.this.currentSpot);
                    DialogActivity.this.startActivity(launchIntent);
                    DialogActivity.this.dismissDialog(true);
                }
            }
        });
        this.dialog.show(this.getSupportFragmentManager(), "dialog");
    }

    /**
     * In offline mode, connect when the network is available or else show the
     * network setup message; otherwise offer to switch to offline mode.
     */
    private void showOfflineModeDialog() {

        // There are three outcomes. Offline with a network switches online at once with no dialog.
        // Offline without one shows a one-button notice. Online asks whether to go offline.
        if (siteManager.isOfflineMode(this)) {
            if (HttpClient.isNetworkConnected(this)) {
                this.connectSite(false);
                // The return skips the show call at the end, since this path built no dialog.
                return;
            }

            else {
                this.dialog = AppDialogFragment.newInstance();
                this.dialog.setIconResId(R.drawable.ic_launcher);
                this.dialog.setTitleResId(R.string.confirm);
                this.dialog.setMessageResId(R.string.ub_launch_network_setup_message);
                this.dialog.setPositiveButtonResId(R.string.ok);
                // Not cancelable and with only a positive button, so OK is the single way out;
                // both callbacks finish.
                this.dialog.setCancelable(false);
                this.dialog.setActionListener(new AppDialogFragment.DialogActionListener() {
                    @Override
                    public void onNegativeClick() {
                        DialogActivity.this.dismissDialog(true);
                    }

                    @Override
                    public void onPositiveClick() {
                        DialogActivity.this.dismissDialog(true);
                    }
                });
            }
        } else {
            this.dialog = AppDialogFragment.newInstance();
            this.dialog.setIconResId(R.drawable.ic_launcher);
            this.dialog.setTitleResId(R.string.to_offline_mode_title);
            this.dialog.setMessageResId(R.string.to_offline_mode_message);
            this.dialog.setPositiveButtonResId(R.string.ok);
            this.dialog.setNegativeButtonResId(R.string.cancel);
            this.dialog.setCancelable(true);
            this.dialog.setActionListener(new AppDialogFragment.DialogActionListener() {
                @Override
                public void onNegativeClick() {
                    DialogActivity.this.dismissDialog(true);
                }

                @Override
                public void onPositiveClick() {
                    DialogActivity.this.dismissDialog(false);
                    DialogActivity.this.connectSite(true);
                }
            });
        }
        // Shows whichever dialog one of the two remaining branches built.
        this.dialog.show(this.getSupportFragmentManager(), "dialog");
    }

    /**
     * Shows the progress layout, then asks SiteManager to set offline mode and run the callback
     * through a Handler on the calling thread's Looper, so it must be called on the UI thread.
     * Going offline opens HeadlineActivity and finishes. Going online restarts location tracking
     * and loads the manager's current site with no pending screen.
     */
    private void connectSite(final boolean offline) {

        this.setContentView(R.layout.activity_startup_progress1);
        this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        siteManager.setOfflineModeAsync(offline, new Handler(), new Runnable() {

            @Override
            public void run() {
                if (offline) {
                    DialogActivity.this.startActivity(new Intent(DialogActivity.this, HeadlineActivity.class));
                    DialogActivity.this.finish();
                } else {
                    LocationTracker.getInstance().restart();
                    // Refreshed here because startLoading switches to currentSite, and on the kind
                    // 2 and 3 paths no Intent has set it.
                    DialogActivity.this.currentSite = siteManager.getCurrentSite();
                    DialogActivity.this.startLoading(null);
                }

            }
        });

    }

    /** ===== onCreate, onNewIntent, onPause, onResume */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every creation, including one after the Activity is recreated, so the starting
        // request is handled again then.
        this.dispatchDialogKind(this.getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A later request to this same instance is dispatched while currentDialogKind still holds
        // the previous kind, which case 8 checks.
        this.dispatchDialogKind(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume: scanning is paused while this Activity is in front and resumed as it
        // leaves.
        LocationTracker.getInstance().resumeScanning();

        // Once a spot dialog has set currentSpot, every pause records the visit, whether or not a
        // button was pressed.
        if (this.currentSpot != null) {
            this.recordSpotVisit();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        LocationTracker.getInstance().pauseScanning();

    }
}
