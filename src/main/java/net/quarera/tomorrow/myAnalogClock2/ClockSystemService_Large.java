/*
 * Runs as a started service that follows screen on/off broadcasts for the widget size named by
 * ms_nSizeType. Here that value is 2 and nothing in the class changes it, so every switch takes
 * its case 2 branch and targets MainWidgetProvider_Large. onCreate registers one receiver for both
 * actions. On Android O and later, onStartCommand posts an ongoing notification and promotes the
 * service to the foreground. Depending on the interval setting, onDestroy either starts this class
 * again or unregisters the receiver and clears ms_bInitSleepCheck. The receiver keeps the Large
 * provider's static screen-off flag current and, on screen-on, redraws the widget and re-arms its
 * alarms.
 */
package net.quarera.tomorrow.myAnalogClock2;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public final class ClockSystemService_Large extends Service
{
	/**
	 * Size index 2, which selects the Large provider, WidgetPreferences_Large, the case 2
	 * notification id and channel, and this class as the restart target.
	 */
	private static int ms_nSizeType = 2;
	
	/**
	 * Set true at the end of onStartCommand, but not when startForeground throws. Set false when
	 * onDestroy shuts down for good or its restart is refused.
	 */
	protected static boolean ms_bInitSleepCheck = false;
	
	/**
	 * Reads MainWidgetProvider_Large's screen-off flag, because ms_nSizeType is 2.
	 */
	protected static boolean getScreenIsOff()
	{
		switch (ms_nSizeType)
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
	
	private static void setScreenIsOff(boolean bNewValue)
	{
		switch (ms_nSizeType)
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
	 * onCreate registers this single instance under two filters. The action string picks the
	 * branch, and any other action does nothing.
	 */
	private BroadcastReceiver screenReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(ms_screenOnAction))
			{
				// Cleared first, before the redraw and alarm calls run.
				setScreenIsOff(false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					switch (ms_nSizeType)
					{
						case 0:
						default:
							MainWidgetProvider.redrawWidget(context);
							break;
							
						case 1:
							MainWidgetProvider_Small.redrawWidget(context);
							break;
							
						case 2:
							MainWidgetProvider_Large.redrawWidget(context);
							break;
					}
				
				// On KitKat and later, the pending update alarm is cancelled before setAlarm arms
				// a new one. Older versions call setAlarm without cancelling and never arm the
				// check alarm.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					switch (ms_nSizeType)
					{
						case 0:
						default:
							MainWidgetProvider.UpdateAlarm.cancelAlarm(context);
							break;
							
						case 1:
							MainWidgetProvider_Small.UpdateAlarm.cancelAlarm(context);
							break;
							
						case 2:
							MainWidgetProvider_Large.UpdateAlarm.cancelAlarm(context);
							break;
					}
				
				switch (ms_nSizeType)
				{
					case 0:
					default:
						MainWidgetProvider.UpdateAlarm.setAlarm(context, 0L);
						break;
						
					case 1:
						MainWidgetProvider_Small.UpdateAlarm.setAlarm(context, 0L);
						break;
						
					case 2:
						MainWidgetProvider_Large.UpdateAlarm.setAlarm(context, 0L);
						break;
				}
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					switch (ms_nSizeType)
					{
						case 0:
						default:
							MainWidgetProvider.UpdateAlarm.setAlarmForCheck(context, 0);
							break;
							case 1:
								MainWidgetProvider_Small.UpdateAlarm.setAlarmForCheck(context, 0);
								break;
							case 2:
								MainWidgetProvider_Large.UpdateAlarm.setAlarmForCheck(context, 0);
								break;
					}
			}
			else if (intent.getAction().equals(ms_screenOffAction))
			{
				// Screen-off only records the state; the screen-on branch resets the alarms.
				setScreenIsOff(true);
			}
		}
	};
	
	// Notification Ver
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Below Android O, no notification is posted and the method only sets ms_bInitSleepCheck.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			Context context = this.getApplicationContext();
			int id = 0;
			Intent notificationIntent = null;
			switch (ms_nSizeType)
			{
				case 0:
				default:
					notificationIntent = new Intent(context, WidgetPreferences.class);
					break;
				
				case 1:
					notificationIntent = new Intent(context, WidgetPreferences_Small.class);
					break;
					
				case 2:
					notificationIntent = new Intent(context, WidgetPreferences_Large.class);
					break;
			}
			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context.
			// FLAG_IMMUTABLE stops the wrapped intent from being altered by the receiving side,
			// and FLAG_UPDATE_CURRENT refreshes an existing PendingIntent that has request code 0.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			
			String appname = "";
			String description = "";
			String notitext = "";
			String channelid = "";
			switch (ms_nSizeType)
			{
				case 0:
				default:
					id = 0x02;
					appname = context.getString(R.string.app_name_normal);
					description = context.getString(R.string.app_name_normal);
					notitext = context.getString(R.string.notify_text_normal);
					channelid = "channel_2";
					break;			
				case 1:
					id = 0x01;
					appname = context.getString(R.string.app_name_small);
					description = context.getString(R.string.app_name_small);
					notitext = context.getString(R.string.notify_text_small);
					channelid = "channel_1";
					break;
				// The case taken here: the Large size's own notification id and channel id, with
				// the large app-name string used as both channel name and title.
				case 2:
					id = 0x03;
					appname = context.getString(R.string.app_name_large);
					description = context.getString(R.string.app_name_large);
					notitext = context.getString(R.string.notify_text_large);
					channelid = "channel_3";
					break;
			}
			
			NotificationManagerCompat notiManager = NotificationManagerCompat.from(context);
			int importance = NotificationManagerCompat.IMPORTANCE_DEFAULT;
			NotificationChannel nc = new NotificationChannel(channelid, appname, importance);
			// Creating a channel whose id already exists does not add a second one, so calling
			// this on every start reuses the channel.
			if (notiManager != null) notiManager.createNotificationChannel(nc);			
			else return START_STICKY;
			
			// setOngoing keeps the notification from being swiped away, and setOnlyAlertOnce keeps
			// reposts under the same id silent.
			NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, channelid)
				.setContentTitle(description)
				.setSmallIcon(R.drawable.icon_ntf)
				.setContentText(notitext)
				.setContentIntent(pendingIntent)
				.setOngoing(true)
				.setAutoCancel(false)
				.setOnlyAlertOnce(true);
			
			if (notiBuilder != null)
			{
				try
				{
					// A service started with startForegroundService must call startForeground
					// within a short time, or the system stops it with an error. If this call
					// throws, the method returns early and ms_bInitSleepCheck keeps its previous
					// value.
					startForeground(id, notiBuilder.build());
				}
				catch (RuntimeException e)
				{
					return START_STICKY;
				}
			}
		}
		// Reached below Android O, or after a successful startForeground.
		ms_bInitSleepCheck = true;
		// START_STICKY asks the system to recreate the service after killing it, calling
		// onStartCommand again with a null intent.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not offered; the service is only started.
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		IntentFilter screenFilterOn = new IntentFilter();
		IntentFilter screenFilterOff = new IntentFilter();
		screenFilterOn.addAction(ms_screenOnAction);
		// Registered in onCreate, which runs once per instance, rather than in onStartCommand,
		// which runs on every start request. Repeated starts therefore do not register again.
		this.registerReceiver(screenReceiver, screenFilterOn);
		screenFilterOff.addAction(ms_screenOffAction);
		this.registerReceiver(screenReceiver, screenFilterOff);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// At intervals of 1000 ms or less the service starts itself again instead of shutting
		// down. The new instance registers its own receiver in onCreate.
		if (MyPreferences.getIntervalMillisec(ms_nSizeType) <= 1000L)
		{
			// Removed before the restart, so only the next instance's receiver remains registered.
			unregisterReceiver(this.screenReceiver);
			Intent intent = null;
			switch (ms_nSizeType)
			{
				case 0:
				default:
					intent = new Intent(this, ClockSystemService.class);
					break;
					case 1:
						intent = new Intent(this, ClockSystemService_Small.class);
						break;
					// With ms_nSizeType at 2, the restart targets this same class.
					case 2:
						intent = new Intent(this, ClockSystemService_Large.class);
						break;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				try
				{
					// Throws IllegalStateException when a background start is not allowed. It is
					// caught, so the service is then not restarted and counts as stopped.
					startForegroundService(intent);
				}
				catch (IllegalStateException e) { ms_bInitSleepCheck = false; }
			}
			else
			{
				// Before Android O, a plain startService call is used, since the background start
				// limit that needs the catch above does not apply.
				startService(intent);
			}
		}
		else
		{
			// Interval above 1000 ms: the service stays stopped and the flag is cleared.
			ms_bInitSleepCheck = false;
			
			// The catch absorbs the exception thrown if the receiver is no longer registered.
			if (this.screenReceiver != null)
				try
				{
					unregisterReceiver(this.screenReceiver);
				}
				catch (RuntimeException e) { }
		}
		return;
	}
	
}
