/*
 * Draws each visible tree node as a search row with a checkbox image that reflects the node's
 * flagged state, the category name, and a left indent of 20 dp per depth level. As in the category
 * adapter, the row's top and bottom padding are read once from the first row bound and reused,
 * because setPadding replaces all four sides.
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

public class SearchItemAdapter extends TreeAdapter {
	/**
	 * Sentinel -1 means the padding has not been read yet; the first getView fills both fields.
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
		boolean checked;
		if (topPadding < 0) {
			topPadding = container.getPaddingTop();
			bottomPadding = container.getPaddingBottom();
		}

		level = itemNode.getDepth(); 
		CategoryNode categoryNode = (CategoryNode)itemNode.getData();

		checked = itemNode.isFlagged();
		// set image
		int checkboxImageId = checked ? R.drawable.search_checkbox1 : R.drawable.search_checkbox0;
		leftView.setImageResource(checkboxImageId);
		textView.setText(categoryNode.getName());
		// A depth-1 node gets a 20 dp left indent; right padding is forced to 0.
		container.setPadding(UrlUtils.dpToPx(convertView.getContext(), 20 * level), topPadding, 0, bottomPadding);

		return convertView;
	}
}
