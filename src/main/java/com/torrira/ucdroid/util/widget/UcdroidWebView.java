/*
 * Extends a web view so a loaded web app can reach native features through a JavaScript bridge,
 * and adds back-key history navigation, an error dialog, and overscroll and video callbacks.
 * loadSite stores the site and builds an interface script that defines
 * window.KokosilClientInterface as thin wrappers over the native bridge object, followed by the
 * user-info init script. Scripts go through runScript, which shares the pendingScripts list with
 * setPendingUrl: an empty list means run now, and a non-empty one means queue. The bridge methods
 * in the inner class read and write preferences, forward pedometer, location and sharing requests,
 * and route media playback by file extension.
 */
package com.torrira.ucdroid.util.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;

import com.torrira.ucdroid.core.LocaleHelper;
import com.torrira.ucdroid.core.ResourceIds;

@SuppressLint("SetJavaScriptEnabled")
public class UcdroidWebView extends KokosilBaseWebView {

    /**
     * When true, a back-key navigation stops the shared media player before leaving the page; it
     * is false by default.
     */
    private boolean stopSoundAtPageChange = false;

    /**
     * Holds the dialog currently shown by showErrorDialog, or null when none is open;
     * dismissErrorDialog resets it.
     */
    private Dialog errorDialog = null;

    // Url 접속 실패시 처리를 위한 Listener
    private OnReceivedErrorListener receivedErrorListener = null;

    // 오버스크롤 발생 시 호출되는 Listener
    private OnOverScrolledListener overScrolledListener = null;

    // 비디오 재생 요청이 있을 때 비디오 재생을 처리하는 Listener
    private OnMoviePlayerListener moviePlayerListener = null;

    public UcdroidWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UcdroidWebView(Context context) {
        super(context);
    }

    // 웹 앱에서 동영상 재생 요청이 있을 경우 요청을 처리하는 Listener
    public interface OnMoviePlayerListener {
        // 비디오를 재생하는 요청
        public void onPlayRequested(Uri videoUri);
    }

    // 웹 뷰에서 오버스크롤이 발생할 때 호출됨.
    public static interface OnOverScrolledListener {
        void onOverScrolled(Context context, int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }

    // 페이지 접속에 실패한 경우 호출됨.
    public static interface OnReceivedErrorListener {
        // true 를 리턴하면 오류 다이얼로그를 표시하지 않음
        public boolean onReceivedError(int errorCode, String description, String failingUrl);
    }

    // Private Method
    private void dismissErrorDialog() {
        // Error Dialog 가 열리고 있었다면 close
        if (errorDialog != null) {
            errorDialog.dismiss();
            // Clearing the reference lets the next error show a fresh dialog and makes a second
            // dismiss call do nothing.
            errorDialog = null;
        }
    }

    /**
     * Builds a non-cancelable dialog, so only its two buttons close it. The context must be an
     * Activity because of the cast below; any other Context throws ClassCastException.
     */
    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(ResourceIds.errorMessage);
        builder.setCancelable(false);
        builder.setPositiveButton(
                ResourceIds.retryLabel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 현재 페이지를 다시 로딩
                        reload();
                        dismissErrorDialog();
                    }
                });
        builder.setNegativeButton(
                ResourceIds.cancelLabel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 이전 웹페이지로 되돌아감
                        if (canGoBack()) {
                            goBack();
                        }
                        dismissErrorDialog();
                    }
                });
        // Activity 가 종료 중이 아닌 경우만 Dialog 표시
        if (!((Activity)getContext()).isFinishing()) {
            // builder.show() creates and displays the dialog in one step and returns it, so it can
            // be dismissed later.
            errorDialog = builder.show();
        } else {
            // A finishing Activity should not host a new dialog, so any earlier dialog reference
            // is cleared instead.
            dismissErrorDialog();
        }
    }

    @Override
    protected Object getJavascriptInterfaceObject() {
        // A new bridge object is returned on each call; only its methods marked with the
        // JavascriptInterface annotation are callable from page scripts.
        return new UcdroidJSInterface();
    }

    /*
     * Public Method
     */
    public void reset() {
        // Listener 를 해제한다.
        overScrolledListener = null;
        // receivedErrorListener and stopSoundAtPageChange are left unchanged, so error handling
        // and the sound setting still apply after a reset.
        moviePlayerListener = null;
        // 오류 메시지 상자가 열려 있는 경우 종료
        dismissErrorDialog();
    }

    /**
     * Loads nothing itself; it only records the site and the interface script. Each wrapper
     * forwards to the native bridge object, and getPedometerData serializes its argument with
     * JSON.stringify because the native method takes a String. play, isDebuggable and getLocale
     * get no wrapper here. The user-info init script is appended after the object definition.
     */
    public void loadSite(String site, UserInfo userInfo) {
        this.site = site;

        interfaceScript = "javascript:" +
                "window.KokosilClientInterface = {" +
                "  setContext : function(key, value) {" +
                "    KokosilAndroidClientInterface.setContext(key, value);" +
                "  }," +

                // 컨텍스트 관리
                "  getContext : function(key) {" +
                "    return KokosilAndroidClientInterface.getContext(key);" +
                "  }," +

                // 데이터 복사 및 공유
                "  shareData : function(data, action) {" +
                "    KokosilAndroidClientInterface.shareData(data, action);" +
                "  }," +

                // 걸음 수 데이터 조회
                "  getPedometerData : function(argsObject) {" +
                "    KokosilAndroidClientInterface.getPedometerData(JSON.stringify(argsObject));" +
                "  }," +

                // 백그라운드 걸음 수 리포팅
                "  backgroundPedometerReporting : function(identifier) {" +
                "    KokosilAndroidClientInterface.backgroundPedometerReporting(identifier);" +
                "  }," +

                // 백그라운드 위치 업데이트
                "  backgroundLocationUpdate : function(identifier) {" +
                "    KokosilAndroidClientInterface.backgroundLocationUpdate(identifier);" +
                "  }" +
                "};" +

                buildInitScript(userInfo);
    }

    // Overriden Method
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when there is history; on the first page the key falls through to
        // super.onKeyDown.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && canGoBack()) {
            if (stopSoundAtPageChange) {
                UcdroidWebView.stopMediaPlayer();
            }
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (overScrolledListener != null) {
            overScrolledListener.onOverScrolled(getContext(), scrollX, scrollY, clampedX, clampedY);
        }
    }

    @Override
    protected void setPendingUrl(String url) {
        synchronized (pendingScripts) {
            pendingUrl = url;
            // A new pending URL drops any scripts queued for the previous page. The placeholder
            // keeps the list non-empty, so runScript queues new scripts instead of running them
            // until the list is emptied again.
            pendingScripts.clear();
            pendingScripts.add("javascript:void(0);");
        }
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // The dialog is shown only when a listener is set and returns false; with no listener the
        // error is not handled here.
        if (receivedErrorListener != null) {
            if (receivedErrorListener.onReceivedError(errorCode, description, failingUrl)) {
                return;
            }
            showErrorDialog();
        }
    }

    /*
     * Getter And Setter
     */
    public void setOnMoviePlayerListener(OnMoviePlayerListener listener) {
        moviePlayerListener = listener;
    }

    public void setOnOverScrolledListener(OnOverScrolledListener listener) {
        overScrolledListener = listener;
    }

    public void setOnReceivedErrorListener(OnReceivedErrorListener listener) {
        receivedErrorListener = listener;
    }

    public void setStopSoundAtPageChange(boolean stop) {
        stopSoundAtPageChange = stop;
    }

    /**
     * Example: after setPendingUrl the list holds one placeholder, so a script passed here is
     * appended as the second entry; with an empty list it is loaded at once through loadUrlDirect.
     */
    @Override
    protected void runScript(String script) {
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
    final private class UcdroidJSInterface {

        @JavascriptInterface
        public void play(String url, boolean fullscreen) {
            // The extension test uses the raw string and is case-sensitive, so a URL such as a.MP3
            // or a.mp3?t=1 matches neither branch and nothing is played.
            Uri uri = Uri.parse(url);

            if (url.endsWith(".mp3") || url.endsWith(".m4a")) {
                // 오디오는 미디어 플레이어로 바로 재생한다.
                UcdroidWebView.this.playMedia(uri);
            } else if (url.endsWith(".mp4")) {
                // 영상은 Listener 를 통해 재생을 요청한다.
                if (moviePlayerListener != null) {
                    // Without a registered listener, a video request is dropped.
                    moviePlayerListener.onPlayRequested(uri);
                }
            }
        }

        /*
         * Device Interface
         */
        @JavascriptInterface
        public boolean isDebuggable() {
            return false;
        }

        /*
         * Preference Interface
         */
        @JavascriptInterface
        public String getContext(String key) {
            // Keys are mapped through storageKey before use, and a key that was never set returns
            // null.
            return preferences.getString(storageKey(key), null);
        }

        @JavascriptInterface
        public void setContext(String key, String value) {
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString(storageKey(key), value);
            // commit writes synchronously, so a following getContext call sees the new value.
            edit.commit();
        }

        /*
         * 단말의 현재 로케일을 리턴한다.
         */
        @JavascriptInterface
        public String getLocale() {
            return LocaleHelper.getLocaleTag();
        }

        /*
         * Pedometer Interface
         */
        @JavascriptInterface
        public void getPedometerData(String data) {
            // The data is the JSON text produced by the wrapper's JSON.stringify call.
            fetchPedometerData(data);
        }

        @JavascriptInterface
        public void backgroundPedometerReporting(String identifier) {
            handlePedometerReport(identifier);
        }

        /*
         * GPS Interface
         */
        @JavascriptInterface
        public void backgroundLocationUpdate(String identifier) {
            handleLocationUpdate(identifier);
        }

        /*
         * 클립보드 및 공유 기능을 통한 아이템 정보 전달 기능
         * JS Function : copy -> 클립보드 복사, share -> 다른 앱에 공유하기
         */
        @JavascriptInterface
        public void shareData(String data, String action) {
            // The action string is passed through unchanged; this method does not check it.
            handleClipboardOrShare(data, action);
        }

    }

}
