/*
 * Keeps a WifiConnectionManager loop running inside a sticky foreground service, and provides
 * static helpers that the settings screen and the manager share. onCreate builds the manager. Each
 * onStartCommand starts its loop and posts an ongoing notification that opens the settings
 * activity, and onDestroy asks the loop to stop. The helpers report the network type as 0, 1 or 2,
 * check whether this service appears in the running service list, and read or write three default
 * shared preference values, each with a default.
 */
package com.torrira.ucdroid.ucapp.opaasio;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.torrira.ucdroid.R;

import java.util.List;

public class WifiConnOpaasioService extends Service {

    /**
     * Created once per service instance in onCreate, then used by onStartCommand and onDestroy.
     */
    private WifiConnectionManager connection;

    /**
     * Returns 2 for a connected Wi-Fi network, 1 for any other connected network, and 0 when
     * nothing is connected. Callers switch on these numbers.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager conn_mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conn_mgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
        }
        return 0;
    }

    /**
     * Matches both the package and the class name against ActivityManager's list of running
     * services. On newer Android that list contains only the caller's own services, which covers
     * this check.
     */
    public static boolean isServiceRunning(Context context) {
        ComponentName serviceName = new ComponentName(context.getPackageName(), WifiConnOpaasioService.class.getName());
        String target_pkg = serviceName.getPackageName();
        String target_cls = serviceName.getClassName();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo runningService : services) {
                String cls = runningService.service.getClassName();
                String pkg = runningService.service.getPackageName();
                if (target_pkg.equals(pkg) && target_cls.equals(cls)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isOtherOpaasioConnEnabled(Context context) {
        // Defaults to true when the preference was never written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_key_other_opaas_io_conn", true);
    }

    /**
     * Defaults to 100 when unset. findConnectableNetwork compares it with the bandwidth per client
     * it computes.
     */
    public static int getWifiBandwidth(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("preference_key_wifi_conn_bandwidth_mbps", 100);
    }

    /**
     * Defaults to 60 when unset. It is used as seconds: the manager sleeps this value times 1000
     * ms between cycles.
     */
    public static int getWifiRedetectionPeriod(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("preference_key_wifi_conn_period_sec", 60);
    }

    public static void setOtherOpaasioConnEnabled(Context context, boolean enabled) {
        // commit writes synchronously, so the next getter call sees the new value.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("preference_key_other_opaas_io_conn", enabled);
        editor.commit();
    }

    public static void setWifiBandwidth(Context context, int bandwidth) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("preference_key_wifi_conn_bandwidth_mbps", bandwidth);
        editor.commit();
    }

    public static void setWifiRedetectionPeriod(Context context, int redetectionPeriod) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("preference_key_wifi_conn_period_sec", redetectionPeriod);
        editor.commit();
    }

    private void startForegroundNotification() {
        // The pending intent reopens the settings screen from the notification.
        // FLAG_UPDATE_CURRENT refreshes an existing pending intent with request code 0 instead of
        // adding another.
        Intent mIntent = new Intent(WifiConnOpaasioService.this, WifiConnOpaasioActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent mPendingIntent = PendingIntent.getActivity(WifiConnOpaasioService.this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = null;
        // Notification channels exist only from Android O. Creating a channel whose id already
        // exists does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "kokosil_channel";
            NotificationChannel channel = new NotificationChannel(channelId, "WiFi Conn Opaasio", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(this, channelId);
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        Notification notification = builder.setContentIntent(mPendingIntent).setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_notification_push).setTicker(null)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.wifi_automatic_connection_running))
                .setContentInfo(null)
                .setDefaults(Notification.DEFAULT_LIGHTS).setAutoCancel(false)
                .build();
        // Set after build so the notification cannot be cleared by the user and is treated as
        // ongoing.
        notification.flags = Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // Id 1 ties the notification to this service. It runs on every start command, which keeps
        // the startForegroundService requirement met.
        startForeground(1, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        connection = new WifiConnectionManager(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stop only clears the loop flag. The loop thread exits after its current cycle, including
        // that cycle's sleep.
        connection.stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // start ignores the call while the manager's running flag is set, and onStartCommand then
        // still shows the notification.
        connection.start();
        startForegroundNotification();
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, with a null intent.
        return START_STICKY;
    }

}
