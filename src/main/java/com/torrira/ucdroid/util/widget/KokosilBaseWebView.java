/*
 * WebView base that gives web pages the device, user, location and Wi-Fi state. Subclasses supply
 * runScript, setPendingUrl, the Java object registered as KokosilAndroidClientInterface, and error
 * handling. buildInitScript produces the script that defines window.KokosilNameSpace. Later
 * changes reach the page as javascript: calls to that object's setters: location fixes from the
 * shared LocationHub and Wi-Fi state broadcasts, both active only between onResume and onPause.
 * Scripts queued in pendingScripts run only after pendingUrl finishes loading, with
 * interfaceScript first. Google Fit requests made without permission wait in two lists until
 * connectFitAndDrain replays them. One static MediaPlayer is shared by every instance.
 */
package com.torrira.ucdroid.util.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.geo.LocationFix;
import com.torrira.ucdroid.core.location.LocationHub;
import com.torrira.ucdroid.util.fit.FitStepsReader;
import com.torrira.ucdroid.util.fit.KokosilFitService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Javascript 인터페이스(KokosilNameSpace, KokosilAndroidClientInterface)를 제공하는 WebView 기본 클래스.
 * 단말 정보, 사용자 정보, 위치, WiFi 정보를 웹 페이지에 전달한다.
 */
public abstract class KokosilBaseWebView extends WebView {
    // 컨텍스트 저장용 SharedPreferences
    protected SharedPreferences preferences;
    // WiFi 정보 조회용 매니저
    private WifiManager wifiManager;
    // 단말 ANDROID_ID
    private String deviceId;
    // 로컬 저장 키에 사용되는 사이트 이름
    protected String site = null;
    // 페이지 로딩 완료 시 먼저 실행되는 인터페이스 스크립트
    protected String interfaceScript = null;
    // 스크립트를 반영할 기준 URL
    protected String pendingUrl = null;
    // 페이지 로딩 완료 후 실행할 스크립트 목록
    protected List<String> pendingScripts = new ArrayList<String>();
    // Context
    private Context context = null;
    // 전역 위치 정보 관리 객체
    private static final LocationHub locationHub = LocationHub.getInstance();
    // 구글 Fit 연결 상태를 전달하기 위한 콜백
    private GoogleFitCallback googleFitCallback;

    /**
     * Both clients are kept so bindClients can link them, whichever setter ran last.
     */
    private ProgressWebViewClient webViewClient;
    private DialogWebChromeClient webChromeClient;

    // Media Player
    private static MediaPlayer mediaPlayer = null;

    // Google Fit 접근 옵션
    private static final FitnessOptions fitOptions = FitnessOptions.builder()
            .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA)
            .addDataType(DataType.AGGREGATE_DISTANCE_DELTA)
            .addDataType(DataType.TYPE_DISTANCE_DELTA)
            .addDataType(DataType.TYPE_STEP_COUNT_DELTA)
            .build();
    /*
     * Google Fit 권한이 없어 대기 중인 요청 목록
     */
    private List<String> pendingPedometerData = new ArrayList<String>();
    /**
     * Holds the identifiers from handlePedometerReport that arrived before Fit permission was
     * granted. connectFitAndDrain replays them once.
     */
    private List<String> pendingBackgroundReports = new ArrayList<String>();

    /**
     * Constructor
     * @param context
     * @param attrs
     */
    public KokosilBaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors share this setup.
        configureWebView(context);
    }

    public KokosilBaseWebView(Context context) {
        super(context);
        configureWebView(context);
    }

    /**
     * Locks on the class and clears the field, so the next playMedia always starts from a fresh
     * player.
     */
    public static synchronized void stopMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     *  Location Listener
     *  - 위치가 갱신되면 웹 페이지에 전달한다.
     */
    private final LocationHub.LocationListener locationListener = new LocationHub.LocationListener() {
        @Override
        public void onFixChanged(LocationFix lastFix, int state) {
            // A null fix is skipped, so the page keeps its last coordinates.
            if (lastFix != null) {
                pushGeoLocation(lastFix);
            }
        }

        // Beacon changes are not forwarded to the page.
        @Override
        public void onBeaconsChanged(UCode latestBeaconFloor, int beaconClusters, int beaconCount) {
        }
    };

    // 위치 정보를 웹 페이지에 반영
    protected void pushGeoLocation(LocationFix lastFix) {
        // 데이터 처리
        String latitude = (lastFix.getPoint().latitude) + ",";
        // The arguments follow setGeoLocation(a…e) in buildInitScript. For example, latitude 35.1,
        // longitude 139.2, accuracy 5.0 and altitude 2.0 give
        // "javascript:KokosilNameSpace.setGeoLocation(35.1,139.2,5.0,2.0,<now>);".
        String longitude = (lastFix.getPoint().longitude) + ",";
        String accuracy = (lastFix.getAccuracy()) + ",";
        String altitude = (lastFix.getAltitude()) + ",";
        // The timestamp is the time of sending, not the time of the fix.
        String timestamp = (System.currentTimeMillis()) + ");";
        runScript("javascript:KokosilNameSpace.setGeoLocation(" + latitude + longitude + accuracy + altitude + timestamp);
    }

    /**
     * Wifi 상태 변경 수신 리시버
     */
    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Only CONNECTED and DISCONNECTED reach the page. Intermediate states such as
                // CONNECTING change nothing.
                switch (info.getState()) {
                    // 연결된 경우 현재 WiFi 정보 전달
                    case CONNECTED: {
                        String[] wifiInfo;
                        wifiInfo = getWifiInfoArray();
                        // The values arrive already quoted, or as the word null, from
                        // getWifiInfoArray.
                        pushWifiInfo(wifiInfo[0], wifiInfo[1]);
                        break;
                    }
                    // 연결 해지시 null 전달
                    case DISCONNECTED: {
                        // The unquoted word null becomes the JavaScript null value in the call.
                        pushWifiInfo("null", "null");
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    };

    private void pushWifiInfo(String bssid, String ssid) {
        // 데이터 처리
        String bssidString = bssid + ","; // BSSID
        // Both values are inserted as they are, so callers must pass JavaScript literals: quoted
        // strings or null.
        String ssidString = ssid + ");"; // SSID
        runScript("javascript:KokosilNameSpace.setWifiInfo(" + bssidString + ssidString);
    }

    /*
     * 오디오 재생을 위한 이벤트 리스너
     */
    private final MediaPlayer.OnPreparedListener mediaPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Starts whatever player the shared field holds now. If stopMediaPlayer cleared the
            // field in the meantime, nothing plays.
            synchronized (KokosilBaseWebView.this) {
                if (KokosilBaseWebView.mediaPlayer != null) {
                    KokosilBaseWebView.mediaPlayer.start();
                }
            }
        }
    };

    private final MediaPlayer.OnCompletionListener mediaCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Registered only for non-looping playback. It frees the player and clears the field
            // once the clip ends.
            synchronized (KokosilBaseWebView.this) {
                if (KokosilBaseWebView.mediaPlayer != null) {
                    KokosilBaseWebView.mediaPlayer.release();
                    KokosilBaseWebView.mediaPlayer = null;
                }
            }
        }
    };

    private void bindClients() {
        ProgressWebViewClient client = this.webViewClient;
        DialogWebChromeClient chromeClient = this.webChromeClient;
        // 두 클라이언트가 모두 설정된 경우 서로 연결한다.
        if (chromeClient != null) {
            // The chrome client reports page events to the web client. Nothing is linked until
            // both clients are set.
            if (client != null) {
                chromeClient.setPageListener(client);
            }
        }
    }

    // 현재의 위치 정보
    private String[] getGeoLocationArray() {
        // {latitude, longitude, accurracy, altitude}
        String[] result = {"null", "null", "null", "null"};
        // With no fix yet, all four stay the word "null", which becomes null in the init script.
        LocationFix lastFix = locationHub.getLastFix();
        // Last Fix 가 없는 경우 null 로 돌려준다.
        if (lastFix != null) {
            result[0] = String.valueOf(lastFix.getPoint().latitude);   // Latitude
            result[1] = String.valueOf(lastFix.getPoint().longitude);  // Longitude
            result[2] = String.valueOf(lastFix.getAccuracy()); // Accuracy
            result[3] = String.valueOf(lastFix.getAltitude());  // Altitude
        }
        return result;
    }

    private String[] getWifiInfoArray() {
        String[] result = {"null", "null"};
        WifiInfo info = wifiManager.getConnectionInfo();
        // BSSID is null when there is no connection. Both values then stay "null".
        String bssid = info.getBSSID();
        // bssid 를 조회할 수 없으면 null 로 돌려준다.
        if (bssid != null) {
            result[0] = "'" + bssid + "'";
            // Android reports the SSID in double quotes. Those are removed, and the rest is
            // escaped and wrapped in single quotes, so "Cafe's" becomes 'Cafe\'s'.
            result[1] = "'" + escapeJs(info.getSSID().replace("\"", "")) + "'";
        }
        return result;
    }

    // Javascript 문자열 리터럴 안에 넣을 수 있도록 escape 처리
    private static String escapeJs(String value) {
        // Backslashes are doubled first so the ones added for quotes are not doubled again. For
        // example, a\b'c becomes a\\b\'c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Called from the constructors. Any subclass override used here, such as
     * getJavascriptInterfaceObject, runs before the subclass's own field initializers.
     */
    private void configureWebView(Context context) {
        // 기본 SharedPreferences 사용
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // WiFi 매니저 생성 (이벤트는 onResume 에서 등록함.)
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // 디바이스 고유 번호 얻는 부분
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // WebView 의 세부적인 부분 설정
        this.context = context;
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        setVerticalScrollbarOverlay(true);
        // Javascript 인터페이스 등록
        addJavascriptInterface(getJavascriptInterfaceObject(), "KokosilAndroidClientInterface");
        // 기본 WebView Client 등을 설정한다.
        setWebViewClient(new ProgressWebViewClient());
        // The argument's static type selects this class's setWebChromeClient overload, so the
        // client is recorded and bound to the ProgressWebViewClient set just before.
        setWebChromeClient(new DialogWebChromeClient());
        // Default values for WebView
        WebSettings settings = getSettings();
        // Javascript 사용
        settings.setJavaScriptEnabled(true);
        // WebView 세부 설정
        settings.setSaveFormData(false);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // API 17 이상 지원 부분
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // On API 17 and up, pages may start audio or video without a tap.
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        // WebView DB 저장 경로 설정
        String databasePath;
        // Database storage for pages goes under a "localstorage" folder in the app cache.
        databasePath = new File(context.getCacheDir(), "localstorage").toString();
        settings.setDatabaseEnabled(true);
        settings.setDatabasePath(databasePath);
        // User Agent 에 앱 버전 추가
        PackageInfo packageInfo = null;
        try {
            // Looking up the app's own package is not expected to fail. If it does, the version is
            // left out.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // This should not happen.
        }
        StringBuilder userAgentStringBuilder = new StringBuilder(settings.getUserAgentString());
        // The user agent becomes "<default agent> Kokosil/1.2.3", or ends in "Kokosil/" with no
        // version when the package info is missing.
        userAgentStringBuilder.append(" Kokosil/");
        if (packageInfo != null) {
            userAgentStringBuilder.append(packageInfo.versionName);
        }
        settings.setUserAgentString(userAgentStringBuilder.toString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and up, secure pages may load some insecure content.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }

    // Javascript Interface 객체
    protected abstract Object getJavascriptInterfaceObject();

    /**
     * 로컬 저장 키에 사용되는 사이트 이름을 리턴한다.
     */
    public String getSite() {
        // Null until a subclass sets it.
        return site;
    }

    /**
     * 위치 업데이트 요청을 KokosilFitService 에 전달한다.
     */
    protected void handleLocationUpdate(String identifier) {
        // Null or empty asks KokosilFitService for code 7. This device's own id asks for code 5
        // with the id. "auto" and any other value do nothing.
        if ((identifier == null) || (identifier.length() == 0)) {
            KokosilFitService.dispatch(context, 7);
        } else if (identifier.equals(deviceId)) {
            // 인자로 넘겨 받은 값이 현재 단말의 값인 경우
            KokosilFitService.dispatchWithData(context, 5, identifier);
        } else if (identifier.equals("auto")) {
            // auto 는 별도 처리 없음
        }
    }

    /**
     * 걸음 수 리포팅 요청을 KokosilFitService 에 전달한다.
     * 구글 Fit 권한이 없으면 요청을 보관하고 콜백으로 알린다.
     */
    protected void handlePedometerReport(String identifier) {
        // Checks that the last signed-in account holds every data type in fitOptions.
        boolean signedin =
                GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(this.context), fitOptions);
        if (!signedin) {
            // The request is kept for later only when a callback is set. Without one it is
            // dropped.
            if (this.googleFitCallback != null) {
                googleFitCallback.onAuthRequired();
                this.pendingBackgroundReports.add(identifier);
            }
            return;
        }
        // Null or empty dispatches code 4, this device's id dispatches code 2 with the id, "flush"
        // dispatches code 3, and anything else does nothing.
        if ((identifier == null) || (identifier.length() == 0)) {
            KokosilFitService.dispatch(context, 4);
        } else if (identifier.equals(deviceId)) {
            KokosilFitService.dispatchWithData(context, 2, identifier);
        } else if (identifier.equals("flush")) {
            KokosilFitService.dispatch(context, 3);
        } else if (identifier.equals("auto")) {
            // auto 는 별도 처리 없음
        }
    }

    /**
     * KokosilNameSpace 초기화 스크립트를 생성한다.
     */
    protected String buildInitScript(UserInfo userInfo) {
        // 단말에 대한 정보
        String deviceModelString = "  deviceModel : '" + Build.MODEL + ", " + Build.MANUFACTURER + "',";
        // The device id is put inside single quotes as it is.
        String deviceIdString = "  deviceIdentifier : '" + deviceId + "',";
        // 사용자 정보
        String pushNotificationTokenString = "  pushNotificationToken : " + userInfo.getPushNotificationTokenJs()
                + ",";
        // The UserInfo getters return ready JavaScript expressions, so they are not quoted here.
        String kokosilUserAccessTokenString = "  kokosilUserAccessToken : " + userInfo.getAccessTokenJs() + ",";
        String kokosilUserNickNameString = "  kokosilUserNickName : " + userInfo.getNickNameJs() + ",";
        String kokosilUserMailString = "  kokosilUserMail : " + userInfo.getMailJs() + ",";
        String kokosilUserUcodeString = "  kokosilUserUcode : " + userInfo.getUcodeJs() + ",";
        // 현재 Geo Location
        String[] geoLocation = getGeoLocationArray();
        String latitudeString = "      latitude : " + geoLocation[0] + ",";
        String longitudeString = "      longitude : " + geoLocation[1] + ",";
        String accuracyString = "      accuracy : " + geoLocation[2] + ",";
        String altitudeString = "      altitude : " + geoLocation[3] + ",";
        // The timestamp records when the script was built.
        String timestampString = "    timestamp : " + (System.currentTimeMillis());
        // 현재 Wifi SSID & BSSID
        String[] wifiInfo = getWifiInfoArray();
        // The Wi-Fi values are already quoted, or null.
        String bssidString = "    BSSID : " + wifiInfo[0] + ",";
        String ssidString = "    SSID : " + wifiInfo[1] + ",";
        // JS 생성
        return "window.KokosilNameSpace = {" +
                // Interface API Version
                "  interfaceApiVersion : '0',"
                // 단말에 대한 정보
                + deviceModelString
                + deviceIdString
                // 사용자 정보
                + pushNotificationTokenString
                + kokosilUserAccessTokenString
                + kokosilUserNickNameString
                + kokosilUserMailString
                + kokosilUserUcodeString
                // 사용자 정보 갱신 함수
                + "  setUserInfo : function(a, b, c, d, e) {"
                + "    KokosilNameSpace.pushNotificationToken = a;"
                + "    KokosilNameSpace.kokosilUserAccessToken = b;"
                + "    KokosilNameSpace.kokosilUserNickName = c;"
                + "    KokosilNameSpace.kokosilUserMail = d;"
                + "    KokosilNameSpace.kokosilUserUcode = e;"
                + "  },"
                + "  onUserInfoUpdate : function(setOrClear) {},"
                // 현재의 Geo Location
                + "  geoLocation : {"
                + "    coords : {"
                + latitudeString
                + longitudeString
                + accuracyString
                + altitudeString
                + "      altitudeAccuracy : null,"
                + "      heading : null,"
                + "      speed : null"
                + "    },"
                + timestampString
                + "  },"
                + "  setGeoLocation : function(a, b, c, d, e) {"
                + "    KokosilNameSpace.geoLocation.coords.latitude = a;"
                + "    KokosilNameSpace.geoLocation.coords.longitude = b;"
                + "    KokosilNameSpace.geoLocation.coords.accuracy = c;"
                + "    KokosilNameSpace.geoLocation.coords.altitude = d;"
                + "    KokosilNameSpace.geoLocation.timestamp = e;"
                + "    KokosilNameSpace.onGeoLocationUpdate(KokosilNameSpace.geoLocation);"
                + "  },"
                + "  onGeoLocationUpdate : function(position) {},"
                // 현재의 WiFi 정보
                + "  wifiInfo : {"
                + bssidString
                + ssidString
                + "  },"
                + "  setWifiInfo : function(a, b) {"
                + "    KokosilNameSpace.wifiInfo.BSSID = a;"
                + "    KokosilNameSpace.wifiInfo.SSID = b;"
                + "    KokosilNameSpace.onWifiInfoUpdate(KokosilNameSpace.wifiInfo);"
                + "  },"
                + "  onWifiInfoUpdate : function(wInfo) {}"
                + "};";

    }

    protected String storageKey(String key) {
        // For example, site "museum" and key "visited" give "KokosilWebView_museum_visited". A
        // null site yields "KokosilWebView_null_visited".
        return String.format("KokosilWebView_%s_%s", site, key);
    }

    @Override
    public void loadUrl(String url) {
        // A URL ending in .pdf is opened through the hosted Google document viewer, with the
        // original URL as its url parameter. pendingUrl then becomes the viewer address.
        if (url.endsWith(".pdf")) {
            url = String.format("https://drive.google.com/viewerng/viewer?embedded=true&url=%s", url);
        }
        // pendingUrl is set before loading so onPageLoaded can match the finished page against it.
        setPendingUrl(url);
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> extraHeaders) {
        // Same PDF handling as the single-argument form.
        if (url.endsWith(".pdf")) {
            url = String.format("https://drive.google.com/viewerng/viewer?embedded=true&url=%s", url);
        }
        setPendingUrl(url);
        super.loadUrl(url, extraHeaders);
    }

    protected void loadUrlDirect(String url) {
        // Skips the PDF rewrite and leaves pendingUrl and the queue as they are.
        super.loadUrl(url);
    }

    protected void fetchPedometerData(String tag) {
        boolean signedin =
                GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(this.context), fitOptions);
        // Same permission gate as handlePedometerReport, but this one queues in
        // pendingPedometerData.
        if (!signedin) {
            if (this.googleFitCallback != null) {
                googleFitCallback.onAuthRequired();
                this.pendingPedometerData.add(tag);
            }
            return;
        }
        // The reader builds a script tagged with the caller's tag, and the script is run on the
        // page.
        FitStepsReader reader = new FitStepsReader(tag);
        reader.read(context, new FitStepsReader.ResultCallback() {
            @Override
            public void deliver(String script) {
                runScript(script);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must follow a matching onResume, since unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        locationHub.removeListener(locationListener);
        context.unregisterReceiver(wifiReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Location and Wi-Fi updates reach the page only while resumed.
        locationHub.addListener(locationListener);
        context.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /*
     * 기준 URL 을 설정하고 대기 중인 스크립트 목록을 초기화한다.
     * 기준 URL 로딩이 완료된 시점에 대기 중인 스크립트를 반영한다.
     */
    protected abstract void setPendingUrl(String url);

    public void onPageLoaded(WebView view, String url) {
        // 기준 URL 로딩이 완료된 경우
        if ((pendingUrl != null) && pendingUrl.equals(url)) {
            // The queue stays locked while it is drained.
            synchronized (pendingScripts) {
                // 인터페이스 스크립트를 먼저 실행하고 대기 중인 스크립트를 실행한다.
                if (pendingScripts.size() > 0) {
                    // The interface script runs first, so KokosilNameSpace exists before the
                    // queued scripts use it. This uses super.loadUrl so pendingUrl is not reset.
                    // With an empty queue, nothing runs here.
                    super.loadUrl(interfaceScript);
                    for (String javascript : pendingScripts) {
                        super.loadUrl(javascript);
                    }
                    // 스크립트들을 불러오고 난 후에 목록을 정리한다.
                    pendingScripts.clear();
                }
            }
        }
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // URL 변경이 이루어지는 경우의 처리
        if ((pendingUrl != null) && (!pendingUrl.equals(url))) {
            setPendingUrl(url);
        }
    }

    @Override
    public void reload() {
        // The base URL is set again, so the queue is handled as for a fresh load.
        if (pendingUrl != null) {
            // 기준 URL 을 다시 설정함.
            setPendingUrl(pendingUrl);
        }
        super.reload();
    }

    /**
     * 웹 뷰의 접속 오류 처리
     */
    protected abstract void onReceivedError(int errorCode, String description, String failingUrl);

    public void pushUserInfo(UserInfo userInfo) {
        // The arguments follow setUserInfo(a…e): token, access token, nickname, mail, ucode.
        String pushNotificationTokenString = userInfo.getPushNotificationTokenJs() + ",";
        String accessTokenString = userInfo.getAccessTokenJs() + ",";
        String nickNameString = userInfo.getNickNameJs() + ",";
        String mailString = userInfo.getMailJs() + ",";
        String ucodeString = userInfo.getUcodeJs() + ");";
        runScript("javascript:KokosilNameSpace.setUserInfo(" + pushNotificationTokenString + accessTokenString
                + nickNameString + mailString + ucodeString);
    }

    /**
     * 사용자 정보를 전달하고 onUserInfoUpdate 를 호출한다.
     */
    public void pushUserInfoAndNotify(UserInfo userInfo, boolean isNotify) {
        // 사용자정보 푸시
        pushUserInfo(userInfo);
        // The page's onUserInfoUpdate receives 1 to notify and 0 otherwise.
        runScript(String.format("javascript:KokosilNameSpace.onUserInfoUpdate(%d);", isNotify ? 1 : 0));
    }

    public static interface GoogleFitCallback {
        void onAuthRequired();

        void onConnectionFailed(Exception e);
    }

    /*
     * Getter And Setter
     */
    public void setGoogleFitInitialCallback(GoogleFitCallback callback) {
        googleFitCallback = callback;
    }

    /*
     * Client 설정
     */
    public void setWebChromeClient(DialogWebChromeClient chromeClient) {
        // Records the client and links it to the web client, if one is set.
        super.setWebChromeClient(chromeClient);
        webChromeClient = chromeClient;
        bindClients();
    }

    public void setWebViewClient(ProgressWebViewClient client) {
        // 프로그레스 바 없이 설정
        setWebViewClientWithBar(client, null);
    }

    /**
     * Media Player 관련 처리 부분
     */

    protected synchronized void playMedia(Uri uri) {
        playMedia(uri, false);
    }

    protected synchronized void playMedia(Uri uri, boolean loop) {
        // The shared player is stopped and freed first, so the static field holds at most one
        // player.
        UcdroidWebView.stopMediaPlayer();
        // Media Player 생성
        mediaPlayer = new MediaPlayer();
        // URI 에 대한 Data Source 설정
        try {
            mediaPlayer.setDataSource(this.context, uri);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(mediaPreparedListener);
            if (loop) {
                // A looping player gets no completion listener and plays until stopMediaPlayer.
                mediaPlayer.setLooping(true);
            } else {
                mediaPlayer.setOnCompletionListener(mediaCompletionListener);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // On failure, the player is freed and the field cleared, so a half-prepared player is
            // never kept.
            mediaPlayer.release();
            mediaPlayer = null;
        } catch (SecurityException e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void requestFitPermission(FragmentActivity activity) {
        // The activity receives the permission result with request code 100.
        GoogleSignIn.requestPermissions(activity, 100,
                GoogleSignIn.getLastSignedInAccount(activity), fitOptions);
    }

    /*
     * 웹 페이지에 스크립트를 실행시키기 위한 부분
     */
    protected abstract void runScript(String script);

    public void connectFitAndDrain() {
        // Subscribes the recording client to cumulative step counts for the last signed-in
        // account. Success replays both waiting queues.
        Fitness.getRecordingClient(this.context,
                GoogleSignIn.getLastSignedInAccount(this.context)).subscribe(DataType.TYPE_STEP_COUNT_CUMULATIVE)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // 권한이 없어 대기 중이던 요청을 다시 수행 (한 번만)
                        List<String> waiting = new ArrayList<String>(pendingPedometerData);
                        pendingPedometerData.clear();
                        for (String oneData : waiting) {
                            fetchPedometerData(oneData);
                        }
                        waiting = new ArrayList<String>(pendingBackgroundReports);
                        pendingBackgroundReports.clear();
                        for (String oneData : waiting) {
                            handlePedometerReport(oneData);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (googleFitCallback != null) {
                            // A failed subscription keeps both queues and is reported to the
                            // callback, if one is set.
                            googleFitCallback.onConnectionFailed(e);
                        }
                    }
                });
    }

    public void setWebViewClientWithBar(ProgressWebViewClient client, ProgressBar progressBar) {
        // Clients set through this method reach the base WebView and are recorded for bindClients.
        super.setWebViewClient(client);
        webViewClient = client;
        if (progressBar != null) {
            //설정한 ProgressBar를 넣어준다.
            webViewClient.setProgressBar(progressBar);
        }
        bindClients();
    }

    /**
     * 클립보드 복사 및 공유하기를 처리하기 위한 Method
     * 이미지 데이터(base64)는 처리하지 않는다.
     */
    protected void handleClipboardOrShare(String data, String action) {
        // PNG and JPEG base64 data URIs are ignored for both copy and share. Actions other than
        // "copy" and "share" do nothing.
        boolean isImageData = (data.startsWith("data:image/png;base64,")) ||
                (data.startsWith("data:image/jpeg;base64,"));
        if (action.equals("copy")) {
            if (!isImageData) {
                // Before Honeycomb, only the old text clipboard API exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(data);
                } else {
                    android.content.ClipboardManager clipboard =
                            (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip
                            = android.content.ClipData.newPlainText("text", data);
                    clipboard.setPrimaryClip(clip);
                }
            }
        } else if (action.equals("share")) {
            if (!isImageData) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, data);
                // Opens a chooser with the text as the shared content.
                context.startActivity(Intent.createChooser(shareIntent, "Share text."));
            }
        }
    }

}
