/*
 * Shows a smaller settings screen from preferences_imp that deals only with the
 * battery-optimisation exemption, reusing WidgetPreferences.isIgnoredBatteryOptim. Without the
 * exemption it clears the providers' ms_bIgnoreOptim flags on API 31 and later and always shows
 * the request dialog; with it, it sets those flags, clears ms_bNeedPreventMsg and calls finish. It
 * then adjusts the ignore_optimize entry and calls setAlarmForCheck for each size at a 1000 ms
 * interval, as WidgetPreferences does.
 */
package net.quarera.tomorrow.myAnalogClock2;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class WidgetPreferencesImp extends PreferenceActivity
{
    protected int   ms_nPreferencesXml = R.xml.preferences_imp;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        addPreferencesFromResource(ms_nPreferencesXml);

        boolean bIgnoredBatteryOptimizations = true;
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ){
            bIgnoredBatteryOptimizations = WidgetPreferences.isIgnoredBatteryOptim(this.getApplicationContext());
        }

        // Unlike WidgetPreferences, the dialog here does not depend on the API level or on the
        // ms_bNeedPreventMsg flags.
        if( !bIgnoredBatteryOptimizations ) {
            if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ){
                MainWidgetProvider_Large.ms_bIgnoreOptim = false;
                MainWidgetProvider_Small.ms_bIgnoreOptim = false;
                MainWidgetProvider.ms_bIgnoreOptim       = false;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.ignore_optimize_need_title));
            builder.setMessage(getString(R.string.ignore_optimize_need_message));
            builder.setPositiveButton("OK", null);
            builder.create();
            builder.show();
        }else{
            MainWidgetProvider_Large.ms_bIgnoreOptim = true;
            MainWidgetProvider_Small.ms_bIgnoreOptim = true;
            MainWidgetProvider.ms_bIgnoreOptim       = true;
            MainWidgetProvider_Large.ms_bNeedPreventMsg = false;
            MainWidgetProvider_Small.ms_bNeedPreventMsg = false;
            MainWidgetProvider.ms_bNeedPreventMsg       = false;

            // finish only schedules the close; the entry setup and alarm calls below still run in
            // this onCreate.
            finish();
        }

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
        // Closes on pause, so each visit repeats the exemption check.
        finish();
	}
}
