package net.quarera.tomorrow.myAnalogClock2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Starts the app the way Android would, with Robolectric as the host: adds one widget of each size,
 * starts the services the app asks for, lets the clock run, opens the launcher screen and writes
 * what each widget shows to target/widget_*.png. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        String[] names = { "normal", "small", "large" };
        Class<?>[] providers = { MainWidgetProvider.class, MainWidgetProvider_Small.class, MainWidgetProvider_Large.class };
        int[] ids = new int[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = widgets.createWidget((Class) providers[i], R.layout.widget_clock);
            System.out.println("added the " + names[i] + " widget, id " + ids[i]);
        }

        // The clock runs. As the system does, the host fires each alarm when its time comes: the app
        // sets it by the wall clock, which looper time does not move, so its due time is counted
        // in looper time from when it was set. The check alarms ask for each size's clock service,
        // which the host then starts.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Map<ShadowAlarmManager.ScheduledAlarm, Long> due = new IdentityHashMap<>();
        for (int second = 0; second < 14; second++) {
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                due.putIfAbsent(alarm, SystemClock.uptimeMillis() + alarm.triggerAtTime - System.currentTimeMillis());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
                if (due.get(alarm) <= SystemClock.uptimeMillis()) {
                    System.out.println("check alarm fires: " + shadowOf(alarm.operation).getSavedIntent().getAction());
                    alarms.fireAlarm(alarm);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            startRequestedServices(app);
        }

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int id : new int[] { R.id.button_pref_A, R.id.button_pref_B, R.id.button_pref_C }) {
            Button button = main.findViewById(id);
            System.out.println("MainActivity shows the button '" + button.getText() + "'");
        }

        for (int i = 0; i < 3; i++) {
            ImageView image = (ImageView) widgets.getViewFor(ids[i]);
            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
            String file = "target/widget_" + names[i] + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("wrote " + file + " (" + bitmap.getWidth() + " x " + bitmap.getHeight() + ")");
        }
    }

    private static void startRequestedServices(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> service = serviceClass(intent);
            if (service != null) {
                Service started = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
                System.out.println("started " + service.getSimpleName() + ", notification: "
                        + shadowOf(started).getLastForegroundNotification().extras.getString("android.title"));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
