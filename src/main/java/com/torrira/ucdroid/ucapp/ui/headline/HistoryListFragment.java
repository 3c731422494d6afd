/*
 * Shows the current site's history rows from a content provider as a list, using cursor loader id
 * 1, which is created in onActivityCreated and destroyed in onDestroyView. The loader callbacks
 * switch between the list and an empty-text view. They count rows whose unread column equals 1 and
 * pass that count to the hosting HeadlineActivity, which gets -1 when there are no rows at all.
 * HistoryAdapter turns each cursor row into a Place and shows it as a date line and a formatted
 * message, with unread rows on a different background. Tapping a row opens SpotActivity with that
 * row's Place, and the clear button asks the activity to toggle the history list.
 */
package com.torrira.ucdroid.ucapp.ui.headline;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.loader.content.Loader;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.api.CursorReader;
import com.torrira.ucdroid.model.ContentItem;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.provider.ContentHelper;
import com.torrira.ucdroid.ucapp.provider.ProviderContract;
import com.torrira.ucdroid.ucapp.ui.spot.SpotActivity;

public class HistoryListFragment extends Fragment {

    /**
     * Shared singleton, read only when the loader is created to choose which site's history to
     * query.
     */
    private static final SiteManager APP_CONTROLLER = SiteManager.getInstance();

    /**
     * Assigned in onCreateView; onActivityCreated and every callback dereference it, so they rely
     * on onCreateView having run first.
     */
    private HeadlineActivity activity;
    private ListView listView;
    private TextView emptyView;
    private HistoryAdapter adapter;
    /**
     * Written to and restored from saved state under the key "data".
     */
    private int savedIndex;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("data", this.savedIndex);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            savedIndex = savedInstanceState.getInt("data");
        }

        // Starts with no cursor; onLoadFinished supplies one through swapCursor.
        this.adapter = new HistoryAdapter(this.activity, null, true);

        // Views are looked up through the activity, not through this fragment's own view, so these
        // ids must resolve in the activity's hierarchy.
        View clearBtn = activity.findViewById(R.id.imagebutton_clear);
        clearBtn.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                activity.toggleHistoryList();
            }
        });

        this.listView = (ListView) activity.findViewById(R.id.listview);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener () {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For a CursorAdapter, getItem returns the cursor moved to that position, so Place
                // reads the tapped row.
                Place item = new Place((Cursor) adapter.getItem(position));
                Intent intent = new Intent(activity, SpotActivity.class);
                // The Place goes into the intent as an extra, so it must be a type putExtra
                // accepts; SpotActivity reads it under "SPOT_INFO".
                intent.putExtra("SPOT_INFO", item);
                activity.startActivity(intent);
            }
        });
        this.listView.setAdapter(this.adapter);

        this.emptyView = (TextView) this.activity.findViewById(R.id.textview_empty);
        // Id 1 must match the id passed in onDestroyView.
        getLoaderManager().initLoader(1, null, loaderCallbacks);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Every fragment transition loads the no_animation resource, whatever transit or enter is.
        return AnimationUtils.loadAnimation(activity, R.anim.no_animation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.activity = (HeadlineActivity) getActivity();
        View frame = inflater.inflate(R.layout.fragment_history_list, container, false);
        return frame;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroying loader 1 triggers onLoaderReset, which detaches the cursor from the adapter.
        getLoaderManager().destroyLoader(1);
    }

    private androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's reference to a cursor the loader is about to release.
            adapter.swapCursor(null);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The site label is read only here, so the query stays bound to this site until the
            // loader is created again.
            String label = APP_CONTROLLER.getCurrentSiteLabel();
            Uri uri = ProviderContract.HistoryTable.bySite(label);
            return ContentHelper.createLoader(activity, uri);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // With no rows, the activity gets -1 rather than 0 and the method returns before
            // swapCursor, so the adapter keeps whatever cursor it had.
            if (cursor.getCount() == 0) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                activity.setNoticeCount(-1);
                return;
            }

            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            // Walks every row, e.g. three rows with unread 1, 0, 1 give a count of 2; the adapter
            // repositions the cursor itself for each row it binds.
            int count = 0;
            if (cursor.moveToFirst()) {
                do {
                    if (CursorReader.getInt(cursor, "unread") == 1) {
                        count++;
                    }
                } while (cursor.moveToNext());
            }
            activity.setNoticeCount(count);
            // CursorAdapter.swapCursor hands back the previous cursor without closing it; here
            // that cursor is left to the loader.
            adapter.swapCursor(cursor);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Non-static inner class so bindView can call the fragment's getString.
     */
    public class HistoryAdapter extends androidx.cursoradapter.widget.CursorAdapter {
        public HistoryAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view;
            view = LayoutInflater.from(context).inflate(R.layout.history_list_row, parent, false);
            // The holder keeps the three child views in the row's tag, so bindView on a recycled
            // row skips findViewById.
            final RowViewHolder holder = new RowViewHolder();
            holder.container = (LinearLayout) view.findViewById(R.id.container_list_row);
            holder.dateView = (TextView) view.findViewById(R.id.textview_date);
            holder.bodyView = (TextView) view.findViewById(R.id.textview_body);

            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            RowViewHolder holder = (RowViewHolder) view.getTag();
            ContentItem item = new Place(cursor);
            holder.dateView.setText(item.getRegisteredAtText());

            // The approach_spot resource is used as a format pattern that takes the item's title.
            String message = String.format(getString(R.string.approach_spot), item.getTitle());
            holder.bodyView.setText(message);
            // Only an unread value of exactly 1 gets the line0 background; any other value gets
            // line1.
            if (CursorReader.getInt(cursor, "unread") == 1) {
                holder.container.setBackgroundResource(R.drawable.bg_style_history_list_row_line0);
            } else {
                holder.container.setBackgroundResource(R.drawable.bg_style_history_list_row_line1);
            }

            // Padding is set again after setBackgroundResource, because setting a background can
            // replace the view's padding with the drawable's own; 4 dp is converted to pixels by
            // UrlUtils.dpToPx.
            int dp4 = UrlUtils.dpToPx(context, 4.0F);
            holder.container.setPadding(dp4, dp4, dp4, dp4);
        }

        private class RowViewHolder {
            LinearLayout container;
            TextView dateView;
            TextView bodyView;
        }
    }
}
