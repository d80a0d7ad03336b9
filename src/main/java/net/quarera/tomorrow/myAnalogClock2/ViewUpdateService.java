/*
 * A started service that redraws one widget. It reads the widget index from the extra named by
 * ms_szIntentExtraName, defaulting to 0, and passes it to DrawAnalogClock.updateView.
 */
package net.quarera.tomorrow.myAnalogClock2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public final class ViewUpdateService extends Service {

    protected static String ms_szIntentExtraName = "IntentExtra_WidgetSize";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context cntxt = getApplicationContext();
        // A sticky service restarted by the system can receive a null intent; nothing is then
        // redrawn.
        if (intent == null) {
            return START_STICKY;
        }

        int wgtId = intent.getIntExtra(ms_szIntentExtraName, 0);
        DrawAnalogClock.updateView(cntxt, wgtId);
        return START_STICKY;
    }

}
