package com.torrira.ucdroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torrira.ucdroid.ucapp.controller.KokosilBaseService;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.ui.noscreen.DialogActivity;
import com.torrira.ucdroid.ucapp.ui.noscreen.StartupActivity;
import com.torrira.ucdroid.util.widget.PageEntry;

/**
 * Receives the page timers that NotificationDispatcher sets with the AlarmManager (action
 * KOKOSIL_WEBVIEW_TIMER, extras WEB_CONTEXT and ALARM_ID) and hands them to the page like the
 * other scan events: DialogActivity kind 7, which opens ExtServiceActivity with the same action
 * and extras. The entry's URL is the site label. When the service is not running, the intent goes
 * through StartupActivity, which starts the app on that site and then opens DialogActivity.
 */
public class SystemBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!"com.torrira.ucdroid.ucapp.action.KOKOSIL_WEBVIEW_TIMER".equals(intent.getAction())) {
			return;
		}
		PageEntry entry = intent.getParcelableExtra("WEB_CONTEXT");
		String siteLabel = entry.getUrl();

		Intent dialogIntent = new Intent(intent);
		dialogIntent.putExtra("DIALOG_KIND", 7);
		if (KokosilBaseService.isServiceEnabled(context)) {
			dialogIntent.setClass(context, DialogActivity.class);
			if (!SiteManager.getInstance().getCurrentSiteLabel().equals(siteLabel)) {
				dialogIntent.putExtra("SITE_LABEL", siteLabel);
			}
		} else {
			dialogIntent.setClass(context, StartupActivity.class);
			dialogIntent.putExtra("DISPATCH_CLASS_NAME", DialogActivity.class.toString());
			dialogIntent.putExtra("DISPATCH_SITE_LABEL", siteLabel);
		}
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(dialogIntent);
	}
}
