/*
 * Fires on the Timer thread after the selection delay and hands its fragment and position through
 * the fragment's handler.
 */
package com.torrira.ucdroid.ucapp.ui.magazine;

import java.util.TimerTask;

class SelectTask extends TimerTask {
    final MagazineMapFragment fragment;
    final int position;
    SelectTask(MagazineMapFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }
    public void run(
    ) {
        fragment.handler.post(new SelectRunnable(this));
    }
}
