/*
 * Title bar fragment whose title text and menu button are looked up in the host activity's view
 * tree through hostActivity, which onCreateView captures. onActivityCreated finds the title view
 * and wires the menu button, which toggles the sliding menu when the host is a
 * SlidingMenuActivity.
 */
package com.torrira.ucdroid.ucapp.ui.others;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.slidemenu.SlidingMenuActivity;

public class SimpleTitlebarFragment extends Fragment {
	private TextView titleView;
	private Activity hostActivity;
	private int stateData;

	 public void setTitle(String title) {
		 // The title view is looked up on first use, which needs hostActivity from onCreateView.
		 if (titleView == null) {
			 titleView = (TextView) hostActivity.findViewById(R.id.textview_title);
		 }
		 titleView.setText(title);
	 }
	 
	 public void setTitleColor(int color) {
		 // Needs titleView already found by onActivityCreated or setTitle.
		 titleView.setTextColor(color);
	 }

	// 状態を保存する
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// stateData is saved under "data" and read back in onActivityCreated.
		bundle.putInt("data", stateData);
	}
	
	// 保存された状態を戻し、タイトルとメニューボタンを設定する
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (savedInstanceState != null) {
			stateData = savedInstanceState.getInt("data");
		}

		if (titleView == null) {
			titleView = (TextView) hostActivity.findViewById(R.id.textview_title);
		}
		
		View view = hostActivity.findViewById(R.id.imagebutton_menu);
		view.setOnClickListener(menuClickListener);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Every transition uses the no_animation resource, whatever transit or nextAnim asks for.
		return AnimationUtils.loadAnimation(hostActivity, R.anim.no_animation);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		hostActivity = getActivity();
		View view = inflater.inflate(R.layout.fragment_titlebar_simple, container, false);
		
		return view;
	}

	private View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the menu button is expected here; any other view id throws.
			switch (v.getId()) {
			case R.id.imagebutton_menu:
				if (hostActivity instanceof SlidingMenuActivity) {
					((SlidingMenuActivity)hostActivity).toggleMenu();
				}
				return;
			}
			throw new IllegalStateException("undefined view id.");
		}
	};
}
