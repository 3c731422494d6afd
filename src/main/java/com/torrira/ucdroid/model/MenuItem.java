/*
 * Represents menu entries parsed from JSON, each pointing to one of four kinds of destination and
 * turned into an Intent for a given activity. parseList drops entries marked privateOnly when the
 * app has no custom API key, then sorts the rest by index. createIntent chooses how to build the
 * Intent from the type code. Icons are loaded through the shared SiteManager instance.
 */
package com.torrira.ucdroid.model;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import com.torrira.ucdroid.AppCommon;
import com.torrira.ucdroid.api.JsonOptReader;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.ui.magazine.MagazineActivity;
import com.torrira.ucdroid.ucapp.ui.others.BrowserActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuItem {
    private int id;
    private int index;
    private String title;
    private String icon;

    /**
     * The type code runs from 0 to 3 and is mapped from the "type" string. An unmatched string
     * leaves the default 0, which is then handled as ContentClass.
     */
    private int type;
    private String data;
    private String subdata;
    private boolean offlineExecutable;

    private static final SiteManager controller = SiteManager.getInstance();

    private MenuItem(JSONObject json) {
        Objects.requireNonNull(json);

        id = JsonOptReader.optInt(json, "id");
        index = JsonOptReader.optInt(json, "index");
        // Entries without a "privateOnly" key have their index multiplied by 10, while entries
        // with the key keep the raw index. For example, an index of 3 becomes 30 without the key
        // and stays 3 with it. A hidden entry is marked with the Integer.MIN_VALUE sentinel.
        if (json.has("privateOnly")) {
            AppCommon context = AppCommon.getInstance();
            if (!context.hasCustomApiKey() && JsonOptReader.optBoolean(json, "privateOnly"))
                index = Integer.MIN_VALUE;
        }
        else
            index *= 10;

        title = JsonOptReader.optString(json, "title");
        icon = JsonOptReader.optString(json, "icon");

        String typeKind = JsonOptReader.optString(json, "type");
        data = JsonOptReader.optString(json ,"data");
        subdata = JsonOptReader.optString(json ,"subdata");
        offlineExecutable = JsonOptReader.optBoolean(json, "offlineExecutable");

        if (typeKind.equals("ContentClass"))
            type = 0;
        else if (typeKind.equals("InternalApplication"))
            type = 1;
        else if (typeKind.equals("ExternalApplication"))
            type = 2;
        else if (typeKind.equals("RawURL"))
            type = 3;
    }

    private static class MenuIndexComparator implements Comparator<MenuItem> {
        @Override
        public int compare(MenuItem lhs, MenuItem rhs) {
            if (lhs.getIndex() > rhs.getIndex())
                return 1;
            else if (lhs.getIndex() < rhs.getIndex())
                return -1;
            else
                return 0;
        }
    }

    public static List<MenuItem> parseList(JSONArray jsonArray) {
        Objects.requireNonNull(jsonArray);

        List<MenuItem> list = new ArrayList<>();
        int cnt = jsonArray.length();
        for (int i = 0; i < cnt; i++) {
            JSONObject json = JsonOptReader.optJSONObject(jsonArray, i);
            MenuItem menu = new MenuItem(json);
            // Entries carrying the hidden sentinel are left out of the list.
            if (menu.getIndex() != Integer.MIN_VALUE)
                list.add(menu);
        }
        Collections.sort(list, new MenuIndexComparator());
        return list;
    }

    public Intent createIntent(Activity activity) {
        Intent intent = null;

        switch (type) {
            case 0: // ContentClass
                // Opens the magazine screen and passes data as the CONTENT_KIND extra.
                intent = new Intent(activity, MagazineActivity.class);
                intent.putExtra("CONTENT_KIND", data);
                break;
            case 1: // InternalApplication
                // data names an activity class inside this app's package, and subdata is parsed as
                // the intent's data URI.
                intent = new Intent();
                intent.setClassName(activity, data);
                intent.setData(Uri.parse(subdata));
                break;
            case 2: // ExternalApplication
                String pkg = data;
                String cls = subdata;
                boolean packageExists = false;
                try {
                    PackageInfo pkgInfo = activity.getPackageManager().getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
                    if (pkgInfo != null) {
                        packageExists = true;
                        intent = new Intent("android.intent.action.MAIN");
                        intent.setClassName(pkg, cls);
                    }
                }
                catch (PackageManager.NameNotFoundException nfe) {
                    // none to do
                }
                if (!packageExists)
                    intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + pkg));
                break;
            case 3: //RawURL
                // Opens the in-app browser with data as the URI to load.
                intent = new Intent(activity, BrowserActivity.class);
                intent.setData(Uri.parse(data));
                break;
        }

        return intent;
    }
    public String getIcon() {
        return icon;
    }
    public Bitmap loadIcon() {
        return controller.getBitmap(icon);
    }
    public int getId() {
        return id;
    }
    public int getIndex() {
        return index;
    }
    public boolean isOfflineExecutable() {
        return offlineExecutable;
    }
    public String getTitle() {
        return title;
    }
}
