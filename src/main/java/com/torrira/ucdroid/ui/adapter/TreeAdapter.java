/*
 * Keeps a tree of nodes under a hidden root and exposes to a list only the visible nodes, those
 * whose ancestors are all expanded, in depth-first order. getCount totals the visible nodes
 * through countDescendants. getItem maps a list position to a node through findNode, where the
 * root holds index 0, so positions are shifted by one. expand and collapse change a node's state
 * and call notifyDataSetChanged so the list re-reads its count and items. Subclasses supply
 * getView and display the nodes.
 */
package com.torrira.ucdroid.ui.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Tree 構造の Adapter キャッシュです。
 * 実装先で、このリストをもとに情報を表示してください。
 */
public abstract class TreeAdapter extends BaseAdapter {
    /**
     * Created by the first addChild, and until then getCount is 0.
     */
    private TreeNode rootNode = null;

    /** TreeNode: ツリー構造を生成するためのクラス */
    public class TreeNode {
        // 内部情報
        private List<TreeNode> children = null;
        /**
         * The root keeps -1, so top-level nodes have depth 0.
         */
        private int depth = -1;
        private boolean expanded = false;

        // 外部情報
        private Object data = null;
        /**
         * True when this node's data equals its parent's data.
         */
        private boolean sameAsParent = false;
        private boolean flagged = false;

        private TreeNode() { expanded = true; } // Root Node

        private TreeNode(TreeNode parent, Object data) {
            if (parent != null) depth = parent.depth + 1;
            this.data = data;
            if (data.equals(parent.getData())) sameAsParent = true;
        }

        /** 展開されている子孫の Node をカウントする */
        private int countDescendants() {
            // Counts the visible nodes below this one, not the node itself. A collapsed node
            // contributes none of its subtree.
            if (children == null || !expanded)
                return 0;
            int count = children.size();
            for (TreeNode child : children) count += child.countDescendants();
            return count;
        }

        /** 指定した Index の Node を返却する */
        private TreeNode findNode(int index) {
            // Index 0 is this node. For example, if child A has two visible nodes below it and B
            // follows, index 4 passes A (1 plus 2) and lands on B, while index 3 recurses into A
            // with 2.
            if (index == 0) return this;
            if (children == null || !expanded) return null;
            for (int i=0; index>=0 && i<children.size(); ) {
                TreeNode child = children.get(i);
                index--;
                int descendants = child.countDescendants();
                if (descendants >= index) return child.findNode(index);
                index -= descendants;
                i++;
            }
            return null;
        }

        public TreeNode addChild(Object object, int openDepth) {
            if (children == null) children = new ArrayList<TreeNode>();
            TreeNode child = new TreeNode(this, object);
            children.add(child);
            // The node is expanded when its depth is at most openDepth, so openDepth -1 opens only
            // the root and larger values open deeper levels as children are added.
            if (depth <= openDepth) expanded = true;
            return child;
        }

        public void collapse() {
            if (!expanded) return;
            expanded = false;
            TreeAdapter.this.notifyDataSetChanged();
        }

        public boolean isSameAsParent() { return sameAsParent; }

        public void expand() {
            // A node without children is never expanded by this call.
            if (!hasChildren()) return;
            if (expanded) return;
            expanded = true;
            TreeAdapter.this.notifyDataSetChanged();
        }

        public boolean isFlagged() { return flagged; }
        public Object getData() { return data; }
        public int getDepth() { return depth; }
        public boolean hasChildren() { return children != null && !children.isEmpty(); }
        public boolean isExpanded() { return expanded; }
        public void setFlagged(boolean flagged) { this.flagged = flagged; }
    }

    /** 階層を追加する */
    public TreeNode addChild(Object object, int openDepth) {
        if (rootNode == null) rootNode = new TreeNode();
        return rootNode.addChild(object, openDepth);
    }

    /** 展開されているノードの数を返却する */
    @Override
    public int getCount() {
        return (rootNode == null ? 0 : rootNode.countDescendants());
    }

    /** 指定した Index のノードを返却する */
    @Override
    public Object getItem(int i) {
        // The root occupies index 0, so list position i asks for index i+1.
        return (rootNode == null ? 0 : rootNode.findNode(i + 1));
    }

    /** ID は持たない */
    @Override
    public long getItemId(int i) {
        return 0L;
    }
}
