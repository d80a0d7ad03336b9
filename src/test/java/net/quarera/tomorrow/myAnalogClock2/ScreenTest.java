/*
 * Tests how the drawing loop and ClockSystemChecker react to screen-off and screen-on broadcasts.
 * assertLoopInterval runs the loop's next task on the main looper. It then measures when the
 * following task is due and checks that the delay lines up with a wall-clock multiple of the
 * expected interval. The tests cover the normal second-by-second loop, the slow loop while the
 * screen is off, the minute loop without a second hand, and the per-size checker's receiver.
 */
package net.quarera.tomorrow.myAnalogClock2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;

/** Job 8 and job 17: screen off and on, through the providers' receivers and ClockSystemChecker. */
public class ScreenTest extends AppTestBase {

    /** Runs the loop's next tick: the tick it posts is due 20 ms past the next wall-clock multiple of the interval. */
    private void assertLoopInterval(long interval) {
        shadowOf(Looper.getMainLooper()).runToNextTask();
        long delay = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        // off is how far the due time, less 20 ms, lies from a multiple of the interval. At
        // interval 1000, with now ending in 400 ms and a delay of 620, it gives 1000 mod 1000 = 0,
        // which passes. Either side within 100 ms is accepted.
        long off = Math.floorMod(System.currentTimeMillis() + delay - 20, interval);
        assertTrue("next tick in " + delay + " ms for " + interval,
                delay > 0 && delay <= interval + 20 && Math.min(off, interval - off) < 100);
    }

    @Test
    public void screenOffStopsDrawingAndScreenOnRedrawsAtOnce() {
        int id = addWidget(0);
        // Six seconds of idling lets the loop start after the widget is added.
        idle(6000);
        assertLoopInterval(1000);

        broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(MainWidgetProvider.checkScreenIsOff());
        assertLoopInterval(13 * 60000);
        Bitmap dark = shown(id);
        // assertSame requires the very same bitmap object, so no redraw happens during a full
        // minute with the screen off.
        idle(60000);
        assertSame(dark, shown(id));

        broadcast(Intent.ACTION_SCREEN_ON);
        assertNotSame(dark, shown(id));
        assertLoopInterval(1000);
        // Screen-on also re-arms the check alarm 5 to 6 seconds out.
        long check = checkDelay(0);
        assertTrue("check in " + check + " ms", check > 5000 && check <= 6000);
    }

    @Test
    public void loopRunsEveryMinuteWithoutTheSecondHand() {
        String key = app.getString(MyPreferences.ms_anKey_UseSecond[2]);
        try {
            // With the large size's second hand off, the loop ticks once a minute.
            prefs.edit().putBoolean(key, false).commit();
            addWidget(2);
            idle(6000);
            assertLoopInterval(60000);
        } finally {
            // The settings stay in static fields after the test, so the second hand is put back on.
            prefs.edit().putBoolean(key, true).commit();
            MyPreferences.readSettings(app, 2);
        }
    }

    @Test
    public void clockSystemCheckerFollowsTheScreenOfItsSize() {
        // The first start leaves the screen-off flag unset, and only after the interval is stored
        // as 1000 ms does a new start bring the checker alive.
        ClockSystemChecker.__startClockSystemChecker(app, 2);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertFalse("not registered above 1000 ms", MainWidgetProvider_Large.ms_bScreenOff);

        MyPreferences.setIntervalMillisec(app, 1000, 2);
        ClockSystemChecker.__startClockSystemChecker(app, 2);
        assertTrue(ClockSystemChecker.__getSleepCheckerIsAlive(2));
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(MainWidgetProvider_Large.ms_bScreenOff);
        // Only the large size's flag is set, and the normal size is untouched.
        assertFalse(MainWidgetProvider.ms_bScreenOff);
        // While the screen is off, the large size has no check alarm, and screen-on arms one.
        assertNull(checkAlarm(2));
        broadcast(Intent.ACTION_SCREEN_ON);
        assertFalse(MainWidgetProvider_Large.ms_bScreenOff);
        long check = checkDelay(2);
        assertTrue("check in " + check + " ms", check > 5000 && check <= 6000);

        ClockSystemChecker.__stopClockSystemChecker(app, 2);
        // A second stop is expected to pass without error, and afterwards screen-off no longer
        // reaches the large size.
        ClockSystemChecker.__stopClockSystemChecker(app, 2);
        assertFalse(ClockSystemChecker.__getSleepCheckerIsAlive(2));
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertFalse(MainWidgetProvider_Large.ms_bScreenOff);
    }
}
