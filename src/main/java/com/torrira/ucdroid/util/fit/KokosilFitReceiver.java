/*
 * Turns three broadcasts into KokosilFitService.dispatch codes: boot completion gives 1,
 * POST_STEPS gives 3 and POST_LOCATION gives 6. Any other action is ignored. The codes must match
 * the switch in dispatchWithData.
 */
package com.torrira.ucdroid.util.fit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class KokosilFitReceiver extends BroadcastReceiver {
    public KokosilFitReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int code;
        // Boot maps to 1, which sends both pending steps and pending locations.
        if(action.equals("android.intent.action.BOOT_COMPLETED")) {
            code = 1;
        } else if(action.equals("com.torrira.ucdroid.ucapp.action.POST_STEPS")) {
            code = 3;
        } else {
            if(!action.equals("com.torrira.ucdroid.ucapp.action.POST_LOCATION")) {
                return;
            }

            code = 6;
        }

        KokosilFitService.dispatch(context, code);
    }
}
