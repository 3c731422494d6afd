/*
 * Runs on the fragment's handler and focuses the task's gallery position, but only while the
 * gallery has items.
 */
package com.torrira.ucdroid.ucapp.ui.spot;

class SpotSelectRunnable implements Runnable {
    final SpotSelectTask task;

    SpotSelectRunnable(SpotSelectTask task_) {
        task = task_;
    }

    public void run() {
        if (task.fragment.gallery.getCount() > 0) {
            task.fragment.focusMarker(task.position);
        }
    }
}
