/*
 * Launcher screen that picks one of two layouts from the interval settings of the three widget
 * sizes. If any size has an interval of 1000, it shows three preference buttons, greys out each
 * one whose size is not at 1000, and calls setAlarmForCheck for each size that is. Otherwise it
 * shows a single OK button. A live preference button raises its provider's ms_bOpenPreferences
 * flag and shows a wait spinner, and onPause dismisses the spinner and finishes the activity.
 */
package net.quarera.tomorrow.myAnalogClock2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends Activity {
	
	/**
	 * Static so the click listener can build the spinner. ms_context is reset on each onCreate,
	 * while ms_progressDialog is assigned only when a preference tap starts waiting.
	 */
	static Context ms_context;
	static ProgressDialog ms_progressDialog;

	final static int ms_disabledColor = Color.rgb(0xC0, 0xC0, 0xC0);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ms_context = this;
		
		setResult(RESULT_CANCELED);
		
		boolean b_display_pref = false;
		// Index 0 is MainWidgetProvider, 1 is MainWidgetProvider_Small and 2 is
		// MainWidgetProvider_Large, as the alarm calls below show.
		if( MyPreferences.getIntervalMillisec(0) == 1000 || 
			MyPreferences.getIntervalMillisec(1) == 1000 ||
			MyPreferences.getIntervalMillisec(2) == 1000 )	{
			b_display_pref = true;
		}
		if( b_display_pref == true )	{
			this.setContentView(R.layout.main_prefs_activity);

			View	view;

			// Button A maps to index 1, B to 0 and C to 2, and the click listener uses the same
			// pairing.
			view = findViewById(R.id.button_pref_A);
			if( view != null )	{
				view.setOnClickListener(mOnClickListener_Pref);
				if( MyPreferences.getIntervalMillisec(1) != 1000	)	{ 
					view.setBackgroundColor( ms_disabledColor );
				}
			}

			view = findViewById(R.id.button_pref_B);
			if( view != null )	{
				view.setOnClickListener(mOnClickListener_Pref);
				if( MyPreferences.getIntervalMillisec(0) != 1000	)	{ 
					view.setBackgroundColor( ms_disabledColor );
				}
			}

			view = findViewById(R.id.button_pref_C);
			if( view != null )	{
				view.setOnClickListener(mOnClickListener_Pref);
				if( MyPreferences.getIntervalMillisec(2) != 1000	)	{ 
					view.setBackgroundColor( ms_disabledColor );
				}
			}
		} else	{
			this.setContentView(R.layout.main_activity);
			findViewById(R.id.ok_button).setOnClickListener(mOnClickListener_OK);
		}
		
		// For example, if only index 2 is at 1000, only MainWidgetProvider_Large gets
		// setAlarmForCheck, with a null context and 0L.
		if( b_display_pref == true )	{
			if( MyPreferences.getIntervalMillisec(0) == 1000	)	{ 
				MainWidgetProvider.UpdateAlarm.setAlarmForCheck(null, 0L);
			}
			if( MyPreferences.getIntervalMillisec(1) == 1000	)	{ 
				MainWidgetProvider_Small.UpdateAlarm.setAlarmForCheck(null, 0L);
			}
			if( MyPreferences.getIntervalMillisec(2) == 1000	)	{ 
				MainWidgetProvider_Large.UpdateAlarm.setAlarmForCheck(null, 0L);
			}
		}
	}
	
    @Override
    public void onPause()	{
    	super.onPause();
    	
		if (ms_progressDialog != null) {
			ms_progressDialog.dismiss();
		}

    	// Because it finishes on every pause, the screen closes whenever it leaves the foreground,
    	// and the spinner is dismissed first.
    	finish();
    }

	/** OK button の OnClickListener */
	View.OnClickListener mOnClickListener_OK = new View.OnClickListener() {
		public void onClick(View v) {
			final Intent intent = new Intent();
			MainActivity.this.setResult(RESULT_OK, intent);
			MainActivity.this.finish();	// 終了
		}
	};
	
	/** 設定 button の OnClickListener */
	View.OnClickListener mOnClickListener_Pref = new View.OnClickListener() {
		public void onClick(View v) {
			boolean b_wait = false;

			final Intent intent = new Intent();
			// RESULT_OK is set before the switch, so any preference tap returns OK even when its
			// size is not at 1000.
			MainActivity.this.setResult(RESULT_OK, intent);
			
			switch(v.getId()) {
			case R.id.button_pref_A:
				if( MyPreferences.getIntervalMillisec(1) == 1000	)	{ 
					MainWidgetProvider_Small.ms_bOpenPreferences = true;
					b_wait = true;
				}
				break;
			case R.id.button_pref_B:
				if( MyPreferences.getIntervalMillisec(0) == 1000	)	{ 
					MainWidgetProvider.ms_bOpenPreferences = true;
					b_wait = true;
				}
				break;
				
			case R.id.button_pref_C:
				if( MyPreferences.getIntervalMillisec(2) == 1000	)	{ 
					MainWidgetProvider_Large.ms_bOpenPreferences = true;
					b_wait = true;
				}
				break;
			default:
				break;
			}

			if (b_wait == true ) {
				ms_progressDialog = new ProgressDialog(ms_context);
				ms_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				ms_progressDialog.setCancelable(true);
				ms_progressDialog.setMessage(ms_context.getString(R.string.wait_message));
				ms_progressDialog.show();
			} else	{
				// A tapped button whose size is not at 1000 is greyed out instead, with the same
				// colour used in onCreate.
				v.setBackgroundColor( ms_disabledColor );
			}
		}
	};
}
