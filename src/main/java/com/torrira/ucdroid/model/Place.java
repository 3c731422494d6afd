/*
 * Models a spot as a ContentItem with a location, floor, area, five content counts, category and
 * attribute ID lists, and a parent ucode. It can be built from a content-provider cursor row, a
 * Parcel, a JSON object, or a bare ucode and point. Counts and ID lists are flattened to
 * comma-separated strings by getCountsString, getCategoriesString and getAttributesString. The
 * cursor and parcel paths parse those strings back, so the formats on both sides must stay in
 * step. writeToParcel and the Parcel constructor must also keep the same field order.
 */
package com.torrira.ucdroid.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.torrira.ucdroid.api.CursorModels;
import com.torrira.ucdroid.api.CursorReader;
import com.torrira.ucdroid.api.JsonGeoReader;
import com.torrira.ucdroid.api.JsonOptReader;
import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.core.UCodeException;
import com.torrira.ucdroid.geo.Point;
import com.torrira.ucdroid.ucapp.provider.ContentHelper;
import com.torrira.ucdroid.ucapp.provider.ProviderContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ポイントを表現するクラスです。
 */
public class Place extends ContentItem {
    /**
     * Five counts in fixed slots: 0 Page, 1 Review, 2 SpotNews, 3 Article, 4 bookmarks. The cursor
     * and parcel paths fill them from a comma string in that slot order.
     */
    private int[]        contentCounts;
    /**
     * Category IDs in input order, written out by getCategoriesString and restored by parseIds.
     */
    private List<Integer> categoryIds;
    /**
     * Attribute IDs, handled the same way as categories through getAttributesString and parseIds.
     */
    private List<Integer> attributeIds;

    /** 親のUCode */
    private UCode parent;

    /** 地点 */
    private Point         location;
    /**
     * Positive above ground, negative below, and 0 when unknown or when the JSON has no area
     * object.
     */
    private int           floor;
    private String        area;

    /**
     * ポイントオブジェクトを構築します。
     *
     * @param cursor 対応しているContentProviderのカーソルオブジェクト
     */
    public Place(Cursor cursor) {
        // Defaults are set before the column check, so paths that never reach loadFromCursor still
        // leave non-null lists and a location.
        contentCounts = new int[5];
        categoryIds   = new ArrayList<Integer>();
        attributeIds  = new ArrayList<Integer>();
        location      = new Point(0.0, 0.0);

        int count = cursor.getColumnCount();
        // A 6- or 7-column row is resolved through the spot table by its ucode. A 17-column row is
        // read directly. Any other column count leaves every field at its default, including a
        // location of (0,0).
        if (count == 6 || count == 7) {
            // readFromCursor is inherited, and here it yields only the ucode string that serves as
            // the spot-table key.
            String ucode = readFromCursor(cursor);
            Cursor placeCursor = ContentHelper.query(ProviderContract.SpotTable.byUcode(ucode));
            if (placeCursor.getCount() == 0) {
                // When no spot row matches, only the ucode is set and location stays (0,0). An
                // unparsable ucode leaves even that unset.
                try { this.ucode = new UCode(ucode); }
                catch (UCodeException e) {}
            } else {
                loadFromCursor(placeCursor);
            }
            // The spot cursor is opened and closed here on both branches. The caller's cursor is
            // left open for the caller to manage.
            placeCursor.close();
        } else if (count == 17) {
            loadFromCursor(cursor);
        }
    }

    /**
     * ポイントオブジェクトを構築します。
     *
     * @param in Parcelableデータ
     */
    private Place(Parcel in) {
        contentCounts = new int[5];
        categoryIds   = new ArrayList<Integer>();
        attributeIds  = new ArrayList<Integer>();

        // Place's class loader is passed so the parent UCode parcelable can be recreated.
        ClassLoader loader = Place.class.getClassLoader();
        // readFromParcel restores the inherited fields. The reads below then follow
        // writeToParcel's order exactly: parent, counts string, longitude, latitude, floor, area,
        // categories, attributes. A change on one side must be mirrored on the other.
        readFromParcel(in, loader);
        parent = in.readParcelable(loader);
        // The string comes from getCountsString, so "2,5,0,1,7" fills slots 0 through 4 in order.
        String[] tokens = in.readString().split(",");
        for (int i=0; i<tokens.length; i++)
            contentCounts[i] = Integer.parseInt(tokens[i]);
        double lon = in.readDouble();
        double lat = in.readDouble();
        // Longitude was written before latitude, and Point takes them in that same order.
        location = new Point(lon, lat);
        floor = in.readInt();
        area  = in.readString();
        // An empty list was written as "", which parseIds turns back into an empty list.
        categoryIds  = parseIds(in.readString());
        attributeIds = parseIds(in.readString());
    }

    /**
     * BookmarkCount=0のポイントオブジェクトを構築します。
     */
    public Place(String ucode, Point location) {
        this.contentCounts = new int[5];
        this.categoryIds   = new ArrayList<Integer>();
        this.attributeIds  = new ArrayList<Integer>();
        // The ucode string is stored as the title, and the ucode field itself stays unset. All
        // counts, bookmarks included, start at zero.
        this.title         = ucode;
        this.location      = location;
    }

    /**
     * JSONオブジェクトからポイントオブジェクトを構築します。
     */
    public Place(JSONObject json) {
        // Null input throws NullPointerException at once. Missing keys fall back to whatever the
        // JsonOptReader helpers return.
        Objects.requireNonNull(json);
        contentCounts = new int[5];
        categoryIds   = new ArrayList<Integer>();
        attributeIds  = new ArrayList<Integer>();
        this.ucode     = JsonGeoReader.optIdentifier(json, "ucode");
        this.status    = JsonOptReader.optString(json, "status");
        this.title     = JsonOptReader.optString(json, "name");
        this.url       = JsonOptReader.optString(json, "url");
        this.thumbnail = JsonOptReader.optString(json, "thumbnail");
        this.summary   = JsonOptReader.optString(json, "description");
        this.updatedAt = JsonOptReader.optIsoDateMillis(json, "updated_at");
        parent = JsonGeoReader.optIdentifier(json, "parent");

        // コンテンツの数
        JSONObject jsub = JsonOptReader.optJSONObject(json, "num_contents");
        // Without num_contents, slots 0 to 3 stay 0. The bookmark slot is read separately from the
        // top-level num_bookmarks key.
        if (jsub != null) {
            contentCounts[0] = JsonOptReader.optInt(jsub, "Page");
            contentCounts[1] = JsonOptReader.optInt(jsub, "Review");
            contentCounts[2] = JsonOptReader.optInt(jsub, "SpotNews");
            contentCounts[3] = JsonOptReader.optInt(jsub, "Article");
        }

        // ブックマークの数
        contentCounts[4] = JsonOptReader.optInt(json, "num_bookmarks");

        // 座標の詳細
        String area = null;
        // The local area shadows the field, so the field is assigned once below and is null when
        // the area object is absent.
        jsub = JsonOptReader.optJSONObject(json, "area");
        if (jsub != null) {
            location = JsonGeoReader.optLatLng(jsub, "point");
            floor    = JsonOptReader.optInt(jsub, "floor");
            area     = JsonOptReader.optString(jsub, "area");
        } else {
            // With no area object, location becomes (0,0) and floor becomes 0, the same value used
            // for an unknown floor.
            location = new Point(0.0, 0.0);
            floor    = 0;
        }
        this.area = area;

        // メタデータ
        JSONArray jarr = JsonOptReader.optJSONArray(json, "categories");
        // Each element goes through optInt, so list order follows the JSON array.
        if (jarr != null) {
            int n = jarr.length();
            for (int i=0; i<n; i++)
                categoryIds.add(JsonOptReader.optInt(jarr, i));
        }
        jarr = JsonOptReader.optJSONArray(json, "attributes");
        if (jarr != null) {
            int n = jarr.length();
            for (int i=0; i<n; i++)
                attributeIds.add(JsonOptReader.optInt(jarr, i));
        }
    }

    /**
     * ユーザーのブックマークポイントを構築します。
     */
    public Place(JSONObject json, int id, long timestamp) {
        // All JSON fields are filled first, then the bookmark id and registration time that the
        // plain JSON constructor leaves unset.
        this(json);
        bookmarkId   = id;
        registeredAt = timestamp;
    }

    /**
     * Cursor -> フィールド変換
     */
    private void loadFromCursor(Cursor cursor) {
        // Only the first row is read, whatever the cursor's position was.
        cursor.moveToFirst();
        // Columns are looked up by name, so their order in the row does not matter.
        this.ucode     = CursorModels.readIdentifier(cursor, "ucode");
        this.status    = CursorReader.getString(cursor, "status");
        // Title and summary are read through getQuotedString, unlike the other text columns.
        this.title     = CursorReader.getQuotedString(cursor, "title");
        this.summary   = CursorReader.getQuotedString(cursor, "summary");
        this.url       = CursorReader.getString(cursor, "content_url");
        this.thumbnail = CursorReader.getString(cursor, "thumbnail_url");
        this.updatedAt = CursorReader.getLong(cursor, "updated_at");
        this.parent    = CursorModels.readIdentifier(cursor, "parent_ucode");

        // num_contents holds the same five-slot comma string that getCountsString produces, and it
        // must have at most five tokens, one per slot.
        String[] tokens = CursorReader.getString(cursor, "num_contents").split(",");
        for (int i=0; i<tokens.length; i++)
            contentCounts[i] = Integer.parseInt(tokens[i]);
        // The columns are lat then lon, but Point is built with longitude first.
        double lat = CursorReader.getDouble(cursor, "lat");
        double lon = CursorReader.getDouble(cursor, "lon");
        this.location  = new Point(lon, lat);
        this.floor     = CursorReader.getInt(cursor, "floor");
        this.area      = CursorReader.getString(cursor, "area");
        this.categoryIds  = parseIds(CursorReader.getString(cursor, "categories"));
        this.attributeIds = parseIds(CursorReader.getString(cursor, "attributes"));
    }

    /**
     * カンマ区切りのIDを配列に変換します。
     *
     * @param text カンマ区切りのIDリスト
     * @return IDリスト
     */
    private List<Integer> parseIds(String text) {
        // Empty text gives an empty list, and "3,12" gives [3, 12]. Every token must parse as an
        // int, or Integer.valueOf throws NumberFormatException.
        List<Integer> list = new ArrayList<Integer>();
        if (text.length() > 0) {
            String[] tokens = text.split(",");
            for (String t : tokens)
                list.add(Integer.valueOf(t));
        }
        return list;
    }

    /**
     * JSONオブジェクトの配列からコンテンツオブジェクトのリストを生成します。
     *
     * @param jarr JSONオブジェクトの配列
     * @return コンテンツオブジェクトのリスト
     */
    public static List<Place> fromJsonArray(JSONArray jarr) {
        Objects.requireNonNull(jarr);
        List<Place> list = new ArrayList<Place>();
        int n = jarr.length();
        for (int i=0; i<n; i++) {
            // If the helper yields null for an element, the constructor's requireNonNull throws
            // and no list is returned.
            JSONObject jobj = JsonOptReader.optJSONObject(jarr, i);
            list.add(new Place(jobj));
        }
        return list;
    }

    /**
     * 座標のLatLngオブジェクトを取得します。
     *
     * @return LatLngオブジェクト
     */
    public LatLng getLatLng() {
        // LatLng takes latitude first, the reverse of Point's constructor order.
        return new LatLng(location.latitude, location.longitude);
    }

    /**
     * 座標の経度を取得します。
     *
     * @return 経度
     */
    public double getLongitude() {
        return location.longitude;
    }

    /**
     * 座標の緯度を取得します。
     *
     * @return 緯度
     */
    public double getLatitude() {
        return location.latitude;
    }

    /**
     * ブックマーク数を取得します。
     * 
     * @return ブックマーク数
     */
    public int getBookmarkCount() {
        return contentCounts[4];
    }

    /**
     * レビュー数を取得します。
     *
     * @return レビュー数
     */
    public int getReviewCount() {
        return contentCounts[1];
    }

    /**
     * 各コンテンツの数をカンマ区切りの文字列で取得します。
     *
     * @return コンテンツ数のカンマ区切り文字列
     */
    public String getCountsString() {
        // The order matches the slot layout, so 1 review and 3 bookmarks give "0,1,0,0,3".
        return contentCounts[0] + "," + contentCounts[1] + "," + contentCounts[2]
                + "," + contentCounts[3] + "," + contentCounts[4];
    }

    /**
     * 親UCodeを文字列で表現したものを取得します。
     *
     * @return 親UCodeを表現した文字列
     */
    public String getParentUcode() {
        // Returns the lowercased text form, or null when no parent was read.
        return ((this.parent != null) ? this.parent.toString().toLowerCase() : null);
    }

    /**
     * 座標を取得します。
     *
     * @return 座標
     */
    public Point getLocation() {
        return location;
    }

    /**
     * 場所を取得します。
     *
     * @return 場所
     */
    public String getArea() {
        return area;
    }

    /**
     * わからない場合は0を、
     * 地上の場合は1以上、地下の場合は-1以下の値を取得します。
     * 
     * @return 階数
     */
    public int getFloor() {
        return floor;
    }

    /**
     * 属性のカンマ区切り文字列を取得します。
     *
     * @return 属性のリスト
     */
    public String getAttributesString() {
        // The counter prevents a trailing comma: [3, 12] gives "3,12", and an empty list gives "".
        StringBuilder builder = new StringBuilder();
        int i=0, n=attributeIds.size();
        for (Integer id : attributeIds) {
            builder.append(id.intValue());
            i++;
            if (i<n) builder.append(",");
        }
        return builder.toString();
    }

    /**
     * カテゴリのカンマ区切り文字列を取得します。
     *
     * @return カテゴリのリスト
     */
    public String getCategoriesString() {
        StringBuilder builder = new StringBuilder();
        int i=0, n=categoryIds.size();
        for (Integer id : categoryIds) {
            builder.append(id.intValue());
            i++;
            if (i<n) builder.append(",");
        }
        return builder.toString();
    }

    public List<Integer> getCategories() {
        return categoryIds;
    }
    
    /**
     * ContentItemの（詳細）ビュー用のURLを取得します。
     *
     * @param site サイト情報
     * @return ポイントURL
     */
    public String getUrl(SiteInfo site) {
        // When no url was set, it falls back to a URI the site builds from the ucode, and that
        // path needs a non-null ucode.
        return (url == null ? site.buildPlaceUri(ucode.toString()).toString() : url);
    }

    /**
     * Parcelableインタフェースの実装です。
     */
    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            // Delegates to the private Parcel constructor, which reads back what writeToParcel
            // wrote.
            return new Place(in);
        }
        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    /**
     * Parcelableインタフェースの実装です。
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Inherited fields go first, matching the readFromParcel call at the start of the Parcel
        // constructor.
        writeFields(dest, flags);
        dest.writeParcelable(parent, flags);
        // Counts, categories and attributes travel as comma strings and are parsed back on read.
        dest.writeString(getCountsString());
        dest.writeDouble(location.longitude);
        dest.writeDouble(location.latitude);
        dest.writeInt(floor);
        dest.writeString(area);
        dest.writeString(getCategoriesString());
        dest.writeString(getAttributesString());
    }
}
