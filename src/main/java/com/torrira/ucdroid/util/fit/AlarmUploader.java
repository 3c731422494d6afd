/*
 * Keeps at most one pending string under each subclass's preference key and drives its delivery
 * with exact wake-up alarms. enqueue stores a value only when none is pending and sets an alarm
 * one second ahead, which fires the broadcast from createIntent. While a value is pending,
 * sendPending calls send and sets the next alarm getIntervalMillis later. Within this class only
 * cancelPending clears the value, and it also cancels the alarm. httpGet and httpPost return the
 * first response line, or null on any IOException.
 */
package com.torrira.ucdroid.util.fit;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public abstract class AlarmUploader {
    private Context context;
    /**
     * Default shared preferences; the pending value is stored under getPrefKey().
     */
    private SharedPreferences prefs;

    protected abstract String getPrefKey();

    protected abstract long getIntervalMillis();

    protected abstract Intent createIntent(Context ctx);

    protected abstract void send(Context ctx);

    public AlarmUploader(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Request code 0 and an equal intent from createIntent return a matching PendingIntent, so the
     * one cancelled with clearAlarm true matches the one the alarm was set with.
     */
    private PendingIntent getPendingIntent(boolean clearAlarm) {
        PendingIntent pi = PendingIntent.getBroadcast(this.context, 0, this.createIntent(this.context), 0);

        if(clearAlarm) {
            pi.cancel();
        }

        return pi;
    }

    private void storeValue(String value) {
        SharedPreferences.Editor editor = this.prefs.edit();

        editor.putString(this.getPrefKey(), value);
        // commit writes synchronously, so the value is saved before an alarm is set. Storing null
        // removes the key, which makes hasPending false.
        editor.commit();
    }

    /**
     * time is absolute wall-clock milliseconds. Setting an alarm with an equal PendingIntent
     * replaces the earlier one, so rescheduling never stacks alarms.
     */
    private void scheduleAlarm(long time) {
        PendingIntent pi = this.getPendingIntent(false);
        AlarmManager am = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // RTC_WAKEUP uses wall-clock time. Before API 19, set is already
            // exact. From API 23, setExactAndAllowWhileIdle lets the alarm fire in Doze.
            am.set(AlarmManager.RTC_WAKEUP, time, pi);
        } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            am.setExact(AlarmManager.RTC_WAKEUP, time, pi);
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi);
        }

    }

    /**
     * Returns only the first line of the body, or null for an empty body. It also returns null for
     * any IOException, which includes a malformed URL and, with HttpURLConnection, an error status
     * when the body is read.
     */
    public String httpGet(String url) {
        HttpURLConnection conn = null;
        BufferedReader bis = null;

        String failed;
        try {
            conn = (HttpURLConnection)(new URL(url)).openConnection();
            conn.connect();
            bis = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

            String line;
            try {
                line = bis.readLine();
            } finally {
                // The reader is closed here and again in the outer finally; a second close of a
                // BufferedReader does nothing.
                bis.close();
            }

            return line;
        } catch(IOException e) {
            failed = null;
        } finally {
            try {
                if(bis != null) {
                    bis.close();
                }

                if(conn != null) {
                    conn.disconnect();
                }
            } catch(IOException ignored) {
            }

        }

        return failed;
    }

    /**
     * Posts body as JSON without following redirects, and returns the first response line or null
     * in the same way as httpGet.
     */
    public String httpPost(String url, String body) {
        HttpURLConnection conn = null;
        BufferedReader bis = null;
        PrintStream ps = null;

        String failed;
        try {
            conn = (HttpURLConnection)(new URL(url)).openConnection();
            conn.setRequestMethod("POST");
            conn.setInstanceFollowRedirects(false);
            // Locale.toString gives forms such as en_US, with an underscore.
            conn.setRequestProperty("Accept-Language", Locale.getDefault().toString());
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            ps = new PrintStream(conn.getOutputStream());
            ps.print(body);
            // Getting the input stream sends the request and waits for the reply, so the body must
            // be fully written before this line.
            bis = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

            String line;
            try {
                line = bis.readLine();
            } finally {
                bis.close();
                ps.close();
            }

            return line;
        } catch(IOException e) {
            failed = null;
        } finally {
            try {
                if(bis != null) {
                    bis.close();
                }

                if(ps != null) {
                    ps.close();
                }

                if(conn != null) {
                    conn.disconnect();
                }
            } catch(IOException ignored) {
            }

        }

        return failed;
    }

    /**
     * Does nothing when no value is pending, so an alarm that fires after cancelPending ends the
     * chain. Otherwise send runs first and the next attempt is set getIntervalMillis from now.
     */
    public void sendPending() {
        if(this.hasPending()) {
            this.send(this.context);
            this.scheduleAlarm(System.currentTimeMillis() + this.getIntervalMillis());
        }

    }

    public boolean hasPending() {
        return this.getPending() != null;
    }

    public String getPending() {
        return this.prefs.getString(this.getPrefKey(), null);
    }

    /**
     * A value given while another is pending is dropped, and the first one stays until cancelled.
     */
    public void enqueue(String value) {
        if(!this.hasPending()) {
            this.storeValue(value);
            this.scheduleAlarm(System.currentTimeMillis() + 1000L);
        }

    }

    /**
     * The stored value is cleared before the alarm is cancelled, so an alarm that still fires
     * finds nothing to send. getPendingIntent(true) cancels the PendingIntent itself as well as
     * the alarm.
     */
    public void cancelPending() {
        if(this.hasPending()) {
            this.storeValue(null);
            AlarmManager am = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi = this.getPendingIntent(true);

            am.cancel(pi);
        }

    }
}
