/*
 * Base activity that reports each lifecycle step to AppCommon under a page name and, while in the
 * foreground, listens for an offline-mode request broadcast. The receiver is registered in
 * onResume and unregistered in onPause, so requests arriving while paused are not received. Each
 * request starts DialogActivity unless a subclass has suppressed it.
 */
package com.torrira.ucdroid.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.torrira.ucdroid.AppCommon;
import com.torrira.ucdroid.ucapp.ui.noscreen.DialogActivity;

public abstract class OfflineAwareActivity extends FragmentActivity {
	private AppCommon appCommon = AppCommon.getInstance();
	/**
	 * Checked when each broadcast arrives, so a subclass can toggle it at any point; it starts as
	 * false.
	 */
	private boolean dialogSuppressed;
	private String pageName;
	private final BroadcastReceiver offlineReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.torrira.ucdroid.ucapp.action.KOKOSIL_OFFLINE_MODE_REQUEST")) {
				if (!dialogSuppressed) {
					showOfflineDialog();
				}
			}
		}
	};

	protected abstract String getPageName();

	private void showOfflineDialog() {
		Intent intent = new Intent(this, DialogActivity.class);
		intent.putExtra("DIALOG_KIND", 2);
		startActivity(intent);
	}

	protected void setDialogSuppressed(boolean dialogSuppressed) {
		this.dialogSuppressed = dialogSuppressed;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// On Android 8.0 the activity is created while the target SDK is reported as 26
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
			ApplicationInfo appInfo = getApplicationInfo();
			int targetSdkVersion = appInfo.targetSdkVersion;
			// The original value is kept in a local and written back right after super.onCreate,
			// so the override lasts only for that call.
			appInfo.targetSdkVersion = Build.VERSION_CODES.O;
			super.onCreate(savedInstanceState);
			appInfo.targetSdkVersion = targetSdkVersion;
		} else {
			super.onCreate(savedInstanceState);
		}
		// getPageName is called once here; later changes to its result never reach the AppCommon
		// calls.
		pageName = getPageName();
	}

	@Override
	protected void onPause() {
		super.onPause();
		appCommon.onPagePause(this, pageName);
		unregisterReceiver(offlineReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		appCommon.onPageResume(this, pageName);
		registerReceiver(offlineReceiver, new IntentFilter("com.torrira.ucdroid.ucapp.action.KOKOSIL_OFFLINE_MODE_REQUEST"));
	}

	@Override
	protected void onStart() {
		super.onStart();
		appCommon.onPageStart(this, pageName);
	}

	@Override
	protected void onStop() {
		super.onStop();
		appCommon.onPageStop(this, pageName);
	}
}
