/*
 * Widget configuration screen for the small clock size. Its flow is the same as
 * IgnoreOptimizeSetting, except that the OK button raises MainWidgetProvider_Small's
 * ms_bOpenPreferences flag. onCreate checks battery-optimization exemption, shows the shared
 * layout, reads the widget id and presets a cancelled result. Both buttons then return RESULT_OK
 * with that id.
 */
package net.quarera.tomorrow.myAnalogClock2;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

public class IgnoreOptimizeSetting_Small extends Activity {
	int mAppWidgetId = 0;
	/**
	 * 1 is the size type that MainAlarm routes to MainWidgetProvider_Small.
	 */
	protected static int ms_nSizeType = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Below API 23 there is no battery optimization, so treat it as ignored
		boolean bIgnoringOptimize = true;

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				PowerManager pm = getSystemService(PowerManager.class);
				// The app counts as not exempt when PowerManager is missing or throws
				// NullPointerException. Below API 23 the default of true stands.
				if (pm == null || !pm.isIgnoringBatteryOptimizations(getPackageName())) {
					bIgnoringOptimize = false;
				}
			} catch (NullPointerException e) {
				bIgnoringOptimize = false;
			}
		}

		this.setContentView(R.layout.ignore_optimize_setting);
		
		findViewById(R.id.add_button).setOnClickListener(mOnClickListener);
		findViewById(R.id.later_button).setOnClickListener(mOnClickListener_Later);

		// Blanking this text keeps the user from choosing the do-nothing option when the app is
		// already exempt.
		if( bIgnoringOptimize == true )	{
		    TextView	text = findViewById( R.id.text_setting_prevent );
		    if( text != null )	{
			    text.setText( "" );	// 何もしない設定を選択することができないようにする
			}
		}

		final Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mAppWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// With no extras the initial 0 remains, and it equals INVALID_APPWIDGET_ID, so the
		// activity closes before setting any result.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		final Intent intent = new Intent();
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// Backing out now cancels placement of the widget; only a button press switches the result
		// to RESULT_OK.
		this.setResult(RESULT_CANCELED, intent);
	}
	
	/** OK ボタンのOnClickListener */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			MainWidgetProvider_Small.ms_bOpenPreferences = true;
			
			final Intent intent = new Intent();
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, intent);

			finish();
		}
	};

	/** 後で ボタンのOnClickListener */
	View.OnClickListener mOnClickListener_Later = new View.OnClickListener() {
		// Later also returns RESULT_OK, so the widget is still placed, but the preferences flag is
		// left unchanged.
		public void onClick(View v) {
			final Intent intent = new Intent();
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, intent);

			finish();
		}
	};
}
