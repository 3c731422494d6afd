/*
 * Two callbacks the activity forwards on resume and pause.
 */
package com.torrira.ucdroid.ucapp.ui.evvivo;

public interface LifecycleListener {

    public void onResume();
    public void onPause();
}
