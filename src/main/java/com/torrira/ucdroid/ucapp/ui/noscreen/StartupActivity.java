/*
 * Drives the app's launch screen, and each onResume that no flag suppresses reruns checkStartup.
 * checkStartup reads the launching intent's extras. If KokosilBaseService.isServiceEnabled reports
 * false, a worker thread decides offline mode and then checks the Play Services version, the app
 * version against the server minimum and the runtime permissions. Every check that fails posts a
 * dialog and stops; if all of them pass, the service is started. When the service reports enabled,
 * the terms screen appears until the user agrees, and then dispatchLaunchIntent opens the
 * requested activity. When the target site differs from the current one, a site switch with a
 * progress screen runs first, and its finish callback re-enters finishStartup. The flags
 * returnedFromSettings and permissionRequested tell onResume whether to rerun the checks or
 * continue the permission flow.
 */
package com.torrira.ucdroid.ucapp.ui.noscreen;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torrira.ucdroid.AppCommon;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.network.ApiUrls;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.map.AppDialogFragment;
import com.torrira.ucdroid.map.OfflineAwareActivity;
import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.api.HttpClient;
import com.torrira.ucdroid.ucapp.controller.KokosilBaseService;
import com.torrira.ucdroid.ucapp.controller.NotificationDispatcher;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.ui.headline.HeadlineActivity;
import com.torrira.ucdroid.ucapp.ui.magazine.MagazineActivity;
import com.torrira.ucdroid.ucapp.ui.others.BrowserActivity;
import com.torrira.ucdroid.ucapp.ui.spot.SpotActivity;
import com.torrira.ucdroid.ucapp.ui.zipdownload.DownloadLauncher;
import com.torrira.ucdroid.util.widget.ProgressWebViewClient;
import com.torrira.ucdroid.util.widget.UcdroidWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Its state lasts for a single launch: launchIntent, dispatchIntent and abortProgress are filled
 * by checkStartup and read by the dispatch methods.
 */
public class StartupActivity extends OfflineAwareActivity {
    // サイト管理。
    private static final SiteManager siteController = SiteManager.getInstance();

    // Android 9 (API 28) 以前用。
    private static final List<String> legacyPermissions = Arrays.asList(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    );

    // Android 10 (API 29) 以降用。
    private static final List<String> permissions = Arrays.asList(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACTIVITY_RECOGNITION
    );

    // 起動時に渡されたインテント。
    private Intent launchIntent;
    // 遷移先の指定があるインテント。
    private Intent dispatchIntent = null;
    // 進捗の中断指定。
    private boolean abortProgress = false;

    //--------------------------------------------------------------------------
    // フラグ群。
    //--------------------------------------------------------------------------

    // アプリケーションの設定画面から戻ったかどうかのフラグ。
    private boolean returnedFromSettings = false;

    // パーミッション要求直後の onResume で起動処理を抑制するフラグ。
    private boolean permissionRequested = false;

    // 表示中のダイアログ。
    private AppDialogFragment currentDialog = null;

    // ファイル保存進捗通知リスナ。
    private DownloadLauncher.DownloadFinishListener progressListener = new DownloadLauncher.DownloadFinishListener() {
        // Runs when the site switch started by showProgressLayout completes. Passing true means
        // abortProgress is ignored, so finishStartup goes through dispatchLaunchIntent again with
        // the same dispatchIntent.
        @Override
        public void onDownloadFinished() {
            finishStartup(true);
        }
    };

    // WebView用クライアント。
    private final ProgressWebViewClient webViewClient = new ProgressWebViewClient() {
        // Every link tapped on the terms or policy page goes to an external ACTION_VIEW handler in
        // the BROWSABLE category. Returning true stops the WebView from loading the page itself.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse(url));
            startActivity(intent);
            return true;
        }
    };

    // イベントリスナ。
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean agreed;

            // Only the OK and Cancel buttons of the agreement layout get this listener. OK stores
            // the agreement before finishing. Cancel finishes without it, and when ABORT_PROGRESS
            // was set that shuts the service down.
            switch (v.getId()) {
                case R.id.btn_ok:
                    // 同意された場合。
                    saveAgreement();
                    agreed = true;
                    break;

                case R.id.btn_cancel:
                    // 同意されなかった場合。
                    agreed = false;
                    break;

                default:
                    throw new IllegalStateException("undefined view id.");
            }
            finishStartup(agreed);
        }
    };

    //--------------------------------------------------------------------------
    // 以降はプライベートメソッド群。
    //--------------------------------------------------------------------------

    // ファイル保存進捗画面に切り替える。
    private void showProgressLayout(SiteInfo siteInfo) {
        // Replaces the agreement or progress0 content and stretches the window to full size before
        // the switch starts, so progress appears while the download listener waits.
        setContentView(R.layout.activity_startup_progress1);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // サイトの切り替えを行なう。
        siteController.changeSite(siteInfo, "OTHERS", progressListener);
    }

    // 不足しているパーミッションの説明をトーストで順に表示する。
    private void showPermissionExcuse(String[] permissions, int position) {
        // Steps through the array by position, and each toast's removal calls this method again
        // with position + 1. With three missing permissions, toasts 0, 1 and 2 appear one after
        // another, and the fourth call (position 3 == length) loads the settings and starts the
        // service. An empty array starts it at once.
        if (permissions.length == position) {
            // 全て通過したらゴール。アプリケーション設定を読み込み、サービスを起動する。
            AppCommon.getInstance().loadSettings();
            startKokosilService();
        } else {
            // A permission other than the four checked below leaves the text empty, but the toast
            // is still shown and the chain goes on.
            StringBuilder excuse = new StringBuilder();

            if (permissions[position].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                excuse.append(getString(R.string.permission_excuse_location));

            } else if (permissions[position].equals(Manifest.permission.CAMERA)) {
                excuse.append(getString(R.string.permission_excuse_camera));

            } else if (permissions[position].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                excuse.append(getString(R.string.permission_excuse_storage));

            } else if (permissions[position].equals(Manifest.permission.ACTIVITY_RECOGNITION)) {
                excuse.append(getString(R.string.permission_excuse_recognition));
            }

            // トーストが消えたら次のパーミッションの説明を表示する。
            final Toast toast = Toast.makeText(this, excuse.toString(), Toast.LENGTH_LONG);
            // The wrapper only provides onDetachedFromWindow, which fires when this toast is
            // removed and chains the next one, so the explanations do not overlap.
            // A text toast has no view from API 30 on (on the Robolectric host also with targetSdk 29);
            // its hidden callback chains instead.
            if (toast.getView() == null) {
                toast.addCallback(new Toast.Callback() {
                    @Override
                    public void onToastHidden() {
                        showPermissionExcuse(permissions, position + 1);
                    }
                });
            } else {
                // The instance initializer moves the toast's own view inside this FrameLayout and
                // makes the layout the toast's view. No variable keeps the wrapper, because the
                // toast holds it.
                new FrameLayout(this) {
                    {
                        addView(toast.getView());
                        toast.setView(this);
                    }
                    @Override
                    public void onDetachedFromWindow() {
                        super.onDetachedFromWindow();
                        showPermissionExcuse(permissions, position + 1);
                    }
                };
            }
            // show comes after the hook is attached, so the hook is in place before the toast can
            // disappear.
            toast.show();
        }
    }

    // 起動時のインテントに従って処理先を切り替える。
    // 戻り値 : アクティビティの終了が必要な場合は true を返す。
    private boolean dispatchLaunchIntent() {
        // dispatchIntent is set only in checkStartup, as a clone of the launch intent made when
        // DISPATCH_CLASS_NAME is present, so its extras exist here. Every path returns true except
        // when resolveSite starts a site switch.
        Intent startIntent;
        if (dispatchIntent != null) {
            String dispatchClassName = dispatchIntent.getExtras().getString("DISPATCH_CLASS_NAME");
            String dispatchSiteLabel = dispatchIntent.getExtras().getString("DISPATCH_SITE_LABEL");
            String  currentSiteLabel = siteController.getCurrentSiteLabel();

            boolean isNfcClass = false;
            Class dispatchClass = null;
            // The extra is compared with Class.toString(), which is "class " followed by the fully
            // qualified name, so the sender must store that same form. For a Headline target
            // dispatchClass stays null, so the method returns after HeadlineActivity alone is
            // started.
            if (dispatchClassName.equals(HeadlineActivity.class.toString())) {
                if (!dispatchSiteLabel.equals(currentSiteLabel)) {
                    return resolveSite(dispatchSiteLabel);
                }
            } else if (dispatchClassName.equals(SpotActivity.class.toString())) {
                if (!dispatchSiteLabel.equals(currentSiteLabel)) {
                    return resolveSite(dispatchSiteLabel);
                }
                dispatchClass = SpotActivity.class;
            } else if (dispatchClassName.equals(MagazineActivity.class.toString())) {
                if (!dispatchSiteLabel.equals(currentSiteLabel)) {
                    return resolveSite(dispatchSiteLabel);
                }
                dispatchClass = MagazineActivity.class;
            } else if (dispatchClassName.equals(DialogActivity.class.toString())) {
                if (!dispatchSiteLabel.equals(currentSiteLabel)) {
                    return resolveSite(dispatchSiteLabel);
                }
                dispatchClass = DialogActivity.class;
            } else if (dispatchClassName.equals(BrowserActivity.class.toString())) {
                // For BrowserActivity alone, a missing site label skips the site comparison and
                // opens the browser on the current site.
                if (dispatchSiteLabel != null) {
                    if (!dispatchSiteLabel.equals(currentSiteLabel)) {
                        return resolveSite(dispatchSiteLabel);
                    }
                }
                dispatchClass = BrowserActivity.class;
            } else if (dispatchClassName.equals(NfcReaderActivity.class.toString())) {
                isNfcClass = true;
            } else {
                throw new IllegalStateException("unknown EXTRA_KEY_DISPATCH_CLASS_NAME.");
            }

            // 先に HeadlineActivity を起動しておく。
            Intent headlineIntent = new Intent(this, HeadlineActivity.class);
            // Every dispatched case starts HeadlineActivity before the target activity.
            startActivity(headlineIntent);

            if (isNfcClass) {
                // The NFC case hands the ucode to the dispatcher and starts no further activity.
                // A failed read arrives as a null ucode and is not dispatched.
                final UCode ucode = (UCode) dispatchIntent.getExtras().getParcelable("UCODE");
                if (ucode != null) {
                    NotificationDispatcher.getInstance().startFetch(ucode, "NFC");
                }
                return true;
            }

            // Only the Headline target reaches this point with no class, and HeadlineActivity has
            // just been started.
            if (dispatchClass == null) {
                return true;
            }
            // The clone keeps every extra of the launch intent and is only pointed at the chosen
            // class.
            dispatchIntent.setClass(this, dispatchClass);
            startIntent = dispatchIntent;
        } else {
            // Without a dispatch request, startup ends in HeadlineActivity.
            startIntent = new Intent(this, HeadlineActivity.class);
        }

        startActivity(startIntent);
        return true;
    }

    // 指定されたサイトに従って処理先を解決する。
    private boolean resolveSite(String siteLabel) {
        // If the label is known, the switch starts and false keeps this activity alive for the
        // progress screen. progressListener later calls finishStartup(true). An unknown label
        // falls back to HeadlineActivity, and true ends this activity.
        SiteInfo siteInfo =
                siteController.findSiteByLabel(siteLabel);
        if (siteInfo != null) {
            // サイトを切り替える。
            showProgressLayout(siteInfo);
            return false;
        } else {
            // サイトが見つからなければ HeadlineActivity を起動する。
            Intent startIntent = new Intent(this, HeadlineActivity.class);
            startActivity(startIntent);
            return true;
        }
    }

    // 最終的なアクティビティの遷移を決める。
    // 中断指定があり同意されなかった場合は、サービス含めて終了させる。
    // それ以外の場合は、インテントに従ってアクティビティの読み込みを行なう。
    private void finishStartup(boolean agreed) {
        final boolean finish;
        // Shutdown happens only when the launch asked for ABORT_PROGRESS and the user declined.
        // Declining without that extra still dispatches as normal.
        if (abortProgress && !agreed) {
            sendBroadcast(new Intent("com.torrira.ucdroid.ucapp.action.KOKOSIL_SHUTDOWN"));
            finish = true;
        } else {
            finish = dispatchLaunchIntent();
        }
        // finish is skipped while a site switch is running, because the download listener must
        // still call back into this activity.
        if (finish) finish();
    }

    // Google Play Services のバージョンを取得する。
    // 例) 8.7.03 08-03 -> 80703 で返す。
    private int getPlayServicesVersion() {
        // Starts at zeros, so a missing Play Services package gives 0, which
        // showPlayServicesDialog treats as "install".
        int[] version = { 0, 0, 0 };
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    "com.google.android.gms", 0);
            // Splits on every non-digit. For example, "8.7.03 08-03" gives
            // ["8","7","03","08","03"]; the first three parts give 8*10000 + 7*100 + 3 = 80703.
            String[] parts = packageInfo.versionName.split("[^0-9]");
            for (int i = 0; i < version.length; ++i) {
                version[i] = Integer.parseInt(parts[i]);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // パッケージが存在しない場合。
            // デフォルトがゼロなので、ここでは何もしない。
        }
        // Minor and patch each take two decimal places of the result.
        return (version[0] * 10000 + version[1] * 100 + version[2]);
    }

    // アプリケーションのバージョンコードを返す関数。
    private int getAppVersionCode() {
        int versionCode = 0;

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 来ないはず。
        }
        // Stays 0 if the app's own package lookup throws.
        return versionCode;
    }

    // サーバー上のアプリケーションのバージョンを返す関数。
    // 取得できない場合や数値でない場合は 0 を返す。
    private int getServerVersion() {
        int code = 0;
        // A blocking network call; its only caller is the worker thread in checkStartup.
        String minVersion = HttpClient.fetchText(ApiUrls.MIN_VERSION_URL).getTextBody();
        if (minVersion != null) {
            // Removes line breaks so a reply such as "30000\n" parses. Any other extra character
            // makes parseInt fail, and 0 is returned.
            minVersion = minVersion.replaceAll("\\r\\n|\\r|\\n", "");
            try {
                code = Integer.parseInt(minVersion);
            } catch (NumberFormatException e) {
            }
        }
        return code;
    }

    // アプリに付与されていないパーミッションの一覧を取得する。
    private String[] getMissingPermissions() {
        final List<String> missingPermissions = new ArrayList<>();

        // ACTIVITY_RECOGNITION is a runtime permission only from API 29 (Q), so older devices
        // check the three-entry list.
        for (String permission: (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? permissions : legacyPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        // Keeps the order of the source list, and gives an empty array when everything is granted.
        return missingPermissions.toArray(new String[0]);
    }

    // ダイアログの表示を消す。
    private void dismissDialog() {
        // Clearing the field makes a second call do nothing and lets the next dialog take its
        // place.
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    // 同意済みかどうかを取得する。
    private boolean isAgreed() {
        // Reads false until saveAgreement writes true under the same key.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "preference_key_agree", false);
    }

    // 起動時のチェック。
    // システム状態チェックや利用規約同意画面の表示などを行ない、最後にサービスを起動する。
    private void checkStartup() {
        // 起動インテントの指定を解釈する。
        if (this.launchIntent != null) {
            // launchIntent comes from onCreate or the latest onNewIntent. It is set to null only
            // at the end of the service-enabled branch, so while the worker-thread branch runs it
            // is parsed again on each resume.
            Bundle extras = launchIntent.getExtras();
            if (extras != null) {
                // This extra ends startup with the shutdown dialog, and none of the checks below
                // run.
                if (extras.getBoolean("OFFLINE_SITE_ZERO", false)) {
                    showNoOfflineSiteDialog();
                    return;
                }

                // 中断選択を取得する。
                abortProgress = extras.getBoolean("ABORT_PROGRESS", false);

                // インテントの指定があるかを調べる。
                String dispatchClassName = extras.getString("DISPATCH_CLASS_NAME");
                // Stores a clone, so dispatchLaunchIntent can change its target class without
                // touching launchIntent. Without the extra, dispatchIntent keeps whatever an
                // earlier pass stored.
                if (dispatchClassName != null) {
                    dispatchIntent = (Intent) launchIntent.clone();
                }
            }
        }

        // サービスが起動されていない場合。
        if (!KokosilBaseService.isServiceEnabled(this)) {
            // Service not running: the checks below do network and package lookups, so they run
            // off the main thread; the dialogs they call for are shown on the main thread.
            setContentView(R.layout.activity_startup_progress0);
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

            // The checks run in this order: offline mode, Play Services, app update, permissions.
            // Each branch that posts a dialog returns, so the service starts only when every check
            // passes.
            new Thread() {
                @Override
                public void run() {
                    // カスタムキーが無いかつインターネットが接続されている場合は、アップデートをチェックする。
                    boolean updateCheck = !AppCommon.getInstance().hasCustomApiKey();

                    // インターネット未接続であれば、オフラインモードに切り替える。
                    boolean offlineMode = !HttpClient.isNetworkConnected(StartupActivity.this);
                    // With no network the update check is skipped. The offline mode is saved
                    // before any check can stop the thread.
                    if (offlineMode) updateCheck = false;
                    siteController.saveOfflineMode(StartupActivity.this, offlineMode);

                    // Google Play Services のアップデートをチェックして必要であればダイアログを表示する。
                    final int version = getPlayServicesVersion();
                    // 80703 is version 8.7.03 in the getPlayServicesVersion encoding, and a
                    // missing package gives 0.
                    if (version < 80703) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showPlayServicesDialog(version);
                            }
                        });
                        return;
                    }

                    if (updateCheck) {
                        // アップデートのチェックを行なう。
                        if (getAppVersionCode() / 10000 < getServerVersion() / 10000) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showUpdateDialog();
                                }
                            });
                            return;
                        }
                    }

                    // 不足しているパーミッションがある場合は、要求ダイアログを表示する。
                    final String[] missingPermissions = getMissingPermissions();
                    // The flag makes the onResume that follows the system permission prompt skip
                    // checkStartup. onRequestPermissionsResult takes over the flow instead.
                    if (missingPermissions.length > 0) {
                        // 要求直後の onResume での起動処理を抑制する。
                        StartupActivity.this.permissionRequested = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showPermissionDialog(missingPermissions);
                            }
                        });
                        return;
                    }

                    // Reached only when Play Services, the update check and the permissions all
                    // pass.
                    startKokosilService();
                }
            }.start();
            return;
        }

        // サービスがすでに起動されている場合。
        if (isAgreed()) {
            // The service is enabled and the user has already agreed, so dispatch goes ahead
            // directly.
            finishStartup(true);

        } else {
            // 同意されていない場合のみ同意画面を読み込む。
            showAgreement();
        }
        // インテントを解放する。
        this.launchIntent = null;
    }

    // 同意済みの状態を保存する。
    private void saveAgreement() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("preference_key_agree", true);
        // commit writes synchronously, so isAgreed already returns true when the OK handler next
        // calls finishStartup.
        editor.commit();
    }

    // 同意画面を表示する。
    private void showAgreement() {
        final SiteInfo siteInfo = siteController.getCurrentSite();
        // getLang of the current site picks the page language, so without a site no screen is
        // built and the current layout stays.
        if (siteInfo == null) return;

        setContentView(R.layout.activity_startup_agree);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        final Spinner spinner = findViewById(R.id.spinner);
        final UcdroidWebView webView = findViewById(R.id.webview);
        final Button okButton = findViewById(R.id.btn_ok);
        final Button cancelButton = findViewById(R.id.btn_cancel);

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Pairs the WebView with the layout's progress bar through the link-redirecting client
        // above.
        webView.setWebViewClientWithBar(webViewClient, (ProgressBar) findViewById(R.id.progressbar));

        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                this.getResources().getStringArray(R.array.ub_about_choices));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // A Spinner also reports its first selection, so the first page loads without any user
        // action.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 loads the terms page, and every other position loads the policy page.
                String target = (position == 0) ? "terms" : "policy";

                StringBuilder sb = new StringBuilder();
                // Builds the URL in one of two forms. With UrlUtils.isEnabled() false, "terms" and
                // "ja" give the file name "terms.ja.html" on the first host. Otherwise they give
                // the path "ja/terms" on the second host.
                if (!UrlUtils.isEnabled()) {
                    sb.append("https://guide.example/")
                            .append(target)
                            .append(".")
                            .append(siteInfo.getLang())
                            .append(".html");
                } else {
                    sb.append("https://home.staging.guide.example/")
                            .append(siteInfo.getLang())
                            .append("/")
                            .append(target);
                }
                webView.loadUrl(sb.toString());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // ボタン。
        okButton.setOnClickListener(buttonClickListener);
        cancelButton.setOnClickListener(buttonClickListener);
    }

    // サイト切り替えの確認ダイアログを表示する。
    private void confirmSiteSelection(final SiteInfo siteInfo) {
        String message = String.format(
                getString(R.string.kokosil_select_confirm), siteInfo.getTitle());

        currentDialog = AppDialogFragment.newInstance();
        currentDialog.setMessageText(message);
        currentDialog.setPositiveButtonResId(R.string.ok);
        currentDialog.setNegativeButtonResId(R.string.cancel);
        currentDialog.setCancelable(false);
        // OK starts the site switch behind the progress screen. Cancel ends the activity without
        // changing the site.
        currentDialog.setActionListener(new AppDialogFragment.DialogActionListener() {
            @Override
            public void onPositiveClick() {
                dismissDialog();
                showProgressLayout(siteInfo);
            }

            @Override
            public void onNegativeClick() {
                dismissDialog();
                finish();
            }
        });
        currentDialog.show(getSupportFragmentManager(), "dialog");
    }

    // パーミッション要求ダイアログを表示する。
    private void showPermissionDialog(final String[] permissions) {
        currentDialog = AppDialogFragment.newInstance();
        currentDialog.setThemeResId(R.style.Theme_AppCompat_Light_Dialog);
        currentDialog.setTitleText(getString(R.string.grant_permission_title));
        // The text always lists location, camera and storage, and from API 29 it adds activity
        // recognition. These are the full per-API lists, not only the permissions that are
        // missing.
        StringBuilder message = new StringBuilder();
        message.append(String.format(
                "%s%s\n\n",
                getString(R.string.grant_permission_msg1),
                getString(R.string.grant_permission_msg2))
        );
        message.append(String.format(
                "[%s]\n  %s\n",
                getString(R.string.permission_location),
                getString(R.string.permission_reason_location))
        );
        message.append(String.format(
                "[%s]\n  %s\n",
                getString(R.string.permission_camera),
                getString(R.string.permission_reason_camera))
        );
        message.append(String.format(
                "[%s]\n  %s",
                getString(R.string.permission_storage),
                getString(R.string.permission_reason_storage))
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            message.append(String.format(
                    "\n[%s]\n  %s",
                    getString(R.string.permission_recognition),
                    getString(R.string.permission_reason_recognition))
            );
        }
        currentDialog.setMessageText(message.toString());
        currentDialog.setPositiveButtonText(getString(R.string.grant_permission_btn1));
        currentDialog.setNegativeButtonText(getString(R.string.grant_permission_btn2));
        currentDialog.setCancelable(false);
        currentDialog.setActionListener(new AppDialogFragment.DialogActionListener() {
            @Override
            public void onPositiveClick() {
                dismissDialog();
                // Request code 1 matches case 1 in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        StartupActivity.this,
                        permissions,
                        1
                );
            }

            @Override
            public void onNegativeClick() {
                dismissDialog();
                // アプリケーションの設定画面に移動する。
                returnedFromSettings = true;
                // Opens this app's system details page. The returnedFromSettings flag set above
                // makes the onResume on return show the explanation toasts instead of rerunning
                // checkStartup.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        currentDialog.show(getSupportFragmentManager(), "dialog");
    }

    // Google Play Services のインストールまたはアップデートを促すダイアログを表示する。
    private void showPlayServicesDialog(int version) {
        currentDialog = AppDialogFragment.newInstance();
        // 0 comes only from a missing package in getPlayServicesVersion, so the install texts are
        // chosen. Any other low version gets the update texts.
        if (version == 0) {
            currentDialog.setTitleResId(R.string.google_play_services_install_title);
            currentDialog.setMessageResId(R.string.google_play_services_install_msg);
            currentDialog.setPositiveButtonResId(R.string.google_play_services_install_btn);

        } else {
            currentDialog.setTitleResId(R.string.google_play_services_update_title);
            currentDialog.setMessageResId(R.string.google_play_services_update_msg);
            currentDialog.setPositiveButtonResId(R.string.google_play_services_update_btn);
        }
        currentDialog.setCancelable(false);
        currentDialog.setActionListener(new AppDialogFragment.DialogActionListener() {
            @Override
            public void onPositiveClick() {
                // Opens the Play Services store entry and ends this activity, so startup goes no
                // further on this launch.
                Uri uri = Uri.parse("market://details?id=com.google.android.gms");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                dismissDialog();
                finish();
            }

            @Override
            public void onNegativeClick() {
            }
        });
        currentDialog.show(getSupportFragmentManager(), "dialog");
    }

    // アプリケーションのアップデートを要求するダイアログ。
    private void showUpdateDialog() {
        currentDialog = AppDialogFragment.newInstance();
        currentDialog.setMessageResId(R.string.kokosil_update_request_message);
        currentDialog.setPositiveButtonResId(R.string.ok);
        currentDialog.setCancelable(false);
        currentDialog.setActionListener(new AppDialogFragment.DialogActionListener() {
            @Override
            public void onPositiveClick() {
                // Play Store のアプリケーションのダウンロード画面に移動する。
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                // Uses this app's own package name for the store entry, then ends the activity.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                dismissDialog();
                finish();
            }

            @Override
            public void onNegativeClick() {
            }
        });
        currentDialog.show(getSupportFragmentManager(), "dialog");
    }

    // オフラインで利用できるサイトが無い場合のダイアログを表示する。
    private void showNoOfflineSiteDialog() {
        currentDialog = AppDialogFragment.newInstance();
        currentDialog.setTitleResId(R.string.ub_exit_dialog_title);
        currentDialog.setMessageResId(R.string.ub_launch_offline_setup_message);
        currentDialog.setPositiveButtonResId(R.string.ok);
        currentDialog.setCancelable(false);
        currentDialog.setActionListener(new AppDialogFragment.DialogActionListener() {
            @Override
            public void onPositiveClick() {
                // サービスを完全に破棄する。
                dismissDialog();
                // Sends the same shutdown action that finishStartup sends when the user declines
                // under ABORT_PROGRESS.
                sendBroadcast(new Intent("com.torrira.ucdroid.ucapp.action.KOKOSIL_SHUTDOWN"));
                finish();
            }
            @Override
            public void onNegativeClick() {
            }
        });
        currentDialog.show(getSupportFragmentManager(), "dialog");
    }

    // サービスを起動する。
    private void startKokosilService() {
        // サービスの起動をかける。
        startService(new Intent(this, KokosilBaseService.class));
    }

    @Override
    protected String getPageName() {
        return "StartupActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only stored here; checkStartup in the onResume that follows reads it.
        launchIntent = getIntent();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While isAgreed() is false, Back is not passed to the default handling, so only the
        // Cancel button leaves the agreement flow.
        if (keyCode == KeyEvent.KEYCODE_BACK && !isAgreed()) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new intent replaces launchIntent and is parsed by checkStartup in the onResume that
        // follows.
        super.onNewIntent(intent);

        // 新しいインテントを保持する。
        this.launchIntent = intent;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Reads the granted state again instead of using grantResults, so the toasts cover
            // only what is still missing. The end of the chain starts the service even if some
            // permissions stay denied.
            case 1:
                // 不足しているパーミッションについて説明を表示する。
                showPermissionExcuse(getMissingPermissions(), 0);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Exactly one path runs. Coming back from settings resets both flags and explains what is
        // still missing. A permission prompt just answered is skipped once. Any other resume
        // reruns checkStartup.
        if (returnedFromSettings) {
            // 設定から戻った場合。
            returnedFromSettings = false;
            permissionRequested = false;
            showPermissionExcuse(getMissingPermissions(), 0);

        } else if (permissionRequested) {
            // パーミッション要求直後は起動処理を行なわない。
            permissionRequested = false;

        } else {
            // 通常起動時、及び復帰時において起動処理を行う。
            checkStartup();
        }
    }
}
