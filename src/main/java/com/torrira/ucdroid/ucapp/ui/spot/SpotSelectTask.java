package com.torrira.ucdroid.ucapp.ui.spot;

import java.util.TimerTask;

/**
 * Runs on the Timer's own thread, so the UI work is posted to the fragment's handler.
 */
class SpotSelectTask extends TimerTask {
    final SpotMapFragment fragment;
    final int position;

    SpotSelectTask(SpotMapFragment fragment_, int position_) {
        fragment = fragment_;
        position = position_;
    }

    // Hands the marker focus over to the fragment's handler thread.
    @Override
    public void run() {
        fragment.handler.post(new SpotSelectRunnable(this));
    }
}
