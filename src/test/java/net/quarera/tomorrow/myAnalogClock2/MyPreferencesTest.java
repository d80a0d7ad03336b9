/*
 * Checks how MyPreferences.readSettings turns stored strings into the values the drawing code
 * uses. store writes a string under the key resource of one size, readSettings loads that size,
 * and the getters or stored then show the result. Out-of-range numbers are either clamped to an
 * end of their range or reset to a default, and missing transparency and thickness values are
 * derived and written back.
 */
package net.quarera.tomorrow.myAnalogClock2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules readSettings applies to what is stored, which every drawing rests on. */
public class MyPreferencesTest extends AppTestBase {

    private void store(int[] key, int size, String value) {
        prefs.edit().putString(app.getString(key[size]), value).commit();
    }

    private String stored(int[] key, int size) {
        return prefs.getString(app.getString(key[size]), null);
    }

    @Test
    public void readSettingsClampsOrResetsOutOfRangeNumbers() {
        // Expected results from the low side: colour 13 is reset to 0, hour text size 0 is reset
        // to 3, day position 0 is clamped to 1, HQ level 5 is clamped to 10, and tap action 3 is
        // reset to 0. With nothing stored, the interval is 1000.
        store(MyPreferences.ms_anKey_SecondHandColor, 0, "13");
        store(MyPreferences.ms_anKey_HourTextSize, 0, "0");
        store(MyPreferences.ms_anKey_DayPos, 0, "0");
        store(MyPreferences.ms_anKey_HQModeLevel, 0, "5");
        store(MyPreferences.ms_anKey_TapAction, 0, "3");
        MyPreferences.readSettings(app, 0);
        assertEquals(0, MyPreferences.getSecondHandColor(0));
        assertEquals(3, MyPreferences.getHourTextSize(0));
        assertEquals(1, MyPreferences.getDayPos(0));
        assertEquals(10, MyPreferences.getHQModeLevel(0));
        assertEquals(0, MyPreferences.getTapAction(0));
        assertEquals(1000, MyPreferences.getIntervalMillisec(0));

        // From the other side: day position 7 is clamped to 3 and HQ level 40 to 31, while hour
        // text size 6 is again reset to 3 and both -1 values are reset to 0.
        store(MyPreferences.ms_anKey_SecondHandColor, 0, "-1");
        store(MyPreferences.ms_anKey_HourTextSize, 0, "6");
        store(MyPreferences.ms_anKey_DayPos, 0, "7");
        store(MyPreferences.ms_anKey_HQModeLevel, 0, "40");
        store(MyPreferences.ms_anKey_TapAction, 0, "-1");
        MyPreferences.readSettings(app, 0);
        assertEquals(0, MyPreferences.getSecondHandColor(0));
        assertEquals(3, MyPreferences.getHourTextSize(0));
        assertEquals(3, MyPreferences.getDayPos(0));
        assertEquals(31, MyPreferences.getHQModeLevel(0));
        assertEquals(0, MyPreferences.getTapAction(0));
    }

    @Test
    public void readSettingsDerivesMissingTransparencyAndThicknessAndStoresThem() {
        // With nothing stored for the large size, transparency 50 and thickness 2 come out and are
        // saved as strings.
        MyPreferences.readSettings(app, 2);
        assertEquals(50, MyPreferences.getBgTransparency(2));
        assertEquals("50", stored(MyPreferences.ms_anKey_BgTransparency, 2));
        assertEquals(2, MyPreferences.getHandThickness(2));
        assertEquals("2", stored(MyPreferences.ms_anKey_HandThickness, 2));

        // These two switches have one key shared by all sizes, unlike the per-size keys that store
        // uses.
        prefs.edit()
                .putBoolean(app.getString(R.string.use_bg_transparent), true)
                .putBoolean(app.getString(R.string.use_thick_hand), true)
                .commit();
        store(MyPreferences.ms_anKey_BgTransparency, 0, "95");
        store(MyPreferences.ms_anKey_HandThickness, 0, "0");
        // With both switches on, the stored 95 and 0 are read as 40 and 3, and those values are
        // written back.
        MyPreferences.readSettings(app, 0);
        assertEquals(40, MyPreferences.getBgTransparency(0));
        assertEquals("40", stored(MyPreferences.ms_anKey_BgTransparency, 0));
        assertEquals(3, MyPreferences.getHandThickness(0));
        assertEquals("3", stored(MyPreferences.ms_anKey_HandThickness, 0));

        store(MyPreferences.ms_anKey_BgTransparency, 1, "30");
        store(MyPreferences.ms_anKey_HandThickness, 1, "1");
        // With the switches still on, the in-range values 30 and 1 are kept as stored.
        MyPreferences.readSettings(app, 1);
        assertEquals(30, MyPreferences.getBgTransparency(1));
        assertEquals(1, MyPreferences.getHandThickness(1));
    }
}
