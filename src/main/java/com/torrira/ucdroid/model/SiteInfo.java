/*
 * Holds one site's configuration parsed from a JSON record, along with the per-user fields
 * inherited from UserInfo. The record has top-level metadata and a properties array, and the first
 * element's value object carries the site settings. fromCursor builds instances from database rows
 * that also hold category, menu and user columns; fromJsonArray builds them from a server array,
 * optionally filtered by label. Both factories sort the result by selectIndex. All parsing goes
 * through applyJson: the initial call resets absent fields and rejects records without properties
 * or value, while updateFromJson applies only the keys present. The build*Uri methods need the
 * domain and the chosen language to be parsed first.
 */
package com.torrira.ucdroid.model;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.torrira.ucdroid.AppCommon;
import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.api.CursorReader;
import com.torrira.ucdroid.api.DateFormats;
import com.torrira.ucdroid.api.JsonGeoReader;
import com.torrira.ucdroid.api.JsonOptReader;
import com.torrira.ucdroid.geo.CircleRegion;
import com.torrira.ucdroid.geo.GeometryException;
import com.torrira.ucdroid.geo.PolygonRegion;
import com.torrira.ucdroid.geo.Point;
import com.torrira.ucdroid.geo.Region;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.util.widget.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteInfo extends UserInfo {

    /**
     * One shared instance for the whole class; getLogoBitmap is its only use here.
     */
    private static final SiteManager controller = SiteManager.getInstance();

    /**
     * Set only by the constructor; updateFromJson does not replace it, so getSourceJson keeps
     * returning the first record after later updates.
     */
    private JSONObject sourceJson;

    /**
     * categories is derived from categoriesJson through Section.parseList, and menuItems from
     * areasJson through MenuItem.parseList; each pair is kept in step only by setCategoriesJson
     * and setAreasJson.
     */
    private List<Section> categories;
    private List<MenuItem> menuItems;
    /**
     * Set from outside; findCategory searches it recursively, and it stays null until
     * setCategoryTree is called.
     */
    private List<CategoryNode> categoryTree;
    private List<CategoryNode> filteredCategoryTree;
    /**
     * Both lists are set from outside and are only read by getSelectedAreaIdsJoined.
     */
    private List<String> selectedAreaIds;
    private List<String> extraAreaIds;
    private JSONArray categoriesJson;
    private JSONArray areasJson;

    private String status;
    private String protectionLevel;
    private long createdAt;
    private String label;
    /**
     * baseUcode comes from the top-level ucode key, and siteUcode from the ucode inside the
     * properties value.
     */
    private UCode baseUcode;
    private String siteLabel;
    private UCode siteUcode;
    /**
     * Scheme https with the domain as authority and no path; it stays null until a domain key is
     * parsed, and every build*Uri method dereferences it.
     */
    private Uri baseUri;
    /**
     * Sort key used by SelectIndexComparator when the factories order sites.
     */
    private int selectIndex;
    private int selectColor;
    private String selectIconUrl;

    private Point point;
    private int floor;
    private String areaStr;
    /**
     * Either a circle built from highAccuracyCenter and highAccuracyRadius or a polygon built from
     * areaStr; it may stay null.
     */
    private Region highAccuracyArea;
    /**
     * Parsed with optInt, so the JSON value is truncated to an integer before being widened to
     * float.
     */
    private float defaultZoom;

    private boolean locationBasedAr;
    /**
     * Relative default; it is replaced only when AR is enabled and the value object supplies
     * locationBasedARURL.
     */
    private String locationBasedArUrl = "evvivo/evvivo_location/index.html";
    private List<String> blePushUrlPatterns;

    private List<String> appBrowserAllowedHosts;
    private List<String> appBrowserDeniedUrls;

    private List<String> siteCategoryIds;
    private List<String> siteAreaIds;
    /**
     * Written at most once, by setMapMarkersPath, and never cleared.
     */
    private String mapMarkersPath;

    /**
     * Stored with hyphens, for example zh_tw becomes zh-tw; parseLabelMap turns it back to
     * underscores to look up label keys.
     */
    private String lang;
    private String title;
    private String description;
    private String logoUrl;
    private String headlineWebUrl;
    private List<String> offlineContents;

    /**
     * Format string for buildEventInfoUri: its first placeholder receives lang and its second the
     * key.
     */
    private String eventInfoPrefix;
    /**
     * Both maps go from id to localized label in JSON array order; they are only parsed when
     * eventInfoPrefix is present.
     */
    private Map<String, String> eventSearchCategories;
    private Map<String, String> eventSearchAreas;

    /**
     * The empty arrays are set first, so getCategories() and getAreas() are never null before real
     * data arrives. applyJson then throws NullPointerException if properties or its value object
     * is missing. dumpToLog reads point without a null check, so the initial parse has to leave
     * it assigned; highAccuracyArea stays null when neither a circle nor a polygon can be built.
     */
    private SiteInfo(JSONObject json) {
        // Fails before any field is touched, so the parse never starts on a null record.
        Objects.requireNonNull(json);

        try {
            this.sourceJson = json;
            // The setters also parse the empty arrays into empty section and menu lists; the catch
            // exists only because the JSONArray constructor declares a checked exception.
            setCategoriesJson(new JSONArray("[]"));
            setAreasJson(new JSONArray("[]"));
        } catch (JSONException ignored) {
            // 処理なし
        }

        // The initial parse throws NullPointerException for a record without properties or value,
        // and the constructor lets it propagate.
        applyJson(json, true);

        dumpToLog();
    }

    /**
     * Returns null rather than an empty list for both a null and an empty array, so callers cannot
     * tell the two apart; otherwise each element is read in order with optString.
     */
    public static List<String> toStringList(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }

        List<String> result = new ArrayList<>();
        for (int i = 0, n = jsonArray.length(); i < n; i++) {
            result.add(JsonOptReader.optString(jsonArray, i));
        }
        return result;
    }

    /**
     * The top-level keys are applied first, then properties[0].value; every field is assigned only
     * when its key exists, so an update keeps old values for absent keys. isInitial adds the
     * resets and defaults for keys that are missing.
     */
    private void applyJson(JSONObject json, boolean isInitial) {
        int i;

        if (json.has("status"))
            this.status = JsonOptReader.optString(json, "status");
        if (json.has("protectionLevel"))
            this.protectionLevel = JsonOptReader.optString(json, "protectionLevel");
        if (json.has("createdAt"))
            this.createdAt = JsonOptReader.optIsoDateMillis(json, "createdAt");
        if (json.has("label"))
            this.label = JsonOptReader.optString(json, "label");
        if (json.has("ucode")) {
            this.baseUcode = JsonGeoReader.optIdentifier(json, "ucode");
        }

        // On an update, this early return happens after the top-level fields have already been
        // applied, so a partial record still changes status, label and related fields.
        JSONArray properties = JsonOptReader.optJSONArray(json, "properties");
        if (properties == null) {
            if (isInitial) {
                throw new NullPointerException();
            }
            return;
        }

        // Only the first element of properties is read; any later elements are ignored.
        JSONObject value = JsonOptReader.optJSONObject(JsonOptReader.optJSONObject(properties, 0), "value");
        if (value == null) {
            if (isInitial) {
                throw new NullPointerException();
            }
            return;
        }

        if (value.has("siteLabel"))
            this.siteLabel = JsonOptReader.optString(value, "siteLabel");
        if (value.has("siteUcode")) {
            this.siteUcode = JsonGeoReader.optIdentifier(value, "siteUcode");
        }

        if (value.has("domain")) {
            String domain = JsonOptReader.optString(value, "domain");
            // The domain becomes the authority under https with no path; the build*Uri methods
            // append their segments to this.
            this.baseUri = (new android.net.Uri.Builder())
                    .scheme("https")
                    .authority(domain)
                    .build();
        }

        if (value.has("index")) {
            this.selectIndex = JsonOptReader.optInt(value, "index");
        }
        if (value.has("color")) {
            // Read with optColor rather than optInt, so the stored int is whatever packed color
            // that reader produces.
            this.selectColor = JsonOptReader.optColor(value, "color");
        }
        if (value.has("icon")) {
            this.selectIconUrl = JsonOptReader.optString(value, "icon");
        }

        // On the initial parse without an area or its point, point is set to (0, 0). This keeps
        // getPointX, getPointY and dumpToLog from dereferencing null.
        JSONObject area = JsonOptReader.optJSONObject(value, "area");
        if (area != null) {
            if (area.has("point")) {
                this.point = JsonGeoReader.optLatLng(area, "point");
            } else if (isInitial) {
                this.point = new Point(0.0D, 0.0D);
            }
            if (area.has("floor")) {
                this.floor = JsonOptReader.optInt(area, "floor");
            }
            if (area.has("area")) {
                this.areaStr = JsonOptReader.optString(area, "area");
            }

        } else if (isInitial) {
            this.point = new Point(0.0D, 0.0D);
            this.floor = 0;
            this.areaStr = null;
        }

        // The circle is used only when a center exists and the radius is positive, so a radius of
        // 0 falls through; on the initial parse the polygon from areaStr is tried instead, which
        // is why area is parsed above.
        Point center = JsonGeoReader.optLatLng(value, "highAccuracyCenter");
        // j is reused below as the loop bound for each array, so its radius value does not live
        // past this step.
        int j = JsonOptReader.optInt(value, "highAccuracyRadius");
        if (center != null && j > 0) {
            this.highAccuracyArea = new CircleRegion(center, j, 1000);

        } else if (isInitial) {
            // On an update without circle data, the previous region is kept and no polygon is
            // rebuilt from a new areaStr.
            this.highAccuracyArea = createHighAccuracyArea();
        }

        if (value.has("defaultZoom")) {
            this.defaultZoom = JsonOptReader.optInt(value, "defaultZoom");
        }

        // Menu debug mode forces AR on whatever the JSON says, and that also makes the URL step
        // below run.
        if (AppCommon.getInstance().isMenuDebug()) {
            this.locationBasedAr = true;

        } else if (value.has("locationBasedAR")) {
            this.locationBasedAr = JsonOptReader.optBoolean(value, "locationBasedAR");
        }

        // Evaluated after this call's update; a site that stays AR-enabled from an earlier parse
        // still takes a new URL from this value.
        if (this.locationBasedAr) {
            String arUrl = JsonOptReader.optString(value, "locationBasedARURL");
            if (arUrl != null) {
                this.locationBasedArUrl = arUrl;
            }
        }

        // Each list below is replaced wholesale when its key is present, not merged; on the
        // initial parse a missing key leaves it null, and on an update the old list is kept.
        JSONArray blePushArray = JsonOptReader.optJSONArray(value, "blePushUrlPatterns");
        if (blePushArray != null) {
            this.blePushUrlPatterns = new ArrayList<>();
            for (i = 0, j = blePushArray.length(); i < j; i++) {
                this.blePushUrlPatterns.add(JsonOptReader.optString(blePushArray, i));
            }

        } else if (isInitial) {
            this.blePushUrlPatterns = null;
        }

        JSONArray allowedHostArray = JsonOptReader.optJSONArray(value, "appBrowserAllowedHosts");
        if (allowedHostArray != null) {
            this.appBrowserAllowedHosts = new ArrayList<>();
            for (i = 0, j = allowedHostArray.length(); i < j; i++) {
                this.appBrowserAllowedHosts.add(JsonOptReader.optString(allowedHostArray, i));
            }

        } else if (isInitial) {
            this.appBrowserAllowedHosts = null;
        }

        JSONArray deniedUrlArray = JsonOptReader.optJSONArray(value, "appBrowserDeniedUrls");
        if (deniedUrlArray != null) {
            this.appBrowserDeniedUrls = new ArrayList<>();
            for (i = 0, j = deniedUrlArray.length(); i < j; i++) {
                this.appBrowserDeniedUrls.add(JsonOptReader.optString(deniedUrlArray, i));
            }

        } else if (isInitial) {
            // Only on the initial parse and only when no deniedUrls key exists: two specific site
            // labels get built-in pattern strings whose dots and slashes are backslash-escaped,
            // and every other site gets null. siteLabel was already assigned above in this call.
            if ("fujisawa".equals(this.siteLabel)) {
                this.appBrowserDeniedUrls = new ArrayList<>();
                this.appBrowserDeniedUrls.add("https:\\/\\/points-test\\.portal.example\\/\\?area=fujisawa");
                this.appBrowserDeniedUrls.add("https:\\/\\/points\\.portal.example\\/\\?area=fujisawa");

            } else if ("adachi30".equals(this.siteLabel)) {
                this.appBrowserDeniedUrls = new ArrayList<>();
                this.appBrowserDeniedUrls.add("https:\\/\\/adachi30-points-test\\.portal.example\\/\\?area=adachi30");
                this.appBrowserDeniedUrls.add("https:\\/\\/adachi30-points\\.portal.example\\/\\?area=adachi30");

            } else {
                this.appBrowserDeniedUrls = null;
            }
        }

        JSONArray categoryArray = JsonOptReader.optJSONArray(value, "siteCategories");
        if (categoryArray != null) {
            this.siteCategoryIds = new ArrayList<>();
            for (i = 0, j = categoryArray.length(); i < j; i++) {
                this.siteCategoryIds.add(JsonOptReader.optString(categoryArray, i));
            }

        } else if (isInitial) {
            this.siteCategoryIds = null;
        }

        JSONArray areaArray = JsonOptReader.optJSONArray(value, "siteAreas");
        if (areaArray != null) {
            this.siteAreaIds = new ArrayList<>();
            for (i = 0, j = areaArray.length(); i < j; i++) {
                this.siteAreaIds.add(JsonOptReader.optString(areaArray, i));
            }

        } else if (isInitial) {
            this.siteAreaIds = null;
        }

        // The entry is chosen by device locale through selectI18nObject, and each of its fields is
        // applied only when present.
        if (value.has("i18nInfo")) {
            JSONObject i18n = selectI18nObject(value);
            if (i18n.has("lang"))
                this.lang = JsonOptReader.optString(i18n, "lang")
                        .replace("_", "-");
            if (i18n.has("title"))
                this.title = JsonOptReader.optString(i18n, "title");
            if (i18n.has("description"))
                this.description = JsonOptReader.optString(i18n, "description");
            if (i18n.has("logo"))
                this.logoUrl = JsonOptReader.optString(i18n, "logo");
            if (i18n.has("headlineWeb"))
                this.headlineWebUrl = JsonOptReader.optString(i18n, "headlineWeb");
            if (i18n.has("offlineContents")) {
                // An empty array becomes null, not an empty list, through toStringList.
                this.offlineContents = toStringList(JsonOptReader.optJSONArray(i18n, "offlineContents"));
            }
        }

        // parseLabelMap reads this.lang, so this block relies on the i18n step above running
        // first; both maps are parsed only when eventInfoPrefix is present in the same value.
        if (value.has("eventInfoPrefix")) {
            this.eventInfoPrefix = JsonOptReader.optString(value, "eventInfoPrefix");

            JSONArray categoryMapArray = JsonOptReader.optJSONArray(value, "eventSearchCategories");
            if (categoryMapArray != null) {
                this.eventSearchCategories = parseLabelMap(categoryMapArray);
            } else if (isInitial) {
                this.eventSearchCategories = null;
            }

            JSONArray areaMapArray = JsonOptReader.optJSONArray(value, "eventSearchAreas");
            if (areaMapArray != null) {
                this.eventSearchAreas = parseLabelMap(areaMapArray);
            } else if (isInitial) {
                this.eventSearchAreas = null;
            }
        }

    }

    /**
     * Depth-first, pre-order search: each node is checked before its children, and the first match
     * wins; a null list, including a leaf's children, gives null.
     */
    private CategoryNode findCategoryInTree(int categoryId, List<CategoryNode> categories) {
        if (categories == null) {
            return null;
        }

        for (CategoryNode node : categories) {
            if (node.getId() == categoryId) {
                return node;
            }

            CategoryNode found = findCategoryInTree(categoryId, node.getChildren());
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    /**
     * Puts the language segment after the domain; for example, lang ja followed by map gives the
     * path /ja/map.
     */
    private Uri.Builder buildBaseUriBuilder() {
        return this.baseUri.buildUpon().appendPath(this.lang);
    }

    /**
     * Builds the device language key; for Chinese, the lowercased country is added with an
     * underscore, so zh with TW gives zh_tw. An exact match wins and ends the loop, otherwise the
     * last en entry seen is used, and failing both the first element.
     */
    private JSONObject selectI18nObject(JSONObject siteValue) {
        JSONObject jsonObject = null;

        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if (language.equals(Locale.CHINESE.toString())) {
            language = String.format("%s_%s", language, locale.getCountry().toLowerCase());
        }

        JSONArray i18nArray = JsonOptReader.optJSONArray(siteValue, "i18nInfo");
        for (int i = 0, j = i18nArray.length(); i < j; i++) {
            JSONObject item = JsonOptReader.optJSONObject(i18nArray, i);
            String itemLang = JsonOptReader.optString(item, "lang");
            if (itemLang.equals(language)) {
                jsonObject = item;
                break;
            } else if (itemLang.equals("en")) {
                jsonObject = item;
            }
        }
        if (jsonObject == null) {
            jsonObject = JsonOptReader.optJSONObject(i18nArray, 0);
        }

        return jsonObject;
    }

    /**
     * Maps each item's id to its label in the current language, falling back to en and then to the
     * label object's first key. LinkedHashMap keeps array order; a repeated id overwrites the
     * value but keeps its first position.
     */
    private Map<String, String> parseLabelMap(JSONArray source) {
        Map<String, String> result = new LinkedHashMap<>();

        for (int i = 0, n = source.length(); i < n; i++) {
            JSONObject item = JsonOptReader.optJSONObject(source, i);
            String key = JsonOptReader.optString(item, "id");
            JSONObject labels = JsonOptReader.optJSONObject(item, "label");

            // lang holds hyphens, so it is converted back to underscores to match label keys such
            // as zh_tw.
            String value = JsonOptReader.optString(labels, lang.replace("-", "_"));
            if (value == null) {
                value = JsonOptReader.optString(labels, "en");
                if (value == null) {
                    value = JsonOptReader.optString(labels, labels.keys().next());
                }
            }
            result.put(key, value);
        }

        return result;
    }

    /**
     * Builds one site per row: service holds the site record, content_classes and menus hold the
     * category and menu arrays, and the rest are user fields. An empty cursor gives an empty list.
     */
    public static List<SiteInfo> fromCursor(Cursor cursor) {
        List<SiteInfo> result = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                String serviceJson = CursorReader.getQuotedString(cursor, "service");
                String categoriesJson = CursorReader.getQuotedString(cursor, "content_classes");// カテゴリ
                String areasJson = CursorReader.getQuotedString(cursor, "menus");// メニュー

                String pushNotificationToken = CursorReader.getString(cursor, "device_id");
                String accessToken = CursorReader.getString(cursor, "oauth_token");
                String nickName = CursorReader.getString(cursor, "user_nickname");
                String mail = CursorReader.getString(cursor, "user_email");
                String ucode = CursorReader.getString(cursor, "user_ucode");

                try {
                    SiteInfo site = new SiteInfo(new JSONObject(serviceJson));
                    // These replace the empty arrays the constructor installed and re-parse the
                    // sections and menu items.
                    site.setCategoriesJson(new JSONArray(categoriesJson));
                    site.setAreasJson(new JSONArray(areasJson));
                    site.setPushNotificationToken(pushNotificationToken);
                    site.setAccessToken(accessToken);
                    site.setNickName(nickName);
                    site.setMail(mail);
                    site.setUcodeFromString(ucode);
                    result.add(site);

                } catch (JSONException ignored) {
                    // 処理なし
                }

            } while (cursor.moveToNext());
        }

        // Collections.sort is stable, so sites with the same selectIndex keep their cursor order.
        Collections.sort(result, new SelectIndexComparator());

        return result;
    }

    /**
     * Filtering applies only when applyFilterSites is true and the filter set is non-empty; an empty set
     * keeps every site. A site with no siteLabel is always dropped.
     */
    public static List<SiteInfo> fromJsonArray(JSONArray jsonArray, boolean applyFilterSites) {
        Objects.requireNonNull(jsonArray);

        List<SiteInfo> result = new ArrayList<>();

        boolean useFilter;
        Set<String> filterSites = null;

        // The filter set is read only when filtering is requested, so filterSites stays null and
        // unused otherwise.
        if (applyFilterSites) {
            filterSites = AppCommon.getInstance().getFilterSites();
            useFilter = filterSites.size() > 0;
        } else {
            useFilter = false;
        }

        for (int i = 0, n = jsonArray.length(); i < n; i++) {
            JSONObject siteJson = JsonOptReader.optJSONObject(jsonArray, i);

            // A missing properties or value object makes this throw, which aborts the whole array
            // rather than skipping one entry.
            SiteInfo siteInfo = new SiteInfo(siteJson);
            String siteLabel = siteInfo.getSiteLabel();
            if (siteLabel != null && (!useFilter || filterSites.contains(siteLabel))) {
                result.add(siteInfo);
            }
        }

        // Stable ascending sort by selectIndex, so ties keep their array order.
        Collections.sort(result, new SelectIndexComparator());

        return result;
    }

    /**
     * Reads point with no null check, so it must run only after the initial parse has assigned
     * it. A null highAccuracyArea is logged as "null".
     */
    private void dumpToLog() {
        String TAG = "SiteInfo";

        Log.d(TAG, "================================");
        Log.d(TAG, "mStatus             = " + this.status);
        Log.d(TAG, "mProtectionLevel    = " + this.protectionLevel);
        Log.d(TAG, "mCreatedAt          = " + getCreatedAtText());
        Log.d(TAG, "mLabelForBase       = " + this.label);
        Log.d(TAG, "mUcodeForBase       = " + getBaseUcodeText());
        Log.d(TAG, "--------------------------------");
        Log.d(TAG, "mLabel              = " + this.siteLabel);
        Log.d(TAG, "mUcode              = " + getSiteUcodeText());
        Log.d(TAG, "mBaseUri            = " + this.baseUri);
        Log.d(TAG, "mSelectIndex        = " + String.valueOf(this.selectIndex));
        Log.d(TAG, "mSelectColor        = " + String.valueOf(this.selectColor));
        Log.d(TAG, "mSelectIconUrl      = " + this.selectIconUrl);
        Log.d(TAG, "--------------------------------");
        // x is logged as longitude and y as latitude, the same mapping used by getPointX and
        // getPointY.
        Log.d(TAG, "mPoint.x            = " + String.valueOf(this.point.longitude));
        Log.d(TAG, "mPoint.y            = " + String.valueOf(this.point.latitude));
        Log.d(TAG, "mFloor              = " + String.valueOf(this.floor));
        Log.d(TAG, "mAreaStr            = " + this.areaStr);
        Log.d(TAG, "mHighAccuracyArea   = " + String.valueOf(this.highAccuracyArea));

        Log.d(TAG, "mDefaultZoom        = " + String.valueOf(this.defaultZoom));
        Log.d(TAG, "mLocationBasedAR    = " + String.valueOf(this.locationBasedAr));
        Log.d(TAG, "mLocationBasedARUrl = " + this.locationBasedArUrl);

        if (this.blePushUrlPatterns != null) {
            for (int i = 0, n = this.blePushUrlPatterns.size(); i < n; i++) {
                Log.d(TAG, "mBlePushUrlPatternList[" + String.valueOf(i) + "] = " + this.blePushUrlPatterns.get(i));
            }
        }
        if (this.appBrowserAllowedHosts != null) {
            for (int i = 0, n = this.appBrowserAllowedHosts.size(); i < n; i++) {
                Log.d(TAG, "mAppBrowserAllowedHostList[" + String.valueOf(i) + "] = " + this.appBrowserAllowedHosts.get(i));
            }
        }
        if (this.appBrowserDeniedUrls != null) {
            for (int i = 0, n = this.appBrowserDeniedUrls.size(); i < n; i++) {
                Log.d(TAG, "mAppBrowserDeniedUrlList[" + String.valueOf(i) + "] = " + this.appBrowserDeniedUrls.get(i));
            }
        }
        if (this.siteCategoryIds != null) {
            for (int i = 0, n = this.siteCategoryIds.size(); i < n; i++) {
                Log.d(TAG, "mCategoryFilterIdList[" + String.valueOf(i) + "] = " + this.siteCategoryIds.get(i));
            }
        }
        if (this.siteAreaIds != null) {
            for (int i = 0, n = this.siteAreaIds.size(); i < n; i++) {
                Log.d(TAG, "mAreaFilterIdList[" + String.valueOf(i) + "] = " + this.siteAreaIds.get(i));
            }
        }
        Log.d(TAG, "mMapMarkersPath     = " + this.mapMarkersPath);

        Log.d(TAG, "--------------------------------");
        Log.d(TAG, "mLang               = " + this.lang);
        Log.d(TAG, "mTitle              = " + this.title);
        Log.d(TAG, "mDescription        = " + this.description);
        Log.d(TAG, "mLogoUrl            = " + this.logoUrl);
        Log.d(TAG, "mHeadlineWebUrl     = " + this.headlineWebUrl);

        if (this.offlineContents != null) {
            for (int i = 0, n = this.offlineContents.size(); i < n; i++) {
                Log.d(TAG, "mOfflineContentList[" + String.valueOf(i) + "] = " + this.offlineContents.get(i));
            }
        }

        Log.d(TAG, "--------------------------------");
        Log.d(TAG, "mEventInfoUrlPrefix = " + this.eventInfoPrefix);

        if (this.eventSearchCategories != null) {
            for (Map.Entry<String, String> entry : this.eventSearchCategories.entrySet()) {
                Log.d(TAG, "mEventInfoSearchCategoryMap[" + entry.getKey() + "] = " + entry.getValue());
            }
        }
        if (this.eventSearchAreas != null) {
            for (Map.Entry<String, String> entry : this.eventSearchAreas.entrySet()) {
                Log.d(TAG, "mEventInfoSearchAreaMap[" + entry.getKey() + "] = " + entry.getValue());
            }
        }

        Log.d(TAG, "");
    }

    public List<String> getAppBrowserDeniedUrls() {
        return this.appBrowserDeniedUrls;
    }

    public boolean isLocationBasedAr() {
        return this.locationBasedAr;
    }

    /**
     * If there is no area string or the polygon cannot be built from it, the current region is
     * returned unchanged. That is null during the initial parse.
     */
    public Region createHighAccuracyArea() {
        if (this.areaStr == null) {
            return this.highAccuracyArea;
        }
        try {
            // Uses the same 1000 argument as the circle built in applyJson.
            return new PolygonRegion(this.areaStr, 1000);

        } catch (GeometryException | NumberFormatException e) {
            return this.highAccuracyArea;
        }
    }

    /**
     * Partial update: only keys present in json change fields. The source JSON, categories, menus
     * and user data are left alone, and nothing is logged.
     */
    public void updateFromJson(JSONObject json) {
        applyJson(json, false);
    }

    public List<String> getSiteAreaIds() {
        return this.siteAreaIds;
    }

    public List<CategoryNode> getFilteredCategoryTree() {
        return this.filteredCategoryTree;
    }

    public Uri getBaseUri() {
        return this.baseUri;
    }

    public void setFilteredCategoryTree(List<CategoryNode> cats) {
        this.filteredCategoryTree = cats;
    }

    public List<String> getBlePushUrlPatterns() {
        return this.blePushUrlPatterns;
    }

    public void setCategoryTree(List<CategoryNode> cats) {
        this.categoryTree = cats;
    }

    public List<String> getSiteCategoryIds() {
        return this.siteCategoryIds;
    }

    /**
     * The sections are re-parsed immediately, so getCategories always reflects the last array
     * passed here.
     */
    public void setCategoriesJson(JSONArray json) {
        this.categoriesJson = json;
        this.categories = Section.parseList(json);
    }

    public CategoryNode findCategory(int categoryId) {
        return findCategoryInTree(categoryId, this.categoryTree);
    }

    public void setAreasJson(JSONArray areasJson) {
        this.areasJson = areasJson;
        this.menuItems = MenuItem.parseList(areasJson);
    }

    public void setSelectedAreaIds(List<String> areaIds) {
        selectedAreaIds = areaIds;
    }

    public List<CategoryNode> getCategoryTree() {
        return this.categoryTree;
    }

    public void setExtraAreaIds(List<String> areaIds) {
        this.extraAreaIds = areaIds;
    }

    /**
     * Linear scan comparing each section id with equals; the first match is returned, and null
     * when none matches.
     */
    public Section findCategoryByCode(String code) {
        for (Section section : this.categories) {
            if (section.getId().equals(code)) {
                return section;
            }
        }

        return null;
    }

    public List<Section> getCategories() {
        return this.categories;
    }

    public JSONArray getCategoriesJson() {
        return this.categoriesJson;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public String getCreatedAtText() {
        return DateFormats.formatIsoDate(this.createdAt);
    }

    public float getDefaultZoom() {
        return this.defaultZoom;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * For example, a prefix of %s/events/%s with lang ja and key k1 gives ja/events/k1 before
     * parsing.
     */
    public Uri buildEventInfoUri(String keyString) {
        return Uri.parse(String.format(this.eventInfoPrefix, this.lang, keyString));
    }

    public Map<String, String> getEventSearchAreas() {
        return this.eventSearchAreas;
    }

    public Map<String, String> getEventSearchCategories() {
        return this.eventSearchCategories;
    }

    /**
     * Returns null without an access token or with no selection. With extra ids, it joins the
     * selected then the extra ids with commas, so [a, b] plus [c] gives a,b,c. Without extras,
     * only one specific site label returns the selected ids alone; every other site gets null.
     */
    public String getSelectedAreaIdsJoined() {
        if (getAccessToken() == null) {
            return null;
        }

        if (selectedAreaIds == null || selectedAreaIds.size() == 0) {
            return null;
        }

        // 選択したエリア、変換したエリア
        if (extraAreaIds != null && extraAreaIds.size() != 0) {

            StringBuilder stringBuilder = new StringBuilder();

            for (String areaId : selectedAreaIds) {
                stringBuilder.append(areaId);
                stringBuilder.append(",");
            }
            for (String extraId : extraAreaIds) {
                stringBuilder.append(extraId);
                stringBuilder.append(",");
            }

            // The selection is non-empty here, so there is at least one trailing comma for the
            // substring to drop.
            return stringBuilder.substring(0, stringBuilder.length() - 1).toString();

        } else if (siteLabel.equals("katsushika")) {

            StringBuilder stringBuilder = new StringBuilder();
            // エリアID選択
            for (String areaId : selectedAreaIds) {
                stringBuilder.append(areaId);
                stringBuilder.append(",");
            }

            return stringBuilder.substring(0, stringBuilder.length() - 1).toString();
        }

        return null;
    }

    public String getHeadlineWebUrl() {
        return this.headlineWebUrl;
    }

    public String getSiteLabel() {
        return this.siteLabel;
    }

    public String getLang() {
        return this.lang;
    }

    public double getPointY() {
        return this.point.latitude;
    }

    public String getLocationBasedArUrl() {
        return this.locationBasedArUrl;
    }

    public Bitmap getLogoBitmap() {
        return controller.getBitmap(this.logoUrl);
    }

    public String getLogoUrl() {
        return this.logoUrl;
    }

    public double getPointX() {
        return this.point.longitude;
    }

    public String getMapMarkersPath() {
        return this.mapMarkersPath;
    }

    public Uri buildMapUri() {
        return buildBaseUriBuilder().appendPath("map").build();
    }

    public List<MenuItem> getAreas() {
        return this.menuItems;
    }

    public JSONArray getAreasJson() {
        return this.areasJson;
    }

    public Uri buildAuthorizationUri() {
        return buildBaseUriBuilder().appendPath("authorization").build();
    }

    public List<String> getOfflineContents() {
        return this.offlineContents;
    }

    public Uri buildPlaceUri(String placeId) {
        return buildBaseUriBuilder().appendPath("place").appendPath(placeId).build();
    }

    public Point getPoint() {
        return this.point;
    }

    public String getProtectionLevel() {
        return this.protectionLevel;
    }

    public Uri buildReviewUri(String entryId) {
        return buildBaseUriBuilder().appendPath("review").appendPath("entry").appendPath(entryId).build();
    }

    public String getSelectIconUrl() {
        return this.selectIconUrl;
    }

    public int getSelectIndex() {
        return this.selectIndex;
    }

    public int getSelectColor() {
        return this.selectColor;
    }

    public JSONObject getSourceJson() {
        return this.sourceJson;
    }

    /**
     * The first accepted path is kept for good. A path not ending in /MapMarkers.zip is ignored
     * and does not use up that single write; the stored value drops .zip, so x/MapMarkers.zip
     * becomes x/MapMarkers.
     */
    public void setMapMarkersPath(String path) {

        if (this.mapMarkersPath != null) {
            return; // NG: already set
        }
        if (!path.endsWith("/MapMarkers.zip")) {
            return; // NG: illegal url
        }
        this.mapMarkersPath = path.substring(0, path.length() - 4);
    }

    public Uri buildSpotNewsUri(String entryId) {
        return buildBaseUriBuilder().appendPath("spot_news").appendPath("entry").appendPath(entryId).build();
    }

    /**
     * Clears only the user fields inherited from UserInfo; site configuration and category and
     * menu data stay as they are.
     */
    public void clearUserInfo() {
        setPushNotificationToken(null);
        setAccessToken(null);
        setNickName(null);
        setMail(null);
        setUcode(null);
    }

    public String getStatus() {
        return this.status;
    }

    public String getTitle() {
        return this.title;
    }

    public UCode getSiteUcode() {
        return this.siteUcode;
    }

    /**
     * Lowercased text of the UCode, or null when no ucode was parsed; getSiteUcodeText works the
     * same way.
     */
    public String getBaseUcodeText() {
        return this.baseUcode != null
                ? this.baseUcode.toString().toLowerCase()
                : null;
    }

    /**
     * Unlike the other builders, there is no language segment: the path is api/v3 right under the
     * domain.
     */
    public Uri buildApiUri() {
        return this.baseUri.buildUpon().appendPath("api").appendPath("v3").build();
    }

    public String getSiteUcodeText() {
        return this.siteUcode != null
                ? this.siteUcode.toString().toLowerCase()
                : null;
    }

    public List<String> getAppBrowserAllowedHosts() {
        return appBrowserAllowedHosts;
    }

    /**
     * Takes the category and menu arrays, which are re-parsed here and shared by reference, plus
     * the user fields; the site configuration of this object is kept.
     */
    public void copyFrom(SiteInfo other) {
        this.setCategoriesJson(other.getCategoriesJson());
        this.setAreasJson(other.getAreasJson());

        this.setPushNotificationToken(other.getPushNotificationToken());
        this.setAccessToken(other.getAccessToken());
        this.setNickName(other.getNickName());
        this.setMail(other.getMail());
        this.setUcode(other.getUcode());
    }

    /**
     * Ascending selectIndex; explicit comparisons are used instead of subtraction, so extreme
     * index values cannot overflow.
     */
    private static class SelectIndexComparator implements Comparator<SiteInfo> {

        @Override
        public int compare(SiteInfo obj1, SiteInfo obj2) {
            if (obj1.getSelectIndex() > obj2.getSelectIndex()) {
                return 1;
            }
            if (obj1.getSelectIndex() < obj2.getSelectIndex()) {
                return -1;
            }
            return 0;
        }
    }
}
