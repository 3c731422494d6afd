/*
 * Draws each visible node of the category tree as a search row, choosing the background and the
 * right-hand arrow from the node's depth (0 to 2) and its state, and showing the CategoryNode name
 * carried as the node's data. Rows are recycled or inflated from search_list_row and indented by
 * 20 dp per depth level. The row's own top and bottom padding are read once, from the first row
 * bound, and reused for every later row. Any depth above 2 throws.
 */
package com.torrira.ucdroid.ucapp.ui.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.model.CategoryNode;
import com.torrira.ucdroid.ui.adapter.TreeAdapter;

import java.util.List;

public class SearchCategoryAdapter extends TreeAdapter {
	/**
	 * Sentinel -1 means the layout padding has not been read yet; the first getView stores top and
	 * bottom here.
	 */
	private int topPadding = -1;
	private int bottomPadding;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.search_list_row, parent, false);
		}
		LinearLayout container = (LinearLayout)convertView.findViewById(R.id.container_list_row);
		ImageView leftView = (ImageView)convertView.findViewById(R.id.imageview_left);
		TextView textView = (TextView)convertView.findViewById(R.id.textview_name);
		ImageView rightView = (ImageView)convertView.findViewById(R.id.imageview_right);

		TreeNode itemNode = (TreeNode)getItem(position);
		int level;
		
		int backgroundResId;
		int rightImageId;
		
		// setPadding below replaces all four sides, so the layout's own vertical padding is kept
		// from the first row and reapplied, with only the left side changing.
		if (topPadding < 0) {
			topPadding = container.getPaddingTop();
			bottomPadding = container.getPaddingBottom();
		}

		level = itemNode.getDepth(); 
		CategoryNode categoryNode = (CategoryNode)itemNode.getData();
		
		List<CategoryNode> children = categoryNode.getChildren();
		
		// Depth 0 with no children gets no arrow (-1). Expanded gets the white background and the
		// open arrow. Collapsed keeps the line0 background and switches to the close arrow. Depth
		// 1 adds a green, arrow-less case when isSameAsParent is true.
		switch (level) {
		case 0:
			rightImageId = R.drawable.search_category_open;
			backgroundResId = R.drawable.bg_style_search_list_row_line0;
			if (children == null) {
				rightImageId = -1;
			} else if (itemNode.isExpanded()) {
				backgroundResId = R.drawable.bg_style_search_list_row_line0_white;
			} else {
				rightImageId = R.drawable.search_category_close;
			}
			break;
			
		case 1:
			rightImageId = R.drawable.search_category_open;
			backgroundResId = R.drawable.bg_style_search_list_row_line1;
			if (children == null) {
				rightImageId = -1;
			} else if (itemNode.isSameAsParent()) {
				backgroundResId = R.drawable.bg_style_search_list_row_line1_green;
				rightImageId = -1;
			} else if (itemNode.isExpanded()) {
				backgroundResId = R.drawable.bg_style_search_list_row_line1_white;
			} else {
				rightImageId = R.drawable.search_category_close;
			}
			break;
			
		case 2:
			// Depth-2 rows never show an arrow; a non-null children list only switches the
			// background to green.
			rightImageId = -1;
			backgroundResId = R.drawable.bg_style_search_list_row_line2;
			
			if (children != null) {
				backgroundResId = R.drawable.bg_style_search_list_row_line2_green;
			}
			break;
		
		default:
			// The row styles cover depths 0 to 2 only.
			throw new IllegalStateException();
		}

		// set image
		if (rightImageId < 0) {
			rightView.setVisibility(View.GONE);
		} else {
			rightView.setVisibility(View.VISIBLE);
			rightView.setImageResource(rightImageId);
		}
		container.setBackgroundResource(backgroundResId);
		textView.setText(categoryNode.getName());
		// The left indent grows with depth: depth 2 gives 20 * 2 = 40 dp, converted by
		// UrlUtils.dpToPx for this context. Right padding is forced to 0.
		container.setPadding(UrlUtils.dpToPx(convertView.getContext(), 20 * level), topPadding, 0, bottomPadding);

		return convertView;
	}
}
