/*
 * Runs the headline screen. On create it either forwards to a startup or site-selection screen, or
 * builds a sliding-menu layout whose body flips between the headline list and the history list.
 * Deep links are turned into a browser dispatch intent through StartupActivity. A first-launch
 * flag and a bitmask of confirmed steps, both kept in default shared preferences, drive a chain of
 * dialogs on resume. Each dialog button calls onConfirmStepDone, which advances confirmStep and
 * reruns the step switch.
 */
package com.torrira.ucdroid.ucapp.ui.headline;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.slidemenu.SlidingMenuActivity;
import com.torrira.ucdroid.map.AppDialogFragment;
import com.torrira.ucdroid.map.FlipViewSwitcher;
import com.torrira.ucdroid.ucapp.controller.KokosilBaseService;
import com.torrira.ucdroid.ucapp.controller.LocationTracker;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.ui.modal.KokosilSelectActivity;
import com.torrira.ucdroid.ucapp.ui.noscreen.StartupActivity;
import com.torrira.ucdroid.ucapp.ui.others.BrowserActivity;

import java.util.List;
import java.util.Set;

public class HeadlineActivity extends SlidingMenuActivity {
	private final static SiteManager sessionController = SiteManager.getInstance();

	private HeadlineListFragment headlineList = null;
	private HeadlineTitlebarFragment titlebar;
	private FlipViewSwitcher viewSwitcher;

	private AppDialogFragment dialog = null;
	private int confirmStep = 0;

	/**
	 * Returns null unless the link names a site and an http or https target. The site comes from a
	 * path starting /sites/<name>, otherwise from the host prefix. For example, host
	 * "abc.kokosil.net" minus its 12-character suffix gives "abc".
	 */
	private Intent parseDeepLink(Intent intent)
	{
		if (intent == null)
			return null;

		String url = intent.getDataString();
		if (url == null)
			return null;

		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		List<String> paths = uri.getPathSegments();
		String site;
		// The path form is checked before the host, so /sites/<name> wins over any host prefix.
		if (paths.size() >= 2 && paths.get(0).equals("sites")) {
			site = paths.get(1);
		} else {
			if (host.endsWith("-data.kokosil.net"))
				site = host.substring(0, host.length() - 17);
			else if (host.endsWith(".kokosil.net"))
				site = host.substring(0, host.length() - 12);
			else
				site = null;
		}
		// A host of "data.kokosil.net" yields the site "data", which is rejected here.
		if (site == null || site.equals("data"))
			return null;

		String openUrl;

		Set<String> nameset = uri.getQueryParameterNames();
		// With a single query parameter, its value is the target whatever its name. With several,
		// only app_open_url counts.
		if (nameset.size() == 1) {
			String paramName = (String) nameset.toArray()[0];
			openUrl = uri.getQueryParameter(paramName);
		} else if (nameset.size() > 1) {
			String paramName = "app_open_url";
			openUrl = uri.getQueryParameter(paramName);
		} else
			openUrl = null;

		// With no target parameter, a kokosil-scheme link is dropped, while any other link opens
		// its own URL.
		if (openUrl == null) {
			if (uri.getScheme().equals("kokosil"))
				return null;
			openUrl = url;
		}
		Uri openUri = Uri.parse(openUrl);
		String openScheme = openUri.getScheme();
		if (openScheme == null)
			return null;
		if (!openScheme.equalsIgnoreCase("http") && !openScheme.equalsIgnoreCase("https"))
			return null;

		// StartupActivity receives the browser class name and site label as extras and the target
		// as data.
		Intent newIntent = new Intent(this, StartupActivity.class);
		newIntent.putExtra("DISPATCH_CLASS_NAME", BrowserActivity.class.toString());
		newIntent.putExtra("DISPATCH_SITE_LABEL", site);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		newIntent.setData(openUri);

		return newIntent;
	}

	/**
	 * The dialog must be cleared before rerunning, because runConfirmationSteps returns early
	 * while one is set. Steps stop once confirmStep reaches 3.
	 */
	private void onConfirmStepDone() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		confirmStep++;

		if (confirmStep < 3)
			runConfirmationSteps();
	}
	/**
	 * Bitmask: 1 is the confirm dialog, 2 is set without asking, and 4 is the location dialog, so
	 * 7 means all are done.
	 */
	private int getConfirmedState() {
		SharedPreferences prefMgr = PreferenceManager.getDefaultSharedPreferences(this);
		return prefMgr.getInt("preference_key_confirmed_state", 0);
	}
	/**
	 * Defaults to true when the key was never written.
	 */
	private boolean isFirstLaunch() {
		SharedPreferences prefMgr = PreferenceManager.getDefaultSharedPreferences(this);
		return prefMgr.getBoolean("preference_key_first_flag", true);
	}
	/**
	 * ORs into the stored value, so bits are only ever added. For example, an old value of 1 plus
	 * state 4 stores 5.
	 */
	private void addConfirmedState(int state) {
		int oldState = getConfirmedState();

		SharedPreferences prefMgr = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefMgr.edit();
		editor.putInt("preference_key_confirmed_state", oldState | state);
		editor.commit();
	}
	private void setFirstLaunch(boolean isFlag) {
		SharedPreferences prefMgr = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefMgr.edit();
		editor.putBoolean("preference_key_first_flag", isFlag);
		editor.commit();
	}

	private void bindFragments() {
		titlebar = (HeadlineTitlebarFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_titlebar_headline);
		headlineList = (HeadlineListFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_headline_list);

		attachMenuFragment().commit();
	}

	/**
	 * Cases fall through on purpose. A step that is already confirmed or needs nothing increments
	 * confirmStep and drops into the next case. Only showing a dialog breaks, leaving confirmStep
	 * on the step that is waiting. For example, with state 1 at step 0, the call skips to step 1,
	 * adds bit 2, then reaches step 2 and shows the location dialog if GPS is off.
	 */
	private void runConfirmationSteps()
	{
		if (dialog != null)
			return;

		int state = getConfirmedState();
		// state is read once, so bit 2 added in case 1 does not change the local value.
		if (state == 7) {
			// finished
			return;
		}

		switch(confirmStep) {
		case 0: { // 확인 팝업
			if ((state & 1) == 0) {
				showConfirmDialog();
				break;
			}

			confirmStep++;
		}
		case 1: {
			if ((state & 2) == 0)
				addConfirmedState(2);
			confirmStep++;
		}
		case 2: {
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			// Shown only if the user has not opted out and the GPS provider is off.
			if ((state & 4) == 0  && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				showLocationDialog();
				break;
			}

			confirmStep++;
		}
		}
	}

	/**
	 * Ticking the checkbox stores bit 4 so later runs skip this dialog. Both buttons advance the
	 * step, and OK also opens the system location settings.
	 */
	private void showLocationDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_inner_checkbox, null);
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);

		dialog = AppDialogFragment.newInstance();
		dialog.setTitleResId(R.string.ub_launch_gps_setup_title);
		dialog.setMessageResId(R.string.ub_launch_gps_setup_message);
		dialog.setCustomView(view);
		dialog.setPositiveButtonResId(R.string.ok);
		dialog.setNegativeButtonResId(R.string.cancel);
		dialog.setCancelable(true);
		dialog.setActionListener(new AppDialogFragment.DialogActionListener() {

			@Override
			public void onPositiveClick() {
				if (checkBox.isChecked())
					addConfirmedState(4);

				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
				onConfirmStepDone();
			}

			@Override
			public void onNegativeClick() {
				if (checkBox.isChecked())
					addConfirmedState(4);

				onConfirmStepDone();
			}
		});

		dialog.show(getSupportFragmentManager(), "dialog");
	}
	/**
	 * This dialog can't be cancelled and has only an OK button, so the chain waits here. Leaving
	 * the box unticked means the dialog appears again on a later run.
	 */
	private void showConfirmDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_inner_checkbox, null);
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);

		dialog = AppDialogFragment.newInstance();
		dialog.setMessageResId(R.string.ub_confirm_message);
		dialog.setCustomView(view);
		dialog.setPositiveButtonResId(R.string.ok);
		dialog.setCancelable(false);
		dialog.setActionListener(new AppDialogFragment.DialogActionListener() {

			@Override
			public void onPositiveClick() {

				if (checkBox.isChecked())
					addConfirmedState(1);

				onConfirmStepDone();
			}

			@Override
			public void onNegativeClick() {}
		});

		dialog.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * The arrow's visibility mirrors which view is showing: GONE for headline (index 1), VISIBLE
	 * for history (index 2).
	 */
	private void showHeadlineList() {
		titlebar.setHistoryArrowVisibility(View.GONE);
		viewSwitcher.showView(1);
	}

	private void showHistoryList() {
		titlebar.setHistoryArrowVisibility(View.VISIBLE);
		viewSwitcher.showView(2);
	}

	@Override
	protected String getPageName() {
		return "HeadlineActivity";
	}

	@Override
	protected void onSiteLoginChanged(boolean login) {
		headlineList.notifyWebViewChanged(sessionController.getCurrentSite(), login);
	}

	@Override
	protected void onPushChanged(boolean enabled) {
		headlineList.refreshWebView(sessionController.getCurrentSite());
	}

	@Override
	protected void onMenuStateChanged(int menuState) {
		titlebar.setTitleColor(menuState);
	}

	/**
	 * Reads the arrow visibility rather than viewSwitcher to decide which list is current.
	 */
	public void toggleHistoryList() {
		if (titlebar.getHistoryArrowVisibility() == View.GONE) {
			showHistoryList();
		} else {
			showHeadlineList();
		}
	}
	public void setNoticeCount(int count) {
		titlebar.setNoticeCount(count);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open menu, then returns from history to headlines, and only then
		// leaves the screen.
		if (closeMenu())
			return;
		
		if (viewSwitcher.getCurrentIndex() == 2) {
			showHeadlineList();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Parsed first so a deep link can replace the default redirect target below.
		Intent intent = parseDeepLink(getIntent());

		// check first launch
		if (!KokosilBaseService.isServiceEnabled(this)) {
			// Re-arms the first-launch flag so the confirmation dialogs run again once the service
			// is enabled.
			setFirstLaunch(true);

			if (intent == null)
				intent = new Intent(this, StartupActivity.class);

			// 서비스 미시작
			startActivity(intent);
			finish();
			return;
		}

		// With no sites, the user is sent to site selection unless a deep link takes priority.
		if (sessionController.getSites() == null) {
			// 사이트 한 개도 없으면
			if (intent == null)
				intent = new Intent(this, KokosilSelectActivity.class);

			startActivity(intent);
			finish();
			return;
		}

		// deep link for normal launching
		if (intent != null)
			startActivity(intent);

		// location monitoring
		LocationTracker.getInstance().startMonitoring();

		// continue headline activity
		initSlidingMenu(R.layout.activity_headline, 1);

		// Must follow initSlidingMenu, since the fragments live in the layout it installs.
		bindFragments();

		// view switcher
		View viewDeck = findViewById(R.id.container_body);
		View viewBase = findViewById(R.id.fragment_headline_list);
		View viewFull = findViewById(R.id.fragment_history_list);
		viewSwitcher = new FlipViewSwitcher(viewDeck, viewBase, viewFull);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// New intents act only when they hold a usable deep link.
		intent = parseDeepLink(intent);
		if (intent != null)
			startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Every resume resets the body to the headline list.
		showHeadlineList();

		boolean isFirst = isFirstLaunch();
		if (isFirst) {
			// The flag is cleared before the steps start, so the dialog chain begins only once per
			// armed flag.
			setFirstLaunch(false);
			runConfirmationSteps();
		}
	}
}
