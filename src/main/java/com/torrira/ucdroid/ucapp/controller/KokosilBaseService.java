/*
 * Runs in the background: it starts the site manager, location tracker, notification dispatcher
 * and scan manager when created, and stops them in reverse order when destroyed. While it runs, it
 * serves the app's external files directory over a local HTTP server. It also listens for a
 * shutdown broadcast and, from Android N on, for connectivity changes. Losing the network while
 * not in offline mode broadcasts a request for offline mode, and the shutdown broadcast stops the
 * service and then its process.
 */
package com.torrira.ucdroid.ucapp.controller;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;

import com.torrira.ucdroid.R;
import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.util.fit.KokosilFitService;
import com.torrira.ucdroid.util.widget.ScanManager;

import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.SimpleWebServer;

public class KokosilBaseService extends Service {

    private static final SiteManager siteManager = SiteManager.getInstance();
    private static final LocationTracker locationTracker = LocationTracker.getInstance();
    private static final NotificationDispatcher notificationDispatcher = NotificationDispatcher.getInstance();
    private static final ScanManager scanManager = ScanManager.getInstance();


    private NanoHTTPD httpServer;
    private boolean shutdownRequested = false;

    /**
     * Checks through UrlUtils whether a service with this class's name in this package is running.
     */
    public static boolean isServiceEnabled(Context context) {
        ComponentName serviceName = new ComponentName(context.getPackageName(), KokosilBaseService.class.getName());
        return UrlUtils.isServiceRunning(context, serviceName);
    }

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // The flag is set before stopSelf so that onDestroy kills the process instead of
            // broadcasting the shutdown action again.
            if (action.equals("com.torrira.ucdroid.ucapp.action.KOKOSIL_SHUTDOWN")) {
                shutdownRequested = true;
                stopSelf();
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (siteManager == null) {
                    return;
                }
                boolean isConnected = isNetworkConnected(context);
                // The offline-mode request is sent only when no active network is connected and
                // the site manager is not already in offline mode.
                if (!isConnected && !siteManager.isOfflineMode(context)) {
                    Intent requestIntent = new Intent("com.torrira.ucdroid.ucapp.action.KOKOSIL_OFFLINE_MODE_REQUEST");
                    context.sendBroadcast(requestIntent);
                }
            }
        }

    };

    /**
     * No active network at all counts as disconnected.
     */
    private boolean isNetworkConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
        if (activeNetInfo != null) {
            return activeNetInfo.isConnected();
        } else {
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        siteManager.start(this);
        // Registration is requested only while no registration id is stored, so later starts skip
        // it.
        if (siteManager.getGcmRegId(this) == null) {
            // The push service answers with REGISTRATION, which GcmBroadcastReceiver saves.
            Intent register = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gms");
            register.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
            register.putExtra("sender", getString(R.string.gcm_sender_id));
            startService(register);
        }
        locationTracker.start(this);
        notificationDispatcher.init(this);
        // The scan manager receives the dispatcher, so the dispatcher must be initialised first.
        scanManager.start(this, notificationDispatcher);

        IntentFilter filter = new IntentFilter("com.torrira.ucdroid.ucapp.action.KOKOSIL_SHUTDOWN");
        registerAppReceiver(filter);
        // Both actions reach the same receiver, and connectivity changes are only subscribed to
        // from Android N onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerAppReceiver(filter);
        }

        try {
            // Serves the external files directory on port 8080; if starting fails, the error is
            // only printed and the service keeps running.
            httpServer = new SimpleWebServer(null, 8080, getExternalFilesDir(null), false);
            httpServer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        UrlUtils.copyAssetsToExternal(this, "offline_template");

        KokosilFitService.dispatch(this, 1);
    }

    private void registerAppReceiver(IntentFilter filter) {
        // From Android 13 on, the receiver is registered as not exported, so only broadcasts from
        // this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(connectivityReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(connectivityReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // One unregister call covers both filter registrations, because they share the same
        // receiver.
        unregisterReceiver(connectivityReceiver);
        if (httpServer != null) {
            httpServer.stop();
        }

        scanManager.stop();
        notificationDispatcher.release();
        locationTracker.stop();
        siteManager.stop();

        // A requested shutdown ends the process; otherwise the shutdown is announced to the receivers
        if (shutdownRequested) {
            Process.killProcess(Process.myPid());
        } else {
            Intent sendIntent = new Intent("com.torrira.ucdroid.ucapp.action.KOKOSIL_SHUTDOWN");
            sendBroadcast(sendIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // it is started again.
        return START_NOT_STICKY;
    }

}
