/*
 * Drives the three widget settings screens under Robolectric, with AppTestBase helpers that open a
 * screen, tap an entry, pick a list item and return the bitmap a widget shows. The tests check
 * several things. Every bound option is on each size's screen under a key no other size uses.
 * Opening a screen keeps MyPreferences' defaults, and a change redraws that size's widget and is
 * kept. Some choices raise a caution dialog. The battery and notification entries start the
 * matching system screens or report that the app is already exempt. Preference values and static
 * provider flags are the state the assertions read.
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

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 11 to 14: the settings screens and their battery and notification entries. */
public class SettingsTest extends AppTestBase {

    /**
     * Each row is one option's key resource ids, indexed by size 0, 1 and 2, so key[size] is that
     * screen's key; the rows follow the same order as the getters in current().
     */
    private static final int[][] BOUND_KEYS = {
            MyPreferences.ms_anKey_UseSecond, MyPreferences.ms_anKey_SecondHandColor, MyPreferences.ms_anKey_UseBg,
            MyPreferences.ms_anKey_BgTransparency, MyPreferences.ms_anKey_UseRing, MyPreferences.ms_anKey_UseHourMark,
            MyPreferences.ms_anKey_UseMinuteMark, MyPreferences.ms_anKey_UseHourText, MyPreferences.ms_anKey_HourTextSize,
            MyPreferences.ms_anKey_UseColorReverse, MyPreferences.ms_anKey_HandThickness, MyPreferences.ms_anKey_UseRoundHand,
            MyPreferences.ms_anKey_UseDayText, MyPreferences.ms_anKey_UseDayRing, MyPreferences.ms_anKey_DayPos,
            MyPreferences.ms_anKey_HQModeLevel, MyPreferences.ms_anKey_TapAction,
    };

    /** The user presses OK in an entry's dialog. */
    private static void pressOk() {
        // Clicks the positive button of the newest dialog, then drains the main looper so whatever
        // the click queued (a started activity, a follow-up dialog) has happened before the test
        // looks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestTitle() {
        // Title of the most recently shown dialog, which tells a test which dialog its last action
        // raised.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private static String current(int size) {
        // Joins the 17 getter values for one size into one string, so two snapshots compare in a
        // single assertEquals and a failure prints both lists side by side.
        return Arrays.asList(MyPreferences.getUseSecond(size), MyPreferences.getSecondHandColor(size), MyPreferences.getUseBg(size),
                MyPreferences.getBgTransparency(size), MyPreferences.getUseRing(size), MyPreferences.getUseHourMark(size),
                MyPreferences.getUseMinuteMark(size), MyPreferences.getUseHourText(size), MyPreferences.getHourTextSize(size),
                MyPreferences.getUseColorReverse(size), MyPreferences.getHandThickness(size), MyPreferences.getUseRoundHand(size),
                MyPreferences.getUseDayText(size), MyPreferences.getUseDayRing(size), MyPreferences.getDayPos(size),
                MyPreferences.getHQModeLevel(size), MyPreferences.getTapAction(size)).toString();
    }

    @Test
    public void eachScreenListsEveryOptionWithItsSizesDefaults() {
        // Spans all three sizes, so a key reused by a second screen makes add return false there.
        Set<String> keys = new HashSet<>();
        for (int size = 0; size < 3; size++) {
            // Snapshot taken before the screen opens, compared below with the values read back
            // after opening.
            MyPreferences.readSettings(app, size);
            String defaults = current(size);
            PreferenceActivity screen = open(SETTINGS[size]);
            for (int[] key : BOUND_KEYS) {
                // The key string is the failure message, so a missing preference is named.
                assertNotNull(app.getString(key[size]), screen.findPreference(app.getString(key[size])));
                assertTrue("a key shared between sizes: " + app.getString(key[size]), keys.add(app.getString(key[size])));
            }
            // The two action entries are not stored options, so only their presence is checked.
            assertNotNull(screen.findPreference(app.getString(R.string.ignore_optimize)));
            assertNotNull(screen.findPreference(app.getString(R.string.remove_ntf_icon)));
            // Opening the screen stores each option's default; read back, they are MyPreferences' own.
            MyPreferences.readSettings(app, size);
            assertEquals(defaults, current(size));
        }
    }

    @Test
    public void aChangeRedrawsThatSizeAtOnceAndIsKept() {
        int id = addWidget(1);
        PreferenceActivity screen = open(WidgetPreferences_Small.class);
        Bitmap before = shown(id);
        // List indices start at level 10: index 10 picks level 20, which the stored "20" confirms.
        tap(screen, app.getString(R.string.key_list_hqmode_level_1));
        choose(20 - 10);
        // The side is level × 16, so level 20 gives 320; it is read with no idle between, so the
        // redraw happens during the change itself.
        assertEquals(20 * 16, shown(id).getWidth());
        assertEquals("20", prefs.getString(app.getString(R.string.key_list_hqmode_level_1), null));

        String ring = app.getString(R.string.use_ring_1);
        Bitmap level20 = shown(id);
        tap(screen, ring);
        assertNotSame(level20, shown(id));
        // Default false here and true below, so a value that was never written fails both checks.
        assertTrue(prefs.getBoolean(ring, false));
        tap(screen, ring);
        assertFalse(prefs.getBoolean(ring, true));

        // Reloading from preferences and reading 20 shows the level was kept, not only applied to
        // the drawn widget.
        MyPreferences.readSettings(app, 1);
        assertEquals(20, MyPreferences.getHQModeLevel(1));
        assertNotSame(before, shown(id));
    }

    @Test
    public void highLevelAndTapActionShowTheirCaution() {
        PreferenceActivity screen = open(WidgetPreferences.class);
        // Index 18 is level 28, which still shows the list's own title; level 29 below brings the
        // caution dialog, so the limit lies between them.
        tap(screen, app.getString(R.string.key_list_hqmode_level));
        choose(28 - 10);
        assertEquals(app.getString(R.string.title_hqmode_level), latestTitle());
        tap(screen, app.getString(R.string.key_list_tap_action));
        choose(0);
        assertEquals(app.getString(R.string.title_tap_action), latestTitle());

        tap(screen, app.getString(R.string.key_list_hqmode_level));
        choose(29 - 10);
        assertEquals(app.getString(R.string.hqmode_caution_title), latestTitle());
        // The caution only informs: level 29 is applied anyway, and likewise tap action 2 below.
        assertEquals(29, MyPreferences.getHQModeLevel(0));
        tap(screen, app.getString(R.string.key_list_tap_action));
        choose(2);
        assertEquals(app.getString(R.string.tap_action_caution_title), latestTitle());
        assertEquals(2, MyPreferences.getTapAction(0));
    }

    @Test
    public void batteryWarningShowsUntilTheAppIsExempt() {
        open(WidgetPreferences_Large.class);
        // With no exemption, opening any screen shows the battery warning and leaves every
        // provider's flag false.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals(app.getString(R.string.ignore_optimize_need_title), latestTitle());
        assertFalse(MainWidgetProvider.ms_bIgnoreOptim || MainWidgetProvider_Small.ms_bIgnoreOptim || MainWidgetProvider_Large.ms_bIgnoreOptim);

        // After exemption, opening another screen shows no new dialog, since the latest is still
        // the first warning. It disables the entry and sets all three providers' flags at once.
        setExempt(true);
        MainWidgetProvider_Small.ms_bNeedPreventMsg = true;
        PreferenceActivity screen = open(WidgetPreferences_Small.class);
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
        Preference entry = screen.findPreference(app.getString(R.string.ignore_optimize));
        assertFalse(entry.isEnabled());
        assertEquals(app.getString(R.string.ignore_optimize_disabled), entry.getSummary());
        assertTrue(MainWidgetProvider.ms_bIgnoreOptim && MainWidgetProvider_Small.ms_bIgnoreOptim && MainWidgetProvider_Large.ms_bIgnoreOptim);
        assertFalse(MainWidgetProvider_Small.ms_bNeedPreventMsg);
    }

    @Test
    public void batteryEntryOpensTheRequestOrSaysAlreadyExempt() {
        PreferenceActivity screen = open(WidgetPreferences.class);
        // Not exempt: OK in the entry's dialog starts the system request for this package, as a
        // "package:" data URI.
        tap(screen, app.getString(R.string.ignore_optimize));
        pressOk();
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());

        // Exempt: the same tap ends in a message dialog and starts no activity.
        setExempt(true);
        tap(screen, app.getString(R.string.ignore_optimize));
        pressOk();
        assertEquals(app.getString(R.string.ignore_optimize_disabled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void notificationEntryOpensThisAppsNotificationSettings() {
        // Notification settings are opened for this package through EXTRA_APP_PACKAGE.
        PreferenceActivity screen = open(WidgetPreferences_Large.class);
        tap(screen, app.getString(R.string.remove_ntf_icon));
        pressOk();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void batteryScreenWarnsOrClosesWhenExempt() {
        // This screen stays open and warns while the app is not exempt, and finishes at once when
        // it is.
        PreferenceActivity screen = open(WidgetPreferencesImp.class);
        assertFalse(screen.isFinishing());
        assertEquals(app.getString(R.string.ignore_optimize_need_title), latestTitle());
        assertTrue(screen.findPreference(app.getString(R.string.ignore_optimize)).isEnabled());

        setExempt(true);
        assertTrue(open(WidgetPreferencesImp.class).isFinishing());
    }
}
