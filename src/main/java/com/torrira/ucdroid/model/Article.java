/*
 * Models an article built from one of three sources: a JSON object from the API, a cursor row, or
 * a parcel. The JSON constructor fills the shared ContentItem fields and then picks extra fields
 * by the kind read from the "class" object. Reviews and spot news take one embedded spot, and
 * other kinds take their places from the references array. Rows read from a cursor keep their spot
 * keys as a comma-joined string, and getSpots turns that string into Place objects through the
 * spot table on its first call. The parcel constructor and writeToParcel must use the same field
 * order.
 */
package com.torrira.ucdroid.model;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.torrira.ucdroid.api.CursorModels;
import com.torrira.ucdroid.api.CursorReader;
import com.torrira.ucdroid.api.DateFormats;
import com.torrira.ucdroid.api.JsonGeoReader;
import com.torrira.ucdroid.api.JsonOptReader;
import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.core.UCodeException;
import com.torrira.ucdroid.ucapp.provider.ContentHelper;
import com.torrira.ucdroid.ucapp.provider.ProviderContract;

import org.json.JSONArray;
import org.json.JSONObject;

public class Article extends ContentItem  {
    private static final String KIND_REVIEW = "Review";
    private static final String KIND_SPOT_NEWS = "SpotNews";
    /**
     * These kind values are compared with the "id" of the JSON "class" object and with the stored
     * kind column. They choose how spots are read and which site URI builder getUrlFor uses.
     */
    private static final String KIND_EVENT_INFO = "EventInfo";

    private String kind;
    private int reviewRate;
    private String authorNickname;
    private String authorUcode;
    /**
     * Holds the places attached to the article. It is filled during JSON parsing, or later by
     * getSpots from spotUcodes.
     */
    private List<Place> spots;
    private long createdAt;
    /**
     * Holds comma-separated spot keys from a cursor row, in the form joinSpotUcodes builds. Null
     * means spots already holds every place, and getSpots sets it to null once it has resolved the
     * keys.
     */
    private String spotUcodes;

    public Article(JSONObject json) {
        spotUcodes = null;
        spots = new ArrayList<>();

        Objects.requireNonNull(json);
        ucode = JsonGeoReader.optIdentifier(json, "ucode");

        status = JsonOptReader.optString(json, "status");
        title = JsonOptReader.optString(json, "title");
        url = JsonOptReader.optString(json, "url");
        thumbnail = JsonOptReader.optString(json, "thumbnail");
        // When there is no thumbnail, the image field is used instead. If the text of that field
        // begins with "[", it is read as an array and its first entry is taken. For example, an
        // image of ["a.jpg","b.jpg"] gives the thumbnail a.jpg.
        if (thumbnail == null) {
            String image = JsonOptReader.optString(json, "image");
            if ((image != null) && (image.indexOf("[") == 0)) {
                JSONArray jsonImages = JsonOptReader.optJSONArray(json, "image");
                thumbnail = JsonOptReader.optString(jsonImages, 0);
            }
            else
                thumbnail = image;
        }
        summary = JsonOptReader.optString(json, "description");
        updatedAt = JsonOptReader.optIsoDateMillis(json, "updated_at");

        // If there is no "class" object, kind stays null, so the else branch below reads spots
        // from references.
        JSONObject classObject = JsonOptReader.optJSONObject(json, "class");
        if (classObject != null)
            kind = JsonOptReader.optString(classObject, "id");
        createdAt = JsonOptReader.optIsoDateMillis(json, "created_at");
        JSONObject authorJson = JsonOptReader.optJSONObject(json, "author");
        authorUcode = (authorJson != null) ? JsonOptReader.optString(authorJson, "ucode") : null;
        // Only reviews carry a nickname and a rate. Every other kind resets them to null and 0, so
        // getTitleWithRating adds no stars for those kinds.
        if (KIND_REVIEW.equals(kind)) {
            addSpot(json);
            JSONObject authorObject = JsonOptReader.optJSONObject(json, "author");
            authorNickname = JsonOptReader.optString(authorObject, "nickname");
            reviewRate = JsonOptReader.optInt(json, "rate");
        }
        else {
            if (KIND_SPOT_NEWS.equals(kind))
                addSpot(json);
            else
                addReferences(json);
            authorNickname = null;
            reviewRate = 0;
        }
    }

    /**
     * Builds an article for a bookmark by parsing the JSON first and then setting the bookmark id
     * and the registration time.
     */
    public Article(JSONObject json, int bookmarkId, long registeredAt) {
        this(json);
        this.bookmarkId = bookmarkId;
        this.registeredAt = registeredAt;
    }

    /**
     * The column count tells the row shapes apart. A 6- or 7-column row is a bookmark row:
     * readFromCursor takes its bookmark fields and ucode, and the full content row is then looked
     * up by that ucode. A 14-column row is loaded directly. With any other count, only the empty
     * spot list is set.
     */
    public Article(Cursor cur) {
        spotUcodes = null;
        spots = new ArrayList<>();

        int colcnt = cur.getColumnCount();
        if ((colcnt == 6) || (colcnt == 7)) {
            String key = readFromCursor(cur);
            Uri uri = ProviderContract.ContentTable.byUcode(key);
            Cursor scur = ContentHelper.query(uri);
            // When the content table has no row for this key, only the ucode is set. If the key is
            // not a valid UCode, ucode stays null.
            if (scur.getCount() == 0) {
                try {
                    ucode = new UCode(key);
                }
                catch (UCodeException error) {
                    // none to do
                }
            }
            else
                loadFromCursor(scur);
            // The lookup cursor is closed on both paths, and only after loadFromCursor has copied
            // every value it needs.
            scur.close();
        }
        else if (colcnt == 14) {
            loadFromCursor(cur);
        }
    }

    private void loadFromCursor(Cursor cur) {
        // A cursor that has not yet been moved sits at position -1, so it is moved to the first
        // row. Otherwise the current row is read.
        if (cur.getPosition() < 0) {
            cur.moveToFirst();
        }

        ucode = CursorModels.readIdentifier(cur, "ucode");
        status = CursorReader.getString(cur, "status");
        title = CursorReader.getQuotedString(cur, "title");
        summary = CursorReader.getQuotedString(cur, "summary");
        url = CursorReader.getString(cur, "content_url");
        thumbnail = CursorReader.getString(cur, "thumbnail_url");
        updatedAt = CursorReader.getLong(cur, "updated_at");
        kind = CursorReader.getString(cur, "kind");
        createdAt = CursorReader.getLong(cur, "created_at");
        // The spots are not resolved here. The spots list stays empty until getSpots queries the
        // spot table for these keys.
        spotUcodes = CursorReader.getString(cur, "spot_ucodes");
        authorNickname = CursorReader.getString(cur, "author_nickname");
        reviewRate = CursorReader.getInt(cur, "review_rate");
    }

    /**
     * Reads the base fields first and then this class's fields, in exactly the order writeToParcel
     * writes them.
     */
    private Article(Parcel p) {
        readFromParcel(p, Article.class.getClassLoader());
        kind = p.readString();
        createdAt = p.readLong();
        spotUcodes = p.readString();

        spots = p.createTypedArrayList(Place.CREATOR);
        authorNickname = p.readString();
        reviewRate = p.readInt(); // review
    }

    public static final Parcelable.Creator<Article> CREATOR
            = new Parcelable.Creator<Article>() {
        public Article createFromParcel(Parcel p) {
            return new Article(p);
        }

        public Article[] newArray(int size) {
            return new Article[size];
        }
    };

    /**
     * Reads only the single "spot" object. If that object is missing, no place is added.
     */
    private void addSpot(JSONObject json) {
        // Review or SpotNews
        JSONObject spotObject = JsonOptReader.optJSONObject(json, "spot");
        if (spotObject != null) {
            Place spot = new Place(spotObject);
            spots.add(spot);
        }

    }

    /**
     * Only reference entries that have an "area" key become places. For example, three references
     * of which one has "area" give one spot.
     */
    private void addReferences(JSONObject json) {
        JSONArray referenceArray = JsonOptReader.optJSONArray(json, "references");
        if (referenceArray != null) {
            int cnt = referenceArray.length();
            for (int i = 0; i < cnt; i++) {
                JSONObject ref = JsonOptReader.optJSONObject(referenceArray, i);
                if ((ref != null) && (ref.has("area"))) {
                    Place spot = new Place(ref);
                    spots.add(spot);
                }
            }
        }
    }

    /**
     * Joins the keys of the spots list with commas and no trailing comma. Two places give "k1,k2",
     * and an empty list gives "". It reads the field directly, so keys still waiting in spotUcodes
     * are not included.
     */
    public String joinSpotUcodes() {
        StringBuilder spotUcodes = new StringBuilder();
        int pos = 0;
        int cnt = spots.size();
        for (Place place : spots) {
            spotUcodes.append(place.getUcodeKey());
            pos++;
            if (pos < cnt)
                spotUcodes.append(",");
        }
        return spotUcodes.toString();
    }

    public long getCreatedAt() {
        return createdAt;
    }
    public String getCreatedAtText() {
        return DateFormats.formatLocalDate(createdAt);
    }

    public int getReviewRate() {
        return reviewRate;
    }

    public String getAuthorNickname() { return authorNickname; }
    /**
     * Lower-cased like getUcodeKey, to compare with UserInfo.getUcodeLowerCase. Null when the JSON
     * had no author ucode (always for rows read from the cursor or a parcel).
     */
    public String getAuthorUcode() { return (authorUcode != null) ? authorUcode.toLowerCase() : null; }
    public String getKind() {
        return kind;
    }
    /**
     * Appends a space and then one star for each rate point. For example, a rate of 3 gives "Title
     * ⭐⭐⭐".
     */
    public String getTitleWithRating() {
        if (reviewRate == 0)
            return title;
        else {
            StringBuilder builder = new StringBuilder(title);
            builder.append(" ");
            for (int i = 0; i < reviewRate; i++)
                builder.append("⭐"); // U+2B50
            return builder.toString();
        }
    }

    /**
     * A stored url always wins. When the url is null, one is built from the site by kind using the
     * ucode text, and an unknown kind returns null.
     */
    public String getUrlFor(SiteInfo site) {
        if (url == null) {
            if (KIND_REVIEW.equals(kind))
                return site.buildReviewUri(ucode.toString()).toString();
            else if (KIND_SPOT_NEWS.equals(kind))
                return site.buildSpotNewsUri(ucode.toString()).toString();
            else if (KIND_EVENT_INFO.equals(kind))
                return site.buildEventInfoUri(ucode.toString()).toString();
        }
        return url;
    }

    /**
     * On the first call after a cursor load, this splits spotUcodes, runs one provider query per
     * key and appends a Place for each. It then clears spotUcodes, so later calls return the same
     * list without querying again. An empty string only clears it.
     */
    public List<Place> getSpots() {
        if (spotUcodes != null) {
            if (spotUcodes.length() > 0) {
                String[] keys = spotUcodes.split(",");
                for (String key : keys) {
                    Uri uri = ProviderContract.SpotTable.byUcode(key);
                    Cursor scur = ContentHelper.query(uri);
                    Place place = new Place(scur);
                    scur.close();
                    spots.add(place);
                }
            }
            spotUcodes = null;
        }
        return spots;
    }

    /**
     * The write order must match the private Parcel constructor field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeFields(dest, flags);
        dest.writeString(kind);
        dest.writeLong(createdAt);
        dest.writeString(spotUcodes);

        dest.writeTypedList(spots);
        dest.writeString(authorNickname);
        dest.writeInt(reviewRate); // review
    }
}
