/*
 * Shows the current site's public articles of one content kind in a horizontal gallery and pins
 * the selected article's spots on the map. A content loader fills the gallery's adapter. Its first
 * delivery after onPause triggers a site-wide update, the second picks the starting item, and
 * later deliveries track paging of older rows. Gallery selections go through scheduleSelection: a
 * Timer fires SelectTask, which posts through handler to addMarkerAt, so pins change only once the
 * selection rests. Clicking an item opens its page in the sliding web panel. onCreateView must run
 * before onActivityCreated, because the latter builds every view-bound field from activity.
 */
package com.torrira.ucdroid.ucapp.ui.magazine;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;

import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import com.google.android.gms.maps.model.CameraPosition;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.model.Article;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.ui.adapter.CursorContentAdapter;
import com.torrira.ucdroid.map.BaseMapFragment;
import com.torrira.ucdroid.ui.titlebar.SlidingWebPanel;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.provider.ContentHelper;
import com.torrira.ucdroid.ucapp.provider.ProviderContract.ContentTable;
import com.torrira.ucdroid.ucapp.ui.spot.SpotActivity;

import java.util.Timer;

public class MagazineMapFragment extends BaseMapFragment {

    /**
     * Set only in onCreateView; loader callbacks, view lookups and panel code all go through it.
     */
    private MagazineActivity activity;
    /**
     * Read from SiteManager in onActivityCreated; its label scopes every content query and page
     * URL.
     */
    private SiteInfo site;

    private CursorContentAdapter adapter;
    private Gallery gallery;
    private LinearLayout progressBar;
    private SlidingWebPanel webPanel;
    /**
     * Created in onCreateView; SelectTask posts through it so marker updates leave the Timer
     * thread.
     */
    Handler handler;
    /**
     * A cancelled Timer cannot schedule again, so scheduleSelection and cancellation replace it
     * rather than reuse it.
     */
    private Timer timer = new Timer();

    /**
     * Only restored from and written back to the saved state bundle; nothing else here reads it.
     */
    private int savedPosition;
    private int loadCount;
    /**
     * Row count at the last paging step, or -1 once paging has stopped; onPause resets it to 0.
     */
    private int lastCount;

    /**
     * Reads the adapter row at position and replaces the map pins with that article's spots.
     */
    final void addMarkerAt(int position) {
        Article article = new Article((Cursor)adapter.getItem(position));
        // 地図にピンを差す
        replaceMarkers(article.getSpots(), 3, R.drawable.map_pin_spot, null);
    }

    /**
     * The page loads into the panel before it switches to state 2, and then the activity is told
     * which item is shown.
     */
    private void openItem(Article article) {
        String pageUrl = article.getUrlFor(site);
        webPanel.loadPage(pageUrl);
        // 画面遷移
        webPanel.setPanelState(2);
        activity.showItem(article);
    }

    /**
     * Id 1 is also released in onDestroyView, so keep the two equal. The same callbacks are used on both
     * branches.
     */
    public void initLoader() {
        if(getLoaderManager().getLoader(1) == null) {
            getLoaderManager().initLoader(1, null, loaderCallbacks);
        } else {
            getLoaderManager().restartLoader(1, null, loaderCallbacks);
        }
    }

    private final LoaderCallbacks<Cursor> loaderCallbacks
            = new LoaderCallbacks<Cursor>() {

        // Limits the list to public items of the activity's content kind on the current site.
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            // 一覧情報を取得
            Uri uri = ContentTable.bySiteWithQuery(site.getSiteLabel(), activity.getContentKind(), "status=public");
            Loader<Cursor> loader = ContentHelper.createLoader(activity, uri);
            return loader;
        }

        // Drops the adapter's cursor so the gallery stops reading one the loader is about to
        // release.
        public void onLoaderReset(Loader<Cursor> loader) {
            adapter.swapCursor(null);
        }

        // loadCount counts deliveries since onPause. Delivery 0 triggers a site-wide update, delivery 1
        // picks the starting item, and later ones track paging.
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Hidden on each delivery; case 0 shows it again while the site-wide update runs.
            progressBar.setVisibility(View.GONE);
            adapter.swapCursor(data);
            adapter.notifyDataSetChanged();
            int count = data.getCount();
            // Post-increment: the switch sees the count before this call, e.g. 0 on the first
            // delivery, after which loadCount is 1.
            switch(loadCount++) {
                case 0:
                    // first
                    progressBar.setVisibility(View.VISIBLE);
                    Uri siteKind = ContentTable.bySiteAndKind(site.getSiteLabel(), activity.getContentKind());
                    // No selection happens on this delivery; choosing the start item waits for the
                    // next one.
                    ContentHelper.update(siteKind, null);
                    return;
                case 1:
                    // This delivery's row count becomes the baseline that later paging deliveries
                    // compare against.
                    lastCount = count;
                    String ucode = activity.getContentUcode();
                    boolean found = false;
                    // Walks the rows from the first; break stops at the first article whose ucode
                    // key matches.
                    if (ucode != null && count > 0) {
                        // 自ucodeを探す
                        data.moveToFirst();
                        do {
                            Article article = new Article(data);
                            if(article.getUcodeKey().equals(ucode)) {
                                // 自ucodeがあれば、そこから表示
                                found = true;
                                // The cursor row index equals the gallery index, because the
                                // adapter holds this same cursor.
                                gallery.setSelection(data.getPosition());
                                // Opening waits for the next layout pass, so the panel opens after
                                // the gallery has laid out the new selection.
                                scrollToItemWhenLaid(article);
                                break;
                            }
                        } while (data.moveToNext());
                    }
                    // Reached when there is no ucode, no rows or no match: start at the first item
                    // with the panel in state 1.
                    if(!found) {
                        // second select index 0
                        gallery.setSelection(0);
                        webPanel.setPanelState(1);
                    }
                    return;
                default:
                    // A negative lastCount means paging has stopped and never restarts until onPause. A
                    // load that adds exactly 40 rows suggests more may follow; e.g. 40 then 80
                    // keeps paging, 80 then 95 stops it.
                    if(lastCount >= 0) {
                        if(count - lastCount == 40) {
                            lastCount = count;
                        } else {
                            // 続き取得不要
                            lastCount = -1;
                        }
                    }
                    break;

            }
        }
    };

    /**
     * Each selection cancels the pending task, so pins follow only an item the gallery rests on
     * for 1000 ms; flinging past five items schedules five tasks, but only the last runs.
     */
    private void scheduleSelection(int position) {
        timer.cancel();
        timer = new Timer();
        timer.schedule(new SelectTask(this, position), 1000);
        // Once paging has stopped, reaching the end requests nothing more.
        if(lastCount < 0) return;
        // 最後にいるとき、前画像を取得
        if(adapter.getCount() == position + 1) {
            // Only the last item asks for older rows; with 40 rows that is position 39. Results
            // return through onLoadFinished's default branch.
            progressBar.setVisibility(View.VISIBLE);
            Uri siteQuery = ContentTable.bySiteWithQuery(site.getSiteLabel(), activity.getContentKind(), "older=1");
            ContentHelper.update(siteQuery, null);
        }
    }

    @Override
    protected void onMarkerInfoClicked(Place target) {
        Intent intent = new Intent(activity, SpotActivity.class);
        intent.putExtra("SPOT_INFO", target);
        startActivity(intent);
    }

    @Override
    protected boolean onMarkerClicked(Place target) {
        // Reports the marker click as not consumed.
        return false;
    }

    @Override
    protected void onCameraMoved(CameraPosition position, int reason) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restored under the same "data" key that onSaveInstanceState writes.
        if (savedInstanceState != null) {
            savedPosition = savedInstanceState.getInt("data");
        }

        // load site
        site = SiteManager.getInstance().getCurrentSite();
        // adapter
        adapter = new CursorContentAdapter(activity, null, true
                , activity.getImageLoader(), true);

        // map
        initMap(activity.getRequestQueue());

        //progress_bar
        progressBar = (LinearLayout)activity.findViewById(R.id.progress_bar);
        // The empty listener makes the overlay clickable, so taps on it are consumed and do not
        // reach the views beneath.
        progressBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //dummy
            }
        });

        //gallery
        gallery = (Gallery) activity.findViewById(R.id.gallery);
        gallery.setAdapter(adapter);
        // Selections are debounced through scheduleSelection, while clicks open the item at once.
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // アイテムのフォーカスが変更された
                scheduleSelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 明示クリックされたときに、そのアイテムの詳細を表示する。
                Article article = new Article((Cursor) adapter.getItem(position));
                openItem(article);
            }
        });

        // Built last; openItem and handleBack dereference webPanel, so they must not run
        // before this.
        webPanel = new SlidingWebPanel(activity, getView(), mapMainView, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes back the position exactly as restored.
        outState.putInt("data", savedPosition);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Every fragment transition uses the same animation resource, whatever its direction.
        return AnimationUtils.loadAnimation(activity, R.anim.no_animation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MagazineActivity)getActivity();
        // onCreateView runs on the main thread, so this Handler posts there.
        handler = new Handler();
        return inflater.inflate(R.layout.fragment_content_map, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resetting both counters makes the next deliveries replay the first-load sequence
        // (update, start item, paging from a fresh baseline).
        loadCount = 0;
        lastCount = 0;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops a pending selection task from touching the fragment after its views are gone.
        timer.cancel();
        getLoaderManager().destroyLoader(1);
    }

    public void scrollToItemWhenLaid(final Article article
    ) {
        // The listener removes itself on its first call, so the article opens once per call to
        // this method.
        gallery.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {

                openItem(article);
                gallery.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * Returns true when back is consumed. In panel state 2 or 3 it finishes an activity that was
     * opened with a ucode, or otherwise collapses the panel to state 1; any other state is left to
     * the caller.
     */
    public boolean handleBack() {
        int panelState = webPanel.getPanelState();
        switch (panelState) {
            case 2:
            case 3:
                if(activity.hasContentUcode()) {
                    // 呼び出された場合は終了
                    activity.finish();
                } else {
                    webPanel.setPanelState(1);
                }
                return true;
            default:
                return false;
        }
    }

    public void selectPosition(int position) {
        gallery.setSelection(position);
    }
}
