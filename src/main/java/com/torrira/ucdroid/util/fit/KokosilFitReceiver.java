package com.torrira.ucdroid.util.fit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class KokosilFitReceiver extends BroadcastReceiver {
    public KokosilFitReceiver() {
    }

    /**
     * Boot maps to dispatch code 1, which flushes steps and locations. POST_STEPS maps to 3 and
     * POST_LOCATION to 6. Any other action is ignored.
     */
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int action1;
        if(action.equals("android.intent.action.BOOT_COMPLETED")) {
            action1 = 1;
        } else if(action.equals("com.torrira.ucdroid.ucapp.action.POST_STEPS")) {
            action1 = 3;
        } else {
            if(!action.equals("com.torrira.ucdroid.ucapp.action.POST_LOCATION")) {
                return;
            }

            action1 = 6;
        }

        KokosilFitService.dispatch(context, action1);
    }
}
