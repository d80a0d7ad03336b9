/*
 * Tests, for each size, the check alarm and the foreground clock service it starts. Alarms are
 * fired through the shadow AlarmManager. A service start the app asks for is recorded rather than
 * run, so startRequestedService pops that request, checks its target and manifest entry, and then
 * creates the service and delivers one start command. The tests cover what makes a check restart
 * the service, the one-time settings launch, the per-size notification channels, screen on and
 * off, and what happens when the service dies.
 */
package net.quarera.tomorrow.myAnalogClock2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Jobs 6 and 7: the check alarm of each size and the clock service it keeps running. */
public class CheckAlarmTest extends AppTestBase {

    /** The host starts the service that the app asked for, as Android does. */
    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> startRequestedService(int size) {
        // Each call removes one recorded request, so a second start needs a second request.
        // startClean empties the queue before each test.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service start was asked for", intent);
        assertEquals(SERVICES[size].getName(), intent.getComponent().getClassName());
        assertDeclared(intent);
        // startCommand(0, 1) delivers onStartCommand with no flags and start ID 1.
        return Robolectric.buildService((Class<? extends Service>) SERVICES[size], intent).create().startCommand(0, 1);
    }

    @Test
    public void checkAlarmStartsTheServiceAndArmsTheNextCheck() {
        addWidget(0);
        fireCheck(0);
        startRequestedService(0);
        // A running service sets its size's init flag, and that is what later checks look at.
        assertTrue(ClockSystemService.ms_bInitSleepCheck);
        long check = checkDelay(0);
        // With the screen on, the next check is 5 to 6 seconds away.
        assertTrue("check in " + check + " ms", check > 5000 && check <= 6000);

        broadcast(Intent.ACTION_SCREEN_OFF);
        fireCheck(0);
        check = checkDelay(0);
        // With the screen off, the next check moves to about 31 minutes.
        assertTrue("check in " + check + " ms", check > 31 * 60000 - 1000 && check <= 31 * 60000);
    }

    @Test
    public void checkAlarmRestartsOnlyWhatIsDead() {
        addWidget(1);
        fireCheck(1);
        startRequestedService(1);

        fireCheck(1);
        // A second check while everything runs asks for no new start.
        assertNull("a healthy clock is left alone", shadowOf(app).getNextStartedService());

        // Each of the following breaks one condition: an error count of 1, the init flag cleared,
        // the update alarm cancelled, an interval of 500 ms. Each one alone must make the next
        // check ask for a service start again.
        MainWidgetProvider_Small.ms_nServiceStartErrorCount = 1;
        fireCheck(1);
        startRequestedService(1);

        ClockSystemService_Small.ms_bInitSleepCheck = false;
        fireCheck(1);
        startRequestedService(1);

        MainWidgetProvider_Small.UpdateAlarm.cancelAlarm(app);
        fireCheck(1);
        startRequestedService(1);

        MyPreferences.setIntervalMillisec(app, 500, 1);
        fireCheck(1);
        startRequestedService(1);
        // After that restart the stored interval reads 1000, not the 500 written before it.
        assertEquals(1000, MyPreferences.getIntervalMillisec(1));
    }

    @Test
    public void checkAlarmOpensTheSettingsOnce() {
        addWidget(2);
        MainWidgetProvider_Large.ms_bOpenPreferences = true;
        fireCheck(2);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetPreferences_Large.class.getName(), settings.getComponent().getClassName());
        // NEW_TASK is required because the settings screen is started from a broadcast, not from
        // an activity.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertDeclared(settings);

        fireCheck(2);
        // The flag is cleared by the first launch, so the second check opens nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void eachServiceRunsInTheForegroundOnItsOwnChannel() {
        // These arrays are indexed by size but are not in size order: the normal size uses
        // channel_2 and ID 2, and the small size uses channel_1 and ID 1.
        String[] channels = { "channel_2", "channel_1", "channel_3" };
        int[] ids = { 2, 1, 3 };
        int[] names = { R.string.app_name_normal, R.string.app_name_small, R.string.app_name_large };
        for (int size = 0; size < 3; size++) {
            addWidget(size);
            fireCheck(size);
            Service service = startRequestedService(size).get();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertEquals(ids[size], shadowOf(service).getLastForegroundNotificationId());
            assertEquals(channels[size], notification.getChannelId());
            assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(channels[size]));
            assertEquals(app.getString(names[size]), notification.extras.getString(Notification.EXTRA_TITLE));
            assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            assertEquals(SETTINGS[size].getName(),
                    shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void serviceFollowsTheScreenAndComesBackWhileActive() {
        int id = addWidget(0);
        fireCheck(0);
        ServiceController<? extends Service> service = startRequestedService(0);

        broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(ClockSystemService.getScreenIsOff());
        // While the screen is off, 5 seconds pass with no redraw, and screen-on replaces the
        // bitmap at once.
        Bitmap dark = shown(id);
        idle(5000);
        assertEquals(dark, shown(id));
        broadcast(Intent.ACTION_SCREEN_ON);
        assertFalse(ClockSystemService.getScreenIsOff());
        assertNotSame(dark, shown(id));

        service.destroy();
        // Destroying the service while a widget still exists makes it ask for its own restart.
        assertEquals(ClockSystemService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        MyPreferences.setIntervalMillisec(app, 2000, 0);
        // With the interval at 2000 ms, a service built without an intent is destroyed without a
        // restart request. Destroying it also clears the init flag and removes two registered
        // receivers.
        ServiceController<? extends Service> again = Robolectric.buildService(ClockSystemService.class).create().startCommand(0, 1);
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        again.destroy();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(ClockSystemService.ms_bInitSleepCheck);
        assertEquals(receivers - 2, shadowOf(app).getRegisteredReceivers().size());
    }
}
