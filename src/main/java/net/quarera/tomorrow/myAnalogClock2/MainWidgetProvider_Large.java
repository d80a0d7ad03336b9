/*
 * Keeps an analog clock home-screen widget redrawn. From API 19 a Handler posts a Runnable that
 * redraws and then reposts itself at the next update-rate boundary. A one-shot AlarmManager
 * broadcast with a custom action re-enters onReceive to check that loop and the clock service,
 * restart them if needed and schedule itself again. All state is static and shared by these paths:
 * the last context, the Handler/Runnable pair, the service-start error count, the
 * battery-optimization flags and a cached screen-off flag. onUpdate starts everything, onReceive
 * handles the check alarm and time changes, onDisabled tears it all down, and runtime screen
 * receivers keep the cached flag current.
 */
package net.quarera.tomorrow.myAnalogClock2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

public class MainWidgetProvider_Large extends AppWidgetProvider {

	/**
	 * The last context given to onUpdate, onReceive or onDisabled; the Runnable redraws with it,
	 * and the alarm methods fall back to it when given null.
	 */
	protected static Context ms_main_context = null;
	/**
	 * Together with ms_Handler this forms the redraw loop; if either is null the loop counts as
	 * stopped, and the check alarm restarts it.
	 */
	private static Runnable ms_RunAlarm = null;
	private static Handler ms_Handler = null;

	protected static boolean ms_bOpenPreferences = false;
	/**
	 * Incremented on each failed foreground start and capped at 100, reset to 0 on success;
	 * onUpdate sets it to 1 on API 31+ so the first check alarm takes the restart path.
	 */
	protected static int ms_nServiceStartErrorCount = 0;
	/**
	 * Re-queried in setAlarmForCheck only while ms_bNeedPreventMsg is true, which is set by a
	 * failed foreground start.
	 */
	protected static boolean ms_bIgnoreOptim = true;
	protected static boolean ms_bNeedPreventMsg = false;
	/**
	 * Screen state cached by the runtime receivers, used by checkScreenIsOff whenever the service
	 * is not alive.
	 */
	protected static boolean ms_bScreenOff = false;
	/**
	 * Passed to every MyPreferences and DrawAnalogClock call to select this widget size's
	 * settings.
	 */
	private static final int ms_nSizeType = 2;


	private static final String ms_screenOnAction = Intent.ACTION_SCREEN_ON; // "android.intent.action.SCREEN_ON"
	private static final String ms_screenOffAction = Intent.ACTION_SCREEN_OFF; // "android.intent.action.SCREEN_OFF"
	/**
	 * Set and cancel build the same intent with this action, so their PendingIntents match.
	 */
	private static final String ms_ACTION_START_MY_ALARM_FOR_CHECK = "net.quarera.tomorrow.myAnalogClock2.ACTION_CHECK2";

	protected static final class UpdateAlarm {

		/**
		 * Recreates the Handler/Runnable pair if either is missing, picks a default rate for
		 * values under 1000, then posts the Runnable to run just past the next rate boundary.
		 */
		protected static final void setAlarm(Context theContext, long theUpdateRate) {

			Context theC = theContext;

			if (theC == null)
				theC = ms_main_context;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// A missing Runnable is dropped together with the old Handler, so the new Runnable
				// is always posted on a fresh Handler bound to the calling thread's Looper.
				if ((ms_Handler == null) || (ms_RunAlarm == null)) {
					ms_RunAlarm = null;
					ms_Handler = new Handler();
				}
				if (ms_RunAlarm == null) {
					ms_RunAlarm = new Runnable() {
						@Override
						public void run() {
							try {
								// Passing 0 lets each tick choose its rate again, so a screen-off
								// or seconds-setting change takes effect on the next reschedule; a
								// null context or NPE clears the Handler, and the following
								// setAlarm rebuilds the pair.
								if (ms_main_context != null) {
									MainWidgetProvider_Large.redrawWidget(ms_main_context);
									UpdateAlarm.setAlarm(ms_main_context, 0);
								} else {
									ms_Handler = null;
								}
							} catch (NullPointerException e) {
								ms_Handler = null;
							}
						}
						// run()
					};
				}
			}

			// Default rates: 13 min (780000 ms) when the screen is off, 1000 ms when seconds are
			// shown, otherwise 60000 ms; values of 1000 or more are used unchanged.
			if (theUpdateRate < 1000) {
				if (checkScreenIsOff() == true) {
					theUpdateRate = 13 * 60 * 1000;
				} else if (MyPreferences.getUseSecond(ms_nSizeType) == true) {
					theUpdateRate = 1000;
				} else {
					theUpdateRate = 60000;
				}
			}

			long theSystemMillisec = System.currentTimeMillis();

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				theSystemMillisec += 10;

			// Schedule the next redraw aligned to the update rate boundary
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// Example: rate 60000 with now % 60000 = 45000 gives a delay of 15000 + 20 = 15020
				// ms, so the tick lands 20 ms after the next whole minute.
				if ((ms_Handler != null) && (ms_RunAlarm != null))
					ms_Handler.postDelayed(ms_RunAlarm, (theUpdateRate - theSystemMillisec % theUpdateRate)+20);
				else {
					ms_RunAlarm = null;
					ms_Handler = null;
				}
			}

		} // setAlarm(Context, long)


		/**
		 * Removes any pending tick and nulls both fields so the next setAlarm builds a fresh pair;
		 * below API 19 nothing is done.
		 */
		protected static final void cancelAlarm(Context theContext) {

			Context theC = theContext;

			if (theC == null)
				theC = ms_main_context;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if ((ms_Handler != null) && (ms_RunAlarm != null))
					ms_Handler.removeCallbacks(ms_RunAlarm);

				ms_RunAlarm = null;
				ms_Handler = null;
			}

		} // cancelAlarm(Context)

		/**
		 * Schedules one RTC broadcast at now plus the rate (default 6 s with the screen on, 31 min
		 * with it off); each check in onReceive calls this again, forming a chain.
		 */
		protected static final void setAlarmForCheck(Context theContext, long theUpdateRate) {

			Context theC = theContext;

			if (theC == null)
				theC = ms_main_context;
			if (theC == null)
				return;

			if (theUpdateRate < 1000) {
				if (checkScreenIsOff() == true)
					theUpdateRate = (31 * 60 * 1000);
				else
					theUpdateRate = 6 * 1000;
			}

			long theSystemMillisec = System.currentTimeMillis();

			AlarmManager theAlarm = (AlarmManager) theC.getSystemService(Context.ALARM_SERVICE);

			Intent theIntent = new Intent(theC, MainWidgetProvider_Large.class);
			theIntent.setAction(ms_ACTION_START_MY_ALARM_FOR_CHECK);
			// AlarmManager replaces an earlier alarm whose PendingIntent matches, so at most one
			// check alarm is pending.
			PendingIntent theAlarmI = PendingIntent.getBroadcast(theC, 0, theIntent, PendingIntent.FLAG_MUTABLE);

			if (theAlarmI == null)
				return;

			theSystemMillisec += theUpdateRate;

			// True selects the inexact set(). It becomes false on API 19–30, and on API 31+ only
			// when battery optimization is ignored.
			boolean bNeedRepeat = true;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
					bNeedRepeat = false;
				}
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					// Exact alarms only when battery optimization is ignored
					if (ms_bIgnoreOptim == false) {
						// A successful re-query clears the flag, so later calls take the else
						// branch without querying again.
						if (ms_bNeedPreventMsg == true) {
							ms_bIgnoreOptim = WidgetPreferences.isIgnoredBatteryOptim(theC);
							if (ms_bIgnoreOptim == true) {
								bNeedRepeat = false;
								ms_bNeedPreventMsg = false;
							}
						}
					}
					else {
						bNeedRepeat = false;
					}
				}

				if (bNeedRepeat == false) {
					try {
						theAlarm.setExact(AlarmManager.RTC, theSystemMillisec, theAlarmI);
					} catch (RuntimeException e) {
						// If setExact throws, the inexact set() below is tried instead.
						bNeedRepeat = true;
					}
				}
				if (bNeedRepeat == true) {
					try {
						theAlarm.set(AlarmManager.RTC, theSystemMillisec, theAlarmI);
					} catch (RuntimeException e) {
					}
				}
			}
			else {
				// Before API 19, set() is already exact.
				try {
					theAlarm.set(AlarmManager.RTC, theSystemMillisec, theAlarmI);
				} catch (RuntimeException e) {
				}
			}

			return;

		} // setAlarmForCheck(Context, long)


		/**
		 * Rebuilds the same PendingIntent as setAlarmForCheck so cancel matches the pending check
		 * alarm.
		 */
		protected static final void cancelAlarmForCheck(Context theContext) {

			Context theC = theContext;

			if (theC == null)
				theC = ms_main_context;

			AlarmManager theAlarm = (AlarmManager) theC.getSystemService(Context.ALARM_SERVICE);

			Intent theIntent = new Intent(theC, MainWidgetProvider_Large.class);
			theIntent.setAction(ms_ACTION_START_MY_ALARM_FOR_CHECK);
			PendingIntent theAlarmI = PendingIntent.getBroadcast(theC, 0, theIntent, PendingIntent.FLAG_MUTABLE);

			theAlarm.cancel(theAlarmI);

			return;

		} // cancelAlarmForCheck(Context)

	} // class UpdateAlarm


	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}


    /**
     * Order matters: store the context, load settings and the optimization state, register screen
     * receivers, draw, and only then restart the redraw loop and schedule the first check 10 s
     * ahead.
     */
    @Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

        super.onUpdate(context, appWidgetManager, appWidgetIds);

		ms_main_context = context;
		
		MyPreferences.readSettings(context, ms_nSizeType);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			ms_bIgnoreOptim = WidgetPreferences.isIgnoredBatteryOptim(context);
		}
		else {
			ms_bIgnoreOptim = true;
		}

		startClockSystemChecker(context, ms_nSizeType);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			DrawAnalogClock.updateView(context, ms_nSizeType);
			// On API 31+ the service is not started here; the error count of 1 makes the first
			// check start it.
			ms_nServiceStartErrorCount = 1;
		}
		else {
			startClockService(context);
			redrawWidget(context);
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			UpdateAlarm.setAlarm(context, 1000);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			UpdateAlarm.cancelAlarm(context);
			// With 5000, the first tick lands 20 ms after the next 5-second boundary, e.g. 2020 ms
			// when now % 5000 = 3000; later ticks use the defaults.
			UpdateAlarm.setAlarm(context, 5000);
			UpdateAlarm.setAlarmForCheck(context, 10 * 1000);
		}

    }

    @Override
    public void onReceive(Context context, Intent intent) {

    	super.onReceive(context, intent);

		ms_main_context = context;

		if (intent.getAction().equals(ms_ACTION_START_MY_ALARM_FOR_CHECK)) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				boolean bAliveNow = checkServiceIsAlive();
				// Restart if the loop is gone, the interval is below 1000, the service is not
				// alive or an earlier start failed.
				if (
						(ms_Handler == null)
								|| (ms_RunAlarm == null)
								|| (MyPreferences.getIntervalMillisec(ms_nSizeType) < 1000)
								|| (bAliveNow == false)
								|| (ms_nServiceStartErrorCount > 0)
				) {
					MyPreferences.readSettings(context, ms_nSizeType);
					// Clearing the flag makes checkServiceIsAlive false, so startClockService
					// really attempts a start.
					ClockSystemService_Large.ms_bInitSleepCheck = false;
					startClockService(context);
					startClockSystemChecker(context, ms_nSizeType);
					UpdateAlarm.cancelAlarm(context);
					UpdateAlarm.setAlarm(context, 1000);
				}

				// Rescheduled on every check, so the chain continues even when no restart was
				// needed.
				UpdateAlarm.setAlarmForCheck(context, 0);
			}

			if (ms_bOpenPreferences == true) {
				ms_bOpenPreferences = false;
				Intent intentP = new Intent(context, WidgetPreferences_Large.class);
				intentP.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// NEW_TASK is required to start an activity from a non-activity context.
				context.startActivity(intentP);
			}

		}
		else if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
			// 기기 시간이 변경되는 경우 시간 refresh 필요
			if (MyPreferences.getIntervalMillisec(ms_nSizeType) > 1000)
				return;
			{
				// Redraw at once and realign the loop to the new clock time.
				redrawWidget(context);
				UpdateAlarm.cancelAlarm(context);
				UpdateAlarm.setAlarm(context, 0);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					UpdateAlarm.setAlarmForCheck(context, 0);
				}
			}
		}

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    	super.onDeleted(context, appWidgetIds);
    }


    /**
     * The check alarm is cancelled first so it cannot restart the service; an interval of 2000
     * makes redrawWidget, startClockSystemChecker and the time-change branch return early
     * afterwards.
     */
    @Override
    public void onDisabled(Context context) {

    	ms_main_context = context;

    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			UpdateAlarm.cancelAlarmForCheck(context);

    	MyPreferences.setIntervalMillisec(context, 2000, ms_nSizeType);
		UpdateAlarm.cancelAlarm(context);

    	context.stopService(new Intent(context, ClockSystemService_Large.class));
    	stopClockSystemChecker(context, ms_nSizeType);

    }


	/**
	 * Starts the service only when it is not already alive; on API 26+ a failed foreground start
	 * is counted and flags a battery-optimization re-query.
	 */
	private static void startClockService(Context context) {

		if (checkServiceIsAlive() == false) {
			Intent theIntent = new Intent(context, ClockSystemService_Large.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				try {
					context.startForegroundService(theIntent);
					ms_nServiceStartErrorCount = 0;
				} catch (IllegalStateException e) {
					ms_nServiceStartErrorCount++;
					if (ms_nServiceStartErrorCount >= 100)
						ms_nServiceStartErrorCount = 100;
					ms_bNeedPreventMsg = true;
				}
			}
			else
				context.startService(theIntent);
		}
	}
	
	
	/**
	 * An interval below 1000 reloads settings first, above 1000 returns, and exactly 1000 draws
	 * directly; nothing is drawn while the screen is off, and an NPE is swallowed so a calling
	 * tick still reschedules.
	 */
	public static void redrawWidget(Context context) {
		
		if (MyPreferences.getIntervalMillisec(ms_nSizeType) < 1000) {
			MyPreferences.readSettings(context, ms_nSizeType);
		}
		else if (MyPreferences.getIntervalMillisec(ms_nSizeType) > 1000)
			return;
		
		try {
			if ((checkScreenIsOff() != true) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
				DrawAnalogClock.updateView(context, ms_nSizeType);
			}
			else if (checkScreenIsOff() != true) {
				// Below Android 8, updateClockView hands it to ViewUpdateService.
				new MyPreferences().updateClockView(context, ms_nSizeType);
			}
		} catch (NullPointerException e) {
		} // catch (NullPointerException e)

		return;
		
	} // redrawWidget(Context context)


	/**
	 * Uses the service's value while it is alive, otherwise the flag cached by the screen
	 * receivers.
	 */
	protected static final boolean checkScreenIsOff() {
		boolean bOutput = ms_bScreenOff;
		if (checkServiceIsAlive() == true)
			bOutput = ClockSystemService_Large.getScreenIsOff();
		return bOutput;
	}


	/**
	 * Liveness is read from the service's static flag, which onReceive clears to force a restart.
	 */
	protected static final boolean checkServiceIsAlive() {
		return ClockSystemService_Large.ms_bInitSleepCheck;
	}


	private static boolean getScreenIsOffM() {
	// 캐시 처리를 위해 사용
		return ms_bScreenOff;
	}

	private static void setScreenIsOffM(boolean bScreenOff) {
	// 캐시 처리를 위해 사용
		ms_bScreenOff = bScreenOff;
	}


	private static void startClockSystemChecker(Context context, int nSizeType) {

		// Once onDisabled has stored 2000, no receivers are registered again.
		if (MyPreferences.getIntervalMillisec(ms_nSizeType) > 1000)
			return;

		// SCREEN_ON / SCREEN_OFF receivers are registered at runtime
		final IntentFilter intentFilterScreenOn = new IntentFilter();
		final IntentFilter intentFilterScreenOff = new IntentFilter();
		intentFilterScreenOn.addAction(ms_screenOnAction);
		intentFilterScreenOff.addAction(ms_screenOffAction);
		
		// Registered on the application context, because the context passed to a manifest receiver
		// cannot register receivers. An earlier registration is removed first, so each screen
		// event reaches them once.
		stopClockSystemChecker(context, nSizeType);
		context.getApplicationContext().registerReceiver(screenReceiverON, intentFilterScreenOn);
		context.getApplicationContext().registerReceiver(screenReceiverOFF, intentFilterScreenOff);

	} // startClockSystemChecker(Context, int)


	/**
	 * Unregistering a receiver that is not registered throws, which is caught here.
	 */
	private static void stopClockSystemChecker(Context context, int nSizeType) {

    	if (screenReceiverON != null) {
        	try {
        	    context.getApplicationContext().unregisterReceiver(screenReceiverON); // deregister the receiver
        	}
        	catch (final java.lang.RuntimeException e) {
        		// not registered
        	}
    	}

    	if (screenReceiverOFF != null)	{
        	try {
        		context.getApplicationContext().unregisterReceiver(screenReceiverOFF); // deregister the receiver
        	}
        	catch (final java.lang.RuntimeException e) {
        		// not registered
        	}
    	}

	} // stopClockSystemChecker(Context, int)


	/**
	 * On screen-on with no live service, cancels the pending tick, which may be waiting 13
	 * minutes, and reposts with screen-on defaults; it also reschedules the check alarm.
	 */
	private static BroadcastReceiver screenReceiverON = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ms_screenOnAction)) {

				setScreenIsOffM(false);

				if (checkServiceIsAlive() == false) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						redrawWidget(context);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						UpdateAlarm.cancelAlarm(context);

					UpdateAlarm.setAlarm(context, 0);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						UpdateAlarm.setAlarmForCheck(context, 0);
				}
			}

		} // on Receive
	}; // screenReceiverON

	/**
	 * Only updates the cached flag; the loop switches to the longer rate at its next reschedule.
	 */
	private static BroadcastReceiver screenReceiverOFF = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ms_screenOffAction)) {

				setScreenIsOffM(true);

			} // if

		} // on Receive
	}; // screenReceiverOFF

} // class MainWidgetProvider_Large extends AppWidgetProvider
