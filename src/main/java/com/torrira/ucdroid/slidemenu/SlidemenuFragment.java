/*
 * Builds and runs the app's slide-out menu for the site that the shared SiteManager reports as
 * current. Once the host activity exists, onActivityCreated reads the site and the offline state,
 * binds the fixed navigation buttons, then appends one button per site area and the fixed menu
 * entries; when menu debugging is on it also adds debug and test-page entries. A single click
 * listener serves every button: it resolves a click first by layout id, then by area id, then by a
 * numeric code in the view tag, and usually ends by starting an activity. The notification toggle
 * sends a device registration or removal request, and a progress bar replaces the toggle until the
 * reply arrives. The reply's callback stores the returned id on the site, persists it and
 * broadcasts the change.
 */
package com.torrira.ucdroid.slidemenu;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;

import com.torrira.ucdroid.AppCommon;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.geo.Point;
import com.torrira.ucdroid.api.JsonOptReader;
import com.torrira.ucdroid.model.MenuItem;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.map.AppDialogFragment;
import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.ucapp.controller.DeviceSyncRequest;
import com.torrira.ucdroid.ucapp.controller.LocationTracker;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.provider.ContentHelper;
import com.torrira.ucdroid.ucapp.provider.ProviderContract;
import com.torrira.ucdroid.ucapp.ui.headline.HeadlineActivity;
import com.torrira.ucdroid.ucapp.ui.modal.KokosilSelectActivity;
import com.torrira.ucdroid.ucapp.ui.modal.LoginActivity;
import com.torrira.ucdroid.ucapp.ui.modal.UserPreferenceActivity;
import com.torrira.ucdroid.ucapp.ui.noscreen.DialogActivity;
import com.torrira.ucdroid.ucapp.ui.noscreen.QrReaderActivity;
import com.torrira.ucdroid.ucapp.ui.others.BrowserActivity;
import com.torrira.ucdroid.ucapp.ui.others.SpotRelationActivity;
import com.torrira.ucdroid.ucapp.ui.search.SearchActivity;
import com.torrira.ucdroid.ucapp.ui.spot.SpotActivity;
import com.torrira.ucdroid.ucapp.ui.evvivo.EvvivoActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Fragment that displays the slide menu.
 */
public class SlidemenuFragment extends Fragment {
    // region Instance Fields
    /** 
     * Parent activity which has this fragment. 
     */
    private SlidingMenuActivity activity;
    /**
     * Currently selected site
     */
    private SiteInfo session;
    /**
     * Indicate if current mode is offline.
     */
    private boolean offlineMode;
    /**
     * Round-trips through the "data" key of the saved state: written in onSaveInstanceState and
     * read back in onActivityCreated when a saved bundle is present.
     */
    private int dataIndex;
    /**
     * Toggle button that switches notifications of the current site on and off.
     */
    private ToggleButton notificationToggle;
    /**
     * Progress bar which is displayed while the notification setting is sent
     */
    private ProgressBar progressBar;
    /**
     * Both are created in onActivityCreated, and updateLoginButtons needs them to be non-null, so
     * it can only run after that.
     */
    private Button loginButton;
    private Button logoutButton;

    /**
     * The confirmation dialog now on screen, or null; set by showLogoutDialog and showExitDialog
     * and cleared by dismissDialog.
     */
    private AppDialogFragment dialog = null;
    // endregion

    // region Constants used for test
    private static final String[][] TEST_SITE_TABLE = {
        { "Evvivo 6.X",      "com.torrira.kokosil.ar." + "http://data.content-host.example/dev1_test/evvivo_2d_tracking/index.html" + "?2d=1&geo=1&config=uctdemo" },
        { "特殊URLテストページ",    "http://data.content-host.example/dev2_test/special_url_test/index.html" },
        { "通常Web-1",         "http://data.content-host.example/dev2_test/special_url_test/pattern1/headline_web/index.html" },
        { "通常Web-1zip",     "http://data.content-host.example/dev2_test/special_url_test/pattern1/headline_web.zip" },
        { "通常Web-2",         "http://data.content-host.example/dev2_test/special_url_test/pattern2/headline_web/aaa/bbb/ccc/abcd.html" },
        { "通常Web-2zip",     "http://data.content-host.example/dev2_test/special_url_test/pattern2/headline_web/abcd.html.zip" },
        { "拡張Web-2（ja）",     "com.torrira.kokosil.extweb." + "http://data.content-host.example/dev2_test/special_url_test/pattern2/extweb/tour/list.html" + "#lang=ja" },
        { "拡張Web-2zip（ja）", "com.torrira.kokosil.extweb." + "http://data.content-host.example/dev2_test/special_url_test/pattern2/extweb/list.html.zip" + "#lang=ja" },
        { "拡張Web-2（en）",     "com.torrira.kokosil.extweb." + "http://data.content-host.example/dev2_test/special_url_test/pattern2/extweb/tour/list.html" + "#lang=en" },
        { "拡張Web-2zip（en）", "com.torrira.kokosil.extweb." + "http://data.content-host.example/dev2_test/special_url_test/pattern2/extweb/list.html.zip" + "#lang=en" },
        { "WikiAR-1",          "com.torrira.kokosil.ar." + "http://data.content-host.example/dev2_test/special_url_test/pattern1/evvivo_2d_tracking/index.html"},
        { "WikiAR-1zip",      "com.torrira.kokosil.ar." + "http://data.content-host.example/dev2_test/special_url_test/pattern1/evvivo_2d_tracking.zip"},
        { "WikiAR-2",          "com.torrira.kokosil.ar." + "http://data.content-host.example/dev2_test/special_url_test/pattern2/evvivo_2d_tracking/aaa/bbb/ccc/abcd.html"},
        { "WikiAR-2zip",      "com.torrira.kokosil.ar." + "http://data.content-host.example/dev2_test/special_url_test/pattern2/evvivo_2d_tracking/abcd.html.zip"},
        { "Wiki撮影-1",       "com.torrira.kokosil.ar." + "http://data.content-host.example/dev2_test/special_url_test/pattern1/evvivo_photo_frame/index.html" },
        { "Wiki撮影-1zip",   "com.torrira.kokosil.ar." + "http://data.content-host.example/dev2_test/special_url_test/pattern1/evvivo_photo_frame.zip" },
        { "Wiki撮影-2",       "com.torrira.kokosil.ar." + "http://data.content-host.example/dev2_test/special_url_test/pattern2/evvivo_photo_frame/aaa/bbb/ccc/abcd.html" },
        { "Wiki撮影-2zip",   "com.torrira.kokosil.ar." + "http://data.content-host.example/dev2_test/special_url_test/pattern2/evvivo_photo_frame/abcd.html.zip" },
        { "Wikiパ-1（OK）",    "com.torrira.kokosil.ar." + "http://data.content-host.example/dev2_test/special_url_test/pattern1/evvivo_panorama/index.html" + "?geo=1&config=config&allowPan=1&radar=1"},
        { "Wikiパ-1zip（OK）", "com.torrira.kokosil.ar." + "http://data.content-host.example/dev2_test/special_url_test/pattern1/evvivo_panorama.zip" + "?geo=1&config=config&allowPan=1&radar=1"},
        { "Wikiパ-2（OK）",    "com.torrira.kokosil.ar." + "http://data.content-host.example/dev2_test/special_url_test/pattern2/evvivo_panorama/aaa/bbb/ccc/abcd.html" + "?geo=1&config=config&allowPan=1&radar=1"},
        { "Wikiパ-2zip（OK）", "com.torrira.kokosil.ar." + "http://data.content-host.example/dev2_test/special_url_test/pattern2/evvivo_panorama/abcd.html.zip" + "?geo=1&config=config&allowPan=1&radar=1"},
        { "Wikiパ-1（NG）",    "com.torrira.kokosil.ar." + "http://data.content-host.example/dev2_test/special_url_test/pattern1/evvivo_panorama/index.html" },
        { "Wikiパ-1zip（NG）", "com.torrira.kokosil.ar." + "http://data.content-host.example/dev2_test/special_url_test/pattern1/evvivo_panorama.zip" },
        { "Wikiパ-2（NG）",    "com.torrira.kokosil.ar." + "http://data.content-host.example/dev2_test/special_url_test/pattern2/evvivo_panorama/aaa/bbb/ccc/abcd.html" },
        { "Wikiパ-2zip（NG）", "com.torrira.kokosil.ar." + "http://data.content-host.example/dev2_test/special_url_test/pattern2/evvivo_panorama/abcd.html.zip" },
        { "site銀座",           "com.torrira.kokosil.site" + "://ginza" },
        { "site南足柄",       "com.torrira.kokosil.site" + "://minamiashigara" },
        { "site湯河原",       "com.torrira.kokosil.site" + "://yugawara" },
        { "site福岡",        "com.torrira.kokosil.site" + "://fukuoka" },
    };
    /** Size of test site table */
    private static final int SITE_COUNT = TEST_SITE_TABLE.length;
    // endregion

    private static final SiteManager CONTROLLER = SiteManager.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every later method goes through this field, and the cast throws ClassCastException if
        // the fragment is hosted by any other activity type.
        this.activity = (SlidingMenuActivity) getActivity();
        return inflater.inflate(R.layout.fragment_slidemenu, container, false);
    }

    /**
     * The same no-op animation resource is returned whatever transit, enter or nextAnim are, so
     * adding and removing the fragment happen at once.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // disable animation
        return AnimationUtils.loadAnimation(activity, R.anim.no_animation);
    }

    /**
     * Takes no arguments: the fragment reads everything it needs from SiteManager and the host
     * activity once it is created.
     */
    public static SlidemenuFragment newInstance() {
        return new SlidemenuFragment();
    }

    /**
     * Restores the saved data-index and sets up the menu views.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // All views below are found with activity.findViewById, so the menu layout must already be
        // in the activity's view tree at this point.
        super.onActivityCreated(savedInstanceState);
        // Restore State Here
        if (savedInstanceState != null) {
            // Restore Last State
            this.dataIndex = savedInstanceState.getInt("data");
        }

        ImageView view;

        // session must not be null here: its logo, areas, notification token and access token are
        // read below without a check.
        session = CONTROLLER.getCurrentSite();

        // If the new-site badge is missing from the layout, the method returns here, which leaves
        // every other button unbound and the menu container empty.
        if(null == (view = (ImageView) activity.findViewById(R.id.imageview_select_new))) {
            return;
        }
        // The badge tracks SiteManager.hasNewSite: visible when it is true, and GONE (taking no
        // space) when it is false.
        if(CONTROLLER.hasNewSite()) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }

        ((ImageView)activity.findViewById(R.id.button_select_img)).setImageBitmap(session.getLogoBitmap());
        activity.findViewById(R.id.button_select).setOnClickListener(menuClickListener);

        // place the state-toggling here
        notificationToggle = (ToggleButton) activity.findViewById(R.id.toggle_notification);
        progressBar = (ProgressBar) activity.findViewById(R.id.progress_bar);

        // A non-negative time marks the site as newly selected; a negative value sends control to
        // the restore branch instead.
        long selectedTime = CONTROLLER.getNewSiteTime(session);
        if (selectedTime >= 0) {
            // Newly selected site: turn notifications on through the listener, then clear the selection time
            notificationToggle.setOnCheckedChangeListener(notificationListener);
            // CompoundButton calls its listener only when the checked state actually changes, so
            // attaching the listener first makes this call send a registration request, unless the
            // toggle was already checked. The time is cleared afterwards, so later creations take
            // the other branch.
            notificationToggle.setChecked(true);
            CONTROLLER.clearNewSiteTime(session);
        } else {
            // Here the stored state is applied before the listener is attached, so showing the
            // existing token state sends no request.
            notificationToggle.setChecked(session.hasPushNotificationToken());
            notificationToggle.setOnCheckedChangeListener(notificationListener);
        }

        // This has to be read before bindOnlineButton, bindNavButton and the add-button helpers,
        // because all of them check offlineMode when styling.
        offlineMode = CONTROLLER.isOfflineMode(activity);

        // Runs after notificationToggle is assigned, because in offline mode this call disables
        // the toggle.
        bindOnlineButton();

        // Only home passes true and stays usable offline; search, map and QR are greyed out and
        // disabled when offlineMode is set.
        bindNavButton(R.id.button_home,     true);
        bindNavButton(R.id.button_search,   false);
        bindNavButton(R.id.button_map,      false);
        bindNavButton(R.id.button_qr,       false);

        // The pixel width of the setup icon becomes a square size for the area and debug icons.
        // For example, a 48-pixel-wide icon gives them 48x48 bounds.
        final int iconSize = BitmapFactory.decodeResource(getResources(), R.drawable.slidemenu_menu_setup).getWidth();
        LayoutInflater inflater = activity.getLayoutInflater();
        LinearLayout layout = (LinearLayout)activity.findViewById(R.id.container_slidemenu);

        // Area buttons come first, in the order getAreas returns them. Each uses its area's id as
        // its view id, which the click listener matches in its second stage.
        for(MenuItem item : session.getAreas()) {
            addSiteButton(inflater, layout, item, iconSize);
        }

        addSeparator(inflater, layout);

        // The numbers 1 to 5 become the tag codes the click listener reads. Only the settings
        // entry passes online true, so it is the only one of these that stays enabled offline.
        addMenuButton(inflater, layout, 1, R.string.pj_slidemenu_bookmark,      R.drawable.slidemenu_menu_bookmark, false);
        addMenuButton(inflater, layout, 2, R.string.pj_slidemenu_your_reviews,  R.drawable.slidemenu_menu_review, false);
        addMenuButton(inflater, layout, 3, R.string.config,                     R.drawable.slidemenu_menu_setup, true);
        loginButton = addMenuButton(inflater, layout, 4, R.string.login,        R.drawable.slidemenu_menu_login, false);
        logoutButton = addMenuButton(inflater, layout, 5, R.string.logout,      R.drawable.slidemenu_menu_logout, false);

        // Debug entries use codes 7 to 12, and the test-site entries start at 13, so row i of
        // TEST_SITE_TABLE gets code 13 + i. None of these buttons is greyed out offline.
        if (AppCommon.getInstance().isMenuDebug()) {
            addSeparator(inflater, layout);
            addSlidemenuButton(inflater, layout, 7,  "玄関DEMO",               R.drawable.ic_launcher, iconSize);
            addSlidemenuButton(inflater, layout, 8,  "SQLiteDB to SD card",   R.drawable.ic_launcher, iconSize);
            addSlidemenuButton(inflater, layout, 9,  "Map Debug ON",          R.drawable.ic_launcher, iconSize);
            addSlidemenuButton(inflater, layout, 10, "Map Debug OFF",         R.drawable.ic_launcher, iconSize);
            addSlidemenuButton(inflater, layout, 11, "オフラインモードに移行", R.drawable.ic_launcher, iconSize);
            addSlidemenuButton(inflater, layout, 12, "Evvivo エアタグ螺旋",  R.drawable.ic_launcher, iconSize);
            for (int i = 0; i < SITE_COUNT; i++) {  // SiteTestCases
                addSlidemenuButton(inflater, layout, 13 + i, TEST_SITE_TABLE[i][0], R.drawable.ic_launcher, iconSize);
            }
        }

        // Runs last because loginButton and logoutButton were only assigned just above.
        updateLoginButtons();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Pairs with the restore at the top of onActivityCreated, under the same key.
        super.onSaveInstanceState(savedInstanceState);
        // Save State Here
        savedInstanceState.putInt("data", dataIndex);
    }

    private void addSeparator(LayoutInflater inflater, LinearLayout layout) {
        // Inflated with attachToRoot false and then added by hand, so it takes the container's
        // layout params and lands at the end of the list.
        final ImageView line = (ImageView) inflater.inflate(R.layout.slidemenu_separator, layout, false);
        layout.addView(line);
    }

    private Button addSiteButton(LayoutInflater inflater, LinearLayout layout, MenuItem item, int iconSize) {
        // The area's loaded icon is wrapped and given explicit iconSize bounds, because
        // setCompoundDrawables draws it only within the bounds it has been given.
        Drawable drawable = new BitmapDrawable(getResources(), item.loadIcon());
        drawable.setBounds(0, 0, iconSize, iconSize);

        Button button = (Button)inflater.inflate(R.layout.slidemenu_menu_btn, layout, false);
        button.setOnClickListener(menuClickListener);
        button.setText(item.getTitle());
        button.setCompoundDrawables(drawable, null, null, null);
        // Area buttons carry no tag; they are identified only by this id.
        button.setId(item.getId());

        layout.addView(button);

        // Online, the inflated default look is kept. Offline, the area's isOfflineExecutable flag
        // chooses between the normal look and greyed out and disabled.
        if(offlineMode) {
            updateButtonStyle(button, item.isOfflineExecutable(), true);
        }
        return button;
    }

    private Button addMenuButton(LayoutInflater inflater, LinearLayout layout, int id, int textRes, int iconRes, boolean online) {
        final Button button = (Button)inflater.inflate(R.layout.slidemenu_menu_btn, layout, false);
        button.setOnClickListener(menuClickListener);
        button.setText(textRes);
        // Intrinsic bounds size the left icon from its own resource, and updateButtonStyle then
        // reads it back from index 0.
        button.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        // For example, id 3 gives the tag "SlidemenuFragment3", and the click listener strips the
        // prefix to get 3 back.
        button.setTag("SlidemenuFragment" + id);
        layout.addView(button);

        // Styled straight away: with online true, or while not offline, this sets the normal look
        // of black text and enabled.
        updateButtonStyle(button, online, true);
        return button;
    }

    private Button addSlidemenuButton(final LayoutInflater inflater, final LinearLayout layout, final int id, final String text, final int iconRes, final int iconSize) {
        // Debug entries draw their icon at iconSize, like area buttons, and skip
        // updateButtonStyle, so they stay enabled in either mode.
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), iconRes, null);
        drawable.setBounds(0, 0, iconSize, iconSize);

        final Button button = (Button)inflater.inflate(R.layout.slidemenu_menu_btn, layout, false);
        button.setOnClickListener(menuClickListener);
        button.setText(text);
        button.setCompoundDrawables(drawable, null, null, null);
        button.setTag("SlidemenuFragment" + id);
        layout.addView(button);
        return button;
    }

    private Button bindOnlineButton() {
        // While online the button keeps its layout visibility. Offline it is shown, the toggle is
        // disabled, and Color.RED is passed to activity.onMenuStateChanged.
        Button button = (Button)activity.findViewById(R.id.button_to_online);
        button.setOnClickListener(menuClickListener);

        if(offlineMode) {
            activity.onMenuStateChanged(Color.RED);
            notificationToggle.setEnabled(false);
            button.setVisibility(View.VISIBLE);
        }
        return button;
    }

    private Button bindNavButton(int id, boolean online) {
        // Navigation buttons hold their icon in the top slot, so updateButtonStyle is called with
        // isLeft false.
        Button button = (Button)activity.findViewById(id);
        button.setOnClickListener(menuClickListener);
        updateButtonStyle(button, online, false);
        return button;
    }

    private void updateButtonStyle(Button button, boolean online, boolean isLeft) {
        // isLeft picks the left (index 0) or top (index 1) compound drawable, so the button must
        // already have a drawable in that slot.
        Drawable drawable = isLeft ? button.getCompoundDrawables()[0] : button.getCompoundDrawables()[1];
        // A button is greyed out and disabled only when the app is offline and the entry is not
        // usable offline. Every other case gets the colour filter removed, black text and enabled.
        if(offlineMode && !online) {
            // 0x40000000 is ARGB black with alpha 0x40, which is 64 of 255 or about 25% opacity.
            // SRC_IN paints that colour over the icon's opaque pixels and keeps its shape.
            drawable.setColorFilter(0x40000000, PorterDuff.Mode.SRC_IN);
            button.setTextColor(0x40000000);
            button.setEnabled(false);
        } else {
            drawable.clearColorFilter();
            button.setTextColor(Color.BLACK);
            button.setEnabled(true);
        }
        // Setting the drawable again in the same slot makes the button pick up the changed filter.
        // Passing null for the other slots clears them.
        if(isLeft) {
            button.setCompoundDrawables(drawable, null, null, null);
        } else {
            button.setCompoundDrawables(null, drawable, null, null);
        }
    }

    /**
     * Dispatches clicks on the menu buttons.
     */    
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        // Resolution runs in three stages, each tried only while intent is still null: layout ids,
        // then site-area ids, then the numeric code in the tag. Clicks that end with no intent,
        // such as dialogs, toasts and debug actions, launch nothing.
        @Override
        public void onClick(final View view) {
            final int     id    = view.getId();
            Intent intent = null;

            switch(id) {
            case R.id.button_to_online:
                intent = new Intent(activity, DialogActivity.class);
                // The same DialogActivity kind is sent by debug code 11, so both paths open the
                // same dialog.
                intent.putExtra("DIALOG_KIND", 2);
                break;

            case R.id.button_home:
                intent = new Intent(activity, HeadlineActivity.class);
                break;                    

            case R.id.button_search:
                intent = new Intent(activity, SearchActivity.class);
                break;                    

            case R.id.button_map:
                intent = new Intent(activity, SpotActivity.class);
                break;                    

            case R.id.button_qr:
                intent = new Intent(activity, QrReaderActivity.class);
                break;                    

            case R.id.button_select:
                intent = new Intent(activity, KokosilSelectActivity.class);
                break;                    

            default:
                break;
            }

            if(intent == null) {
                // The loop does not stop at a match, so if two areas shared an id, the later
                // area's intent would be used.
                for(MenuItem item : session.getAreas()) {
                    if(item.getId() == id) {
                        intent = item.createIntent(activity);
                    }
                }
            }

            if(intent == null) {
                // Only buttons from addMenuButton and addSlidemenuButton carry a tag here, and the
                // prefix check keeps any other tag out of the number parse.
                String tag = (String)view.getTag();
                if(tag.startsWith("SlidemenuFragment")) {
                    // "SlidemenuFragment" is 17 characters long, so substring(17) is the code:
                    // "SlidemenuFragment12" gives 12.
                    switch(Integer.parseInt(tag.substring(17))) {
                    case 1:
                        // 1:お気に入り
                        intent = new Intent(activity, SpotRelationActivity.class);
                        intent.putExtra("VIEW_KIND", 1);
                        break;                                

                    case 2:
                        // 2:レビュー中
                        intent = new Intent(activity, SpotRelationActivity.class);
                        intent.putExtra("VIEW_KIND", 2);
                        break;

                    case 3:
                        // 3:ユーザー設定
                        intent = new Intent(activity, UserPreferenceActivity.class);
                        break;                                

                    case 4:
                        // 4:ログイン(login)
                        intent = new Intent(activity, LoginActivity.class);
                        intent.putExtra("AFTER_LOGIN_TYPE", 3);
                        break;                                

                    case 5:
                        // 5:ログアウト(logout)
                        showLogoutDialog();
                        break;                                

                    case 6:
                        // 6:終了(exit)
                        showExitDialog();
                        break;

                    case 7:
                        // 7:玄関DEMO
                        intent = new Intent(activity, BrowserActivity.class);
                        intent.setData(Uri.parse("com.torrira.kokosil.extweb." + "https://data.content-host.example/dev1_test/uctunl_demo_content/start.html" + "#lang=ja"));
                        break;

                    case 8:
                        // 8:SQLite DATABASE to SD card
                        String packageName = "ble";
                        // The first database goes out through exportDatabaseAs with an explicit
                        // package name, the rest through exportDatabase; the toast appears once
                        // all five calls return.
                        UrlUtils.exportDatabaseAs(activity, packageName, "ble.db");
                        UrlUtils.exportDatabase(activity, "real.db");
                        UrlUtils.exportDatabase(activity, "kokosil_model.db");
                        UrlUtils.exportDatabase(activity, "webview.db");
                        UrlUtils.exportDatabase(activity, "webviewCookiesChromium.db");
                        Toast.makeText(activity, "Completed!", Toast.LENGTH_LONG).show();
                        break;

                    case 9:
                        // 9:Map Debug ON
                        AppCommon.getInstance().setMapDebug(true);
                        Toast.makeText(activity, "Map Debug ON", Toast.LENGTH_LONG).show();
                        break;

                    case 10:
                        // 10:Map Debug OFF
                        AppCommon.getInstance().setMapDebug(false);
                        Toast.makeText(activity, "Map Debug OFF", Toast.LENGTH_LONG).show();
                        break;

                    case 11:
                        // 11:オフラインモードに移行
                        if(offlineMode) {
                            Toast.makeText(activity, "既にオフラインモードです", Toast.LENGTH_LONG).show();
                            break;
                        }

                        intent = new Intent(activity, DialogActivity.class);
                        intent.putExtra("DIALOG_KIND", 2);
                        break;

                    case 12:
                        // 12:Evvivo エアタグ螺旋
                        final ArrayList<Place> list = buildTestPlaces();
                        if(list != null) {
                            intent = new Intent(activity, EvvivoActivity.class);
                            intent.putExtra("ARCHITECT_WORLD_PATH", session.getLocationBasedArUrl());
                            intent.putParcelableArrayListExtra("SPOT_INFO_LIST", list);
                        }
                        break;

                    default:
                        // Codes from 13 up map to table rows: code 15 gives index 2, the third
                        // row. The bounds check leaves intent null for codes outside the table,
                        // such as 0 or 13 + SITE_COUNT.
                        int index = Integer.parseInt(tag.substring(17)) - 13;
                        if(0 <= index && index < SITE_COUNT) {
                            intent = new Intent(activity, BrowserActivity.class);
                            intent.setData(Uri.parse(TEST_SITE_TABLE[index][1]));
                        }
                        break;
                    }
                }
            }

            // If we have an intent to launch, do it
            if(intent != null)
                activity.startActivity(intent);
        }

        /** Builds test spots on a spiral around the current position for the Evvivo air tag test */
        private final ArrayList<Place> buildTestPlaces() {
            // In case current location is unknown, return null.
            final Point current = LocationTracker.getInstance().getPosition();
            if(current == null) {
                return null;
            }

            final ArrayList<Place> list = new ArrayList<>();

            // Makes 45 points at bearings 0, 8, ..., 352, with the distance growing by 25 at each
            // step. The first is "Test-25m-0", the second "Test-50m-8" and the last
            // "Test-1125m-352", so the points spiral outward.
            int distance = 25;
            for(int degree = 0; degree < 360; degree += 8){
                // The current position is the origin, distance the range and degree the direction
                // for UrlUtils.destinationPoint.
                final Point point = UrlUtils.destinationPoint(current, distance, degree);
                list.add(new Place(String.format("Test-%dm-%d", distance, degree), point));
                distance += 25;
            }

            return list;
        }
    };

    /**
     * Handles the notification toggle by switching notifications of the current site on or off.
     */
    private CompoundButton.OnCheckedChangeListener notificationListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
            // The request method follows the toggle: DELETE when it was switched off, POST
            // (register) when it was switched on.
            DeviceSyncRequest request = new DeviceSyncRequest(activity, session, siteSwitchListener);
            // Hiding the toggle while the request runs stops it being flipped again until
            // siteSwitchListener calls setLoading(false).
            setLoading(true);

            if(!isChecked) {
                request.sendRequest(Request.Method.DELETE);
            } else {
                request.sendRequest(Request.Method.POST);
            }
        }
    };

    /**
     * A listener that stores the result of the notification request
     */
     private DeviceSyncRequest.JsonCallback siteSwitchListener = new DeviceSyncRequest.JsonCallback() {
        @Override
        public void onResult(SiteInfo site, JSONObject result) {
            // A null result skips storing and broadcasting; only the loading state is cleared, and
            // the toggle keeps the position the user set.
            if(result != null) {
                // deviceId is read before the branch but used only in the switched-on case.
                JSONObject device = JsonOptReader.optJSONObject(result, "device");
                String deviceId = JsonOptReader.optString(device, "id");
                // The branch follows the toggle, as the request did. Switched off, the site has
                // its notification id cleared. Switched on, it stores the id from the result's
                // "device" object. A matching broadcast goes out either way.
                if(!notificationToggle.isChecked()) {
                    // If user has deleted device on server
                    site.setPushNotificationToken(null);
                    activity.sendBroadcast(new Intent("com.torrira.ucdroid.ucapp.action.KOKOSIL_SITE_PUSHOFF"));

                } else {
                    // If user has created device on server
                    site.setPushNotificationToken(deviceId);
                    activity.sendBroadcast(new Intent("com.torrira.ucdroid.ucapp.action.KOKOSIL_SITE_PUSHON"));
                }
                // Runs in both branches and writes the updated site back to its row, found by the
                // site label.
                ContentHelper.update(ProviderContract.SiteTable.forSite(site.getSiteLabel()), 
                        ProviderContract.SiteTable.toContentValues(site));
            }

            // Runs for every reply, null or not, so the toggle always comes back into view.
            setLoading(false);
        }
    };

    private void dismissDialog() {
        // Clearing the field makes repeat calls do nothing until another dialog is shown.
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Toggle progress bar and toggle button while the notification request is running
     *
     * @param loading True while the request is running
     */
    private void setLoading(boolean loading) {
        // Exactly one of the toggle and the progress bar is visible at any time: the bar while
        // loading, the toggle otherwise.
        if(loading) {
            notificationToggle.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

        } else {
            notificationToggle.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Needs session and both buttons to be set, which holds only after onActivityCreated has
     * finished.
     */
    public void updateLoginButtons() {
        // A stored access token shows Logout; no token shows Login. Exactly one of the two is
        // visible.
        if(session.getAccessToken() != null){
            loginButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
        } else {
            loginButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
        }
    }

    private void showLogoutDialog() {
        // The message is the two resource strings joined by a newline.
        String message = getString(R.string.logout_message) + "\n" + getString(R.string.logout_message_append);

        // Each call creates a new dialog and overwrites the field, so dismissDialog always acts on
        // the most recent one.
        dialog = AppDialogFragment.newInstance();
        dialog.setIconResId(R.drawable.ic_launcher);
        dialog.setTitleResId(R.string.logout);
        dialog.setMessageText(message);
        dialog.setPositiveButtonResId(R.string.ok);
        dialog.setNegativeButtonResId(R.string.cancel);

        dialog.setCancelable(true);
        dialog.setActionListener(new AppDialogFragment.DialogActionListener() {
            @Override public void onNegativeClick() {
                dismissDialog();
            }
            @Override public void onPositiveClick() {
                // The order is: log the session out, let clearCookiesIfNoSession check the
                // SiteManager, broadcast the logout, then dismiss the dialog and close the menu.
                UrlUtils.logoutUser(session);
                UrlUtils.clearCookiesIfNoSession(activity, CONTROLLER);
                activity.sendBroadcast(new Intent("com.torrira.ucdroid.ucapp.action.KOKOSIL_SITE_LOGOUT"));
                dismissDialog();
                activity.closeMenu();
            }
        });
        // Both dialogs are shown under the same fragment tag, "dialog".
        dialog.show(activity.getSupportFragmentManager(), "dialog");
    }

    private void showExitDialog() {
        dialog = AppDialogFragment.newInstance();
        dialog.setIconResId(R.drawable.ic_launcher);
        dialog.setTitleResId(R.string.ub_exit_dialog_title);
        dialog.setMessageResId(R.string.ub_exit_dialog_message);
        dialog.setPositiveButtonResId(R.string.ok);
        dialog.setNegativeButtonResId(R.string.cancel);

        dialog.setCancelable(true);
        dialog.setActionListener(new AppDialogFragment.DialogActionListener() {
            @Override public void onNegativeClick() {
                dismissDialog();
            }
            @Override public void onPositiveClick() {
                // Exit broadcasts the shutdown action and finishes the host without calling
                // dismissDialog, so the field still holds the dialog afterwards.
                activity.sendBroadcast(new Intent("com.torrira.ucdroid.ucapp.action.KOKOSIL_SHUTDOWN"));
                activity.finish();
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "dialog");
    }

}
