/*
 * Static helpers for the app, centred on URL routing. classifyUrl maps a URL's scheme, authority
 * and path to an integer type, and both getUrlType and openUrl go through it; openUrl then turns
 * that type into an Intent, service call or nothing. For http and https URLs the choice also
 * depends on isKokosilHost, which reads the current SiteInfo from SiteManager, and on pickZipType
 * for zip downloads. The other members cover bitmap scaling, copying assets and databases to
 * storage, cookie and session cleanup, a geodesic offset, dp conversion, and building download
 * URLs from the current site.
 */
package com.torrira.ucdroid.feedback;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.torrira.ucdroid.AppCommon;
import com.torrira.ucdroid.R;
import com.torrira.ucdroid.model.Article;
import com.torrira.ucdroid.model.ContentItem;
import com.torrira.ucdroid.model.MenuItem;
import com.torrira.ucdroid.model.Place;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.geo.Point;
import com.torrira.ucdroid.ucapp.controller.SiteManager;
import com.torrira.ucdroid.ucapp.opaasio.WifiConnOpaasioActivity;
import com.torrira.ucdroid.ucapp.opaasio.WifiConnOpaasioService;
import com.torrira.ucdroid.ucapp.provider.ContentHelper;
import com.torrira.ucdroid.ucapp.provider.ProviderContract;
import com.torrira.ucdroid.ucapp.ui.headline.HeadlineActivity;
import com.torrira.ucdroid.ucapp.ui.magazine.MagazineActivity;
import com.torrira.ucdroid.ucapp.ui.modal.EditReviewActivity;
import com.torrira.ucdroid.ucapp.ui.modal.LoginActivity;
import com.torrira.ucdroid.ucapp.ui.noscreen.QrReaderActivity;
import com.torrira.ucdroid.ucapp.ui.noscreen.StartupActivity;
import com.torrira.ucdroid.ucapp.ui.others.BrowserActivity;
import com.torrira.ucdroid.ucapp.ui.others.ExtServiceActivity;
import com.torrira.ucdroid.ucapp.ui.others.SpotRelationActivity;
import com.torrira.ucdroid.ucapp.ui.others.WifiConnectionActivity;
import com.torrira.ucdroid.ucapp.ui.spot.SpotActivity;
import com.torrira.ucdroid.ucapp.ui.evvivo.EvvivoActivity;
import com.torrira.ucdroid.ucapp.ui.zipdownload.ZipDownloadActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members and no instance state. Each index of urlTypeNames is the integer that
 * classifyUrl returns and that openUrl switches on, so a new type must be appended at its own
 * number to keep names and codes aligned.
 */
public class UrlUtils {
    // url type names, indexed by url type
    private static final String[] urlTypeNames = new String[]{
            "URL_TYPE_NORM",
            "URL_TYPE_TEL",
            "URL_TYPE_MAILTO",
            "URL_TYPE_HEADLINE_TO_MAGAZINE_VIEW",
            "URL_TYPE_HEADLINE_TO_MENU_ELEMENT",
            "URL_TYPE_POST_REVIEW",
            "URL_TYPE_POST_SPOTNEWS",
            "URL_TYPE_MAP",
            "URL_TYPE_SEARCH",
            "URL_TYPE_PLACE",
            "URL_TYPE_PLACE_REVIEWS",
            "URL_TYPE_PLACE_NEWS",
            "URL_TYPE_USER_REVIEWS",
            "URL_TYPE_REVIEW_ENTRY",
            "URL_TYPE_SPOTNEWS_ENTRY",
            "URL_TYPE_DEFAULT_BROWSER",
            "URL_TYPE_LOGIN1",
            "URL_TYPE_LOGIN2",
            "URL_TYPE_LOGIN3",
            "URL_TYPE_FORCE_LOGIN1",
            "URL_TYPE_FORCE_LOGIN2",
            "URL_TYPE_FORCE_LOGIN3",
            "URL_TYPE_WIFICON",
            "URL_TYPE_WIFICON_OPAASIO",
            "URL_TYPE_EVVIVO",
            "URL_TYPE_EXTWEB",
            "URL_TYPE_INAPP_BROWSER",
            "URL_TYPE_SITE",
            "URL_TYPE_ZIP1_NORM",
            "URL_TYPE_ZIP2_NORM",
            "URL_TYPE_ZIP1_EVVIVO",
            "URL_TYPE_ZIP2_EVVIVO",
            "URL_TYPE_ZIP1_EXTWEB",
            "URL_TYPE_ZIP2_EXTWEB",
            "URL_TYPE_QR_READER",
    };

    /**
     * Stops a worker thread by interrupting it and waiting at most 3000 ms; it returns at once for
     * a null or finished thread, and only logs if the thread outlives the wait.
     */
    static public void joinThread(Thread th) {
        if (th == null) return;
        if (!th.isAlive()) return;
        // The interrupt comes first so that a thread blocked in sleep, wait or join wakes and can
        // finish before the timed join runs out.
        th.interrupt();
        try {
            // If the calling thread is itself interrupted during this wait, the
            // InterruptedException is caught below and only logged.
            th.join(3000);
            if (th.isAlive()) {
                Log.e("Util", "ASSERT FAILED: Could not be joined.");
                Log.e("Util", "StackTrace", new Throwable());
            }
        } catch (InterruptedException e) {
            Log.e("Util", "ASSERT FAILED: " + e.toString());
            Log.e("Util", "StackTrace", new Throwable());
        }
    }

    /**
     * create Bitmap scaled to given percentage from original Bitmap.
     *
     * @param src Bitmap to be scaled
     * @param proportion　to be scaled
     * @return scaled Bitmap
     */
    static public Bitmap scaleBitmap(Bitmap src, double proportion) {
        // Each side is multiplied and truncated, e.g. 300x201 at 0.5 gives 150x100, and
        // scaleBitmapTo then picks the smaller of the two resulting ratios.
        int destWidth = (int) (src.getWidth() * proportion);
        int destHeight = (int) (src.getHeight() * proportion);
        return scaleBitmapTo(src, 0, 0, src.getWidth(), src.getHeight(), destWidth, destHeight);
    }

    /**
     * return the result of Bitmap.
     *
     * @param src Bitmap to be scaled
     * @param dwidth width to place Bitmap
     * @param dheight height to place Bitmap
     * @param sx width offset of displayed Bitmap
     * @param sy height offset of displayed Bitmap
     * @param swidth width of displayed Bitmap
     * @param sheight height of displayed Bitmap
     * @return scaled Bitmap
     */
    static public Bitmap scaleBitmapTo(Bitmap src, int sx, int sy,
                                       int swidth, int sheight,
                                       int dwidth, int dheight) {
        // Using the smaller ratio keeps the aspect ratio and fits the source region inside the
        // target box: a 400x200 region into 100x100 gives min(0.25, 0.5) = 0.25, so the result is
        // about 100x50.
        float proportion = Math.min(((float) dwidth) / swidth,
                ((float) dheight) / sheight);
        Matrix matrix = new Matrix();
        matrix.postScale(proportion, proportion);
        // The matrix is applied while cutting the (sx, sy, swidth, sheight) region out of src; the
        // false argument turns off bitmap filtering during the scale.
        return Bitmap.createBitmap(src, sx, sy, swidth, sheight, matrix, false);
    }

    /**
     * CookieSyncManager.getInstance throws IllegalStateException unless
     * CookieSyncManager.createInstance has already run in this process, as clearCookiesIfNoSession
     * does, so callers rely on that setup.
     */
    private static void setSessionCookie(String domain, String cookieStr) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(domain, cookieStr);
        // sync asks the sync manager to push the cookie change to persistent storage rather than
        // leaving it only in memory.
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Reads a field by name through reflection, even if it is private.
     */
    static public Object getPrivateField(Object obj_from, String fieldName) throws IllegalAccessException, NoSuchFieldException {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        final Field field = obj_from.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(obj_from);
    }

    private static boolean isAssetDirectory(AssetManager mgr, String path) throws IOException {
        try {
            // A path with listed children is a directory. With no children, a path that opens as a
            // stream counts as a file, so the result is false.
            return mgr.list(path).length > 0 ? true : !(mgr.open(path) != null);
        } catch (FileNotFoundException e) {
            // An empty listing whose open fails is treated as an empty directory, so copyAssetTree
            // creates it rather than copying a file.
            return true;
        }
    }

    /**
     * return true if intent action is NFC dispatch.
     *
     * @param intentAction if intent includes NFC information
     * @return true if NFC dispatch
     */
    static public boolean isNfcAction(String intentAction) {
        // Both branches test the same two NFC actions, so the result does not depend on
        // hasCustomApiKey. A null intentAction throws NullPointerException.
        if (AppCommon.getInstance().hasCustomApiKey()) {
            if (intentAction.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)
                    || intentAction.equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
                return true;
            }
        }else{
            if (intentAction.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)
                    || intentAction.equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
                return true;
            }
        }
        return false;
    }

    /**
     * return true if the given service is running.
     *
     * @param context context
     * @param name component name of the service
     * @return true if running
     */
    static public boolean isServiceRunning(Context context, ComponentName name) {
        String packageName = name.getPackageName();
        String className = name.getClassName();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service entry the system will report; from
        // Android 8.0 the system reports only the caller's own services.
        List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (runningServices != null) {
            for (ActivityManager.RunningServiceInfo info : runningServices) {
                String runningPackageName = info.service.getPackageName();
                String runningClassName = info.service.getClassName();
                // A match needs both the package name and the class name to be equal to the
                // ComponentName's.
                if (packageName.equals(runningPackageName) && className.equals(runningClassName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * always returns false.
     *
     * @return false
     */
    static public boolean isEnabled() {
        return false;
    }

    /**
     * Each length is the number of characters in the matching custom-scheme prefix, trailing dot
     * included. For example, "com.torrira.kokosil.login1." is 27 characters, and substring(27)
     * leaves the URL nested after it. If a prefix string in classifyUrl changes, its length here
     * must change with it.
     */
    private static final int loginPrefixLength = 27;
    /**
     * Fits "com.torrira.kokosil.flogin1." and its 2 and 3 forms, one character longer than the
     * login prefixes.
     */
    private static final int fLoginPrefixLength = 28;
    private static final int wificonPrefixLength = 28;
    /**
     * Covers "com.torrira.kokosil.ar.", the shortest prefix; the Evvivo and its zip cases in
     * openUrl strip it.
     */
    private static final int arPrefixLength = 23;
    private static final int extWebPrefixLength = 27;
    private static final int browserPrefixLength = 28;

    /**
     * return url type
     *
     * @param url url requested
     * @return url type
     */
    public static int getUrlType(String url) {
        Uri uri = Uri.parse(url);
        return classifyUrl(url,
                uri.getScheme(),
                uri.getAuthority(),
                uri.getPath());
    }

    /**
     * Returns 0 (URL_TYPE_NORM) when no rule matches. scheme must be non-null, since a URL without
     * a scheme throws NullPointerException at the first equals, and a kokosil-scheme URL also
     * needs a non-null authority.
     */
    private static int classifyUrl(String url,
                                   String scheme,
                                   String authority,
                                   String path) {

        int type = 0; // URL_TYPE_NORM

        // Schemes are compared case-sensitively, so "TEL:" falls through to the custom-scheme
        // branch and yields 0.
        if (scheme.equals("tel")) {
            type = 1; // URL_TYPE_TEL
        } else if (scheme.equals("mailto")) {
            type = 2; // URL_TYPE_MAILTO
        } else if (scheme.equals("kokosil")) {

            // Only the exact authority com.torrira.apps.kokosil is routed; any other authority
            // under the kokosil scheme stays 0. Each path regex must match the whole path, e.g.
            // "/slidemenu/Events" gives 4.
            if (authority.equals("com.torrira.apps.kokosil")) {
                if (path.matches("/magazine_view/show/.*")) {
                    type = 3; // URL_TYPE_HEADLINE_TO_MAGAZINE_VIEW
                } else if (path.matches("/slidemenu/.*")) {
                    type = 4; // URL_TYPE_HEADLINE_TO_MENU_ELEMENT
                } else if (path.matches("/post/review/.*")) {
                    type = 5; // URL_TYPE_POST_REVIEW
                } else if (path.matches("/post/spot_news/.*")) {
                    type = 6; // URL_TYPE_POST_SPOTNEWS
                }
            }

        } else if (scheme.equals("http") || scheme.equals("https")) {
            // Kokosil hosts get in-app routing, but a URL ending in ".pdf" goes to the else branch
            // and becomes 15, to be opened by the default browser.
            if (isKokosilHost(url, authority) && !url.endsWith(".pdf")) {
                if (path.endsWith("/qr")) {
                    type = 34; // URL_TYPE_QR_READER
                } else {
                    // Zip suffixes win over all page patterns, so "/tokyo/map.zip" gives 28 rather
                    // than a map type.
                    type = pickZipType(path, 28, 29, 0);

                    if (type == 0) {
                        if (path.matches("/.*/map")) {
                            if (url.contains("?")) {
                                type = 8; // URL_TYPE_SEARCH
                            } else {
                                type = 7; // URL_TYPE_MAP
                            }
                        } else if (path.matches("/.*/place/.*/reviews")) {
                            type = 10; // URL_TYPE_PLACE_REVIEWS
                        } else if (path.matches("/.*/place/.*/news")) {
                            type = 11; // URL_TYPE_PLACE_NEWS
                        } else if (path.matches("/.*/place/.*")) {
                            type = 9; // URL_TYPE_PLACE
                        } else if (path.matches("/.*/user/.*/reviews")) {
                            type = 12; // URL_TYPE_USER_REVIEWS
                        } else if (path.matches("/.*/review/entry/.*")) {
                            type = 13; // URL_TYPE_REVIEW_ENTRY
                        } else if (path.matches("/.*/spot_news/entry/.*")) {
                            type = 14; // URL_TYPE_SPOTNEWS_ENTRY
                        }
                    }

                }
            } else {
                type = pickZipType(path, 28, 29, 15);
            }

        } else {
            // The trailing dot in each prefix means the scheme must carry a nested scheme after
            // it, as in "com.torrira.kokosil.login2.https".
            if (scheme.startsWith("com.torrira.kokosil.login1.")) {
                type = 16; // URL_TYPE_LOGIN1
            } else if (scheme.startsWith("com.torrira.kokosil.login2.")) {
                type = 17; // URL_TYPE_LOGIN2
            } else if (scheme.startsWith("com.torrira.kokosil.login3.")) {
                type = 18; // URL_TYPE_LOGIN3
            } else if (scheme.startsWith("com.torrira.kokosil.flogin1.")) {
                type = 19; // URL_TYPE_FORCE_LOGIN1
            } else if (scheme.startsWith("com.torrira.kokosil.flogin2.")) {
                type = 20; // URL_TYPE_FORCE_LOGIN2
            } else if (scheme.startsWith("com.torrira.kokosil.flogin3.")) {
                type = 21; // URL_TYPE_FORCE_LOGIN3
            } else if (scheme.startsWith("com.torrira.kokosil.wificon.")) {
                type = 22; // URL_TYPE_WIFICON
            } else if (scheme.equals("com.torrira.kokosil.wificon-opaasio")) {
                type = 23; // URL_TYPE_WIFICON_OPAASIO
            } else if (scheme.startsWith("com.torrira.kokosil.ar.")) {
                // For custom schemes the path decides between the zip types (30, 31 or 32, 33) and
                // the plain Evvivo or extweb types.
                type = pickZipType(path, 30, 31, 24);
            } else if (scheme.startsWith("com.torrira.kokosil.extweb.")) {
                type = pickZipType(path, 32, 33, 25);
            } else if (scheme.startsWith("com.torrira.kokosil.browser.")) {
                type = 26; // URL_TYPE_INAPP_BROWSER
            } else if (scheme.equals("com.torrira.kokosil.site")) {
                type = 27; // URL_TYPE_SITE
            }
        }

        return type;
    }

    /**
     * ".html.zip" is tested first because any such path also ends with ".zip": "/a/b.html.zip"
     * gives zip2, "/a/b.zip" gives zip1, anything else gives otherType.
     */
    private static int pickZipType(String path, int zip1, int zip2, int otherType) {
        if (path.endsWith(".html.zip")) {
            return zip2;
        } else if (path.endsWith(".zip")) {
            return zip1;
        } else {
            return otherType;
        }
    }

    /**
     * Decides whether an http(s) URL stays in the app. The current site's denied URL patterns are
     * checked first and override its allowed host patterns; the fixed domains apply last. A null
     * authority is never a kokosil host.
     */
    public static boolean isKokosilHost(String url, String authority) {
        if (authority == null) return false;

        SiteInfo currentSite = SiteManager.getInstance().getCurrentSite();
        if (currentSite != null) {
            // Denied patterns are full-string regexes tested against the whole URL, including
            // scheme and query.
            List<String> denied = currentSite.getAppBrowserDeniedUrls();
            if (denied != null) {
                for (String pattern : denied) {
                    if (url.matches(pattern)) return false;
                }
            }

            // Allowed patterns are regexes tested against the authority only, which includes any
            // userinfo and port.
            List<String> allowed = currentSite.getAppBrowserAllowedHosts();
            if (allowed != null) {
                for (String pattern : allowed) {
                    if (authority.matches(pattern)) return true;
                }
            }
        }
        if (authorityMatches(authority, "kokosil.net") ||
                authorityMatches(authority, "kokosil.ubin.jp") ||
                authorityMatches(authority, "127.0.0.1:8080")
                ) {
            return true;
        }
        return false;
    }

    private static boolean authorityMatches(String authority, String domain) {
        return authority.equals(domain)
                || authority.endsWith("." + domain)
                || authority.endsWith("@" + domain);
    }

    // 下位ディレクトリが無ければ空の下位ディレクトリを作成してしまう。
    public static void copyAssetsToExternal(Context ctx, String dirName) {
        // The destination is <external files dir>/<dirName>, so the asset tree under dirName is
        // mirrored there.
        String destDirPath = ctx.getExternalFilesDir(null).getAbsolutePath();
        File dstDir = new File(destDirPath + "/" + dirName);

        AssetManager assetManager = ctx.getResources().getAssets();

        // A null elemName marks the top call, so elemDir stays dirName itself.
        copyAssetTree(assetManager, dirName, null, dstDir);
    }

    private static void copyAssetTree(AssetManager assetManager,
                                      String elemDir,
                                      String elemName,
                                      File dstDir) {
        // Builds the asset path of this entry from its parent path and its name, e.g. "web" +
        // "css" gives "web/css".
        if (elemName != null)
            elemDir = elemDir + "/" + elemName;

        try {
            // Files are streamed to dstDir as a file; directories become folders and are walked
            // entry by entry.
            if (!isAssetDirectory(assetManager, elemDir)) {
                // A: elemDir is normal file (no following subentries)
                InputStream srcStream = assetManager.open(elemDir);
                FileOutputStream os = new FileOutputStream(dstDir);

                byte[] buf = new byte[4096];
                int readSize;
                while ((readSize = srcStream.read(buf)) != -1) {
                    os.write(buf, 0, readSize);
                }

                os.close();
                srcStream.close();
            } else {
                // B: elemDir is assets directory
                if (!dstDir.exists())
                    dstDir.mkdirs();
                // Each child gets its own recursive call with its own try block, so a failed child
                // is logged and its siblings are still copied.
                for (String subDir : assetManager.list(elemDir)) {
                    copyAssetTree(assetManager,
                            elemDir,
                            subDir,
                            new File(dstDir, subDir));
                }
            }

        } catch (Exception e) {
            // Errors are printed and swallowed; nothing tells the caller that a copy was partial.
            e.printStackTrace();
        }
    }

    public static void exportDatabase(Context context, String databaseName){
        exportDatabaseAs(context, databaseName, databaseName);
    }

    public static void exportDatabaseAs(Context context, String databaseName, String fileName) {
        String srcPath = context.getDatabasePath(databaseName).getPath();
        // The copy is written to the root of external storage under fileName and replaces any file
        // of that name.
        String dstPath = Environment.getExternalStorageDirectory().getPath() + "/" + fileName;

        try {
            FileInputStream srcStream = new FileInputStream(srcPath);
            FileOutputStream dstStream = new FileOutputStream(dstPath);
            copyFileChannel(srcStream, dstStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void copyFileChannel(FileInputStream fromFile, FileOutputStream toFile) throws IOException {
        FileChannel fromChannel = fromFile.getChannel();
        FileChannel toChannel = toFile.getChannel();

        try {
            // Copies the whole channel from position 0 in a single transferTo call; the finally
            // block closes both streams and channels even when the transfer throws.
            fromChannel.transferTo(0, fromChannel.size(), toChannel);
        } finally {
            fromFile.close();
            fromChannel.close();

            toFile.close();
            toChannel.close();
        }
    }

    public static String randomAlphanumeric(int len) {
        // A pool of 62 characters: 10 digits and 26 lower- and 26 upper-case letters. A len of 0
        // or less returns "".
        final String letters = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

        Random random = new Random();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // nextInt(62) picks each character independently and with equal chance.
            int idx = random.nextInt(letters.length());
            char ch = letters.charAt(idx);
            text.append(ch);
        }
        return text.toString();
    }

    public static Bitmap centerCropBitmap(Bitmap srcBitmap, int size) {
        int w = srcBitmap.getWidth();
        int h = srcBitmap.getHeight();
        int swidth, sheight, sx, sy;

        // Takes the largest centred square: a 400x300 image gives sx = 50, sy = 0 and a 300x300
        // region, which scaleBitmapTo then scales by 100/300 when size is 100.
        if (w > h) {
            sx = (w - h) / 2;
            sy = 0;
            swidth = h;
            sheight = h;
        } else {
            sx = 0;
            sy = (h - w) / 2;
            swidth = w;
            sheight = w;
        }

        return scaleBitmapTo(srcBitmap, sx, sy, swidth, sheight, size, size);
    }

    public static void clearCookiesIfNoSession(Context context,
                                               SiteManager siteManager) {
        // If any site still has an access token, its session is in use and all cookies are kept.
        for (SiteInfo siteInfo : siteManager.getSites())
            if (siteInfo.getAccessToken() != null) return;

        // createInstance must run before CookieSyncManager.getInstance is used here or in
        // setSessionCookie; the cookies are cleared only when no site holds a token.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    public static void deleteRecursively(File file) {
        // 存在しなければ何もしない
        if (!file.exists()) return;

        // ファイルの場合
        if (file.isFile()) {
            file.delete();
            return;
        }

        // ディレクトリでもファイルでもない場合
        if (!file.isDirectory()) return;

        // ディレクトリ内を削除
        File[] children = file.listFiles();
        // Children are deleted before the directory itself, since File.delete fails on a non-empty
        // directory; the result of each delete is ignored.
        for (int i = 0; i < children.length; i++) {
            deleteRecursively(children[i]);
        }

        // ディレクトリ自体を削除
        file.delete();
    }

    public static void logoutUser(SiteInfo currentSite) {
        // Session fields are cleared only when a token exists, but the cookie below is reset on
        // every call.
        if (currentSite.getAccessToken() != null) {
            // セッション管理を外す
            currentSite.setAccessToken(null);
            currentSite.setNickName(null);
            currentSite.setMail(null);
            currentSite.setUcode(null);
            // Persists the cleared fields to the site row selected by the site label, so the
            // stored row matches the in-memory SiteInfo.
            ContentHelper.update(ProviderContract.SiteTable.forSite(currentSite.getSiteLabel()),
                    ProviderContract.SiteTable.toContentValues(currentSite));
        }

        // Cookie を有効期限切れにして強制的にクリアさせる
        setSessionCookie(currentSite.getBaseUri().getAuthority(),
                "kokosil2_webapp_session=");
    }

    /**
     * Returns the point reached by travelling distM metres from src along an initial bearing of
     * angleDeg degrees, measured clockwise from north, on a sphere.
     */
    public static Point destinationPoint(Point src, double distM, double angleDeg) {
        // 6378137 m is the equatorial radius of the WGS84 ellipsoid; the formula treats the earth
        // as a sphere of that radius.
        double R = 6378137; // r of the earth

        angleDeg = Math.toRadians(angleDeg);
        double lat1 = Math.toRadians(src.latitude);
        double lon1 = Math.toRadians(src.longitude);

        // Great-circle destination formula. From (0°, 0°) with distM = 111319.49 (one degree of
        // arc) and a bearing of 90°, lat2 = asin(0) = 0 and lon2 = atan2(sin d, cos d) = d, i.e.
        // 1° east.
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(distM / R) +
                Math.cos(lat1) * Math.sin(distM / R) * Math.cos(angleDeg));
        double lon2 = lon1 + Math.atan2(
                Math.sin(angleDeg) * Math.sin(distM / R) * Math.cos(lat1),
                Math.cos(distM / R) - Math.sin(lat1) * Math.sin(lat2)
        );

        // lon2 lies between -2π and 2π here, so adding 3π keeps the % operand positive; 190°
        // becomes (190 + 540) % 360 - 180 = -170°.
        lon2 = (lon2 + 3 * Math.PI) % (2 * Math.PI) - Math.PI; // normalize to -180...+180

        // Point takes longitude first and latitude second, matching the order used here.
        return new Point(Math.toDegrees(lon2), Math.toDegrees(lat2));
    }

    public static int dpToPx(Context ctx, float dp) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to nearest for non-negative values: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5.
        float px = dp * metrics.density + 0.5f;
        return (int) px;
    }

    public static Map<String, String> buildAuthHeaders(SiteInfo siteInfo) {
        final String accessToken = siteInfo.getAccessToken();
        // With no token the result is Collections.emptyMap(), which is immutable, so callers must
        // not add to it; with a token they get a new HashMap.
        if (accessToken == null) return Collections.emptyMap();

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        return headers;
    }

    /**
     * Returns true when it started an activity or a service or handled the URL with nothing to do,
     * and false when the type has no action here, the caller's activity does not fit, or no target
     * was found, leaving the URL to the caller.
     */
    public static boolean openUrl(final Activity activity, String url) {
        final Uri uri = Uri.parse(url);
        final String scheme = uri.getScheme();
        final String authority = uri.getAuthority();
        final String path = uri.getPath();
        // split("/") on a path with a leading slash gives an empty first element:
        // "/magazine_view/show/news" becomes ["", "magazine_view", "show", "news"], so parts[3] is
        // "news".
        final String[] parts = (path != null) ? path.split("/") : null;
        final int uri_type = classifyUrl(url, scheme, authority, path);
        String constantsKey = null;
        Object constantsValue = null;

        Intent intent = null;
        switch (uri_type) {
            case 27: // URL_TYPE_SITE
                intent = new Intent(activity, StartupActivity.class);
                intent.putExtra("DISPATCH_CLASS_NAME",
                        HeadlineActivity.class.toString());
                intent.putExtra("DISPATCH_SITE_LABEL", authority);
                break;
            case 26: { // URL_TYPE_INAPP_BROWSER
                intent = new Intent(activity, BrowserActivity.class);
                url = url.substring(browserPrefixLength); // 28 = com.torrira.kokosil.browser.
                intent.setData(Uri.parse(url));
                break;
            }
            case 25: // URL_TYPE_EXTWEB
                intent = new Intent(activity, ExtServiceActivity.class);
                url = url.substring(extWebPrefixLength);
                intent.setData(Uri.parse(url));
                break;

            case 24: // URL_TYPE_EVVIVO
                intent = new Intent(activity, EvvivoActivity.class);
                constantsKey = "ARCHITECT_WORLD_PATH";
                // Stored as a raw value and added as the ARCHITECT_WORLD_PATH String extra after
                // the switch, once the intent is known to be non-null.
                constantsValue = url.substring(arPrefixLength);
                break;

            case 1: // URL_TYPE_TEL
                intent = new Intent(Intent.ACTION_DIAL, uri);
                break;
            case 2: // URL_TYPE_MAILTO
                intent = new Intent(Intent.ACTION_SENDTO, uri);
                break;
            case 3: // URL_TYPE_HEADLINE_TO_MAGAZINE_VIEW
                intent = new Intent(activity, MagazineActivity.class);
                constantsKey = "CONTENT_KIND";
                constantsValue = parts[3];
                break;
            case 4: // URL_TYPE_HEADLINE_TO_MENU_ELEMENT
                SiteInfo currentSiteInfo = SiteManager.getInstance().getCurrentSite();
                intent = null;
                for (MenuItem menuItem : currentSiteInfo.getAreas()) {
                    // parts[2] is the first segment after "slidemenu", compared exactly with each
                    // area's title; with no match the intent stays null and openUrl returns false.
                    if (menuItem.getTitle().equals(parts[2])) {
                        intent = menuItem.createIntent(activity);
                        break;
                    }
                }
                break;
            case 5: // URL_TYPE_POST_REVIEW
                // Posting a review or spot news needs spot info from a SpotActivity; from any
                // other activity the URL is not handled.
                if (!(activity instanceof SpotActivity)) {
                    intent = null;
                } else {
                    intent = new Intent(activity, EditReviewActivity.class);
                    intent.putExtra("SPOT_INFO", ((SpotActivity) activity).getSpotInfo());
                    intent.putExtra("IS_SPOTNEWS", false);
                }
                break;
            case 6: // URL_TYPE_POST_SPOTNEWS
                if (!(activity instanceof SpotActivity)) {
                    intent = null;
                } else {
                    intent = new Intent(activity, EditReviewActivity.class);
                    intent.putExtra("SPOT_INFO", ((SpotActivity) activity).getSpotInfo());
                    intent.putExtra("IS_SPOTNEWS", true);
                }
                break;
            case 7: // URL_TYPE_MAP
                intent = new Intent(activity, SpotActivity.class);
                break;
            case 8: // URL_TYPE_SEARCH
                intent = new Intent(activity, SpotActivity.class);
                intent.setData(uri);
                break;
            case 9: // URL_TYPE_PLACE
                intent = new Intent(activity, SpotActivity.class);
                intent.setData(uri);
                break;
            case 10: // URL_TYPE_PLACE_REVIEWS
                intent = new Intent(activity, SpotRelationActivity.class);
                intent.putExtra("VIEW_KIND",
                        5);
                intent.putExtra("UCODE", parts[3]);
                break;
            case 11: // URL_TYPE_PLACE_NEWS
                intent = new Intent(activity, SpotRelationActivity.class);
                intent.putExtra("VIEW_KIND",
                        6);
                intent.putExtra("UCODE", parts[3]);
                break;
            case 12: // URL_TYPE_USER_REVIEWS
                intent = new Intent(activity, SpotRelationActivity.class);
                intent.putExtra("VIEW_KIND",
                        3);
                intent.putExtra("UCODE", parts[3]);
                break;
            case 13: // URL_TYPE_REVIEW_ENTRY
            case 14: // URL_TYPE_SPOTNEWS_ENTRY
                if (!(activity instanceof SpotActivity)) {
                    intent = null;
                } else {
                    intent = new Intent(activity, BrowserActivity.class);
                    intent.setData(uri);
                }
                break;
            case 15: // URL_TYPE_DEFAULT_BROWSER
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(uri);
                // The toast is shown before the intent starts, so the user sees it even while the
                // external browser opens.
                Toast.makeText(activity, activity.getString(R.string.launch_external), Toast.LENGTH_SHORT).show();
                break;
            case 19: // URL_TYPE_FORCE_LOGIN1
                intent = new Intent(activity, LoginActivity.class);
                intent.putExtra("AFTER_LOGIN_TYPE", 1);
                intent.putExtra("AFTER_LOGIN_LAUNCH_URL", url.substring(fLoginPrefixLength)); // 28 = com.torrira.kokosil.flogin1.
                intent.putExtra("CAUSE_SESSION_EXPIRED", true);
                break;
            case 20: // URL_TYPE_FORCE_LOGIN2
                intent = new Intent(activity, LoginActivity.class);
                intent.putExtra("AFTER_LOGIN_TYPE", 2);
                intent.putExtra("AFTER_LOGIN_LAUNCH_URL", url.substring(fLoginPrefixLength)); // 28 = com.torrira.kokosil.flogin2.
                intent.putExtra("CAUSE_SESSION_EXPIRED", true);
                break;
            // Unlike the other two forced-login types, no AFTER_LOGIN_LAUNCH_URL is added, because
            // there is no nested URL to reopen.
            case 21: // URL_TYPE_FORCE_LOGIN3
                intent = new Intent(activity, LoginActivity.class);
                intent.putExtra("AFTER_LOGIN_TYPE", 3);
                intent.putExtra("CAUSE_SESSION_EXPIRED", true);
                break;
            case 16: // URL_TYPE_LOGIN1
                currentSiteInfo = SiteManager.getInstance().getCurrentSite();
                // Login types check the current site's token: without one the user goes to
                // LoginActivity with the nested URL to open afterwards; with one the nested URL is
                // opened at once.
                if (currentSiteInfo.getAccessToken() == null) {
                    intent = new Intent(activity, LoginActivity.class);
                    intent.putExtra("AFTER_LOGIN_TYPE", 1);
                    intent.putExtra("AFTER_LOGIN_LAUNCH_URL", url.substring(loginPrefixLength)); // 27 = com.torrira.kokosil.login1.
                } else {
                    intent = new Intent(activity, BrowserActivity.class);
                    url = url.substring(loginPrefixLength); // 27 = com.torrira.kokosil.login1.
                    intent.setData(Uri.parse(url));
                }
                break;
            case 17: { // URL_TYPE_LOGIN2
                currentSiteInfo = SiteManager.getInstance().getCurrentSite();
                if (currentSiteInfo.getAccessToken() == null) {
                    intent = new Intent(activity, LoginActivity.class);
                    intent.putExtra("AFTER_LOGIN_TYPE", 2);
                    intent.putExtra("AFTER_LOGIN_LAUNCH_URL", url.substring(loginPrefixLength)); // 27 = com.torrira.kokosil.login2.
                } else {
                    intent = new Intent(activity, ExtServiceActivity.class);
                    url = url.substring(loginPrefixLength); // 27 = com.torrira.kokosil.login2.
                    intent.setData(Uri.parse(url));
                }
                break;
            }
            case 18: { // URL_TYPE_LOGIN3
                currentSiteInfo = SiteManager.getInstance().getCurrentSite();
                if (currentSiteInfo.getAccessToken() == null) {
                    intent = new Intent(activity, LoginActivity.class);
                    intent.putExtra("AFTER_LOGIN_TYPE", 3);
                } else {
                    // Already logged in, login3 has nothing to open and counts as handled.
                    return true;
                }
                break;
            }
            case 22: { // URL_TYPE_WIFICON
                intent = new Intent(activity, WifiConnectionActivity.class);
                SiteManager siteManager = SiteManager.getInstance();
                if (siteManager.isOfflineMode(activity)) {
                    url = buildLocalDownloadUrl("/json/wificon_config.json");
                } else {
                    url = url.substring(wificonPrefixLength);
                }
                intent.setData(Uri.parse(url));
                break;
            }
            case 23: // URL_TYPE_WIFICON_OPAASIO
                // The authority selects the action: "on" starts and "off" stops
                // WifiConnOpaasioService, both returning at once; "setup" opens its activity; any
                // other value leaves intent null and returns false.
                if (authority.equals("on")) {
                    Intent serviceIntent = new Intent(activity, WifiConnOpaasioService.class);
                    // From Android 8.0 a service started from the background must be started as a
                    // foreground service, hence the version check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(serviceIntent);
                    } else {
                        activity.startService(serviceIntent);
                    }
                    return true;
                } else if (authority.equals("off")) {
                    activity.stopService(new Intent(activity, WifiConnOpaasioService.class));
                    return true;
                } else if (authority.equals("setup")) {
                    intent = new Intent(activity, WifiConnOpaasioActivity.class);
                }
                break;
            case 34: { // URL_TYPE_QR_READER
                intent = new Intent(activity, QrReaderActivity.class);
                break;
            }
            case 28: // URL_TYPE_ZIP1_NORM
            case 29: // URL_TYPE_ZIP2_NORM
                intent = new Intent(activity, ZipDownloadActivity.class);
                intent.putExtra("ZIP_TYPE", uri_type);
                // Plain zip types pass the whole URL. The Evvivo and extweb zip types below pass
                // the URL with their scheme prefix removed.
                intent.putExtra("ZIP_URL", url);
                break;
            case 30: // URL_TYPE_ZIP1_EVVIVO
            case 31: // URL_TYPE_ZIP2_EVVIVO
                intent = new Intent(activity, ZipDownloadActivity.class);
                intent.putExtra("ZIP_TYPE", uri_type);
                String trimmedUrl = url.substring(arPrefixLength);
                intent.putExtra("ZIP_URL", trimmedUrl);
                break;
            case 32: // URL_TYPE_ZIP1_EXTWEB
            case 33: // URL_TYPE_ZIP2_EXTWEB
                intent = new Intent(activity, ZipDownloadActivity.class);
                intent.putExtra("ZIP_TYPE", uri_type);
                trimmedUrl = url.substring(extWebPrefixLength);
                intent.putExtra("ZIP_URL", trimmedUrl);
                break;
        }

        // Also covers type 0 and any type with no case above.
        if (intent == null) return false;

        // Only the magazine and Evvivo cases set constantsKey. The value is always sent as a
        // String extra.
        if (constantsKey != null)
            intent.putExtra(constantsKey, constantsValue.toString());

        activity.startActivity(intent);

        // startActivity runs synchronously here; an ActivityNotFoundException, e.g. for tel: on a
        // device without a dialer, is not caught.
        return true;
    }

    /**
     * find file at root folder and under its directories
     *
     * @param root     path to start search
     * @param filename filename contained. no path
     * @return file found. null if no file found
     */
    static public String findFileUnder(String root, String filename) {
        // Breadth-first search: dirList is both the queue and the record of visited directories,
        // and grows while the outer loop reads it.
        List<String> dirList = new ArrayList<>();
        dirList.add(root);

        // The size is read on each pass, so directories added during the inner loop are still
        // visited.
        for (int i = 0; dirList.size() > i; i++) {
            File now = new File(dirList.get(i));
            String[] children = now.list();
            for (int j = 0; children.length > j; j++) {
                String name = now.getPath() + "/" + children[j];
                File f = new File(name);
                if (f.isDirectory()) {
                    dirList.add(name);
                } else {
                    // Only non-directory entries are compared, so a directory with the wanted name
                    // is never returned; the first match in breadth-first order wins.
                    if (f.getName().equals(filename))
                        return name;
                }
            }
        }
        return null;
    }

    private static final Pattern URL_PATTERN = Pattern.compile("(http://|https://){1}[\\w\\.\\-/:\\#\\?\\=\\&\\;\\%\\~\\+]+", Pattern.CASE_INSENSITIVE);

    /**
     * return url if text includes url. null if not.
     *
     * @param text text to be checked
     * @return url included
     */
    static public String extractUrl(String text) {
        Matcher matcher = URL_PATTERN.matcher(text);
        if (matcher.find()) {
            return matcher.group();
        } else {
            return null;
        }
    }

    /**
     * return URL for top directory where contents are extracted from downloaded zip
     *
     * @return URL for contents
     */
    static public String getDownloadRootUrl() {
        return buildDownloadUrl(null, null);
    }

    static public String buildDownloadUrl(Activity activity, String localRef) {
        StringBuilder result = (activity != null) ?
                new StringBuilder(activity.getExternalFilesDir(null).getAbsolutePath()) :
                new StringBuilder("http://127.0.0.1:8080");

        result.append("/download/");
        SiteInfo siteInfo = SiteManager.getInstance().getCurrentSite();
        String origin = siteInfo.getHeadlineWebUrl();
        // The folder name is the decimal String.hashCode of the headline web URL plus ".zip" and
        // may be negative, e.g. "-1234567". A current site must exist, or this throws
        // NullPointerException.
        result.append(new StringBuilder(origin).append(".zip").toString().hashCode());

        // No separator is added, so localRef should start with "/", as "/json/wificon_config.json"
        // does in openUrl.
        if (localRef != null)
            result.append(localRef);
        return result.toString();
    }

    static public String buildLocalDownloadUrl(String localRef) {
        return buildDownloadUrl(null, localRef);
    }

    /**
     * Maps an Article to "content" and a Place to "spot"; Article is tested first.
     */
    static public String getEntityKind(ContentItem contentItem) {
        if (contentItem instanceof Article)
            return "content";
        if (contentItem instanceof Place)
            return "spot";

        // Any other type, or null, since instanceof is false for null, throws an unchecked
        // exception with no message.
        throw new RuntimeException();
    }

    /**
     * Both screen helpers return the physical pixel size from the resources' display metrics,
     * which follows the current orientation.
     */
    static public int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    static public int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }
}
