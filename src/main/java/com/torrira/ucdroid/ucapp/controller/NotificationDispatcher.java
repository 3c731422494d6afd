/*
 * Turns scanned ucodes, found spots, articles and links into dialogs, status-bar notifications,
 * broadcasts and alarms through one eagerly built singleton. init stores the Context and creates
 * two delay helpers, and release cancels their timers and clears that Context. startFetch runs a
 * background thread that resolves a ucode to a final URL and opens a browser or dialog.
 * dispatchSpot, dispatchContent and dispatchUri queue items that fire 3 seconds later, and a newer
 * item cancels the pending timer. As a ScanManager listener it also opens webview dialogs, sends
 * tour broadcasts, and sets or cancels exact alarms keyed by numeric strings, while two throttles
 * keep beacon hits and spot dispatches from repeating within fixed lapses.
 */
package com.torrira.ucdroid.ucapp.controller;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.SystemBroadcastReceiver;
import com.torrira.ucdroid.feedback.AlertFeedback;
import com.torrira.ucdroid.feedback.ImageCache;
import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.model.Article;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.network.ApiUrls;
import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.api.HttpClient;
import com.torrira.ucdroid.api.JsonOptReader;
import com.torrira.ucdroid.core.location.LocationHub;
import com.torrira.ucdroid.ucapp.provider.ContentHelper;
import com.torrira.ucdroid.ucapp.provider.ProviderContract;
import com.torrira.ucdroid.ucapp.ui.magazine.MagazineActivity;
import com.torrira.ucdroid.ucapp.ui.modal.RingtonePreferences;
import com.torrira.ucdroid.ucapp.ui.noscreen.DialogActivity;
import com.torrira.ucdroid.ucapp.ui.noscreen.StartupActivity;
import com.torrira.ucdroid.ucapp.ui.others.BrowserActivity;
import com.torrira.ucdroid.ucapp.ui.spot.SpotActivity;
import com.torrira.ucdroid.util.widget.PageEntry;
import com.torrira.ucdroid.util.widget.ScanManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class NotificationDispatcher
	implements ScanManager.ScanListener
{
	/**
	 * Built at class load; the private constructor leaves context null, so init or a WithContext
	 * dispatch method has to supply it before anything that reads context runs.
	 */
	private static final NotificationDispatcher INSTANCE = new NotificationDispatcher();
	/**
	 * Used to find sites by label or URL and to compare a site label with the current one before
	 * adding SITE_LABEL to dialog intents.
	 */
	private static final SiteManager controller = SiteManager.getInstance();

	/**
	 * Set by init or by the WithContext dispatch methods and cleared by release; intents,
	 * notifications and system services are all obtained through it.
	 */
	private Context context;

	private DelayedSpotNotifier spotNotifier;
	private DelayedWebNotifier webNotifier;

	/**
	 * Holds only the latest ucode accepted by tryThrottleOnce and the epoch millisecond until
	 * which repeats of it are refused.
	 */
	private androidx.core.util.Pair<UCode, Long> lastThrottled;
    /**
     * Per-ucode refusal deadlines in epoch milliseconds for tryThrottleByMap; entries past their
     * deadline are removed on the next call.
     */
    private Map<UCode, Long> throttleMap;

	/**
	 * Kept so the next startFetch can hand it to UrlUtils.joinThread before starting a new thread.
	 */
	private UrlFetchThread fetchThread;

	/**
	 * Resolves one scanned ucode off the calling thread: fetches its data URL, follows redirects,
	 * then opens a browser for QR and NFC scans or a site or spot dialog for BLE hits.
	 */
	private class UrlFetchThread extends Thread
	{
		private UCode	ucode;
		private String	type;

		/* ---------- */

		public UrlFetchThread(UCode ucode, String type)
		{
			this.ucode = ucode;
			this.type = type;
		}

		private Intent buildIntentForUrl(String url)
		{
			Intent intent;

			// Only URL type 9 goes down the spot path, which parses the URL and fetches spot JSON;
			// every other type is matched against known sites by buildSiteIntent.
			if (UrlUtils.getUrlType(url) != 9) {
				intent = buildSiteIntent(url);
			} else {
				Pattern pattern = Pattern.compile("(\\S+)://(\\S+)/(\\S+)/(\\S+)/(\\S+)");
				Matcher matcher = pattern.matcher(url);

				if (!matcher.find())
					return null;

				String siteLabel = matcher.group(2).split("\\.")[0];
				String ucode = matcher.group(5);
				SiteInfo info = controller.findSiteByLabel(siteLabel);

				if (info == null)
					return null;

				HttpClient.Response conn;

				// A missing body, a missing "spot" object or a Place without a title each return
				// null, and run then launches nothing.
				conn = HttpClient.fetchJson(ApiUrls.Spots.getSpotUri(info, ucode));
				JSONObject json = conn.getJsonBody();

				if (json == null)
					return null;

				json = JsonOptReader.optJSONObject(json, "spot");
				if (json == null)
					return null;

				Place place = new Place(json);
				if (place.getTitle() == null)
					return null;

				// The visit is stored as soon as the spot proves to have a title, before the
				// dialog is started.
				recordSpotVisit(info, place);

				intent = new Intent(context, DialogActivity.class);
				// SITE_LABEL is added only when the spot belongs to a site other than the current
				// one, the same rule buildSiteIntent uses.
				intent.putExtra("DIALOG_KIND", 5);

				if (!controller.getCurrentSiteLabel().equals(siteLabel))
					intent.putExtra("SITE_LABEL", siteLabel);

				intent.putExtra("SPOT_INFO", place);
				// The Context is not known to be an Activity, and starting an activity from a
				// non-Activity Context requires FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

			return intent;
		}

		private Intent buildSiteIntent(String url)
		{
			// A URL matching no known site yields null, so run plays no feedback and opens
			// nothing.
			SiteInfo info = controller.findSiteByUrl(url);

			if (info == null)
			{
				return null;
			}
			else
			{
				String siteLabel = info.getSiteLabel();
				Intent intent;

				intent = new Intent(context, DialogActivity.class);
				intent.putExtra("DIALOG_KIND", 6);

				if (!controller.getCurrentSiteLabel().equals(siteLabel))
					intent.putExtra("SITE_LABEL", siteLabel);

				intent.putExtra("LAUNCH_URL", url);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				return intent;
			}
		}

		private Intent buildBrowserIntent(String url)
		{
			Intent intent;

			// Reader scans skip site matching entirely and open the resolved URL directly as the
			// activity's data.
			intent = new Intent(context, BrowserActivity.class);
			intent.setData(Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			return intent;
		}

		public void run()
		{
			String url;
			Intent intent;
			boolean fromReader;
			boolean fromBeacon;

			/* ---------- */

			fromReader = type.equals("QR") || type.equals("NFC");
			// A type that is neither QR, NFC nor BLE still fetches and follows redirects, but
			// builds no intent afterwards.
			fromBeacon = type.equals("BLE");

			// Reader scans register with LocationHub every time; BLE hits must pass
			// tryThrottleOnce, which refuses the same ucode for 300000 ms (5 minutes) after it was
			// accepted.
			if (fromReader)
				LocationHub.getInstance().registerBeacon(ucode, type);
			else if (fromBeacon) {
				if (!tryThrottleOnce(ucode, 300000L))
					return;
			}

			// When ScanManager reports the ucode as handled by returning true, the thread ends
			// here and no URL is fetched.
			if (ScanManager.getInstance().notifyDevice(ucode, type))
				return;

			try {
				// An IOException in fetchData or in any redirect step leaves url null, so nothing
				// is launched.
				url = ucode.fetchData();

				// follow redirects until the final location is reached
				while (url != null) {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					int rc = conn.getResponseCode();
					// the connection itself follows redirects within one protocol: where it ended
					url = conn.getURL().toString();

					// A 301 or 302 it left (a change of protocol) is followed here; any other
					// status keeps the URL. A redirect without a Location header makes the URL
					// null, so nothing is launched.
					if (rc == HttpURLConnection.HTTP_MOVED_PERM || rc == HttpURLConnection.HTTP_MOVED_TEMP) {
						url = conn.getHeaderField("Location");
						conn.disconnect();
						continue;
					}

					conn.disconnect();
					break;
				}
			} catch (java.io.IOException e) {
				url = null;
			}

			if (url != null) {
				if (fromReader)
					intent = buildBrowserIntent(url);
				else if (fromBeacon)
					intent = buildIntentForUrl(url);
				else
					intent = null;

				// Feedback is played only together with a launch, never for a URL that produced no
				// intent.
				if (intent != null) {
					AlertFeedback.playFeedback(context);
					context.startActivity(intent);
				}
			}
		}
	}; // UrlFetchThread

	/**
	 * Shows a spot dialog (kind 4) 3 seconds after scheduling; a spot still pending when the next
	 * one arrives is not dropped but handed to webNotifier as a notification.
	 */
	private class DelayedSpotNotifier
	{
		/**
		 * Guards the timer and the three pending fields between schedule calls and the timer's own
		 * thread.
		 */
		private final Object lock = new Object();

		private Timer timer;

		private SiteInfo site;
		private Place spot;
		private Article content;

		/* ---------- */

		public DelayedSpotNotifier()
		{
			timer = new Timer();
		}

		private void scheduleInternal(SiteInfo site, Place spot, Article content)
		{
			synchronized (lock) {
				// A cancelled java.util.Timer refuses new tasks, so every schedule discards the
				// old Timer and creates a fresh one.
				timer.cancel();
				timer = null;

				// hand a pending item over to the notification path
				if (this.spot != null)
					webNotifier.scheduleSpot(this.site, this.spot);

				if (this.content != null)
					webNotifier.scheduleContent(this.site, this.content);

				// Example: spot A scheduled at t=0 s and spot B at t=1 s; A's timer is cancelled,
				// A goes to webNotifier and is posted at t=4 s, and B's dialog also opens at t=4
				// s.
				this.site = site;
				this.spot = spot;
				this.content = content;

				timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						synchronized (lock) {
							Intent intent;

							AlertFeedback.playFeedback(context);

							if (DelayedSpotNotifier.this.spot != null) {
								intent = new Intent(context, DialogActivity.class);
								intent.putExtra("DIALOG_KIND", 4);
								intent.putExtra("SPOT_INFO", DelayedSpotNotifier.this.spot);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

								context.startActivity(intent);
								// shown: nothing left to hand over
								DelayedSpotNotifier.this.spot = null;
							}
						}
					}
				}, 3000);
			}
		}

		/**
		 * Drops a pending dialog without handing it to webNotifier; release relies on this.
		 */
		public void cancel()
		{
			timer.cancel();
			timer = null;
		}

		public void scheduleSpotOnly(SiteInfo site, Place spot)
		{
			scheduleInternal(site, spot, null);
		}
	}; // DelayedSpotNotifier

	/**
	 * Posts one notification 3 seconds after scheduling; unlike DelayedSpotNotifier, a newer
	 * schedule simply overwrites whatever was pending, so only the latest spot, article or link is
	 * posted.
	 */
	private class DelayedWebNotifier
	{
		private final Object lock = new Object();

		private Timer timer;

		private SiteInfo site;
		private Place spot;
		private Article content;
		private Uri uri;

		/* ---------- */

		public DelayedWebNotifier()
		{
			timer = new Timer();
		}

		/**
		 * The public wrappers set exactly one of spot, content and uri, and the timer task checks
		 * them in that order.
		 */
		private void schedule(SiteInfo site, Place spot, Article content, Uri uri)
		{
			synchronized (lock) {
				timer.cancel();
				timer = null;

				this.site = site;
				this.spot = spot;
				this.content = content;
				this.uri = uri;

				timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						synchronized (lock) {
							// Feedback depends on KokosilBaseService.isServiceEnabled returning
							// true; the notification is posted either way.
							if (KokosilBaseService.isServiceEnabled(context))
								AlertFeedback.playFeedback(context);

							if (DelayedWebNotifier.this.spot != null)
								notifySpot(DelayedWebNotifier.this.site, DelayedWebNotifier.this.spot);
							else if (DelayedWebNotifier.this.content != null)
								notifyContent(DelayedWebNotifier.this.site, DelayedWebNotifier.this.content);
							else if (DelayedWebNotifier.this.uri != null) {
								// notifyBrowserLink downloads the page first, so this notification
								// appears only after that request succeeds.
								notifyBrowserLink(DelayedWebNotifier.this.site, DelayedWebNotifier.this.uri);
							}
						}
					}
				}, 3000);
			}
		}

		public void cancel()
		{
			timer.cancel();
			timer = null;
		}

		public void scheduleUri(SiteInfo site, Uri uri)
		{
			schedule(site, null, null, uri);
		}

		public void scheduleContent(SiteInfo site, Article content)
		{
			schedule(site, null, content, null);
		}

		public void scheduleSpot(SiteInfo site, Place spot)
		{
			schedule(site, spot, null, null);
		}
	}; // DelayedWebNotifier

    private NotificationDispatcher()
    {
        context = null;

        throttleMap = new HashMap<> ();
    }

	/**
	 * Creating a channel whose ID already exists keeps the existing channel, so repeating it on
	 * each post leaves one channel; the fixed ID 0 makes every post replace the previous
	 * notification.
	 */
	private void postNotification(Notification notification)
	{
		NotificationManager nm;

		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("kokosil_channel",
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			nm.createNotificationChannel(channel);
		}

		nm.notify(0, notification);
	}

	/**
	 * Mutates the given Place by stamping the current time, then inserts a history row and updates
	 * the spot row, both keyed by the spot's ucode key.
	 */
	public void recordSpotVisit(SiteInfo siteInfo, Place spot)
	{
		Uri uri;
		ContentValues values;

		spot.setRegisteredAt(System.currentTimeMillis());

		uri = ProviderContract.HistoryTable.byUcode(spot.getUcodeKey());
		values = ProviderContract.HistoryTable.toContentValues(siteInfo.getSiteLabel(), spot);
		ContentHelper.insert(uri, values);

		uri = ProviderContract.SpotTable.byUcode(spot.getUcodeKey());
		values = ProviderContract.SpotTable.toContentValues(siteInfo.getSiteLabel(), spot);
		ContentHelper.update(uri, values);
	}

	// Rejects the ucode that was last accepted until its lapse has passed.
	private synchronized boolean tryThrottleOnce(UCode ucode, long lapse)
	{
		long timeMillis;
		long limitMillis;

		/* ---------- */

		timeMillis = System.currentTimeMillis();

		// Example with lapse 300000: A accepted at t=0 sets limit 300000; A at t=120000 is
		// refused; B at t=130000 is accepted and replaces the pair, so A at t=140000 is accepted
		// again.
		if (lastThrottled != null) {
			if (lastThrottled.first.equals(ucode) && timeMillis < lastThrottled.second)
				return false;
		}

		// A refusal returns before this line, so repeated hits never extend the deadline; only
		// acceptance resets it.
		limitMillis = timeMillis + lapse;
		lastThrottled = androidx.core.util.Pair.create(ucode, limitMillis);

		return true;
	}

    // Rejects any ucode still within its lapse; expired entries are dropped.
    private synchronized boolean tryThrottleByMap(UCode ucode, long lapse)
    {
        boolean accepted;
        long timeMillis;
        long limitMillis;
        List<UCode> expired;

        /* ---------- */

        timeMillis = System.currentTimeMillis();
        // Example with dispatchSpot's lapse of 1800000 ms: A accepted at t=0 gets limit 1800000; A
        // at t=1000000 is refused; at t=1800000 the entry counts as expired (>=), is removed, and
        // A is accepted with limit 3600000.
        accepted = true;
        // Expired keys are removed after the loop because removing from a HashMap while iterating
        // its entrySet throws ConcurrentModificationException.
        expired = new ArrayList<> ();

        for (Map.Entry<UCode, Long> e : throttleMap.entrySet()) {
            if (timeMillis >= e.getValue())
                expired.add(e.getKey());
            else if (e.getKey().equals(ucode))
                accepted = false;
        }

        for (UCode code : expired)
            throttleMap.remove(code);

        if (accepted) {
            limitMillis = timeMillis + lapse;
            throttleMap.put(ucode, limitMillis);
        }

        return accepted;
    }

	/**
	 * The channel ID matches the one postNotification creates; auto-cancel dismisses the
	 * notification on tap, and only default lights are requested, not default sound or vibration.
	 */
	private Notification buildNotification(PendingIntent intent, String ticker, String title, String text)
    {
		androidx.core.app.NotificationCompat.Builder builder = null;
		Notification notification;

		/* ---------- */

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			builder = new androidx.core.app.NotificationCompat.Builder(context, "kokosil_channel");
		else
			builder = new androidx.core.app.NotificationCompat.Builder(context);

        notification = builder.setContentIntent(intent)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_notification_push)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setContentInfo(null)
                .setDefaults(androidx.core.app.NotificationCompat.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .build();

        return notification;
    }

	/* ---------- */

	public static NotificationDispatcher getInstance()
	{
		return INSTANCE;
	}

	public void notifyContent(SiteInfo siteInfo, Article content)
    {
        Intent intent;
        PendingIntent pintent;
        Notification notification;

        // Routed through StartupActivity; DISPATCH_CLASS_NAME holds Class.toString(), which is the
        // class name with a leading "class " prefix.
        intent = new Intent(context, StartupActivity.class);
        intent.putExtra("DISPATCH_CLASS_NAME", MagazineActivity.class.toString());
        intent.putExtra("DISPATCH_SITE_LABEL", siteInfo.getSiteLabel());
        intent.putExtra("CONTENT_KIND", content.getKind());
        intent.putExtra("CONTENT_UCODE", content.getUcodeKey());
        // notifyContent and notifySpot intents share request code 0 and differ only in extras,
        // which intent matching ignores, so FLAG_UPDATE_CURRENT rewrites the extras of the earlier
        // PendingIntent.
        pintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification = buildNotification(pintent, content.getTitle(), content.getTitle(), content.getSummary());
        postNotification(notification);
    }

	public void notifySpot(SiteInfo siteInfo, final Place spot)
    {
        Intent intent;
        PendingIntent pintent;
        Notification notification;

        intent = new Intent(context, StartupActivity.class);
        intent.putExtra("DISPATCH_CLASS_NAME", SpotActivity.class.toString());
        intent.putExtra("DISPATCH_SITE_LABEL", siteInfo.getSiteLabel());
        intent.putExtra("SPOT_INFO", spot);
        pintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Title and ticker are both the spot title; the text comes from a string resource rather
        // than the spot.
        notification = buildNotification(pintent, spot.getTitle(), spot.getTitle(), context.getString(R.string.lb_bookmark_push_msg));
        postNotification(notification);
    }

	public void notifyBrowserLink(final SiteInfo site, final Uri uri)
	{
		// Runs on ImageCache's Volley queue; the notification is built in the success callback.
		ImageCache.getInstance().getRequestQueue().add(new StringRequest(
			Request.Method.GET,
			uri.toString(),
			new Response.Listener<String>()
			{
				@Override
				public void onResponse(String s)
				{
					Pattern pattern;
					Matcher matcher;
					Intent intent;
					PendingIntent pintent;
					Notification notification;
					String message;

					/* ---------- */

					// the page title becomes the notification text
					pattern = Pattern.compile("<title>(.*?)</title>");
					// Without DOTALL and case-insensitive flags, a title split across lines or
					// written in upper case leaves the message empty.
					matcher = pattern.matcher(s);

					if (matcher.find())
						message = matcher.group(1);
					else
						message = "";

					intent = new Intent(context, StartupActivity.class);
					intent.putExtra("DISPATCH_CLASS_NAME", BrowserActivity.class.toString());
					intent.putExtra("DISPATCH_SITE_LABEL", site.getSiteLabel());
					intent.setData(uri);
					pintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

					notification = buildNotification(pintent, site.getTitle(), site.getTitle(), message);
					postNotification(notification);
				}
			},
			new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError e)
				{
					// A failed download posts nothing.
					return;
				}
			}
		));
	}

	public void init(Context context)
	{
		// Calling release first cancels timers from an earlier init before the notifiers are
		// replaced.
		release();

		this.context = context;
		spotNotifier = new DelayedSpotNotifier();
		webNotifier = new DelayedWebNotifier();
	}

	public void release()
	{
		if (spotNotifier != null) {
			spotNotifier.cancel();
			spotNotifier = null;
		}
		if (webNotifier != null) {
			webNotifier.cancel();
			webNotifier = null;
		}

		context = null;
	}

	/**
	 * Rebuilds the same intent with the same request code so that the PendingIntent matches the
	 * one registered in onScheduled and the alarm can be cancelled; the key must be a decimal
	 * integer or parseInt throws.
	 */
	@Override
	public void onKeyRemoved(String key, PageEntry entry)
	{
		Intent intent;
		AlarmManager am;
		PendingIntent pintent;

		/* ---------- */

		intent = buildWebviewTimerIntent(key, entry);
		pintent = PendingIntent.getBroadcast(context, Integer.parseInt(key), intent, 0);
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pintent);
	}

	/**
	 * When the entry URL equals the literal checked here, a GET carrying the device's ANDROID_ID,
	 * the ucode and the scan type is queued with null listeners, so its response and errors are
	 * ignored.
	 */
	@Override
	public void onDeviceNotified(UCode ucode, String type, PageEntry entry)
	{
		Intent intent;
		String url = entry.getUrl();

		/* ---------- */

		if (url.equals("narita")) {
			JsonObjectRequest request;
			String stampUrl;
			String user;

			user = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			stampUrl = String.format(
				"https://stamps.example/cgi-bin/stamps.cgi?json={\"user\":\"%s\",\"ucode\":\"%s\",\"type\":\"%s\"}",
				user, ucode.toString(), type
			);
			request = new JsonObjectRequest(Request.Method.GET, stampUrl, null, null, null);
			ImageCache.getInstance().getRequestQueue().add(request);
		}

		intent = buildWebviewUcodeIntent(ucode, type, entry);
		// setClass makes the action intent explicit to DialogActivity while its action and extras
		// remain for the dialog; the entry URL also serves as the site label.
		intent.setClass(context, DialogActivity.class);
		intent.putExtra("DIALOG_KIND", 7);

		if (!controller.getCurrentSiteLabel().equals(url))
			intent.putExtra("SITE_LABEL", url);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Sends one of two implicit broadcasts, start when running is true and stop otherwise.
	 */
	@Override
	public void onRunningChanged(boolean running)
	{
		Intent intent;
		String action;

		/* ---------- */

		action = running ? "com.torrira.ucdroid.ucapp.action.KOKOSIL_WEBVIEW_TOUR_START" :
					"com.torrira.ucdroid.ucapp.action.KOKOSIL_WEBVIEW_TOUR_STOP";
		intent = new Intent(action);
		context.sendBroadcast(intent);
	}

	@Override
	public void onKeySelected(String key, boolean entered, PageEntry entry)
	{
		Intent intent;
		String url = entry.getUrl();

		/* ---------- */

		intent = buildWebviewPlaceIntent(key, entered, entry);
		// Same routing as onDeviceNotified: the place intent is retargeted to a kind 7 dialog.
		intent.setClass(context, DialogActivity.class);
		intent.putExtra("DIALOG_KIND", 7);

		if (!controller.getCurrentSiteLabel().equals(url))
			intent.putExtra("SITE_LABEL", url);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void onScheduled(String key, Date date, PageEntry entry)
	{
		Intent intent;
		AlarmManager am;
		PendingIntent pintent;

		/* ---------- */

		intent = buildWebviewTimerIntent(key, entry);
		// The request code must equal the one onKeyRemoved computes from the same key, or the
		// later cancel would miss this alarm.
		pintent = PendingIntent.getBroadcast(context, Integer.parseInt(key), intent, 0);
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// From KitKat on, set became inexact, so setExact keeps the wake-up at the scheduled
		// wall-clock time.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			am.set(AlarmManager.RTC_WAKEUP, date.getTime(), pintent);
		else
			am.setExact(AlarmManager.RTC_WAKEUP, date.getTime(), pintent);
	}

	private Intent buildWebviewPlaceIntent(String key, boolean entered, PageEntry page)
	{
		Intent intent;

		/* ---------- */

		intent = new Intent();
		intent.setAction("com.torrira.ucdroid.ucapp.action.KOKOSIL_WEBVIEW_PLACE");
		intent.putExtra("WEB_CONTEXT", page);
		intent.putExtra("PLACE_ID", key);
		intent.putExtra("ENTER", entered);

		return intent;
	}

	private Intent buildWebviewTimerIntent(String key, PageEntry page)
	{
		Intent intent;

		/* ---------- */

		intent = new Intent(context, SystemBroadcastReceiver.class);
		intent.setAction("com.torrira.ucdroid.ucapp.action.KOKOSIL_WEBVIEW_TIMER");
		intent.putExtra("WEB_CONTEXT", page);
		intent.putExtra("ALARM_ID", key);

		return intent;
	}

	private Intent buildWebviewUcodeIntent(UCode ucode, String kind, PageEntry page)
	{
		Intent intent;
		
		intent = new Intent();
		intent.setAction("com.torrira.ucdroid.ucapp.action.KOKOSIL_WEBVIEW_UCODE");
		intent.putExtra("WEB_CONTEXT", page);
		intent.putExtra("UCODE", ucode);
		intent.putExtra("TYPE", kind);

		return intent;
	}

	public void dispatchContent(SiteInfo info, Article content)
	{
		// Needs init to have created webNotifier.
		webNotifier.scheduleContent(info, content);
	}

	/**
	 * Lets a caller dispatch before init: fills context and webNotifier only when they are
	 * missing, keeping an existing context.
	 */
	public void dispatchContentWithContext(Context context, SiteInfo info, Article content)
	{
		if (this.context == null)
			this.context = context;

		if (webNotifier == null)
			webNotifier = new DelayedWebNotifier();

		webNotifier.scheduleContent(info, content);
	}

	public synchronized void startFetch(UCode ucode, String type)
	{
		// The method is synchronized, so concurrent calls pass through one at a time and the
		// previous thread is handed to joinThread before being replaced.
		UrlUtils.joinThread(fetchThread);

		fetchThread = new UrlFetchThread(ucode, type);
		fetchThread.start();
	}

	public void dispatchSpot(SiteInfo info, Place spot)
	{
		// The same spot's ucode is refused for 30 minutes after acceptance, and a refused spot is
		// neither recorded nor shown.
		if (!tryThrottleByMap(spot.getUcode(), 30 * 60 * 1000))
			return;

		recordSpotVisit(info, spot);

		// With ringtone startup enabled the spot opens as a dialog; otherwise it becomes a
		// notification.
		if (RingtonePreferences.isRingtoneStartupEnabled(context))
			spotNotifier.scheduleSpotOnly(info, spot);
		else
			webNotifier.scheduleSpot(info, spot);
	}

	public void dispatchUri(SiteInfo info, Uri uri)
	{
		webNotifier.scheduleUri(info, uri);
	}

	/**
	 * Same lazy setup as dispatchContentWithContext, for a link notification.
	 */
	public void dispatchUriWithContext(Context context, SiteInfo info, Uri uri)
	{
		if (this.context == null)
			this.context = context;

		if (webNotifier == null)
			webNotifier = new DelayedWebNotifier();

		webNotifier.scheduleUri(info, uri);
	}
}
