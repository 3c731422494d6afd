/*
 * Runs as one background thread that writes sync responses into the database. SyncRequest
 * callbacks call enqueueResult, which stores the JSON on its SyncJob and queues the job; run takes
 * jobs one at a time and sends content and headline jobs to syncContents and bookmark jobs to
 * syncBookmarks. Content sync saves articles and their spots, may dispatch notifications, records
 * headline top and bottom times through SiteManager, and requests the next 40-item page after a
 * full page. Bookmark sync compares the server list with stored bookmarks and inserts or deletes
 * the difference.
 */
package com.torrira.ucdroid.ucapp.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torrira.ucdroid.AppCommon;
import com.torrira.ucdroid.model.Article;
import com.torrira.ucdroid.model.ContentItem;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.ucapp.controller.KokosilBaseService;
import com.torrira.ucdroid.ucapp.controller.LocationTracker;
import com.torrira.ucdroid.ucapp.controller.NotificationDispatcher;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.api.CursorReader;
import com.torrira.ucdroid.api.JsonOptReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncThread extends Thread {
    private static final SiteManager controller = SiteManager.getInstance();
    private static final LocationTracker cacheController = LocationTracker.getInstance();

    /**
     * Holds at most 64 jobs; enqueueResult discards the oldest ones to make room instead of
     * blocking the caller.
     */
    private LinkedBlockingQueue<SyncJob> pendingJobs = new LinkedBlockingQueue<SyncJob>(64);

    /**
     * Carries one request's parameters, paging state and latest response; the same object is
     * reused for every following page, so pageOffset grows in place.
     */
    protected static class SyncJob {
        protected SiteInfo group;
        protected Context context;
        protected String kind;
        protected long since;
        protected long before;

        /**
         * Item offset of the page to request; syncContents adds 40 after each full forward page.
         */
        protected int pageOffset;
        protected boolean push;

        /**
         * Written by enqueueResult before the job is queued and read by run.
         */
        private JSONObject response;

        /**
         * True for content and headline jobs, false for bookmark jobs; run uses it to read the
         * "contents" or the "bookmarks" array.
         */
        private boolean isContents;
        private boolean isFirstPage;

        /**
         * Bookmark jobs have no time window, no paging and never push.
         */
        protected SyncJob(Context context, String site) {
            this.context = context;
            group = controller.findSiteByLabel(site);
            this.kind = null;
            push = false;
            since = 0;
            before = 0;
            pageOffset = 0;
            isContents = false;
            isFirstPage = false;
        }

        protected SyncJob(Context context, String site, String kind, String push, long since, long before) {
            this.context = context;
            group = controller.findSiteByLabel(site);
            this.kind = kind;
            // Only the string "1" enables push; null or any other value leaves it off.
            this.push = push == null ? false : push.equals("1");

            // -1 and -2 select the stored headline top and bottom times
            this.since = since == -1 ? controller.getHeadlineTopTime(context, group) : since;
            this.before = before == -2 ? controller.getHeadlineBottomTime(context, group) : before;
            pageOffset = 0;
            isContents = true;
            // Tests the parameter, not the field, so only jobs created with since -1 count as a
            // first page, and their before is later saved as the headline top time.
            isFirstPage = since == -1;
        }
    }

    private DatabaseHelper dbHelper = null;
    protected SyncThread(DatabaseHelper dbHelper) {
        super();
        this.dbHelper = dbHelper;
    }

    /**
     * An article whose stored updated_at equals the incoming one is skipped together with its
     * spots; otherwise the row is replaced and each spot is saved with the same check.
     */
    private void saveContent(SQLiteDatabase db, String site, Article content) {
        if (ProviderQueries.getContentUpdatedAt(db, content.getUcodeKey()) == content.getUpdatedAt()) {
            return;
        }

        ContentValues values = ProviderContract.ContentTable.toContentValues(site, content);
        db.replace("content", "NULL", values);

        for (Place spot: content.getSpots()) {
            saveSpot(db, site, spot);
        }
    }

    private void saveSpot(SQLiteDatabase db, String site, Place spot) {
        if (ProviderQueries.getSpotUpdatedAt(db, spot.getUcodeKey()) == spot.getUpdatedAt()) {
            return;
        }

        ContentValues spotValues = ProviderContract.SpotTable.toContentValues(site, spot);
        db.replace("spot", "NULL", spotValues);
    }

    /**
     * Items are sorted newest first before dispatch. Each goes through the running service when it
     * is enabled, otherwise directly with the app context when the site has a push token,
     * otherwise it is not sent.
     */
    private void broadcastContents(SiteInfo group, HashSet<Article> contents) {
        AppCommon context = AppCommon.getInstance();

        List<Article> list = new ArrayList(contents);
        Collections.sort(list, new TimeDescComparator());

        for (Article item: list) {
            if (KokosilBaseService.isServiceEnabled(context)) {
                NotificationDispatcher.getInstance().dispatchContent(group, item);
            } else if (group.hasPushNotificationToken()) {
                NotificationDispatcher.getInstance().dispatchContentWithContext(context, group, item);
            }
        }
    }
    /**
     * Loads stored bookmarks for the site into before and the server list into after, then writes
     * only the set differences, so an item on both sides is left as stored. Membership follows
     * ContentItem's equals and hashCode.
     */
    private void syncBookmarks(JSONArray bookmarks, SyncJob job) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String site = job.group.getSiteLabel();
        Cursor c;

        HashSet<ContentItem> before = new HashSet();
        HashSet<ContentItem> after = new HashSet();
        c = ProviderQueries.queryBookmarksBySite(db, site);
        if (c.moveToFirst()) {
            do { 
                ContentItem item = null;
                String type = CursorReader.getString(c, "type");
                if (type.equals("content")) {
                    item = new Article(c);
                } else if (type.equals("spot")) {
                    item = new Place(c);
                } else {
                    // continue inside a do-while jumps to moveToNext, so rows of other types are
                    // skipped without ending the loop.
                    continue;
                }
                before.add(item);
            } while (c.moveToNext());
        }
        c.close();

        int l = bookmarks.length();
        for (int i = 0; i < l; ++i) {
            JSONObject bookmark = JsonOptReader.optJSONObject(bookmarks, i);
            JSONObject obj = JsonOptReader.optJSONObject(bookmark, "content");
            JSONObject spot = JsonOptReader.optJSONObject(bookmark, "spot");
            int bookmarkId = JsonOptReader.optInt(bookmark, "id");
            long registeredAt = JsonOptReader.optIsoDateMillis(bookmark, "created_at");

            // An entry holding both content and spot is treated as content; one with neither is
            // ignored.
            if (obj != null) {
                Article content = new Article(obj, bookmarkId, registeredAt);
                after.add(content);
                saveContent(db, site, content);
            } else if (spot != null) {
                Place place = new Place(spot, bookmarkId, registeredAt);
                after.add(place);
                saveSpot(db, site, place);
                // Cache new bookmark tags
                cacheController.registerTag(place);
            }
        }

        // Insert - bookmarks || new items
        HashSet<ContentItem> difference = (HashSet<ContentItem>) after.clone();
        // Server items not yet stored are inserted: stored {A, B} and server {B, C} inserts C.
        difference.removeAll(before);
        for (ContentItem item: difference) {
            db.replace("bookmark",
                "NULL",
                ProviderContract.BookmarkTable.toContentValues(site, item));
	}

	// Remove - bookmarks || unfavored items
	difference = (HashSet<ContentItem>) before.clone();
	// Stored items absent from the server are deleted by ucode; in the same example A is removed.
	difference.removeAll(after);
        for (ContentItem item: difference) {
            db.delete("bookmark",
                "ucode=?",
                new String[] { String.valueOf(item.getUcodeKey()) });
        }
    }

    /* Sync contents and save them into database */
    private void syncContents(JSONArray items, SyncJob job) {
        // An empty page still notifies content observers, then returns without touching headline
        // times or requesting more pages.
        int l = items.length();
        if (l == 0) {
            ContentHelper.notifyChange(ProviderContract.ContentTable.CONTENT_URI);
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Article content = null;
        HashSet<Article> broadcastContents = new HashSet<Article>();

        SiteInfo group = job.group;
        String site = group.getSiteLabel();
        String kind = job.kind;
        boolean push = job.push;

        for (int i = 0; i < l; ++i) {
            JSONObject obj = JsonOptReader.optJSONObject(items, i);
            content = new Article(obj);
            saveContent(db, site, content);

            // Only public items created at or after the window start are collected, and only for
            // push jobs.
            if (push && content.getStatus().equals("public") && content.getCreatedAt() >= job.since) {
                broadcastContents.add(content);
            }
        }

        ContentHelper.notifyChange(ProviderContract.ContentTable.CONTENT_URI);

        if (push) {
            broadcastContents(group, broadcastContents);
        }

	if (kind == null) {
            Context context = job.context;
            // since 0 marks an older-page request; a full page of 40 stores the last item's
            // created_at as the new bottom time, and a shorter page stores -1.
            if (job.since == 0) {
                // Update head line lower bound time for incremental update
                long bottomMarked = l == 40 ? content.getCreatedAt() : -1;
                controller.saveHeadlineBottomTime(context, group, bottomMarked);
            }

            if (job.isFirstPage) {
                // Update head line upper bound time for incremental update
                controller.saveHeadlineTopTime(context, group, job.before);
            }
        }

        // Only forward syncs page on; each full page advances the same job, giving offsets 0, 40,
        // 80 until a page returns fewer than 40 items.
        if (job.since > 0 && l == 40) { // Load one more page
            job.pageOffset += 40;

            if (kind != null) {
                new SyncRequest(this, job).fetchContentPage();
            } else {
                new SyncRequest(this, job).fetchHeadlinePage();
            }
        }
    }

    /**
     * Called from request callbacks. The lock keeps the duplicate check, trimming and offer
     * together across callers, while run takes jobs without holding it.
     */
    protected void enqueueResult(SyncJob job, JSONObject response) {
        job.response = response;

        synchronized(pendingJobs) {
            // A job that is already waiting is not queued twice; its response was just replaced,
            // so the newer one is the one processed.
            if (pendingJobs.contains(job)) {
                return;
            }

            // When the queue is full, the oldest waiting jobs are removed and their responses are
            // lost.
            while (pendingJobs.size() >= 64) {
                try {
                    pendingJobs.take();
                } catch (InterruptedException e) {
                    return;
                }
            }
            pendingJobs.offer(job);
        }
    }

    @Override
    public void run() {
        // Never exits; an interrupt during take is printed and the loop goes back to waiting.
        while (true) {
            try {
                SyncJob job = pendingJobs.take();

                if (job.isContents) {
                    JSONArray items = JsonOptReader.optJSONArray(job.response, "contents");
                    if (items != null) {
                        syncContents(items, job);
                    }
                } else {
                    JSONArray items = JsonOptReader.optJSONArray(job.response, "bookmarks");
                    if (items != null) {
                        syncBookmarks(items, job);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
          }
        }

    /**
     * Orders articles by created_at, newest first; equal times compare as 0.
     */
    private class TimeDescComparator implements Comparator<Article> {
        @Override
        public int compare(Article o1, Article o2) {
            if (o1.getCreatedAt() > o2.getCreatedAt()) {
                return -1;
            } else if (o1.getCreatedAt() < o2.getCreatedAt()) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
