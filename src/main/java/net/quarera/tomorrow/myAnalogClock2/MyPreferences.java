/*
 * Holds the display settings of up to three clock widgets, indexed 0 to 2, in parallel static
 * arrays: fixed defaults, current values and the resource ids of their preference keys.
 * readSettings loads one widget's values from the default SharedPreferences and clamps numeric
 * list values into range. When a widget's background transparency or hand thickness is missing or
 * out of range, readSettings derives it from an older boolean setting and writes it back. The
 * static getters return the in-memory values, and the instance setters change one value and redraw
 * that widget through updateClockView only when it differs; the setters never write to
 * SharedPreferences.
 */
package net.quarera.tomorrow.myAnalogClock2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public final class MyPreferences {
    /**
     * Each default array has one entry per widget index 0 to 2. Where an int array has a String
     * twin, both hold the same numbers, because list preferences store strings and the String form
     * is the fallback passed to getString.
     */
    private static final boolean ms_abDef_UseColorReverse[]       = { false, true, true };
    private static final boolean ms_abDef_UseSecond[]             = { true, true, true };
    private static final int     ms_anDef_SecondHandColor[]       = { 0, 5, 1 };
    private static final String  ms_aszDef_SecondHandColor[]      = { "0", "5", "1" };
    /**
     * No current-value array exists for this setting; readSettings consults it only to derive a
     * hand thickness when none valid is stored.
     */
    private static final boolean ms_abDef_UseThickHand[]          = { true, true, false };
    private static final int     ms_anDef_HandThickness[]         = { 3, 3, 2 };
    private static final String  ms_aszDef_HandThickness[]        = { "3", "3", "2" };
    private static final boolean ms_abDef_UseRoundHand[]          = { true, false, false };
    private static final boolean ms_abDef_UseBg[]                 = { true, true, true };
    /**
     * As with UseThickHand, this is read only inside readSettings, to derive a transparency when
     * none valid is stored.
     */
    private static final boolean ms_abDef_UseBgTransparent[]      = { false, false, true };
    private static final int     ms_anDef_BgTransparency[]        = { 0, 0, 50 };
    private static final String  ms_aszDef_BgTransparency[]       = { "0", "0", "50" };
    private static final boolean ms_abDef_UseRing[]               = { true, false, true };
    private static final boolean ms_abDef_UseHourMark[]           = { true, true, true };
    private static final boolean ms_abDef_UseMinuteMark[]         = { false, false, true };
    private static final boolean ms_abDef_UseHourText[]           = { true, false, true };
    private static final int     ms_anDef_HourTextSize[]          = { 4, 3, 2 };
    private static final String  ms_aszDef_HourTextSize[]         = { "4", "3", "2" };
    private static final boolean ms_abDef_UseDayText[]            = { true, false, true };
    private static final boolean ms_abDef_UseDayRing[]            = { true, true, true };
    private static final int     ms_anDef_DayPos[]                = { 2, 1, 1 };
    private static final String  ms_aszDef_DayPos[]               = { "2", "1", "1" };
    /**
     * 17 lies inside the 10 to 31 range that readSettings clamps this level to.
     */
    private static final int     ms_anDef_HQModeLevel[]            = {17,17,17};
    private static final String  ms_aszDef_HQModeLevel[]           = { "17", "17","17" } ;
    private static final int     ms_anDef_TapAction[]            = {0,0,0};
    private static final String  ms_aszDef_TapAction[]           = { "0", "0","0" } ;

    /**
     * Current values, filled by readSettings and the setters. They are copies, so the defaults
     * stay as given.
     */
    private static boolean       ms_abUseSecond[]                 = ms_abDef_UseSecond.clone();
    private static int           ms_anSecondHandColor[]           = ms_anDef_SecondHandColor.clone();
    private static boolean       ms_abUseBg[]                     = ms_abDef_UseBg.clone();
    private static int           ms_anBgTransparency[]            = ms_anDef_BgTransparency.clone();
    private static boolean       ms_abUseRing[]                   = ms_abDef_UseRing.clone();
    private static boolean       ms_abUseHourMark[]               = ms_abDef_UseHourMark.clone();
    private static boolean       ms_abUseMinuteMark[]             = ms_abDef_UseMinuteMark.clone();
    private static boolean       ms_abUseHourText[]               = ms_abDef_UseHourText.clone();
    private static int           ms_anHourTextSize[]              = ms_anDef_HourTextSize.clone();
    private static boolean       ms_abUseColorReverse[]           = ms_abDef_UseColorReverse.clone();
    private static int           ms_anHandThickness[]             = ms_anDef_HandThickness.clone();
    private static boolean       ms_abUseRoundHand[]              = ms_abDef_UseRoundHand.clone();
    private static boolean       ms_abUseDayText[]                = ms_abDef_UseDayText.clone();
    private static boolean       ms_abUseDayRing[]                = ms_abDef_UseDayRing.clone();
    private static int           ms_anDayPos[]                    = ms_anDef_DayPos.clone();
    private static int           ms_anHQModeLevel[]              = ms_anDef_HQModeLevel.clone();
    private static int           ms_anTapAction[]              =ms_anDef_TapAction.clone();

    /**
     * Each key array holds the string resource ids of the preference keys, one per widget. They
     * are resolved with Context.getString, so every widget index reads and writes its own separate
     * entries.
     */
    public static final int      ms_anKey_UseSecond[]             = {
            R.string.use_second_hand,
            R.string.use_second_hand_1,
            R.string.use_second_hand_2,
    };

    public static final int      ms_anKey_SecondHandColor[]       = {
            R.string.second_hand_color,
            R.string.second_hand_color_1,
            R.string.second_hand_color_2,
    };

    public static final int      ms_anKey_UseBg[]                 = {
            R.string.use_bg,
            R.string.use_bg_1,
            R.string.use_bg_2,
    };

    public static final int      ms_anKey_UseBgTransparent[]      = {
            R.string.use_bg_transparent,
            R.string.use_bg_transparent_1,
            R.string.use_bg_transparent_2,
    };

    public static final int      ms_anKey_BgTransparency[]        = {
            R.string.bg_transparency,
            R.string.bg_transparency_1,
            R.string.bg_transparency_2,
    };

    public static final int      ms_anKey_UseRing[]               = {
            R.string.use_ring,
            R.string.use_ring_1,
            R.string.use_ring_2,
    };

    public static final int      ms_anKey_UseHourMark[]           = {
            R.string.use_hour_mark,
            R.string.use_hour_mark_1,
            R.string.use_hour_mark_2,
    };

    public static final int      ms_anKey_UseMinuteMark[]         = {
            R.string.use_minute_mark,
            R.string.use_minute_mark_1,
            R.string.use_minute_mark_2,
    };

    public static final int      ms_anKey_UseHourText[]           = {
            R.string.use_hour_text,
            R.string.use_hour_text_1,
            R.string.use_hour_text_2,
    };

    public static final int      ms_anKey_HourTextSize[]          = {
            R.string.hour_text_size,
            R.string.hour_text_size_1,
            R.string.hour_text_size_2,
    };

    public static final int      ms_anKey_UseColorReverse[]       = {
            R.string.use_color_reverse,
            R.string.use_color_reverse_1,
            R.string.use_color_reverse_2,
    };

    public static final int      ms_anKey_UseThickHand[]          = {
            R.string.use_thick_hand,
            R.string.use_thick_hand_1,
            R.string.use_thick_hand_2,
    };

    public static final int      ms_anKey_HandThickness[]         = {
            R.string.hand_thickness,
            R.string.hand_thickness_1,
            R.string.hand_thickness_2,
    };

    public static final int      ms_anKey_UseRoundHand[]          = {
            R.string.use_round_hand,
            R.string.use_round_hand_1,
            R.string.use_round_hand_2,
    };

    public static final int      ms_anKey_UseDayText[]            = {
            R.string.use_day_text,
            R.string.use_day_text_1,
            R.string.use_day_text_2,
    };

    public static final int      ms_anKey_UseDayRing[]            = {
            R.string.use_day_ring,
            R.string.use_day_ring_1,
            R.string.use_day_ring_2,
    };

    public static final int      ms_anKey_DayPos[]                = {
            R.string.key_list_day_pos,
            R.string.key_list_day_pos_1,
            R.string.key_list_day_pos_2,
    };

    public static final int      ms_anKey_HQModeLevel[]            = {
            R.string.key_list_hqmode_level,
            R.string.key_list_hqmode_level_1,
            R.string.key_list_hqmode_level_2,
    };

    public static final int      ms_anKey_TapAction[]            = {
            R.string.key_list_tap_action,
            R.string.key_list_tap_action_1,
            R.string.key_list_tap_action_2,
    };

    /**
     * Not loaded from preferences. Every readSettings call forces the widget's entry to 1000, and
     * only setIntervalMillisec changes it afterwards.
     */
    private static long          ms_alIntervalMillisec[]          = { 0, 0, 0 };

    // widgetId は0～
    protected static void readSettings(final Context cntxt, int wgtId) {
        // Loads every setting of widget wgtId into the static arrays; wgtId must be 0 to 2, or the
        // array access throws ArrayIndexOutOfBoundsException. A stored string that is not a number
        // makes Long.parseLong throw NumberFormatException, which propagates out of this method,
        // and any pending write-back is then not committed.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cntxt);
        // Created only when a migration below needs to write. It is shared by the transparency and
        // thickness migrations so that both are committed together at the end.
        SharedPreferences.Editor editor_pref = null;

        if (pref != null) {
            ms_abUseSecond[wgtId] = pref.getBoolean(cntxt.getString(ms_anKey_UseSecond[wgtId]), ms_abDef_UseSecond[wgtId]);

            // The parsed long is cast to int before the checks. Out of range maps to 0, not to the
            // nearest bound: a stored "13" or "-2" both become 0.
            ms_anSecondHandColor[wgtId] = (int) Long.parseLong(pref.getString(cntxt.getString(ms_anKey_SecondHandColor[wgtId]), ms_aszDef_SecondHandColor[wgtId]));
            if (ms_anSecondHandColor[wgtId] < 0)
                ms_anSecondHandColor[wgtId] = 0;
            if (ms_anSecondHandColor[wgtId] > 12)
                ms_anSecondHandColor[wgtId] = 0;

            // The interval is reset on each read, so a value set earlier through
            // setIntervalMillisec lasts only until the next readSettings.
            if (ms_alIntervalMillisec[wgtId] != 1000)
                ms_alIntervalMillisec[wgtId] = 1000;

            // Read before the background transparency, because the transparency derivation below
            // branches on this value.
            ms_abUseColorReverse[wgtId] = pref.getBoolean(cntxt.getString(ms_anKey_UseColorReverse[wgtId]), ms_abDef_UseColorReverse[wgtId]);

            ms_abUseBg[wgtId] = pref.getBoolean(cntxt.getString(ms_anKey_UseBg[wgtId]), ms_abDef_UseBg[wgtId]);

            ms_anBgTransparency[wgtId] = (int) Long.parseLong(pref.getString(cntxt.getString(ms_anKey_BgTransparency[wgtId]), "-1")); // デフォルト値に-1を宣言しておくことで初めて設定を読んだときを検出し、下記のif文内に移る。
            // Stored values above 90 are treated like a missing one. Example for widget 2 on first
            // read: -1 is below 0, use_bg_transparent defaults to true and color reverse defaults
            // to true, so the result is 50. For widget 0, both default to false, so the result is
            // 0.
            if ((ms_anBgTransparency[wgtId] < 0) || (ms_anBgTransparency[wgtId] > 90)) {
                // 透明度が記録されていないので、設定値を参照して透明度を決める
                boolean transparent = pref.getBoolean(cntxt.getString(ms_anKey_UseBgTransparent[wgtId]), ms_abDef_UseBgTransparent[wgtId]);
                if (ms_abUseColorReverse[wgtId]) {
                    ms_anBgTransparency[wgtId] = transparent ? 50 : 0;
                } else {
                    ms_anBgTransparency[wgtId] = transparent ? 40 : 0;
                }
                // Writing the derived value back means the next read finds a number in range and
                // skips this derivation.
                editor_pref = pref.edit();
                editor_pref.putString(cntxt.getString(ms_anKey_BgTransparency[wgtId]),
                        ms_anBgTransparency[wgtId] + "");
            }

            ms_abUseRing[wgtId] = pref.getBoolean(cntxt.getString(ms_anKey_UseRing[wgtId]), ms_abDef_UseRing[wgtId]);

            ms_abUseHourMark[wgtId] = pref.getBoolean(cntxt.getString(ms_anKey_UseHourMark[wgtId]), ms_abDef_UseHourMark[wgtId]);

            ms_abUseMinuteMark[wgtId] = pref.getBoolean(cntxt.getString(ms_anKey_UseMinuteMark[wgtId]), ms_abDef_UseMinuteMark[wgtId]);

            ms_abUseHourText[wgtId] = pref.getBoolean(cntxt.getString(ms_anKey_UseHourText[wgtId]), ms_abDef_UseHourText[wgtId]);

            ms_anHourTextSize[wgtId] = (int) Long.parseLong(pref.getString(cntxt.getString(ms_anKey_HourTextSize[wgtId]), ms_aszDef_HourTextSize[wgtId]));
            // Anything outside 1 to 5 falls back to the middle stage 3: for example, 0 or 6 both
            // become 3.
            if ((ms_anHourTextSize[wgtId] < 1) || (ms_anHourTextSize[wgtId] > 5)) {
                ms_anHourTextSize[wgtId] = 3;
            }

            // As with transparency, the -1 fallback sends a first read into the derivation below.
            ms_anHandThickness[wgtId] = (int) Long.parseLong(pref.getString(cntxt.getString(ms_anKey_HandThickness[wgtId]), "-1"));
            if ((ms_anHandThickness[wgtId] < 1) || (ms_anHandThickness[wgtId] > 3)) {
                // 針の太さが記録されていないので、太針の設定を参照して針の太さを決める
                boolean thick = pref.getBoolean(cntxt.getString(ms_anKey_UseThickHand[wgtId]), ms_abDef_UseThickHand[wgtId]);
                // Example: for widget 2, use_thick_hand defaults to false, so the thickness
                // becomes 2 and "2" is written back. For widgets 0 and 1 it becomes 3.
                ms_anHandThickness[wgtId] = (thick ? 3 : 2);
                // Reuses the editor if the transparency migration already opened one, so both
                // changes go out in a single commit.
                if (editor_pref == null)
                    editor_pref = pref.edit();
                editor_pref.putString(cntxt.getString(ms_anKey_HandThickness[wgtId]), thick ? "3" : "2");
            }

            ms_abUseRoundHand[wgtId] = pref.getBoolean(cntxt.getString(ms_anKey_UseRoundHand[wgtId]), ms_abDef_UseRoundHand[wgtId]);

            ms_abUseDayText[wgtId] = pref.getBoolean(cntxt.getString(ms_anKey_UseDayText[wgtId]), ms_abDef_UseDayText[wgtId]);

            ms_abUseDayRing[wgtId] = pref.getBoolean(cntxt.getString(ms_anKey_UseDayRing[wgtId]), ms_abDef_UseDayRing[wgtId]);

            ms_anDayPos[wgtId] = (int) Long.parseLong(pref.getString(cntxt.getString(ms_anKey_DayPos[wgtId]), ms_aszDef_DayPos[wgtId]));
            // Unlike hour text size, day position is clamped to the nearest bound: 0 becomes 1 and
            // 7 becomes 3.
            if (ms_anDayPos[wgtId] < 1) {
                ms_anDayPos[wgtId] = 1;
            }
            if (ms_anDayPos[wgtId] > 3) {
                ms_anDayPos[wgtId] = 3;
            }

            ms_anHQModeLevel[wgtId] = (int) Long.parseLong(pref.getString(cntxt.getString(ms_anKey_HQModeLevel[wgtId]), ms_aszDef_HQModeLevel[wgtId]));
            // Clamped to the nearest bound of 10 to 31: 5 becomes 10 and 40 becomes 31.
            if(ms_anHQModeLevel[wgtId]<10)ms_anHQModeLevel[wgtId] =10;
            if(ms_anHQModeLevel[wgtId]>31)ms_anHQModeLevel[wgtId] = 31;


            ms_anTapAction[wgtId] = (int) Long.parseLong(pref.getString(cntxt.getString(ms_anKey_TapAction[wgtId]), ms_aszDef_TapAction[wgtId]));
            // Any value outside 0 to 2 becomes 0.
            if(ms_anTapAction[wgtId]<0||ms_anTapAction[wgtId]>2)ms_anTapAction[wgtId] =0;
        }
        // commit writes synchronously. It runs only when at least one migration above produced a
        // value to store.
        if (editor_pref != null)
            editor_pref.commit();
    }

    /**
     * Redraws widget wgtId. On Android 8.0 and later it calls DrawAnalogClock.updateView directly
     * on the caller's thread; on earlier versions it hands the widget index to ViewUpdateService
     * through an intent. A NullPointerException raised anywhere in this path is swallowed, so the
     * redraw is then skipped without notice.
     */
    protected final void updateClockView(final Context cntxt, int wgtId) {
        Intent intent = null;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                // Android8以上では直接描画を更新する
                DrawAnalogClock.updateView(cntxt, wgtId);
            }else{
                intent = new Intent(cntxt, ViewUpdateService.class);
                // The extra name is shared with ViewUpdateService, which reads the widget index
                // back under the same key.
                intent.putExtra(ViewUpdateService.ms_szIntentExtraName, wgtId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try{
                        cntxt.startForegroundService(intent);
                    }catch(IllegalStateException e){
                        // もう何もしない
                    }
                } else {
                    cntxt.startService(intent);
                }
            }
        } catch (NullPointerException e) {
            // 何もしない
        }
    }

    /**
     * Besides the redraw, a change here reschedules the widget's alarm through MainAlarm. On
     * KitKat and later the existing alarm is cancelled first, and then setAlarm is called with a
     * third argument of 0.
     */
    public final void setUseSecond(final Context cntxt, int wgtId, final boolean useSecond) {
        if (ms_abUseSecond[wgtId] != useSecond) {
            ms_abUseSecond[wgtId] = useSecond;
            updateClockView(cntxt, wgtId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                MainAlarm.cancelAlarm(cntxt, wgtId);
            }
            MainAlarm.setAlarm(cntxt, wgtId, 0);
        }
    }

    /**
     * The getters only read memory. They return the defaults until readSettings, or a setter, has
     * run for that widget.
     */
    protected static final boolean getUseSecond(int wgtId) {
        return ms_abUseSecond[wgtId];
    }

    public final void setSecondHandColor(final Context cntxt, int wgtId, int colorNumber) {
        if ((colorNumber < 0) || (colorNumber > 12)) {
            colorNumber = 0;
        }
        // The comparison runs after clamping. If the current value is already 0, a call with 15
        // becomes 0, matches, and causes no redraw.
        if (ms_anSecondHandColor[wgtId] != colorNumber) {
            ms_anSecondHandColor[wgtId] = colorNumber;
            updateClockView(cntxt, wgtId);
        }
    }

    protected static final int getSecondHandColor(int wgtId) {
        return ms_anSecondHandColor[wgtId];
    }

    /**
     * Static and without a redraw; the context parameter is not used here.
     */
    protected static final void setIntervalMillisec(final Context cntxt, long millisec, int wgtId) {
        if (ms_alIntervalMillisec[wgtId] != millisec) {
            ms_alIntervalMillisec[wgtId] = millisec;
        }
    }

    protected static final long getIntervalMillisec(int wgtId) {
        return ms_alIntervalMillisec[wgtId];
    }

    public final void setUseBg(final Context cntxt, int wgtId, final boolean useBg) {
        if (ms_abUseBg[wgtId] != useBg) {
            ms_abUseBg[wgtId] = useBg;
            updateClockView(cntxt, wgtId);
        }
    }

    protected static final boolean getUseBg(int wgtId) {
        return ms_abUseBg[wgtId];
    }

    public final void setBgTransparency(final Context cntxt, int wgtId, final int transparency) {
        // Stores the value exactly as passed and redraws only when it differs from the current
        // one.
        if (ms_anBgTransparency[wgtId] != transparency) {
            ms_anBgTransparency[wgtId] = transparency;
            updateClockView(cntxt, wgtId);
        }
    }

    protected static final int getBgTransparency(int wgtId) {
        return ms_anBgTransparency[wgtId];
    }

    public final void setUseRing(final Context cntxt, int wgtId, final boolean useRing) {
        if (ms_abUseRing[wgtId] != useRing) {
            ms_abUseRing[wgtId] = useRing;
            updateClockView(cntxt, wgtId);
        }
    }

    protected static final boolean getUseRing(int wgtId) {
        return ms_abUseRing[wgtId];
    }

    public final void setUseHourMark(final Context cntxt, int wgtId, final boolean useHourMark) {
        if (ms_abUseHourMark[wgtId] != useHourMark) {
            ms_abUseHourMark[wgtId] = useHourMark;
            updateClockView(cntxt, wgtId);
        }
    }

    protected static final boolean getUseHourMark(int wgtId) {
        return ms_abUseHourMark[wgtId];
    }

    public final void setUseMinuteMark(final Context cntxt, int wgtId, final boolean useMinuteMark) {
        if (ms_abUseMinuteMark[wgtId] != useMinuteMark) {
            ms_abUseMinuteMark[wgtId] = useMinuteMark;
            updateClockView(cntxt, wgtId);
        }
    }

    protected static final boolean getUseMinuteMark(int wgtId) {
        return ms_abUseMinuteMark[wgtId];
    }

    public final void setUseHourText(final Context cntxt, int wgtId, final boolean useHourText) {
        if (ms_abUseHourText[wgtId] != useHourText) {
            ms_abUseHourText[wgtId] = useHourText;
            updateClockView(cntxt, wgtId);
        }
    }

    protected static final boolean getUseHourText(int wgtId) {
        return ms_abUseHourText[wgtId];
    }

    public final void setHourTextSize(final Context cntxt, int wgtId, int sizeStage) {
        // Same fallback as readSettings: a stage outside 1 to 5 becomes 3 before the comparison.
        if ((sizeStage < 1) || (sizeStage > 5)) {
            sizeStage = 3;
        }
        if (ms_anHourTextSize[wgtId] != sizeStage) {
            ms_anHourTextSize[wgtId] = sizeStage;
            updateClockView(cntxt, wgtId);
        }
    }

    protected static final int getHourTextSize(int wgtId) {
        return ms_anHourTextSize[wgtId];
    }

    public final void setUseColorReverse(final Context cntxt, int wgtId, final boolean useColorReverse) {
        if (ms_abUseColorReverse[wgtId] != useColorReverse) {
            ms_abUseColorReverse[wgtId] = useColorReverse;
            updateClockView(cntxt, wgtId);
        }
    }

    protected static final boolean getUseColorReverse(int wgtId) {
        return ms_abUseColorReverse[wgtId];
    }

    public final void setHandThickness(final Context cntxt, int wgtId, int thickness) {
        if (ms_anHandThickness[wgtId] != thickness) {
            ms_anHandThickness[wgtId] = thickness;
            updateClockView(cntxt, wgtId);
        }
    }

    protected static final int getHandThickness(int wgtId) {
        return ms_anHandThickness[wgtId];
    }

    public final void setUseRoundHand(final Context cntxt, int wgtId, final boolean useRoundHand) {
        if (ms_abUseRoundHand[wgtId] != useRoundHand) {
            ms_abUseRoundHand[wgtId] = useRoundHand;
            updateClockView(cntxt, wgtId);
        }
    }

    protected static final boolean getUseRoundHand(int wgtId) {
        return ms_abUseRoundHand[wgtId];
    }

    public final void setUseDayText(final Context cntxt, int wgtId, final boolean useDayText) {
        if (ms_abUseDayText[wgtId] != useDayText) {
            ms_abUseDayText[wgtId] = useDayText;
            updateClockView(cntxt, wgtId);
        }
    }

    protected static final boolean getUseDayText(int wgtId) {
        return ms_abUseDayText[wgtId];
    }

    public final void setUseDayRing(final Context cntxt, int wgtId, final boolean useDayRing) {
        if (ms_abUseDayRing[wgtId] != useDayRing) {
            ms_abUseDayRing[wgtId] = useDayRing;
            updateClockView(cntxt, wgtId);
        }
    }

    protected static final boolean getUseDayRing(int wgtId) {
        return ms_abUseDayRing[wgtId];
    }

    public final void setDayPos(final Context cntxt, int wgtId, int dayPos) {
        if (ms_anDayPos[wgtId] != dayPos) {
            ms_anDayPos[wgtId] = dayPos;
            updateClockView(cntxt, wgtId);
        }
    }

    protected static final int getDayPos(int wgtId) {
        return ms_anDayPos[wgtId];
    }

    public final void setHQModeLevel(final Context cntxt,int wgtId,int mlevel){
        // Values below 10 are raised to 10, matching the lower clamp in readSettings.
        if(mlevel<10)mlevel=10;

        if(ms_anHQModeLevel[wgtId]!=mlevel){
            ms_anHQModeLevel[wgtId]=mlevel;
            updateClockView(cntxt,wgtId);
        }
    }

    protected static final int getHQModeLevel(int wgtId){
        return ms_anHQModeLevel[wgtId];
    }

    public final void setTapAction(final Context cntxt,int wgtId,int tapAction){
        // Any value other than 1 or 2 becomes 0: for example, -1 or 3 both become 0. This has the
        // same effect as the 0 to 2 check in readSettings.
        if(tapAction!=1&&tapAction!=2)tapAction=0;

        if(ms_anTapAction[wgtId]!=tapAction){
            ms_anTapAction[wgtId]=tapAction;
            updateClockView(cntxt,wgtId);
        }
    }

    protected static final int getTapAction(int wgtId){
        return ms_anTapAction[wgtId];
    }
}
