package net.quarera.tomorrow.myAnalogClock2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * What the tests share: the host's parts (widgets, alarms, looper) and a clean start. The app
 * keeps its state in static fields, which outlive one test in Robolectric's sandbox, so each test
 * starts as after every size's last widget was removed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final Class<?>[] PROVIDERS = { MainWidgetProvider.class, MainWidgetProvider_Small.class, MainWidgetProvider_Large.class };
    static final Class<?>[] SERVICES = { ClockSystemService.class, ClockSystemService_Small.class, ClockSystemService_Large.class };
    static final Class<?>[] SETTINGS = { WidgetPreferences.class, WidgetPreferences_Small.class, WidgetPreferences_Large.class };

    Application app;
    ShadowAppWidgetManager widgets;
    ShadowAlarmManager alarms;
    SharedPreferences prefs;

    @Before
    public void startClean() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        new MainWidgetProvider().onDisabled(app);
        new MainWidgetProvider_Small().onDisabled(app);
        new MainWidgetProvider_Large().onDisabled(app);
        ClockSystemService.ms_bInitSleepCheck = false;
        ClockSystemService_Small.ms_bInitSleepCheck = false;
        ClockSystemService_Large.ms_bInitSleepCheck = false;
        MainWidgetProvider.ms_bScreenOff = MainWidgetProvider.ms_bOpenPreferences = MainWidgetProvider.ms_bNeedPreventMsg = false;
        MainWidgetProvider_Small.ms_bScreenOff = MainWidgetProvider_Small.ms_bOpenPreferences = MainWidgetProvider_Small.ms_bNeedPreventMsg = false;
        MainWidgetProvider_Large.ms_bScreenOff = MainWidgetProvider_Large.ms_bOpenPreferences = MainWidgetProvider_Large.ms_bNeedPreventMsg = false;
        MainWidgetProvider.ms_nServiceStartErrorCount = MainWidgetProvider_Small.ms_nServiceStartErrorCount = MainWidgetProvider_Large.ms_nServiceStartErrorCount = 0;
        for (int size = 0; size < 3; size++) {
            ClockSystemChecker.__stopClockSystemChecker(app, size);
        }
        shadowOf(app).clearStartedServices();
        while (shadowOf(app).getNextStoppedService() != null) {
        }
    }

    /** The launcher adds a widget of that size. */
    @SuppressWarnings("unchecked")
    int addWidget(int size) {
        return widgets.createWidget((Class<? extends AppWidgetProvider>) PROVIDERS[size], R.layout.widget_clock);
    }

    /** The picture the widget shows now. */
    Bitmap shown(int widgetId) {
        ImageView image = (ImageView) widgets.getViewFor(widgetId);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** The user opens that settings screen. */
    @SuppressWarnings("unchecked")
    static PreferenceActivity open(Class<?> screen) {
        return Robolectric.buildActivity((Class<? extends PreferenceActivity>) screen).setup().get();
    }

    /** The user taps the entry with that key in the list. */
    static void tap(PreferenceActivity screen, String key) {
        ListAdapter entries = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (key.equals(((Preference) entries.getItem(i)).getKey())) {
                screen.getListView().performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no entry " + key);
    }

    /** The user picks the item at that position in a list entry's dialog. */
    static void choose(int position) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The check alarm of that size that is armed now. */
    ShadowAlarmManager.ScheduledAlarm checkAlarm(int size) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith("ACTION_CHECK" + size)) {
                return alarm;
            }
        }
        return null;
    }

    /** The system fires that size's check alarm. */
    void fireCheck(int size) {
        ShadowAlarmManager.ScheduledAlarm alarm = checkAlarm(size);
        assertNotNull("no check alarm armed for size " + size, alarm);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Milliseconds from now until the check alarm of that size. */
    long checkDelay(int size) {
        return checkAlarm(size).triggerAtTime - System.currentTimeMillis();
    }

    void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android starts only what the manifest declares; Robolectric does not check. */
    void assertDeclared(Intent intent) {
        PackageManager manager = app.getPackageManager();
        assertTrue(intent + " is not declared", manager.resolveActivity(intent, 0) != null || manager.resolveService(intent, 0) != null);
    }

    void setExempt(boolean exempt) {
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), exempt);
    }
}
