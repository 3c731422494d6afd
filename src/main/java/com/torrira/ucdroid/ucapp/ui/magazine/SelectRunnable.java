/*
 * Runs on the handler's thread and pins the task's stored position on its fragment.
 */
package com.torrira.ucdroid.ucapp.ui.magazine;

class SelectRunnable implements Runnable {
    final SelectTask task;
    SelectRunnable(SelectTask task) {
        this.task = task;
    }
    public void run(
    ) {
        task.fragment.addMarkerAt(task.position);
    }
}
