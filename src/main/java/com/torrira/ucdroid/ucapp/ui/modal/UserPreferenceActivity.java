package com.torrira.ucdroid.ucapp.ui.modal;

import android.os.Bundle;

import com.torrira.ucdroid.R;

public class UserPreferenceActivity extends com.torrira.ucdroid.map.OfflineAwareActivity {

	/*
	 * このActivityの名前 
	 */
	@Override
	protected String getPageName() {
		return "UserPreferenceActivity";
	}

	/**
	 * Must run after setContentView, because the titlebar fragment is looked up in the inflated
	 * layout.
	 */
	private void initTitlebar() {

		int textResID = R.string.config;
		int iconResID = R.drawable.bg_style_titlebar_close_btn;

		// Acquire the fragment in XML layout and set the info text.
		ModalTitlebarFragment fragment = (ModalTitlebarFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_titlebar_user_preference);
		// Passing only the icon and text leaves the right button hidden.
		fragment.setTitlebar(iconResID, textResID);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load a layout resource to create the view tree for this Activity.
        setContentView(R.layout.activity_user_preference);
        
        // initialize Titlebar.
        initTitlebar();
	}

}
