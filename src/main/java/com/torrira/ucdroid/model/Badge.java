/*
 * Represents a badge with a key, a sort index, text and background colours, and a label chosen for
 * the device locale. A badge is read either from JSON or from a parcel. parseList builds one badge
 * for each array element and sorts the result by ascending index.
 */
package com.torrira.ucdroid.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import com.torrira.ucdroid.api.JsonOptReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class Badge implements Parcelable {
    private String key;
    private int index;
    private String label;
    private int textColor;
    private int bgColor;

    /**
     * Reads key, index, textColor, bgColor and label, in the same order writeToParcel writes them.
     */
    private Badge(Parcel p) {
        key = p.readString();
        index = p.readInt();
        textColor = p.readInt();
        bgColor = p.readInt();
        label = p.readString();
    }

    private Badge(JSONObject json) {
        key = JsonOptReader.optString(json, "id");
        index = JsonOptReader.optInt(json, "index");
        textColor = JsonOptReader.optColor(json, "textColor");
        bgColor = JsonOptReader.optColor(json, "bgColor");

        // The lookup key is the language code, such as "ja". For Chinese, the lower-cased country
        // is added, so zh with country TW gives "zh_tw".
        Locale locale = Locale.getDefault();
        String localeStr = locale.getLanguage();
        if (localeStr.equals(Locale.CHINESE.toString())) {
            String country = locale.getCountry();
            localeStr = String.format("%s_%s", localeStr, country.toLowerCase());
        }
        JSONObject localeObj = JsonOptReader.optJSONObject(json, "label");
        label = JsonOptReader.optString(localeObj, localeStr);
        // If the label object has no entry for the locale, the English entry is used. The label is
        // still null if neither entry exists.
        if (label == null)
            label = JsonOptReader.optString(localeObj, "en");
    }

    public static final Parcelable.Creator<Badge> CREATOR
            = new Parcelable.Creator<Badge>() {
        public Badge createFromParcel(Parcel p) {
            return new Badge(p);
        }

        public Badge[] newArray(int size) {
            return new Badge[size];
        }
    };

    /**
     * Orders badges by ascending index, and equal indexes compare as 0. Collections.sort is
     * stable, so badges with equal indexes keep their array order.
     */
    private static class BadgeIndexComparator implements Comparator<Badge> {
        @Override
        public int compare(Badge lhs, Badge rhs) {
            if (lhs.getIndex() > rhs.getIndex())
                return 1;
            else if (lhs.getIndex() < rhs.getIndex())
                return -1;
            else
                return 0;
        }
    }

    public static List<Badge> parseList(JSONArray jsonArray) {
        // A null array is rejected at once, while an empty array gives an empty list.
        Objects.requireNonNull(jsonArray);

        List<Badge> list = new ArrayList<>();
        int cnt = jsonArray.length();
        for (int i = 0; i < cnt; i++) {
            JSONObject json = JsonOptReader.optJSONObject(jsonArray, i); 
            Badge badge = new Badge(json);
            list.add(badge);
        }

        Collections.sort(list, new BadgeIndexComparator());
        return list;
    }

    public int getBgColor() {
        return bgColor;
    }
    public String getKey() {
        return key;
    }
    public int getIndex() {
        return index;
    }
    public String getLabel() {
        return label;
    }

    public int getTextColor() {
        return textColor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeInt(index);
        dest.writeInt(textColor);
        dest.writeInt(bgColor);
        dest.writeString(label);
    }
}
