/*
 * A preference whose dialog, when the positive button is pressed on API 23 or later, checks
 * whether the app is already exempt from battery optimization. If it is, a second dialog says so.
 * Otherwise the system request screen for exempting this package is opened. Any other button, or
 * an older API level, gets only the base class handling.
 */
package net.quarera.tomorrow.myAnalogClock2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class IgnoreOptimizeDialog extends DialogPreference {
	
	/**
	 * Static, so it holds the context from the most recently constructed instance, and onClick
	 * reads this rather than an instance field.
	 */
	static Context s_Context;
	
	public IgnoreOptimizeDialog(Context context) {
		this(context, null);
	}

	public IgnoreOptimizeDialog(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}

	public IgnoreOptimizeDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		s_Context = context;
	}

	@Override
	public void onClick(DialogInterface	dialog, int which) {
		super.onClick(dialog, which);
		if( DialogInterface.BUTTON_POSITIVE == which) {
			
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
				final Context context = s_Context;
				try {
					PowerManager pm = context.getSystemService(PowerManager.class);
					if (pm != null) {
						if (pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
							final AlertDialog.Builder	builder = new AlertDialog.Builder(context);
							builder.setIcon(R.drawable.icon_round);
							builder.setTitle(context.getString(R.string.ignore_optimize_title));
							builder.setMessage(context.getString(R.string.ignore_optimize_disabled));
							builder.setPositiveButton("OK", null);
							builder.create();
							builder.show();
						} else {
							final Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
							// The request screen takes the target as a package: URI, built from
							// this app's own package name.
							intent.setData(Uri.parse("package:" + context.getPackageName()));
							context.startActivity(intent);
						}
					}
				} catch (NullPointerException e) {
					;
				}
			}
		}
	}
}
