/*
 * Builds a widget settings screen from a preferences XML resource and hooks each switch and list
 * entry so that a change is also written through MyPreferences for one widget size, chosen by
 * ms_nSizeType. On every creation it first checks whether the app is exempt from battery
 * optimisation, copies that result into static flags on MainWidgetProvider,
 * MainWidgetProvider_Small and MainWidgetProvider_Large, and may show a dialog asking for the
 * exemption. It then disables entries that do not apply to the running Android version, attaches
 * the listeners, and calls setAlarmForCheck for each size whose interval is 1000 ms. Subclasses
 * must set ms_nSizeType and ms_nPreferencesXml before calling onCreate here, and onPause closes
 * the screen.
 */
package net.quarera.tomorrow.myAnalogClock2;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;

public class WidgetPreferences extends PreferenceActivity
{
    /**
     * Index into the MyPreferences per-size key arrays and the size argument of its setters: 0
     * here, 1 in WidgetPreferences_Small, 2 in WidgetPreferences_Large. Every listener captures
     * it, so it must be set before onCreate runs.
     */
    protected int   ms_nSizeType = 0;
    /**
     * Layout loaded by onCreate; subclasses replace it before calling super.onCreate, otherwise
     * they would show this default screen.
     */
    protected int   ms_nPreferencesXml = R.xml.preferences;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // Must come before any findPreference call below; those lookups return null for keys
        // absent from the loaded XML, and each lookup is null-checked so a layout may leave
        // entries out.
        addPreferencesFromResource(ms_nPreferencesXml);

        // Starts true so that below API 23, where there is no exemption to request, the app counts
        // as already exempt. The call is guarded because
        // PowerManager.isIgnoringBatteryOptimizations was added in API 23.
        boolean bIgnoredBatteryOptimizations = true;
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ){
            bIgnoredBatteryOptimizations = isIgnoredBatteryOptim(this.getApplicationContext());
        }
        if( bIgnoredBatteryOptimizations ) {
            //- Apply background running setting in all case when isIgnoredBatteryOptimizations is true!
            MainWidgetProvider_Large.ms_bIgnoreOptim = true;
            MainWidgetProvider_Small.ms_bIgnoreOptim = true;
            MainWidgetProvider.ms_bIgnoreOptim       = true;
            // Once cleared here, these flags no longer force the dialog below API 31 on a later
            // visit; the else branch reads them, but this class never sets them to true.
            MainWidgetProvider_Large.ms_bNeedPreventMsg = false;
            MainWidgetProvider_Small.ms_bNeedPreventMsg = false;
            MainWidgetProvider.ms_bNeedPreventMsg       = false;
        }else{
            // Below API 31 the ms_bIgnoreOptim flags keep whatever value they already hold; only
            // on S and later is losing the exemption written back as false.
            if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ){
                MainWidgetProvider_Large.ms_bIgnoreOptim = false;
                MainWidgetProvider_Small.ms_bIgnoreOptim = false;
                MainWidgetProvider.ms_bIgnoreOptim       = false;
            }

            // On API 31 and later the dialog appears on every creation without the exemption; on
            // older versions only if any provider has its ms_bNeedPreventMsg flag set. Example:
            // API 29, not exempt, all three flags false, so no dialog is shown.
            if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S || MainWidgetProvider.ms_bNeedPreventMsg || MainWidgetProvider_Small.ms_bNeedPreventMsg || MainWidgetProvider_Large.ms_bNeedPreventMsg){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.ignore_optimize_need_title));
                builder.setMessage(getString(R.string.ignore_optimize_need_message));
                // A null listener means OK only dismisses the dialog; nothing else follows from
                // it.
                builder.setPositiveButton("OK", null);
                builder.create();
                builder.show();
            }
        }

        // On API 23 and later this entry stays enabled only while the app is not yet exempt; below
        // 23 it is always disabled with the no-need summary.
        Preference CtrlPre = findPreference( getString(R.string.ignore_optimize) );
        if( CtrlPre != null ){
            if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ){
                if( bIgnoredBatteryOptimizations ){
                    CtrlPre.setEnabled(false);
                    String strText = getString(R.string.ignore_optimize_disabled);
                    CtrlPre.setSummary(strText);
                }
            }else{
                CtrlPre.setEnabled(false);
                String strText = getString(R.string.ignore_optimize_noneed);
                CtrlPre.setSummary(strText);
            }
        }

        // Disabled with an explanatory summary below API 26 (O); from O on it is left as the XML
        // defines it.
        CtrlPre = findPreference( getString(R.string.remove_ntf_icon) );
        if( CtrlPre != null ){
            if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ){
                CtrlPre.setEnabled(false);
                String strText = getString(R.string.remove_ntf_icon_noneed);
                CtrlPre.setSummary(strText);
            }
        }

        // Each block below repeats one pattern: look up the entry by its per-size key, cast it to
        // the type the XML must declare for that key (a mismatch throws ClassCastException), and
        // attach a listener that mirrors the new value through the MyPreferences setter for the
        // same size.
        SwitchPreference SwiPre = (SwitchPreference)findPreference( getString(MyPreferences.ms_anKey_UseSecond[ms_nSizeType]) );
        if( SwiPre != null ){
            SwiPre.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MyPreferences MyPref = new MyPreferences();
                    // SwitchPreference delivers its new state as a Boolean, so this unboxing cast
                    // holds for switch entries.
                    boolean bVal = (Boolean) newValue;
                    MyPref.setUseSecond(getApplicationContext(), ms_nSizeType, bVal);
                    // Returning true lets the framework also store the new value under this
                    // preference's own key, alongside the MyPreferences call above.
                    return true;
                }
            });
        }

        SwiPre = (SwitchPreference)findPreference( getString(MyPreferences.ms_anKey_UseRoundHand[ms_nSizeType]) );
        if( SwiPre != null ){
            SwiPre.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MyPreferences MyPref = new MyPreferences();
                    boolean bVal = (Boolean) newValue;
                    MyPref.setUseRoundHand(getApplicationContext(), ms_nSizeType, bVal);
                    return true;
                }
            });
        }

        SwiPre = (SwitchPreference)findPreference( getString(MyPreferences.ms_anKey_UseBg[ms_nSizeType]) );
        if( SwiPre != null ){
            SwiPre.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MyPreferences MyPref = new MyPreferences();
                    boolean bVal = (Boolean) newValue;
                    MyPref.setUseBg(getApplicationContext(), ms_nSizeType, bVal);
                    return true;
                }
            });
        }

        SwiPre = (SwitchPreference)findPreference( getString(MyPreferences.ms_anKey_UseRing[ms_nSizeType]) );
        if( SwiPre != null ){
            SwiPre.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MyPreferences MyPref = new MyPreferences();
                    boolean bVal = (Boolean) newValue;
                    MyPref.setUseRing(getApplicationContext(), ms_nSizeType, bVal);
                    return true;
                }
            });
        }

        SwiPre = (SwitchPreference)findPreference( getString(MyPreferences.ms_anKey_UseHourMark[ms_nSizeType]) );
        if( SwiPre != null ){
            SwiPre.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MyPreferences MyPref = new MyPreferences();
                    boolean bVal = (Boolean) newValue;
                    MyPref.setUseHourMark(getApplicationContext(), ms_nSizeType, bVal);
                    return true;
                }
            });
        }

        SwiPre = (SwitchPreference)findPreference( getString(MyPreferences.ms_anKey_UseMinuteMark[ms_nSizeType]) );
        if( SwiPre != null ){
            SwiPre.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MyPreferences MyPref = new MyPreferences();
                    boolean bVal = (Boolean) newValue;
                    MyPref.setUseMinuteMark(getApplicationContext(), ms_nSizeType, bVal);
                    return true;
                }
            });
        }

        SwiPre = (SwitchPreference)findPreference( getString(MyPreferences.ms_anKey_UseHourText[ms_nSizeType]) );
        if( SwiPre != null ){
            SwiPre.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MyPreferences MyPref = new MyPreferences();
                    boolean bVal = (Boolean) newValue;
                    MyPref.setUseHourText(getApplicationContext(), ms_nSizeType, bVal);
                    return true;
                }
            });
        }

        SwiPre = (SwitchPreference)findPreference( getString(MyPreferences.ms_anKey_UseColorReverse[ms_nSizeType]) );
        if( SwiPre != null ){
            SwiPre.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MyPreferences MyPref = new MyPreferences();
                    boolean bVal = (Boolean) newValue;
                    MyPref.setUseColorReverse(getApplicationContext(), ms_nSizeType, bVal);
                    return true;
                }
            });
        }

		SwiPre = (SwitchPreference)findPreference( getString(MyPreferences.ms_anKey_UseDayText[ms_nSizeType]) );
		if( SwiPre != null ){
			SwiPre.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					MyPreferences MyPref = new MyPreferences();
					boolean bVal = (Boolean) newValue;
					MyPref.setUseDayText(getApplicationContext(), ms_nSizeType, bVal);
					return true;
				}
			});
		}

        SwiPre = (SwitchPreference)findPreference( getString(MyPreferences.ms_anKey_UseDayRing[ms_nSizeType]) );
        if( SwiPre != null ){
            SwiPre.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MyPreferences MyPref = new MyPreferences();
                    boolean bVal = (Boolean) newValue;
                    MyPref.setUseDayRing(getApplicationContext(), ms_nSizeType, bVal);
                    return true;
                }
            });
        }

        // ListPreference hands over the selected entry value as a String, so the list values in
        // the XML must be decimal numbers; anything else makes Long.parseLong throw
        // NumberFormatException.
        ListPreference LisPre = (ListPreference)findPreference( getString(MyPreferences.ms_anKey_SecondHandColor[ms_nSizeType]) );
        if( LisPre != null ){
            LisPre.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MyPreferences MyPref = new MyPreferences();
                    // Parsing as long and then narrowing accepts values above Integer.MAX_VALUE:
                    // for example "4278190080" parses to 0xFF000000 and casts to -16777216, where
                    // Integer.parseInt would reject it.
                    int nVal = (int)Long.parseLong((String)newValue);
                    MyPref.setSecondHandColor(getApplicationContext(), ms_nSizeType, nVal);
                    return true;
                }
            });
        }

        LisPre = (ListPreference)findPreference( getString(MyPreferences.ms_anKey_HandThickness[ms_nSizeType]) );
        if( LisPre != null ){
            LisPre.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MyPreferences MyPref = new MyPreferences();
                    int nVal = (int)Long.parseLong((String)newValue);
                    MyPref.setHandThickness(getApplicationContext(), ms_nSizeType, nVal);
                    return true;
                }
            });
        }

        LisPre = (ListPreference)findPreference( getString(MyPreferences.ms_anKey_BgTransparency[ms_nSizeType]) );
        if( LisPre != null ){
            LisPre.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MyPreferences MyPref = new MyPreferences();
                    int nVal = (int)Long.parseLong((String)newValue);
                    MyPref.setBgTransparency(getApplicationContext(), ms_nSizeType, nVal);
                    return true;
                }
            });
        }

        LisPre = (ListPreference)findPreference( getString(MyPreferences.ms_anKey_HourTextSize[ms_nSizeType]) );
        if( LisPre != null ){
            LisPre.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MyPreferences MyPref = new MyPreferences();
                    int nVal = (int)Long.parseLong((String)newValue);
                    MyPref.setHourTextSize(getApplicationContext(), ms_nSizeType, nVal);
                    return true;
                }
            });
        }

        LisPre = (ListPreference)findPreference( getString(MyPreferences.ms_anKey_DayPos[ms_nSizeType]) );
        if( LisPre != null ){
            LisPre.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MyPreferences MyPref = new MyPreferences();
                    int nVal = (int)Long.parseLong((String)newValue);
                    MyPref.setDayPos(getApplicationContext(), ms_nSizeType, nVal);
                    return true;
                }
            });
        }

        LisPre = (ListPreference)findPreference( getString(MyPreferences.ms_anKey_HQModeLevel[ms_nSizeType]) );
        if( LisPre != null ){
            LisPre.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MyPreferences MyPref = new MyPreferences();
                    int nVal = (int)Long.parseLong((String)newValue);

					// The caution dialog only informs; the value is stored below whether or not it
					// exceeds 28, and 28 itself passes silently.
					if( nVal > 28 ){
						// WidgetPreferences.this is needed because a plain this here would be the
						// anonymous listener, not a Context.
						AlertDialog.Builder builder = new AlertDialog.Builder(WidgetPreferences.this);
						builder.setTitle(getString(R.string.hqmode_caution_title));
						builder.setMessage(getString(R.string.hqmode_caution_message));
						builder.setPositiveButton("OK", null);
						builder.create();
						builder.show();						
					}
					
                    MyPref.setHQModeLevel(getApplicationContext(), ms_nSizeType, nVal);
                    return true;
                }
            });
        }
		
		LisPre = (ListPreference)findPreference( getString(MyPreferences.ms_anKey_TapAction[ms_nSizeType]) );
		if( LisPre != null ){
			LisPre.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					MyPreferences MyPref = new MyPreferences();
					int nVal = (int)Long.parseLong((String)newValue);
					
					// Any tap action other than 0 brings up the caution dialog; the choice is
					// saved either way.
					if( nVal != 0 ){
						AlertDialog.Builder builder = new AlertDialog.Builder(WidgetPreferences.this);
						builder.setTitle(getString(R.string.tap_action_caution_title));
						builder.setMessage(getString(R.string.tap_action_caution_message));
						builder.setPositiveButton("OK", null);
						builder.create();
						builder.show();						
					}
					
					MyPref.setTapAction(getApplicationContext(), ms_nSizeType, nVal);
					return true;
				}
			});
		}

		// For each widget size whose interval reads as 1000 ms, setAlarmForCheck is called on that
		// size's provider. The index given to getIntervalMillisec pairs with the provider on the
		// same branch: 0 with MainWidgetProvider, 1 with MainWidgetProvider_Small, 2 with
		// MainWidgetProvider_Large, the same numbering ms_nSizeType uses. Below API 19 (KitKat)
		// this step is skipped.
		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT )
		{
			if( MyPreferences.getIntervalMillisec(0) == 1000 ){
				MainWidgetProvider.UpdateAlarm.setAlarmForCheck(null, 0);
			}
			if( MyPreferences.getIntervalMillisec(1) == 1000 ){
				MainWidgetProvider_Small.UpdateAlarm.setAlarmForCheck(null, 0);
			}
			if( MyPreferences.getIntervalMillisec(2) == 1000 ){
				MainWidgetProvider_Large.UpdateAlarm.setAlarmForCheck(null, 0);
			}
		}
	}

	@Override
	public void onPause()
	{
        super.onPause();
        // Closing on pause keeps the screen out of the back stack; each return to the settings
        // runs onCreate again, repeating the exemption check and any dialog.
        finish();
	}

    //--------------------------------------------------------------------------
    //  If application has the setting that do not applied write battery optimization,
    //  return true.
    //--------------------------------------------------------------------------
    protected static boolean isIgnoredBatteryOptim( Context context )
    {
        // A null context yields false, the same as not exempt. Callers reach this only on API 23
        // and later, where getSystemService(Class) and isIgnoringBatteryOptimizations exist.
        if (context == null)
            return false;
        // Stays false if no PowerManager is returned or a NullPointerException is caught, so any
        // failure reads as not exempt.
        boolean bResult = false;
        try {
            PowerManager pm =
                    context.getSystemService(PowerManager.class);
            if (pm != null
                    && pm.isIgnoringBatteryOptimizations(
                    context.getPackageName())) {
                bResult = true;
            }
        } catch (NullPointerException e) {
            //  Do Nothing...
        }
        return bResult;
    }
}
