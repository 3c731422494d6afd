/*
 * Shows one list chosen by the integer extra VIEW_KIND: bookmarks read from the local content
 * provider (kind 1), or articles fetched from the server page by page (kinds 2, 3, 5, 6).
 * handleIntent stores the kind and UCODE, and onResume picks the loader each time the screen
 * returns. For kinds 2, 3, 5 and 6, loadContents resets paging and sends the first request, and
 * the scroll listener asks for the next page while offset is non-negative and no footer is
 * attached. The response listener appends articles, titles the screen from the first item, and
 * moves offset on or ends paging.
 */
package com.torrira.ucdroid.ucapp.ui.others;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.network.JsonApiRequest;
import com.torrira.ucdroid.network.ApiUrls;
import com.torrira.ucdroid.model.Article;
import com.torrira.ucdroid.model.ContentItem;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.feedback.ImageCache;
import com.torrira.ucdroid.slidemenu.SlidingMenuActivity;
import com.torrira.ucdroid.ui.adapter.ContentListAdapter;
import com.torrira.ucdroid.api.CursorReader;
import com.torrira.ucdroid.api.JsonOptReader;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.provider.ProviderContract;
import com.torrira.ucdroid.ucapp.provider.ContentHelper;
import com.torrira.ucdroid.ucapp.ui.magazine.MagazineActivity;
import com.torrira.ucdroid.ucapp.ui.modal.EditReviewActivity;
import com.torrira.ucdroid.ucapp.ui.modal.LoginActivity;
import com.torrira.ucdroid.ucapp.ui.spot.SpotActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpotRelationActivity extends SlidingMenuActivity {

    /**
     * Current site, read once in onCreate; its lowercase ucode decides which private articles are
     * kept and whether a tap opens the editor or the browser.
     */
    private SiteInfo                    account;
    /**
     * Chosen by the request and title switches: 1 bookmarks, 2 and 3 user reviews, 5 spot reviews,
     * 6 spot news; any other value loads nothing.
     */
    private int                         viewKind;
    /**
     * Key of the user or spot put into the request URL; for kind 2 onResume replaces the intent
     * value with the account's own ucode.
     */
    private String                      ucode;

    private RequestQueue              requestQueue;
    private ImageLoader imageLoader;
    private ContentListAdapter          adapter;
    private View                        footerView;
    private ListView                    listView;
    private TextView                    emptyView;

    // Offset of the next page to load, -1 when there is nothing more to load
    private int offset = 0;
    private SimpleTitlebarFragment titlebarFragment;

    /**
     * Handles one page of results; it runs after each request sent by requestContents, for the
     * first page and for every scroll-triggered page.
     */
    private final Response.Listener<JSONObject> responseListener = new  Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {

            JSONArray items = JsonOptReader.optJSONArray(response, "contents");
            int size = items.length();

            JSONObject item;
            Article content;
            // May be null when no one is logged in, in which case only non-private articles pass
            // the filter below.
            String userUCode = account.getUcodeLowerCase();
            for (int i = 0; i < size; i++) {

                item = JsonOptReader.optJSONObject(items, i);

                content = new Article(item);

                // Private articles are shown only to their author; for example a private review by
                // the viewer is kept, one by anybody else is dropped.
                if (!content.getStatus().equals("private") || (userUCode != null && userUCode.equals
                        (content.getAuthorUcode()))) {

                    adapter.add(content);
                }

                // The title is built only from the first item of the first page; later pages leave
                // it alone.
                if (offset == 0 && i == 0) {

                    JSONObject spotJson;
                    String nickname, relation = "";
                    StringBuilder sb = new StringBuilder();
                    // Kind 2 has no case here, so sb stays empty and the title set in onResume
                    // remains.
                    switch (viewKind) {

                        case 5:

                            spotJson = JsonOptReader.optJSONObject(item, "spot");
                            String reviewedSpotName = JsonOptReader.optString(spotJson, "name");

                            relation = getString(R.string.pj_relation_spot_reviews);
                            // The title is the spot name followed by the relation text, e.g. the
                            // spot's name plus the spot-reviews suffix.
                            sb.append(reviewedSpotName).append(relation);
                            break;
                        case 3:

                            JSONObject author = JsonOptReader.optJSONObject(item, "author");
                            nickname = JsonOptReader.optString(author, "nickname");

                            // The user-reviews string is a format pattern that takes the author's
                            // nickname.
                            relation = String.format(getString(R.string.pj_relation_user_reviews), nickname);
                            sb.append(relation);
                            break;
                        case 6:

                            spotJson = JsonOptReader.optJSONObject(item, "spot");
                            String newsSpotName = JsonOptReader.optString(spotJson, "name");

                            relation = getString(R.string.pj_relation_spot_news);
                            sb.append(newsSpotName).append(relation);
                            break;
                    }

                    if (sb.length() > 0) {

                        titlebarFragment.setTitle(sb.toString());
                    }

                }
            }

            // An empty first page ends paging with offset -1 and shows the empty view instead of
            // the list.
            if (offset == 0 && size == 0) {
                offset = -1;
                removeFooter();
                showList(false);
            } else {
                // 40 is the page size sent in requestContents, so a full page means more may
                // follow: offset goes 0, 40, 80. A short page, e.g. 17 items, sets -1 and stops
                // the scroll listener. size counts items received, including private ones that
                // were filtered out.
                if (size == 40) {
                    offset += 40;
                } else {
                    offset = -1;
                }
                removeFooter();
                adapter.notifyDataSetChanged();
            }

        }
    };

    /**
     * offset is left unchanged and the footer is removed, so the next scroll to the bottom passes
     * the listener's guards and retries the same page.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {

            // Lets the login screen handle an expired session before the list is updated.
            LoginActivity.checkSessionExpired(SpotRelationActivity.this, error);

            removeFooter();
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Builds the URL from viewKind, ucode and offset with a page of 40. Kind 1 does not reach here
     * through scrolling, because loadBookmarks sets offset to -1.
     */
    private void requestContents() {

        Uri uri = null;
        switch (viewKind) {

            case 2:
            case 3:
                uri = ApiUrls.UserContents.getUserContentsUri(ucode, "Review", offset, 40);
                break;
            case 5:
                uri = ApiUrls.SpotContents.getSpotContentsUri(ucode, "Review", offset, 40);
                break;
            case 6:
                uri = ApiUrls.SpotContents.getSpotContentsUri(ucode, "SpotNews", offset, 40);
                break;
        }

        JsonApiRequest request = new JsonApiRequest(Request.Method.GET, uri.toString()
                , null, responseListener, errorListener);
        requestQueue.add(request);
    }

    private void removeFooter() {

        // Adding and removing the footer share one lock on footerView.
        synchronized (footerView) {
            listView.removeFooterView(footerView);
        }
    }

    /**
     * Reads the list kind and key; without an intent or extras the activity finishes instead.
     * After onNewIntent only the fields change, and the following onResume reloads with them.
     */
    private void handleIntent(Intent intent) {

        if (intent == null) {

            finish();

            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {

            finish();

            return;
        }

        // getInt yields 0 when the extra is absent, which matches no case, so nothing is loaded.
        viewKind = extras.getInt("VIEW_KIND");
        ucode = extras.getString("UCODE");
    }

    private void initTitlebar() {

        // The fragment comes from the layout, so this must run after initSlidingMenu has set the
        // content view.
        titlebarFragment = (SimpleTitlebarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_titlebar_spot_relation);
        attachMenuFragment().commit();
    }

    private void showList(boolean isSucceeded) {

        if (isSucceeded) {

            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {

            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Bookmarks are local and loaded in one pass, so offset -1 keeps the scroll listener from
     * requesting pages. A new adapter is set only when the cursor has rows; otherwise the empty
     * view is shown.
     */
    private void loadBookmarks() {

        offset = -1;

        String siteLabel = account.getSiteLabel();
        final Cursor cursor = ContentHelper.query(ProviderContract.BookmarkTable.bySite(siteLabel));
        if (cursor.moveToFirst()) {

            String type;
            adapter = new ContentListAdapter(SpotRelationActivity.this
                    , imageLoader, 0);
            listView.setAdapter(adapter);
            do {

                type = CursorReader.getString(cursor, "type");
                // Rows of type "content" become articles, rows of type "spot" become places, and
                // any other type is skipped.
                if (type.equals("content")) {

                    adapter.add(new Article(cursor));
                } else if (type.equals("spot")) {

                    adapter.add(new Place(cursor));
                }
            } while (cursor.moveToNext());

            showList(true);
        } else {

            showList(false);
        }
        cursor.close();
    }

    private void addFooter() {

        synchronized (footerView) {
            listView.addFooterView(footerView);
        }
    }

    /**
     * Every call starts again at offset 0 with a new adapter, so returning to the screen reloads
     * from the first page. The footer is added before setAdapter, as older ListView versions
     * require.
     */
    private void loadContents() {

        offset = 0;

        addFooter();
        // The third argument is 1 here and 0 for bookmarks.
        adapter = new ContentListAdapter(this, imageLoader, 1);
        listView.setAdapter(adapter);

        showList(true);

        requestContents();
    }

    @Override
    protected String getPageName() {
        return "SpotRelationActivity";
    }

    @Override
    protected void onSiteLoginChanged(boolean isLogin) {

    }

    @Override
    protected void onPushChanged(boolean value) {

    }

    @Override
    protected void onMenuStateChanged(int state) {

    }

    @Override
    public void onBackPressed() {

        if (closeMenu()) {

            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Inflates the layout, so it has to come before initTitlebar and the findViewById calls
        // below.
        initSlidingMenu(R.layout.activity_spot_relation, SlidingMenu.TOUCHMODE_FULLSCREEN);

        account = SiteManager.getInstance().getCurrentSite();
        requestQueue = ImageCache.getInstance().getRequestQueue();
        imageLoader = ImageCache.getInstance().getImageLoader();

        initTitlebar();

        // Progress row shown under the list; while it is attached a page request counts as in
        // flight.
        footerView = getLayoutInflater()
                .inflate(R.layout.progressbar_listview_footer, null);

        listView = (ListView) findViewById(R.id.listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view
                    , int position, long listViewItemId) {

                // The loading footer below the items is no item.
                if (position >= adapter.getCount()) {

                    return;
                }

                Intent intent = null;
                ContentItem item;
                // Only kind 1 mixes articles and places; the other kinds hold articles only, so
                // the cast below is safe to make.
                switch (viewKind) {
                    case 1: {

                        item = adapter.getItem(position);
                        if (item instanceof Article) {

                            Article content = (Article) item;

                            intent = new Intent(SpotRelationActivity.this, MagazineActivity.class);
                            intent.putExtra("CONTENT_KIND"
                                    , content.getKind());
                            intent.putExtra("CONTENT_UCODE"
                                    , content.getUcodeKey());
                        } else if (item instanceof Place) {

                            Place spot = (Place) item;

                            intent = new Intent(SpotRelationActivity.this, SpotActivity.class);
                            intent.putExtra("SPOT_INFO", spot);
                        }

                        break;
                    }
                    case 2:
                    case 3:
                    case 5:
                    case 6: {

                        Article content = (Article) adapter.getItem(position);
                        String userUcode = account.getUcodeLowerCase();
                        // The viewer's own article opens the editor; anyone else's, or any article
                        // when no one is logged in, opens in the browser at the site URL.
                        if (userUcode == null || (! userUcode.equals(content.getAuthorUcode()))) {

                            intent = new Intent(SpotRelationActivity.this, BrowserActivity.class);
                            Uri uri = Uri.parse(content
                                    .getUrlFor(account));
                            intent.setData(uri);
                        } else {

                            intent = new Intent(SpotRelationActivity.this, EditReviewActivity.class);
                            intent.putExtra("CONTENT_INFO", content);
                        }

                        break;
                    }
                }

                // A kind outside these cases, or a bookmark row of another type, leaves intent
                // null and the tap does nothing.
                if (intent != null) {

                    startActivity(intent);
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Fires when the last row, which may be the footer, is visible; the guards below
                // skip empty lists, finished paging and requests already in flight.
                if (totalItemCount == (firstVisibleItem + visibleItemCount)) {

                    if (listView.getCount() == 0) {

                        return;
                    }

                    if (offset < 0) {
                        return;
                    }

                    // If the listview has footer views, must be in loading, and return.
                    if (listView.getFooterViewsCount() != 0) {

                        return;
                    }

                    addFooter();
                    requestContents();
                }
            }
        });

        emptyView = (TextView) findViewById(R.id.textview_empty);

        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        handleIntent(intent);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Runs on every return to the screen, so lists reload each time; kinds 1 and 2 belong to
        // the logged-in user and need a login first.
        switch (viewKind) {

            case 1:

                // When requireLogin returns true the activity finishes instead of loading.
                if (LoginActivity.requireLogin(this)) {

                    finish();
                } else {

                    titlebarFragment.setTitle(getString(R.string.pj_slidemenu_bookmark));

                    loadBookmarks();
                }

                break;
            case 3:
            case 5:
            case 6:

                // Cleared until the first response sets a title from its first item.
                titlebarFragment.setTitle(null);

                loadContents();

                break;
            case 2:

                if (LoginActivity.requireLogin(this)) {

                    finish();
                } else {

                    // Kind 2 lists the account's own reviews, so the intent's UCODE is replaced
                    // here before the request is built.
                    ucode = account.getUcodeLowerCase();

                    titlebarFragment.setTitle(getString(R.string.pj_slidemenu_your_reviews));

                    loadContents();
                }

                break;
        }
    }
}
