/*
 * Builds the settings screen: the XML gives the categories, and onActivityCreated fills them with
 * entries created in code, all sharing preferenceListener. The listener compares the tapped entry
 * with the stored fields. It either saves a toggle through RingtonePreferences with a beep or
 * vibration as feedback, or starts DialogActivity or ZipDownloadActivity. onCreatePreferences must
 * run first because it sets activity, which createPreference uses. onResume then syncs the three
 * checkboxes with the stored values and rechecks the accounts category.
 */
package com.torrira.ucdroid.ucapp.ui.modal;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.feedback.AlertFeedback;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.ui.noscreen.DialogActivity;
import com.torrira.ucdroid.ucapp.ui.zipdownload.ZipDownloadActivity;

/**
 * Kokosilの設定ダイアログ。
 */
public class UserPreferenceFragment extends PreferenceFragmentCompat {

	/**
	 * SiteManager singleton shared by all instances, used for offline mode and for the list of
	 * sites with nicknames.
	 */
	private static final SiteManager controller = SiteManager.getInstance();

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		// activity is set here and used by every createPreference call and by onCreateAnimation.
		this.activity = getActivity();

		// Load the preferences from an XML resource.
		setPreferencesFromResource(R.xml.fragment_user_preference, rootKey);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return AnimationUtils.loadAnimation(activity, R.anim.no_animation);
	}

	private int savedData;

	private Activity activity;

	/**
	 * Categories are looked up by key in onActivityCreated. Entry fields stay null when their
	 * entry is not added: offlineModePref in offline mode, versionPref when the package lookup
	 * fails, logoutPref when no site has a nickname.
	 */
	private PreferenceCategory otherCategory;
	private PreferenceCategory pushCategory;
	private PreferenceCategory versionCategory;
	private PreferenceCategory accountsCategory;
	private PreferenceCategory cacheCategory;
	private Preference offlineModePref;
	private CheckBoxPreference volumePref;
	private CheckBoxPreference vibePref;
	private CheckBoxPreference autoStartupPref;
	private Preference versionPref;
	private Preference logoutPref;
	private Preference deleteCachePref;
	/**
	 * Counts version-entry taps for the life of this instance; it is never reset.
	 */
	private int tapCount = 0;

	/**
	 * Resource ids of 0 or less are skipped, so callers pass -1 for no summary, as the offline,
	 * logout and cache entries do.
	 */
	private Preference createPreference(boolean isCheckBoxPreference, int titleResID, int summaryResID) {
		
		Preference result;

	    if (isCheckBoxPreference) {
	        result = new CheckBoxPreference(activity);
	    }
	    else {
	    	result = new Preference(activity);
	    }

	    if (titleResID > 0) {
	        result.setTitle(titleResID);
	    }

	    if (summaryResID > 0) {
	        result.setSummary(summaryResID);
	    }

	    result.setOnPreferenceClickListener(preferenceListener);

	    return result;
	}


	/**
	 * Same as createPreference but with literal strings; null leaves the title or summary unset.
	 */
	private Preference createPreferenceWithText(boolean isCheckBoxPreference, String title, String summary) {

		Preference result;

	    if (isCheckBoxPreference) {
	        result = new CheckBoxPreference(activity);
	    }
	    else {
	    	result = new Preference(activity);
	    }

	    if (title != null) {
	        result.setTitle(title);
	    }

	    if (summary != null) {
	        result.setSummary(summary);
	    }

	    result.setOnPreferenceClickListener(preferenceListener);

	    return result;
	}


	/**
	 * Counts sites with a nickname. With force, each one adds an entry titled with the site title,
	 * with the nickname label plus nickname as summary, then one logout entry at the end. With no
	 * nicknames the accounts category is removed, in either mode. Example: two nicknamed sites
	 * with force give three entries, two accounts and logout.
	 */
	private void loadAccounts(boolean force) {

		int nickNameCount = 0;

		for (SiteInfo siteInfo : controller.getSites()) {
			String nickName = siteInfo.getNickName();
			if (nickName == null) { continue; }

			nickNameCount++;

			if (force) {
				String summary = getString(R.string.ub_kokosil_account_info_nickname) + nickName;
				Preference preference = createPreferenceWithText(false, siteInfo.getTitle(), summary);
				accountsCategory.addPreference(preference);
			}
		}

		if (nickNameCount == 0) {
			// remove the accounts-category from the preference screen
			getPreferenceScreen().removePreference(accountsCategory);
			return;
		}

		if (force) {
			logoutPref = createPreference(false, R.string.all_logout, -1);
			accountsCategory.addPreference(logoutPref);
		}
	}

	/**
	 * this event-listener for all preferences.
	 */
	private final Preference.OnPreferenceClickListener preferenceListener = new Preference.OnPreferenceClickListener() {
	    @Override
	    public boolean onPreferenceClick(Preference preference) {
			
	    	// A null field such as offlineModePref in offline mode never equals the tapped entry,
	    	// so its branch is skipped. Each handled branch returns true, and an unmatched entry
	    	// returns false.
	    	if (preference.equals(offlineModePref)) {
	    		// オフラインヘ移行ダイアログを表示
    			Intent intent = new Intent(activity, DialogActivity.class);
    			intent.putExtra("DIALOG_KIND", 3);
    			startActivity(intent);
    			// This screen closes so the offline dialog replaces it.
    			activity.finish();
    			return true;
	    	}

	    	if (preference.equals(volumePref)) {
	    		// The checkbox has already toggled when the click listener runs, so isChecked is
	    		// the new state and is stored as it is.
	    		boolean isEnabled = volumePref.isChecked();
        		RingtonePreferences.setRingtoneSoundEnabled(activity, isEnabled);
        		if (isEnabled) {
        			// The beep plays only when sound is switched on.
        			AlertFeedback.playBeep(activity, 100);
        		}
        		return true;
	    	}

	    	if (preference.equals(vibePref)) {
	    		// まずはPrefに新しい設定値を記録。
	    		boolean isEnabled = vibePref.isChecked();
	    		RingtonePreferences.setRingtoneVibratorEnabled(activity, isEnabled);
	    		if (isEnabled) {
		    		// 振動を実際に動かす
        			AlertFeedback.vibrate(activity);
	    		}
        		return true;
	    	}

	    	if (preference.equals(autoStartupPref)) {
	    		boolean isEnabled = autoStartupPref.isChecked();
        		RingtonePreferences.setRingtoneStartupEnabled(activity, isEnabled);
        		return true;
	    	}

	    	if (preference.equals(versionPref)) {

	    		// count taps on the version entry.
	    		tapCount += 1;

	    		// 10回押下で振動
	    		if (tapCount % 10 == 0) {
	    			AlertFeedback.vibrate(activity);
	    		}
	    		
	    		return true;
        	}

	    	if (preference.equals(logoutPref)) {
	    		// ログアウトダイアログを表示
    			Intent intent = new Intent(activity, DialogActivity.class);
    			intent.putExtra("DIALOG_KIND", 1);
    			// Unlike the offline dialog, this screen stays open behind the logout dialog.
    			startActivity(intent);
        		return true;
	    	}

	    	if (preference.equals(deleteCachePref)) {
	    		// delete download contents
    			Intent intent = new Intent(activity, ZipDownloadActivity.class);
    			intent.putExtra("DELETE_DOWNLOAD_CONTENTS", true);
    			startActivity(intent);
        		return true;
	    	}

	    	return false;
	    }
	};
	
	@Override
	public void onResume() {
		// volumePref, vibePref and autoStartupPref are created in onActivityCreated and must be non-null here.
		// Passing false re-checks whether the accounts category should stay, without adding its
		// entries again.
		super.onResume();
		
		// 値を更新する。また、ログイン状態も常に最新の情報表示する。
        boolean isEnabled = RingtonePreferences.isRingtoneSoundEnabled(activity);
        volumePref.setChecked(isEnabled);
        isEnabled = RingtonePreferences.isRingtoneVibratorEnabled(activity);
        vibePref.setChecked(isEnabled);
        isEnabled = RingtonePreferences.isRingtoneStartupEnabled(activity);
        autoStartupPref.setChecked(isEnabled);
        loadAccounts(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("data", savedData);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// 通常、Preference(S)のイベントリスナーなどを設定する。
		
		// If the fragment is being re-created from a previous saved state, then it can receive the data from
        // Bundle.
        if (savedInstanceState != null) {
            savedData = savedInstanceState.getInt("data");
        }
        
        // Keys must match the XML loaded in onCreatePreferences, and each must name a
        // PreferenceCategory for these casts.
        otherCategory = (PreferenceCategory) findPreference("kokosil_other_preference");
        pushCategory = (PreferenceCategory) findPreference("kokosil_apps_push");
        versionCategory = (PreferenceCategory) findPreference("kokosil_apps_version_code");
        accountsCategory = (PreferenceCategory) findPreference("kokosil_accounts");
        cacheCategory = (PreferenceCategory) findPreference("kokosil_apps_cache");

        // create offline-mode entry preference.
        if (controller.isOfflineMode(activity)) {
	        // In offline mode the whole other category is dropped and offlineModePref stays null.
	        getPreferenceScreen().removePreference(otherCategory);
        }
        else {
	        offlineModePref = createPreference(false, R.string.to_offline_mode_title, -1);
	        otherCategory.addPreference(offlineModePref);
        }

        // The casts hold because createPreference builds a CheckBoxPreference when its first
        // argument is true.
        volumePref = (CheckBoxPreference) createPreference(true, R.string.ub_recv_marker_volume_title, R.string.ub_recv_marker_volume_summary);
        vibePref = (CheckBoxPreference) createPreference(true, R.string.ub_recv_marker_vibe_title, R.string.ub_recv_marker_vibe_summary);
        autoStartupPref = (CheckBoxPreference) createPreference(true, R.string.ub_recv_marker_automatic_startup_title, R.string.ub_recv_marker_automatic_startup_summary);

        pushCategory.addPreference(volumePref);
        pushCategory.addPreference(vibePref);
        pushCategory.addPreference(autoStartupPref);

        try {
			PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// The version code is zero-padded to ten digits, so 42 becomes "vc.0000000042".
			String summary = String.format("vc.%010d", pi.versionCode);
			versionPref = createPreferenceWithText(false, getString(R.string.app_name), summary);
	        versionCategory.addPreference(versionPref);
		}
		catch (PackageManager.NameNotFoundException e) {
			// the version entry is left out.
		}

        // This is the only call with force, so account entries are added once per onActivityCreated.
        loadAccounts(true);
        deleteCachePref = createPreference(false, R.string.delete_download_contents, -1);
        cacheCategory.addPreference(deleteCachePref);
	}

}
