/*
 * Lists the current site's public content for the activity's content kind through cursor loader id
 * 2, and pages in older items when the user scrolls to the bottom. At the end of the list it adds
 * a progress footer and issues a ContentHelper update for the same site and kind with "older=1".
 * The next finished load removes the footer and swaps in the new cursor. pageCount and lastCount
 * track how many rows each load adds; once a tracked load adds anything but 40, lastCount becomes
 * -1 and paging stops until onPause resets both. Tapping a row hands its position and Article to
 * MagazineActivity.openItem.
 */
package com.torrira.ucdroid.ucapp.ui.magazine;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import androidx.loader.content.Loader;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.model.Article;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.ui.adapter.CursorContentAdapter;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.provider.ContentHelper;
import com.torrira.ucdroid.ucapp.provider.ProviderContract;

public class MagazineListFragment extends ListFragment {
    private MagazineActivity activity;
    /**
     * Captured once in onActivityCreated; the loader and paging URIs keep using this site.
     */
    private SiteInfo siteSettings;
    private CursorContentAdapter adapter;
    private ListView listView;
    private View footerView;
    /**
     * Row count of the previous load, or -1 once no further pages are requested.
     */
    private int lastCount;
    /**
     * Number of finished loads since the last onPause.
     */
    private int pageCount;
    private int savedIndex;

    @Override
    public void onPause() {
        super.onPause();
        // Resetting also clears a -1 end marker, so paging can resume after the fragment comes
        // back.
        pageCount = 0;
        lastCount = 0;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        Article item = new Article((Cursor) adapter.getItem(position));
        activity.openItem(position, item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("data", this.savedIndex);
    }

    /**
     * Id 2 must match the id passed in onDestroyView.
     */
    public void restartLoader() {
        // The first call starts loader 2 and later calls restart it, so a changed content kind
        // gives a fresh query.
        if (getLoaderManager().getLoader(2) == null) {
            getLoaderManager().initLoader(2, null, loaderCallbacks);
        } else {
            getLoaderManager().restartLoader(2, null, loaderCallbacks);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            savedIndex = savedInstanceState.getInt("data");
        }
        this.siteSettings = SiteManager.getInstance().getCurrentSite();
        // No cursor at first; the image loader comes from the activity, which must already have
        // run onCreate.
        this.adapter = new CursorContentAdapter(this.activity, null, true, activity.getImageLoader(), false);
        this.footerView = activity.getLayoutInflater().inflate(R.layout.progressbar_listview_footer, null);
        this.listView = getListView();
        attachScrollListener();

        // The footer is added before setListAdapter, which older platform versions require, and it
        // shows progress during the first load.
        addFooter();
        setListAdapter(this.adapter);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return AnimationUtils.loadAnimation(activity, R.anim.no_animation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.activity = (MagazineActivity) getActivity();
        View frame = inflater.inflate(R.layout.fragment_content_list, container, false);
        return frame;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getLoaderManager().destroyLoader(2);
    }

    private androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            adapter.swapCursor(null);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Filters to rows with status=public for the activity's current content kind.
            Uri uri = ProviderContract.ContentTable.bySiteWithQuery(siteSettings.getSiteLabel(),
                    activity.getContentKind(), "status=public");
            return ContentHelper.createLoader(activity, uri);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Every finished load removes the footer, which lets the scroll listener request
            // another page.
            removeFooter();

            adapter.swapCursor(cursor);
            adapter.notifyDataSetChanged();

            int count = cursor.getCount();
            // A page that did not add exactly 40 rows marks the end of older items
            switch (pageCount++) {
                case 0:
                    break;
                case 1:
                    lastCount = count;
                    break;
                default:
                    if (lastCount < 0) {
                        break;
                    }

                    if (count - lastCount != 40) {
                        lastCount = -1;
                        break;
                    }
                    lastCount = count;
            }
        }
    };

    private void addFooter() {
        synchronized (footerView) {
            this.listView.addFooterView(this.footerView);
        }
    }

    private void removeFooter() {
        synchronized (footerView) {
            this.listView.removeFooterView(this.footerView);
        }
    }

    private void attachScrollListener() {
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem
                , int visibleItemCount, int totalItemCount) {
                // Acts only when the last item, footer included, is visible, e.g. first 10 plus 8
                // visible equals a total of 18.
                if (totalItemCount != firstVisibleItem + visibleItemCount) {
                    return;
                }

                // ListView.getCount includes footer views, so this is zero only with no rows and
                // no footer.
                if (listView.getCount() == 0) {
                    return;
                }

                // At the end of the content the footer is removed and nothing more is requested.
                if (lastCount < 0) {
                    removeFooter();
                    return;
                }

                // Footer still shown: a load is already pending
                if (listView.getFooterViewsCount() != 0) {
                    return;
                }

                addFooter();
                Uri uri = ProviderContract.ContentTable.bySiteWithQuery(siteSettings.getSiteLabel(),
                        activity.getContentKind(), "older=1");
                // The update carries no values; the result arrives through loader 2's
                // onLoadFinished.
                ContentHelper.update(uri, null);
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState){/* nothing to do */}
        });
    }
}
