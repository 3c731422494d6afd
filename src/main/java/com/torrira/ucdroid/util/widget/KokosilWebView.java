/*
 * Hosts a web page and bridges it to the app in both directions. injectInterface records the site
 * and builds a script that defines window.KokosilClientInterface as thin wrappers around the Java
 * KokosilJSInterface methods, then rebuilds KokosilNameSpace while keeping the page's own on*
 * handlers. Bridge calls that need the host are posted to the UI thread and reach the Listener set
 * by setCallback; place, ucode and timer registrations go straight to the shared ScanManager with
 * a PageEntry for the current page. Events sent back to the page go through runScript. runScript
 * holds scripts in pendingScripts while a load is pending (after setPendingUrl) and runs them at
 * once otherwise.
 */
package com.torrira.ucdroid.util.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.torrira.ucdroid.geo.CircleRegion;
import com.torrira.ucdroid.geo.GeometryException;
import com.torrira.ucdroid.geo.LocationFix;
import com.torrira.ucdroid.geo.Point;
import com.torrira.ucdroid.geo.PolygonRegion;
import com.torrira.ucdroid.core.LocaleHelper;
import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.core.UCodeException;

import org.json.JSONObject;

import java.util.Date;

/**
 * Page host for external service pages (WebViewFragment).
 * Besides the KokosilBaseWebView interface, the page can register places, ucode listeners and
 * timers in ScanManager (KokosilClientInterface.registerPlace/registerArea/unregisterPlace,
 * addUcodeListener/removeUcodeListener, addTimer/removeTimer), ask the host for the QR reader,
 * location and ucode updates, and gets the events back through KokosilNameSpace.onUcode(ucode, type),
 * onPlace(placeId, entered), onTimer(timerId), setGeoLocation(...) and onTerminate().
 * Every registration carries a PageEntry(site label, page URL) whose extra is the message shown
 * before the page is opened again (an empty message opens it at once).
 */
@SuppressLint("SetJavaScriptEnabled")
public class KokosilWebView extends KokosilBaseWebView {

    /**
     * One instance shared by every view of this class, so registrations from all pages meet in the
     * same manager; each one carries a PageEntry naming the page that made it.
     */
    private static final ScanManager scanManager = ScanManager.getInstance();

    // 호스트(WebViewFragment)에 이벤트를 전달하는 Listener
    private Listener callback = null;

    public KokosilWebView(Context context) {
        super(context);
    }

    // 웹 페이지의 요청과 웹 뷰의 이벤트를 호스트에 전달한다.
    public interface Listener {
        // 오버스크롤이 발생한 경우
        void onOverScrolled(Context context, int scrollX, int scrollY, boolean clampedX, boolean clampedY);

        // QR 리더 실행 요청
        void onQrReaderLaunch();

        // 위치 정보 전달의 시작(true)/종료(false) 요청
        void onLocationUpdate(boolean enabled);

        // ucode(NFC, BLE) 전달의 시작(true)/종료(false) 요청
        void onUcodeUpdate(boolean enabled);

        // 미디어 재생 요청 (오디오 이외)
        void onPlay(Uri uri, int loop, PageEntry pageEntry);

        // 페이지의 분석 이벤트
        void onAnalytics(String category, String action, String label, String value, PageEntry pageEntry);

        // 페이지 접속 오류 (오류 코드, 설명, URL)
        void onNotify(int errorCode, String message, String url);
    }

    /*
     * Public Method
     */
    public void setCallback(Listener listener) {
        // Replaces any earlier listener. While it is null, every Listener event in this class is
        // skipped rather than queued.
        callback = listener;
    }

    /**
     * Only records the site used by pageEntry and stores the script in interfaceScript; nothing is
     * run here.
     */
    public void injectInterface(String site, UserInfo userInfo) {
        this.site = site;

        // The wrappers normalise arguments before the bridge sees them: loop defaults to 0,
        // enabled becomes a real boolean, ids and messages become strings, and floor defaults to
        // 1000. For example, registerPlace(7, 35.6, 139.7, 50) reaches Java as ("7", 35.6, 139.7,
        // 50, 1000, ""). The old KokosilNameSpace is saved before the defaults are assigned and
        // its on* functions are copied back afterwards, so the page's handlers win. Without saving
        // it first, a handler the page already set on that object would be overwritten by the
        // empty defaults.
        interfaceScript = "javascript:" +
                "window.KokosilClientInterface = {" +
                "  setContext : function(key, value) {" +
                "    KokosilAndroidClientInterface.setContext(key, value);" +
                "  }," +
                "  getContext : function(key) {" +
                "    return KokosilAndroidClientInterface.getContext(key);" +
                "  }," +
                "  shareData : function(data, action) {" +
                "    KokosilAndroidClientInterface.shareData(data, action);" +
                "  }," +
                "  getPedometerData : function(argsObject) {" +
                "    KokosilAndroidClientInterface.getPedometerData(JSON.stringify(argsObject));" +
                "  }," +
                "  backgroundPedometerReporting : function(identifier) {" +
                "    KokosilAndroidClientInterface.backgroundPedometerReporting(identifier);" +
                "  }," +
                "  backgroundLocationUpdate : function(identifier) {" +
                "    KokosilAndroidClientInterface.backgroundLocationUpdate(identifier);" +
                "  }," +

                // 호스트 기능
                "  play : function(url, loop) {" +
                "    KokosilAndroidClientInterface.play(url, loop ? loop : 0);" +
                "  }," +
                "  launchQrReader : function() {" +
                "    KokosilAndroidClientInterface.launchQrReader();" +
                "  }," +
                "  setLocationUpdate : function(enabled) {" +
                "    KokosilAndroidClientInterface.setLocationUpdate(!!enabled);" +
                "  }," +
                "  setUcodeUpdate : function(enabled) {" +
                "    KokosilAndroidClientInterface.setUcodeUpdate(!!enabled);" +
                "  }," +
                "  analytics : function(category, action, label, value) {" +
                "    KokosilAndroidClientInterface.analytics(category, action, label, value == null ? null : String(value));" +
                "  }," +

                // ScanManager 등록: 장소(원, WKT 영역), ucode, 타이머
                // floor 를 생략하면 모든 층에 해당한다 (1000).
                "  registerPlace : function(placeId, latitude, longitude, radius, floor, message) {" +
                "    KokosilAndroidClientInterface.registerPlace(String(placeId), latitude, longitude, radius," +
                "        floor == null ? 1000 : floor, message == null ? '' : String(message));" +
                "  }," +
                "  registerArea : function(placeId, wkt, floor, message) {" +
                "    return KokosilAndroidClientInterface.registerArea(String(placeId), wkt," +
                "        floor == null ? 1000 : floor, message == null ? '' : String(message));" +
                "  }," +
                "  unregisterPlace : function(placeId) {" +
                "    KokosilAndroidClientInterface.unregisterPlace(String(placeId));" +
                "  }," +
                "  addUcodeListener : function(ucode, message) {" +
                "    return KokosilAndroidClientInterface.addUcodeListener(ucode, message == null ? '' : String(message));" +
                "  }," +
                "  removeUcodeListener : function(ucode) {" +
                "    return KokosilAndroidClientInterface.removeUcodeListener(ucode);" +
                "  }," +
                // timerId 는 정수 문자열, time 은 Date 또는 epoch 밀리초
                "  addTimer : function(timerId, time, message) {" +
                "    KokosilAndroidClientInterface.addTimer(String(timerId), (time instanceof Date) ? time.getTime() : time," +
                "        message == null ? '' : String(message));" +
                "  }," +
                "  removeTimer : function(timerId) {" +
                "    KokosilAndroidClientInterface.removeTimer(String(timerId));" +
                "  }" +
                "};" +

                // 페이지가 먼저 정의한 KokosilNameSpace 의 on* 핸들러는 유지한다.
                "var kokosilPageHandlers = window.KokosilNameSpace;" +
                buildInitScript(userInfo) +
                "KokosilNameSpace.onUcode = function(ucode, type) {};" +
                "KokosilNameSpace.onPlace = function(placeId, entered) {};" +
                "KokosilNameSpace.onTimer = function(timerId) {};" +
                "KokosilNameSpace.onTerminate = function() {};" +
                "if (kokosilPageHandlers) {" +
                "  for (var name in kokosilPageHandlers) {" +
                "    if ((name.indexOf('on') == 0) && (typeof kokosilPageHandlers[name] == 'function')) {" +
                "      KokosilNameSpace[name] = kokosilPageHandlers[name];" +
                "    }" +
                "  }" +
                "}";
    }

    /*
     * 호스트에서 페이지로 전달하는 이벤트
     */
    public void notifyUcode(UCode ucode, String source) {
        // JSONObject.quote escapes and wraps each value in double quotes, so quotes or backslashes
        // in the ucode or source cannot break the script literal.
        runScript("javascript:KokosilNameSpace.onUcode(" + JSONObject.quote(ucode.toString()) + ", "
                + JSONObject.quote(source) + ");");
    }

    public void notifyTimer(String alarmId) {
        // Queued like every event when a page load is pending, otherwise run at once.
        runScript("javascript:KokosilNameSpace.onTimer(" + JSONObject.quote(alarmId) + ");");
    }

    public void notifyPlace(String placeId, boolean entered) {
        // entered is appended as a bare JavaScript true or false literal, while placeId is quoted.
        runScript("javascript:KokosilNameSpace.onPlace(" + JSONObject.quote(placeId) + ", " + entered + ");");
    }

    public void notifyLocation(LocationFix fix) {
        // Handed to the base class's pushGeoLocation rather than built into a KokosilNameSpace
        // call here.
        pushGeoLocation(fix);
    }

    public void notifyTerminate() {
        // Goes through runScript, so during a pending load it runs only after the queued scripts
        // before it.
        runScript("javascript:KokosilNameSpace.onTerminate();");
    }

    // 현재 페이지(사이트 이름, 기준 URL)의 PageEntry, extra 는 다시 열기 전에 표시할 메시지
    private PageEntry pageEntry(String message) {
        // Built fresh on each call from the current site and pendingUrl, so a call made after a
        // new load has started carries the new URL. Host-bound calls pass an empty message.
        PageEntry entry = new PageEntry(site, pendingUrl);
        entry.setExtra(message);
        return entry;
    }

    // Listener 호출은 UI 스레드에서 수행한다. (Javascript 인터페이스는 별도 스레드에서 호출됨)
    private void postToCallback(Runnable task) {
        // View.post queues the task on the UI thread, so the JavaScript call returns before the
        // Listener runs. callback is read only when the task runs, so a listener cleared in
        // between receives nothing.
        post(task);
    }

    /*
     * Overriden Method
     */
    @Override
    protected Object getJavascriptInterfaceObject() {
        // A new bridge object on every call; it has no fields of its own, and all its methods read
        // the outer view's state.
        return new KokosilJSInterface();
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // The WebView's own overscroll handling runs first, then the host is told, with the view's
        // context added.
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (callback != null) {
            callback.onOverScrolled(getContext(), scrollX, scrollY, clampedX, clampedY);
        }
    }

    @Override
    protected void setPendingUrl(String url) {
        // Under the same lock as runScript. Clearing drops scripts meant for the previous page,
        // and the no-op placeholder keeps the list non-empty, which runScript reads as a load
        // still pending. After setPendingUrl, a notifyTimer("7") becomes the second entry, behind
        // the no-op.
        synchronized (pendingScripts) {
            pendingUrl = url;
            pendingScripts.clear();
            pendingScripts.add("javascript:void(0);");
        }
    }

    @Override
    protected void onReceivedError(int errorCode, String description, String failingUrl) {
        // Forwarded straight away, without post, unlike the bridge methods.
        if (callback != null) {
            callback.onNotify(errorCode, description, failingUrl);
        }
    }

    @Override
    protected void runScript(String script) {
        // Holding the lock means a script cannot slip in between setPendingUrl's clear and its
        // placeholder add, and queued scripts keep their call order.
        synchronized (pendingScripts) {
            // 페이지 로딩 대기 중이 아니면 바로 실행, 대기 중이면 로딩 완료 후 실행
            if (pendingScripts.size() == 0) {
                loadUrlDirect(script);
                return;
            }
            pendingScripts.add(script);
        }
    }

    /*
     * Javascript 에서 호출되는 인터페이스
     */
    final private class KokosilJSInterface {

        @JavascriptInterface
        public void play(String url, final int loop) {
            // The extension test is case-sensitive and checks the whole string. "a.mp3" plays
            // here, but "a.mp3?x=1" and "a.MP3" go to the host. For audio, any non-zero loop means
            // repeat; the host receives the raw int.
            final Uri uri = Uri.parse(url);

            if (url.endsWith(".mp3") || url.endsWith(".m4a")) {
                // 오디오는 미디어 플레이어로 바로 재생한다.
                KokosilWebView.this.playMedia(uri, loop != 0);
            } else {
                // 그 밖의 미디어는 호스트에 재생을 요청한다.
                final PageEntry entry = pageEntry("");
                postToCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onPlay(uri, loop, entry);
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public boolean isDebuggable() {
            // Always reports false to the page.
            return false;
        }

        @JavascriptInterface
        public String getContext(String key) {
            // Returns null when nothing is stored under the mapped key.
            return preferences.getString(storageKey(key), null);
        }

        @JavascriptInterface
        public void setContext(String key, String value) {
            // commit writes synchronously on the bridge thread, so the value is already saved when
            // the page's setContext call returns.
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString(storageKey(key), value);
            edit.commit();
        }

        @JavascriptInterface
        public String getLocale() {
            // Lets the page match the app's locale tag.
            return LocaleHelper.getLocaleTag();
        }

        @JavascriptInterface
        public void getPedometerData(String data) {
            // This and the next three methods pass straight through to base-class handlers,
            // starting on the bridge thread and without post.
            fetchPedometerData(data);
        }

        @JavascriptInterface
        public void backgroundPedometerReporting(String identifier) {
            handlePedometerReport(identifier);
        }

        @JavascriptInterface
        public void backgroundLocationUpdate(String identifier) {
            handleLocationUpdate(identifier);
        }

        @JavascriptInterface
        public void shareData(String data, String action) {
            handleClipboardOrShare(data, action);
        }

        /*
         * Host Interface
         */
        @JavascriptInterface
        public void launchQrReader() {
            // Returns to the page at once with no result; the host acts later on the UI thread.
            postToCallback(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onQrReaderLaunch();
                    }
                }
            });
        }

        @JavascriptInterface
        public void setLocationUpdate(final boolean enabled) {
            postToCallback(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onLocationUpdate(enabled);
                    }
                }
            });
        }

        @JavascriptInterface
        public void setUcodeUpdate(final boolean enabled) {
            postToCallback(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onUcodeUpdate(enabled);
                    }
                }
            });
        }

        @JavascriptInterface
        public void analytics(final String category, final String action, final String label, final String value) {
            // The entry is built before posting, so it names the page that was current when the
            // call was made.
            final PageEntry entry = pageEntry("");
            postToCallback(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onAnalytics(category, action, label, value, entry);
                    }
                }
            });
        }

        /*
         * ScanManager Interface
         */
        // 중심(위도, 경도)과 반경(m)의 원 영역에 들어가면 onPlace(placeId, true)
        @JavascriptInterface
        public void registerPlace(String placeId, double latitude, double longitude, int radius, int floor,
                                  String message) {
            // Point takes longitude first, the reverse of the argument order. Nothing is reported
            // back to the page, unlike registerArea.
            scanManager.register(placeId, new CircleRegion(new Point(longitude, latitude), radius, floor),
                    pageEntry(message));
        }

        // WKT (MULTI)POLYGON 영역, 올바르지 않은 WKT 이면 false
        @JavascriptInterface
        public boolean registerArea(String placeId, String wkt, int floor, String message) {
            try {
                // If PolygonRegion rejects the WKT, register is never reached, so nothing is added
                // and the page gets false.
                scanManager.register(placeId, new PolygonRegion(wkt, floor), pageEntry(message));
                return true;
            } catch (GeometryException e) {
                return false;
            }
        }

        @JavascriptInterface
        public void unregisterPlace(String placeId) {
            // Which registration is removed is decided by ScanManager from the key and this page's
            // entry.
            scanManager.unregisterKey(placeId, pageEntry(""));
        }

        // 앱이 ucode 를 검출하면 (QR, NFC, BLE) 페이지를 열고 onUcode(ucode, type), 올바르지 않은 ucode 이면 false
        @JavascriptInterface
        public boolean addUcodeListener(String ucode, String message) {
            try {
                // An unparsable ucode throws before addListener, so no listener is added and the
                // page gets false.
                scanManager.addListener(new UCode(ucode), pageEntry(message));
                return true;
            } catch (UCodeException e) {
                return false;
            }
        }

        @JavascriptInterface
        public boolean removeUcodeListener(String ucode) {
            try {
                // True means only that the ucode parsed; it does not say whether a listener was
                // actually removed.
                scanManager.removeListener(new UCode(ucode), pageEntry(""));
                return true;
            } catch (UCodeException e) {
                return false;
            }
        }

        // 지정 시각에 onTimer(timerId), 과거 시각이면 같은 timerId 의 타이머를 해제만 한다.
        @JavascriptInterface
        public void addTimer(String timerId, double time, String message) {
            // JavaScript numbers arrive as double; the cast drops any fraction, so 1500.7 becomes
            // 1500 ms since the epoch.
            scanManager.addTimed(timerId, new Date((long) time), pageEntry(message));
        }

        @JavascriptInterface
        public void removeTimer(String timerId) {
            // Removal goes through notifyKeyRemoved with this page's entry, not through the
            // unregisterKey call that unregisterPlace uses.
            scanManager.notifyKeyRemoved(timerId, pageEntry(""));
        }

    }

}
