/*
 * Reads and writes three boolean ringtone settings (startup, sound and vibrator) in the app's
 * default SharedPreferences, with one getter and one setter per key. Every getter returns true
 * when its key has never been stored. Every setter writes with commit(), so a getter called right
 * afterwards sees the new value. All methods are static synchronized on the class and throw
 * IllegalArgumentException for a null Context before touching preferences.
 */
package com.torrira.ucdroid.ucapp.ui.modal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Convenience helpers for reading and storing ringtone-related preferences.
 */
public class RingtonePreferences {
    public static synchronized boolean isRingtoneStartupEnabled(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key yields true, so startup counts as enabled until
        // setRingtoneStartupEnabled(context, false) has been stored.
        return pref.getBoolean("key_ringtone_startup", true);
    }

    public static synchronized void setRingtoneStartupEnabled(final Context context, final boolean enabled) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor ed = pref.edit();
        ed.putBoolean("key_ringtone_startup", enabled);
        // commit() writes to storage before returning, on the calling thread; its boolean result
        // is not checked.
        ed.commit();
    }


    public static synchronized boolean isRingtoneSoundEnabled(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("key_ringtone_sound", true);
    }

    public static synchronized void setRingtoneSoundEnabled(final Context context, final boolean enabled) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor ed = pref.edit();
        ed.putBoolean("key_ringtone_sound", enabled);
        ed.commit();
    }

    public static synchronized boolean isRingtoneVibratorEnabled(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The key must match the one written in setRingtoneVibratorEnabled exactly, spelling
        // included, or a stored value is never read back.
        return pref.getBoolean("key_ringtone_viberator", true);
    }

    public static synchronized void setRingtoneVibratorEnabled(final Context context, final boolean enabled) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor ed = pref.edit();
        ed.putBoolean("key_ringtone_viberator", enabled);
        ed.commit();
    }

}
