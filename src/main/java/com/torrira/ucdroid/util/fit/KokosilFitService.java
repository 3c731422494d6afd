/*
 * Routes numeric action codes to step and location reporters through static methods that run on
 * the caller's thread; the Service lifecycle methods do no work. dispatchWithData builds a new
 * StepsReporter and LocationReporter on each call. Codes 2 and 5 enqueue content, 3 and 6 send
 * what is pending, 4 and 7 cancel, and 1 sends both. Unknown codes do nothing.
 */
package com.torrira.ucdroid.util.fit;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class KokosilFitService extends Service {
    public KokosilFitService() {
    }

    public static final void dispatch(Context ctx, int action) {
        // Passes null content, which only the enqueue codes 2 and 5 read.
        dispatchWithData(ctx, action, null);
    }

    public static final void dispatchWithData(Context ctx, int action, String content) {
        StepsReporter stepsReporter = new StepsReporter(ctx);
        LocationReporter locationReporter = new LocationReporter(ctx);

        switch(action) {
            // There is no break here, so code 1 falls through to 6: it sends pending steps and
            // then pending locations.
            case 1:
                stepsReporter.sendPending();
            case 6:
                locationReporter.sendPending();
                break;
            case 2:
                stepsReporter.enqueue(content);
                break;
            case 3:
                stepsReporter.sendPending();
                break;
            case 4:
                stepsReporter.cancelPending();
                break;
            case 5:
                locationReporter.enqueue(content);
                break;
            case 7:
                locationReporter.cancelPending();
        }

    }

    public IBinder onBind(Intent intent) {
        // Returning null refuses any client that tries to bind.
        return null;
    }

    public void onCreate() {
    }

    /**
     * The work is done in dispatch, not by the running service.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    public void onDestroy() {
    }
}
