/*
 * Exercises the launcher screen and the three per-size set-up screens through Robolectric. Each
 * screen is launched through the full start-up cycle with a given intent. Results, finishing
 * state, flags and the next started activity are then read from shadows. Opening a size's settings
 * is deferred: a tap only sets a flag, and the settings screen appears after that size's check
 * alarm fires.
 */
package net.quarera.tomorrow.myAnalogClock2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 1, the launcher screen, and job 15, the widget set-up screens. */
public class ActivityTest extends AppTestBase {

    /**
     * The entries are indexed by size (0 normal, 1 small, 2 large), in the same order as PROVIDERS
     * and SETTINGS in the base class.
     */
    private static final Class<?>[] SETUP = { IgnoreOptimizeSetting.class, IgnoreOptimizeSetting_Small.class, IgnoreOptimizeSetting_Large.class };

    private static Activity launch(Class<? extends Activity> screen, Intent intent) {
        // setup() drives the activity through create, start and resume, so its click listeners and
        // result code are in place before the test reads them.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void launcherWithoutClocksIsAPlainScreen() {
        Activity main = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // With no widget placed, the per-size buttons are absent and only OK remains.
        assertNull(main.findViewById(R.id.button_pref_A));
        main.findViewById(R.id.ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertTrue(main.isFinishing());
    }

    @Test
    public void launcherOpensTheSettingsOfARunningSize() {
        addWidget(1);
        Activity main = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        View normal = main.findViewById(R.id.button_pref_B);
        // A size without a widget gets a plain disabled-colour background, while the small size,
        // which has a widget, keeps its normal drawable.
        assertEquals(MainActivity.ms_disabledColor, ((ColorDrawable) normal.getBackground()).getColor());
        assertFalse(main.findViewById(R.id.button_pref_A).getBackground() instanceof ColorDrawable);

        normal.performClick();
        // Tapping a size that has no widget must not request its settings.
        assertFalse(MainWidgetProvider.ms_bOpenPreferences);
        main.findViewById(R.id.button_pref_A).performClick();
        assertTrue(MainWidgetProvider_Small.ms_bOpenPreferences);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());

        // The request is consumed by the small check alarm, which starts the small settings
        // screen.
        fireCheck(1);
        assertEquals(WidgetPreferences_Small.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void setupScreenAddsTheWidgetAndOpensItsSettingsAfterOk() {
        Intent host = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(app.getPackageName());
        // The manifest must declare all three set-up screens for the configure action.
        assertEquals(3, app.getPackageManager().queryIntentActivities(host, 0).size());
        for (int size = 0; size < 3; size++) {
            // The widget ID 7 must come back unchanged in the result intent, which is how the host
            // learns the set-up is done.
            Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
            Activity later = launch((Class<? extends Activity>) SETUP[size], configure);
            assertEquals(app.getString(R.string.setting_prevent_message), ((TextView) later.findViewById(R.id.text_setting_prevent)).getText().toString());
            // Before any button is pressed the result is CANCELED, so backing out leaves no
            // widget.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(later).getResultCode());
            later.findViewById(R.id.later_button).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(later).getResultCode());
            assertEquals(7, shadowOf(later).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
            assertTrue(later.isFinishing());

            Activity ok = launch((Class<? extends Activity>) SETUP[size], configure);
            // After Add, the settings screen appears only once the widget exists and its size's
            // check alarm fires, and the manifest must declare that screen.
            ok.findViewById(R.id.add_button).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
            addWidget(size);
            fireCheck(size);
            Intent settings = shadowOf(app).getNextStartedActivity();
            assertNotNull(settings);
            assertEquals(SETTINGS[size].getName(), settings.getComponent().getClassName());
            assertDeclared(settings);
        }
    }

    @Test
    public void setupScreenClearsTheNoticeWhenExemptAndClosesWithoutAWidget() {
        // When the app is already exempt from battery optimisation, the notice text is empty and
        // the screen stays open.
        setExempt(true);
        Activity exempt = launch(IgnoreOptimizeSetting.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3));
        assertEquals("", ((TextView) exempt.findViewById(R.id.text_setting_prevent)).getText().toString());
        assertFalse(exempt.isFinishing());

        // Without a widget ID extra, the set-up screen finishes at once.
        assertTrue(launch(IgnoreOptimizeSetting_Large.class, new Intent()).isFinishing());
    }
}
