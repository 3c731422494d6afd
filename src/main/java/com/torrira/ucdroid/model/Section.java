/*
 * Represents site sections, each with an id, a name, an icon reference and a colour, parsed from a
 * JSON array. loadIcon fetches the icon bitmap through the shared SiteManager instance.
 */
package com.torrira.ucdroid.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.torrira.ucdroid.api.JsonOptReader;
import com.torrira.ucdroid.ucapp.controller.SiteManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class Section {
    private String id;
    private String name;
    private String icon;
    private int color;

    /**
     * The SiteManager singleton is fetched once when the class loads and is shared by all
     * sections.
     */
    private static final SiteManager controller = SiteManager.getInstance();

    private Section (JSONObject json) {
        Objects.requireNonNull(json);

        id = JsonOptReader.optString(json, "id");
        name = JsonOptReader.optString(json, "name");
        icon = JsonOptReader.optString(json, "icon");
        color = JsonOptReader.optColor(json, "color");
    }

    /**
     * Keeps the JSON order without sorting. A null array is rejected, and an empty array gives an
     * empty list.
     */
    public static List<Section> parseList(JSONArray jsonArray) {
        Objects.requireNonNull(jsonArray);

        List<Section> list = new ArrayList<>();
        int cnt = jsonArray.length();
        for (int i = 0; i < cnt; i++) {
            JSONObject json = JsonOptReader.optJSONObject(jsonArray, i);
            Section section = new Section(json);
            list.add(section);
        }
        return list;
    }

    public Bitmap loadIcon() {
        return controller.getBitmap(icon);
    }
    public String getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
