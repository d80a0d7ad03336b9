/*
 * Tracks screen on/off broadcasts for one widget size at a time, chosen by an index: 0 for
 * MainWidgetProvider, 1 for MainWidgetProvider_Small and 2 for MainWidgetProvider_Large.
 * __startClockSystemChecker registers that size's pair of static receivers on the application
 * context, but only when the size's update interval is 1000 ms or less. __stopClockSystemChecker
 * unregisters the pair, and each call updates ms_abInitSleepCheck for that size. The receivers
 * write the screen-off flag held as a static field on the provider class. A screen-on broadcast
 * also redraws that provider's widget and re-arms its update alarm.
 */
package net.quarera.tomorrow.myAnalogClock2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public final class ClockSystemChecker
{
	/**
	 * Reports whether this size's receivers were registered by __startClockSystemChecker and not
	 * yet removed by __stopClockSystemChecker. nSizeType must be 0 to 2, or the array access
	 * throws.
	 */
	protected static boolean __getSleepCheckerIsAlive(int nSizeType)
	{
		return ms_abInitSleepCheck[nSizeType];
	}
	
	/**
	 * Changes only the flag and does not register or unregister any receiver.
	 */
	protected static void setSleepCheckerIsAlive(int nSizeType, boolean bNewValue)
	{
		ms_abInitSleepCheck[nSizeType] = bNewValue;
	}
	
	/**
	 * Reads the screen-off flag stored on the provider class for this size. Any value other than 1
	 * or 2 reads MainWidgetProvider's flag.
	 */
	protected static boolean __getScreenIsOff(int nSizeType)
	{
		switch (nSizeType)
		{
			case 0:
			default:
				return MainWidgetProvider.ms_bScreenOff;
				
			case 1:
				return MainWidgetProvider_Small.ms_bScreenOff;
				
			case 2:
				return MainWidgetProvider_Large.ms_bScreenOff;
		}
	}
	
	/**
	 * Writes the same per-provider field that __getScreenIsOff reads. The receivers below are its
	 * only callers.
	 */
	private static void setScreenIsOff(int nSizeType, boolean bNewValue)
	{
		switch (nSizeType)
		{
			case 0:
			default:
				MainWidgetProvider.ms_bScreenOff = bNewValue;
				break;
				
			case 1:
				MainWidgetProvider_Small.ms_bScreenOff = bNewValue;
				break;
				
			case 2:
				MainWidgetProvider_Large.ms_bScreenOff = bNewValue;
				break;
		}
	}
	
	private static final String ms_screenOnAction = "android.intent.action.SCREEN_ON";
	
	private static final String ms_screenOffAction = "android.intent.action.SCREEN_OFF";
	
	/**
	 * On screen-on, clears the size-0 flag before any redraw or alarm call runs. On KitKat and
	 * later it redraws at once and cancels the pending update alarm before setAlarm(context, 0L)
	 * arms a new one. Before KitKat only setAlarm runs, and the check alarm is armed only on
	 * KitKat and later.
	 */
	private static BroadcastReceiver screenReceiverON_Normal = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(ms_screenOnAction))
			{
				setScreenIsOff(0, false);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					MainWidgetProvider.redrawWidget(context);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					MainWidgetProvider.UpdateAlarm.cancelAlarm(context);
				MainWidgetProvider.UpdateAlarm.setAlarm(context, 0L);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					MainWidgetProvider.UpdateAlarm.setAlarmForCheck(context, 0);
			}
		}
	};
	
	/**
	 * Same sequence as the size-0 receiver, applied to MainWidgetProvider_Small and flag index 1.
	 */
	private static BroadcastReceiver screenReceiverON_Small = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(ms_screenOnAction))
			{
				setScreenIsOff(1, false);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					MainWidgetProvider_Small.redrawWidget(context);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					MainWidgetProvider_Small.UpdateAlarm.cancelAlarm(context);
				MainWidgetProvider_Small.UpdateAlarm.setAlarm(context, 0L);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					MainWidgetProvider_Small.UpdateAlarm.setAlarmForCheck(context, 0);
			}
		}
	};
	
	/**
	 * Same sequence again, applied to MainWidgetProvider_Large and flag index 2.
	 */
	private static BroadcastReceiver screenReceiverON_Large = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(ms_screenOnAction))
			{
				setScreenIsOff(2, false);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					MainWidgetProvider_Large.redrawWidget(context);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					MainWidgetProvider_Large.UpdateAlarm.cancelAlarm(context);
				MainWidgetProvider_Large.UpdateAlarm.setAlarm(context, 0L);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					MainWidgetProvider_Large.UpdateAlarm.setAlarmForCheck(context, 0);
			}
		}
	};
	
	/**
	 * Screen-off only records the state and leaves alarms untouched; the screen-on receiver is
	 * what cancels and re-arms them.
	 */
	private static BroadcastReceiver screenReceiverOFF_Normal = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(ms_screenOffAction))
			{
				setScreenIsOff(0, true);
			}
		}
	};
	
	private static BroadcastReceiver screenReceiverOFF_Small = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(ms_screenOffAction))
			{
				setScreenIsOff(1, true);
			}
		}
	};
	
	private static BroadcastReceiver screenReceiverOFF_Large = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(ms_screenOffAction))
			{
				setScreenIsOff(2, true);
			}
		}
	};
	
	/**
	 * Registration flags indexed by size type. Start sets an entry to true and stop sets it to
	 * false.
	 */
	private static boolean[] ms_abInitSleepCheck = { false, false, false };
	
	public static void __startClockSystemChecker(Context context, int nSizeType)
	{
		// With an interval of 1001 ms or more, the method returns without registering and leaves
		// the flag unchanged.
		if (MyPreferences.getIntervalMillisec(nSizeType) > 1000L)
			return;
		
		IntentFilter screenFilterOn = new IntentFilter();
		IntentFilter screenFilterOff = new IntentFilter();
		// The static receivers are picked by index, so the same instances are registered here and
		// unregistered in __stopClockSystemChecker. An index outside 0 to 2 throws.
		BroadcastReceiver[] __screenReceiverON = { screenReceiverON_Normal, screenReceiverON_Small, screenReceiverON_Large };
		BroadcastReceiver[] __screenReceiverOFF = { screenReceiverOFF_Normal, screenReceiverOFF_Small, screenReceiverOFF_Large };
		screenFilterOn.addAction(ms_screenOnAction);
		screenFilterOff.addAction(ms_screenOffAction);
		
		// Registered on the application context, so the registration outlives short-lived caller
		// contexts. Stop unregisters from the same application context.
		context.getApplicationContext().registerReceiver(__screenReceiverON[nSizeType], screenFilterOn);
		context.getApplicationContext().registerReceiver(__screenReceiverOFF[nSizeType], screenFilterOff);
		
		ms_abInitSleepCheck[nSizeType] = true;
	}
	
	public static void __stopClockSystemChecker(Context context, int nSizeType)
	{
		BroadcastReceiver[] __screenReceiverON = { screenReceiverON_Normal, screenReceiverON_Small, screenReceiverON_Large };
		BroadcastReceiver[] __screenReceiverOFF = { screenReceiverOFF_Normal, screenReceiverOFF_Small, screenReceiverOFF_Large };
		
		// Unregistering a receiver that was never registered throws IllegalArgumentException,
		// which the empty catch absorbs. Stop can therefore be called without a prior start.
		if (__screenReceiverON[nSizeType] != null)
		{
			try
			{
				context.getApplicationContext().unregisterReceiver(__screenReceiverON[nSizeType]);
			}
			catch (RuntimeException e) { }
		}
		
		if (__screenReceiverOFF[nSizeType] != null)
		{
			try
			{
				context.getApplicationContext().unregisterReceiver(__screenReceiverOFF[nSizeType]);
			}
			catch (RuntimeException e) { }
		}
		
		// Cleared even when either unregister call threw.
		ms_abInitSleepCheck[nSizeType] = false;
		
		return;
	}
	
}
