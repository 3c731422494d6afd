package com.torrira.ucdroid.ucapp.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.core.UCodeException;

/**
 * Receives the classic GCM intents the messaging host delivers. REGISTRATION carries the device's
 * registration id ("registration_id"), saved for the device registration on the sites
 * (DeviceSyncRequest). RECEIVE carries a site's message as extras: "site" is the site's ucode;
 * with "uri" the page at that address is notified (SiteManager.handleUri), otherwise "message"
 * names the content kind whose new items are fetched and notified (SiteManager.handlePushMessage).
 * Both may wait for the site sync, so they run off the main thread.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final SiteManager siteManager = SiteManager.getInstance();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			String regId = intent.getStringExtra("registration_id");
			if (regId != null) {
				siteManager.saveGcmRegId(context, regId);
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			final UCode site;
			try {
				site = new UCode(intent.getStringExtra("site"));
			} catch (UCodeException e) {
				return;
			}
			final String uri = intent.getStringExtra("uri");
			final PendingResult result = goAsync();
			new Thread() {
				@Override
				public void run() {
					if (uri != null) {
						siteManager.handleUri(context.getApplicationContext(), site, Uri.parse(uri));
					} else {
						siteManager.handlePushMessage(context.getApplicationContext(), site,
								intent.getStringExtra("message"));
					}
					result.finish();
				}
			}.start();
		}
	}
}
