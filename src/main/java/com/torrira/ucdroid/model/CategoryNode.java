/*
 * Builds a category tree from nested JSON arrays, where each node holds an id, a sort index, a
 * name and its own child list. parseList parses the top level, and parseChildren recurses into
 * each object's "children" array and sorts every level by ascending index. Nodes compare equal by
 * id alone.
 */
package com.torrira.ucdroid.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import com.torrira.ucdroid.api.JsonOptReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryNode {
    private int id;
    private int index;
    private String name;
    /**
     * A node whose children array is empty has null here rather than an empty list.
     */
    private List<CategoryNode> children = null;

    private CategoryNode(JSONObject json) {
        id = JsonOptReader.optInt(json, "id");
        index = JsonOptReader.optInt(json, "index");
        name = JsonOptReader.optString(json, "name");
    }

    private static class CategoryIndexComparator implements Comparator<CategoryNode> {
        @Override
        public int compare(CategoryNode lhs, CategoryNode rhs) {
            if (lhs.getIndex() > rhs.getIndex())
                return 1;
            else if (lhs.getIndex() < rhs.getIndex())
                return -1;
            else
                return 0;
        }
    }

    public static List<CategoryNode> parseList(JSONArray jsonArray) {
        return parseChildren(jsonArray, null);
    }

    /**
     * With a parent, the list is attached to that parent before it is filled, and the return value
     * is not used. With an empty array, the parent's children are set to null. At the top level,
     * an empty array gives an empty list.
     */
    private static List<CategoryNode> parseChildren(JSONArray jsonArray, CategoryNode parent) {
        Objects.requireNonNull(jsonArray);

        List<CategoryNode> list = new ArrayList<>();
        int cnt = jsonArray.length();
        if (parent != null) {
            if (cnt == 0) {
                parent.children = null;
                return null;
            }
            else
                parent.children = list;
        }

        for (int i = 0; i < cnt; i++) {
            JSONObject json = JsonOptReader.optJSONObject(jsonArray, i);
            JSONArray children = JsonOptReader.optJSONArray(json, "children");

            CategoryNode node = new CategoryNode(json);
            parseChildren(children, node);
            list.add(node);
        }

        // Sorting works on the same list object the parent holds, so the parent sees the sorted
        // order.
        Collections.sort(list, new CategoryIndexComparator());
        return list;
    }

    public List<CategoryNode> getChildren() {
        return children;
    }
    public int getId() {
        return id;
    }
    public int getIndex() {
        return index;
    }
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // Because equality uses only the id, two nodes in different branches that share an id are
        // equal.
        return (obj instanceof CategoryNode) && (id == ((CategoryNode)obj).id);
    }

    @Override
    public int hashCode() {
        // By id alone, as equals.
        return id;
    }
}
