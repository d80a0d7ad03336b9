/*
 * Follows each widget size under Robolectric, from being added to being disabled. A widget's
 * bitmap side follows its size's HQ level, the loop keeps redrawing it, and its check alarm is
 * armed. Below Android 8, redraws go through ViewUpdateService, which draws only the size named in
 * its extra. Taps follow each size's tap action, and a time change redraws and realigns the check.
 * Disabling a size stops its service and makes later broadcasts leave its widget alone. Identity
 * checks on the shown bitmap tell whether a redraw happened.
 */
package net.quarera.tomorrow.myAnalogClock2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceActivity;
import android.provider.AlarmClock;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2 to 5, 9, 10 and 16: the widgets of each size, from the launcher adding them to their removal. */
public class WidgetTest extends AppTestBase {

    /** Adding the widget shows a clock of that size's HQ side; the loop redraws it; the check is armed. */
    private void assertClockRuns(int size, String hqLevel, int side) {
        // null leaves the size's default level; the normal test relies on it giving side 272.
        if (hqLevel != null) {
            prefs.edit().putString(app.getString(MyPreferences.ms_anKey_HQModeLevel[size]), hqLevel).commit();
        }
        int id = addWidget(size);
        Bitmap first = shown(id);
        assertEquals(side, first.getWidth());
        assertEquals(side, first.getHeight());
        // Milliseconds until the check alarm fires; it must fall in the tenth second after adding.
        long check = checkDelay(size);
        assertTrue("check in " + check + " ms", check > 9000 && check <= 10000);

        idle(6000);
        Bitmap next = shown(id);
        // assertNotSame compares identity, so each redraw must hand the widget a new Bitmap.
        assertNotSame(first, next);
        idle(1000);
        assertNotSame(next, shown(id));
    }

    @Test
    public void normalWidgetShowsAndRunsTheClock() {
        // Side = level × 16: normal default gives 17 × 16 = 272, small "20" gives 320, large "31"
        // gives 496.
        assertClockRuns(0, null, 17 * 16);
    }

    @Test
    public void smallWidgetShowsAndRunsTheClock() {
        assertClockRuns(1, "20", 20 * 16);
    }

    @Test
    public void largeWidgetShowsAndRunsTheClock() {
        assertClockRuns(2, "31", 31 * 16);
    }

    /** The last ViewUpdateService start since the last call, if it was for that size. */
    private Intent redrawHandedOn(int size) {
        // Drains every service start recorded since the last call and keeps the last
        // ViewUpdateService one; the others are discarded.
        Intent last = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(ViewUpdateService.class.getName())) {
                last = started;
            }
        }
        assertNotNull("no redraw handed to ViewUpdateService", last);
        // -1 as default makes a missing size extra fail.
        assertEquals(size, last.getIntExtra(ViewUpdateService.ms_szIntentExtraName, -1));
        return last;
    }

    @Test
    public void belowAndroid8ViewUpdateServiceDrawsTheClock() {
        // SDK_INT is static and shared by later tests, so it is saved here and restored in
        // finally.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            int id = addWidget(1);
            // The first call clears the start made when the widget was added; after 6 s the second
            // returns the loop's start, which the test runs by hand, since Robolectric only
            // records started services.
            redrawHandedOn(1);
            idle(6000);
            Robolectric.buildService(ViewUpdateService.class, redrawHandedOn(1)).create().startCommand(0, 1);
            assertNotNull(shown(id));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void tapFollowsTheTapActionOfItsSize() {
        // Small opens its settings screen ("1"), large shows alarms ("2"), and normal keeps its
        // default, which starts nothing.
        prefs.edit()
                .putString(app.getString(MyPreferences.ms_anKey_TapAction[1]), "1")
                .putString(app.getString(MyPreferences.ms_anKey_TapAction[2]), "2")
                .commit();
        int normal = addWidget(0);
        int small = addWidget(1);
        int large = addWidget(2);

        widgets.getViewFor(normal).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        widgets.getViewFor(small).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetPreferences_Small.class.getName(), settings.getComponent().getClassName());

        widgets.getViewFor(large).performClick();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(app).getNextStartedActivity().getAction());

        // Set on the settings screen, away from "Do nothing" and back: a tap then starts nothing again.
        PreferenceActivity screen = open(WidgetPreferences.class);
        // Changing the normal size's action on its own screen takes effect on the very next tap,
        // with no re-add.
        String tapAction = app.getString(MyPreferences.ms_anKey_TapAction[0]);
        tap(screen, tapAction);
        choose(2);
        widgets.getViewFor(normal).performClick();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(app).getNextStartedActivity().getAction());
        tap(screen, tapAction);
        choose(0);
        widgets.getViewFor(normal).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void timeChangeRedrawsAndRealignsWhileActive() {
        int id = addWidget(1);
        Bitmap before = shown(id);
        broadcast(Intent.ACTION_TIME_CHANGED);
        Bitmap after = shown(id);
        assertNotSame(before, after);
        long check = checkDelay(1);
        // A time change moves the next check into the next 5 to 6 seconds.
        assertTrue("check in " + check + " ms", check > 5000 && check <= 6000);

        // With a 2000 ms interval for this size, a time change leaves the bitmap as it was.
        MyPreferences.setIntervalMillisec(app, 2000, 1);
        broadcast(Intent.ACTION_TIME_CHANGED);
        assertSame(after, shown(id));
    }

    @Test
    public void removingTheLastWidgetStopsThatSize() {
        int id = addWidget(2);
        fireCheck(2);
        // Firing the check starts the large size's clock service.
        assertEquals(ClockSystemService_Large.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, MainWidgetProvider_Large.class));
        // Runs what the disable broadcast queued before the alarm and the stop are checked.
        idle(0);
        assertNull(checkAlarm(2));
        assertEquals(ClockSystemService_Large.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        Bitmap last = shown(id);
        idle(120000);
        broadcast(Intent.ACTION_SCREEN_ON);
        broadcast(Intent.ACTION_TIME_CHANGED);
        // After two minutes and both broadcasts the widget still shows the same bitmap, and the
        // screen-off flag stays false.
        assertSame(last, shown(id));
        assertFalse(MainWidgetProvider_Large.ms_bScreenOff);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertFalse(MainWidgetProvider_Large.ms_bScreenOff);
    }

    @Test
    public void viewUpdateServiceDrawsTheSlotItIsHanded() {
        int small = addWidget(1);
        int large = addWidget(2);
        Bitmap smallBefore = shown(small);
        Bitmap largeBefore = shown(large);
        // Extra 2 names the large size, so only the large widget gets a new bitmap.
        Intent redraw = new Intent(app, ViewUpdateService.class).putExtra(ViewUpdateService.ms_szIntentExtraName, 2);
        Robolectric.buildService(ViewUpdateService.class, redraw).create().startCommand(0, 1);
        assertSame(smallBefore, shown(small));
        assertNotSame(largeBefore, shown(large));
    }
}
