/*
 * Hosts a map panel and a list panel of magazine content for the current site, under a sliding
 * menu and a title bar that can be swapped. Two FlipViewSwitcher objects move between the panels
 * together. Each launching or new intent is stored and then consumed in onResume. Its CONTENT_KIND
 * and CONTENT_UCODE extras decide the content kind; when only a ucode is given, the kind is first
 * fetched as JSON through Volley, and only then do the map and list fragments start loading. The
 * fragments read the kind, ucode, selected item, image loader and request queue back through the
 * public getters. Selecting an item pushes a title bar content fragment onto the back stack and
 * logs a viewer event.
 */
package com.torrira.ucdroid.ucapp.ui.magazine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;

import com.torrira.ucdroid.AppCommon;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.api.JsonOptReader;
import com.torrira.ucdroid.model.Article;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.network.ApiUrls;
import com.torrira.ucdroid.slidemenu.SlidingMenuActivity;
import com.torrira.ucdroid.ui.titlebar.TitlebarContentFragment;
import com.torrira.ucdroid.map.FlipViewSwitcher;
import com.torrira.ucdroid.feedback.ImageCache;
import com.torrira.ucdroid.ucapp.controller.SiteManager;

import org.json.JSONObject;

public class MagazineActivity extends SlidingMenuActivity {

    private static final SiteManager APP_CONTROLLER = SiteManager.getInstance();

    /**
     * Switches the body between the map and list fragment views; isMapShown treats index 2 as the
     * map.
     */
    private FlipViewSwitcher panelSwitcher;
    /**
     * Supplied by setMapPanel and flipped together with panelSwitcher, so it must be set before
     * switchView is called.
     */
    private FlipViewSwitcher mapPanel;
    private LinearLayout progressBar;

    private String contentKind;
    private String contentUcode;
    private Article selectedItem;
    /**
     * Intent still to be handled; set by onCreate and onNewIntent and cleared by consumeIntent, so
     * each intent is processed once.
     */
    private Intent intent;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private MagazineMapFragment mapFragment;
    private MagazineListFragment listFragment;

    /**
     * Monitor for the title bar fragment transactions in showTitleBar and showItem.
     */
    private final Object lock = new Object();

    private final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // Takes response.content.class.id as the content kind, then starts both fragments'
            // loaders with it.
            JSONObject content = JsonOptReader.optJSONObject(response, "content");
            JSONObject contentClass = JsonOptReader.optJSONObject(content, "class");
            contentKind = JsonOptReader.optString(contentClass, "id");
            mapFragment.initLoader();
            listFragment.restartLoader();
            progressBar.setVisibility(View.GONE);
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // On failure only the progress bar is hidden; the kind stays null and neither loader
            // is started.
            progressBar.setVisibility(View.GONE);
        }
    };

    private void loadContent(String ucode) {
        progressBar.setVisibility(View.VISIBLE);
        Uri uri = ApiUrls.Contents.getContentUri(ucode);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, uri.toString(),
                null, responseListener, errorListener);
        requestQueue.add(request);
    }

    private boolean isMapShown() {
        return panelSwitcher.getCurrentIndex() == 2;
    }

    private void consumeIntent() {
        if (intent == null) {
            return;
        }
        // Returns to the other panel without animation before new content is loaded.
        if (isMapShown()) {
            switchView(false);
        }
        // Values from the previous intent are cleared first, so an intent without extras leaves
        // them null.
        selectedItem = null;

        contentKind = null;
        contentUcode = null;

        Bundle bundle = intent.getExtras();
        // Cleared before the extras are read, so a later onResume with no new intent returns at
        // once.
        intent = null;
        if (bundle == null) {
            return;
        }

        contentKind = bundle.getString("CONTENT_KIND");
        contentUcode = bundle.getString("CONTENT_UCODE");

        // Only CONTENT_UCODE present: the kind is fetched over the network first. Any other
        // combination, including both missing, starts the loaders straight away with whatever kind
        // was read, possibly null.
        if (contentKind == null && contentUcode != null) {
            this.loadContent(contentUcode);
        } else {
            mapFragment.initLoader();
            listFragment.restartLoader();
        }
    }

    private void showTitleBar() {
        synchronized (lock) {
            // The title fragment replacement is added to the transaction returned by
            // attachMenuFragment and committed with it.
            FragmentTransaction transaction = attachMenuFragment();
            Fragment fragment = MagazineTitleFragment.newInstance();
            transaction.replace(R.id.container_titlebar, fragment);
            transaction.commit();
        }
    }

    @Override
    protected String getPageName() {
        return "MagazineActivity";
    }

    /**
     * Login, push and menu state changes need no reaction on this screen.
     */
    @Override
    protected void onSiteLoginChanged(boolean loginChanged) {

    }

    @Override
    protected void onPushChanged(boolean enabled) {
    }

    @Override
    protected void onMenuStateChanged(int state) {

    }

    /**
     * Both switchers always change together, with flip when animating and toggleView when not, so
     * they stay on matching views.
     */
    public void switchView(boolean animate) {
        if (animate) {
            this.mapPanel.flip();
            this.panelSwitcher.flip();
        } else {
            this.mapPanel.toggleView();
            this.panelSwitcher.toggleView();
        }
    }

    /**
     * Called for a tapped list row: flips to the other panel with animation, selects the same
     * cursor index on the map, and scrolls to the item once it is laid out.
     */
    public void openItem(int cursorIndex, Article item) {
        switchView(true);
        mapFragment.selectPosition(cursorIndex);
        mapFragment.scrollToItemWhenLaid(item);
    }

    public Article getSelectedItem() {
        return this.selectedItem;
    }

    public String getContentKind() {
        return this.contentKind;
    }

    public String getContentUcode() {
        return this.contentUcode;
    }

    public ImageLoader getImageLoader() {
        return this.imageLoader;
    }

    public RequestQueue getRequestQueue() {
        return this.requestQueue;
    }

    public boolean hasContentUcode() {
        return contentUcode != null;
    }

    public void showItem(Article item) {
        synchronized (lock) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = TitlebarContentFragment.newInstance();
            transaction.replace(R.id.container_titlebar, fragment);
            // Added to the back stack so Back restores the previous title bar.
            transaction.addToBackStack(null);
            transaction.commit();
            // Set after commit, which runs later, so the new title fragment can read the item
            // through getSelectedItem.
            selectedItem = item;

            SiteInfo site = APP_CONTROLLER.getCurrentSite();
            // Produces, for example, "site=a,lang=en,content_class=k,content_ucode=u" from the
            // current site and the item.
            String message = String.format("site=%s,lang=%s,content_class=%s,content_ucode=%s"
                    , site.getSiteLabel()
                    , site.getLang()
                    , selectedItem.getKind()
                    , selectedItem.getUcodeKey());
            AppCommon.getInstance().logEvent("Viewer", "CONTENT", message);
        }
    }

    public void setMapPanel(FlipViewSwitcher mapPanel) {
        this.mapPanel = mapPanel;
        // Both switchers start on view 1; panelSwitcher is built in onCreate, so this must be
        // called after that.
        this.mapPanel.showView(1);
        this.panelSwitcher.showView(1);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu first, then lets the map fragment consume it, and only
        // otherwise uses the default behaviour.
        if (closeMenu()) {
            return;
        }
        if (mapFragment.handleBack()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSlidingMenu(R.layout.activity_magazine, 2);

        // The Volley queue and image loader come from the ImageCache singleton and are shared with
        // the fragments through the getters.
        this.requestQueue = ImageCache.getInstance().getRequestQueue();
        this.imageLoader = ImageCache.getInstance().getImageLoader();
        showTitleBar();

        View panelContainer = findViewById(R.id.container_body);
        View mapView = findViewById(R.id.fragment_magazine_map);
        View listView = findViewById(R.id.fragment_magazine_list);
        panelSwitcher = new FlipViewSwitcher(panelContainer, mapView, listView);

        FragmentManager fm = getSupportFragmentManager();
        // Both fragments are declared in the layout and found by id, so they exist once
        // initSlidingMenu has set the content.
        mapFragment = (MagazineMapFragment) fm.findFragmentById(R.id.fragment_magazine_map);
        listFragment = (MagazineListFragment) fm.findFragmentById(R.id.fragment_magazine_list);

        this.progressBar = (LinearLayout) findViewById(R.id.progress_bar);
        // An empty click listener makes the overlay clickable, so taps on it do not reach the
        // views underneath while loading.
        progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Handled in onResume rather than here.
        this.intent = getIntent();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.intent = intent;
    }

    @Override
    protected void onResume() {
        super.onResume();
        consumeIntent();
    }
}
