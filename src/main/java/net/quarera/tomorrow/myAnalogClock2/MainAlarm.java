/*
 * Sends alarm scheduling and cancelling to the UpdateAlarm of the widget provider that matches a
 * size type. 1 goes to MainWidgetProvider_Small, 2 to MainWidgetProvider_Large, and any other
 * value, including 0, to MainWidgetProvider.
 */
package net.quarera.tomorrow.myAnalogClock2;

import android.content.Context;

public final class MainAlarm {
    /** アラームを起動するインテントのアクションタイプ */
    static protected final String ms_ACTION_START_MY_ALARM_base = "net.quarera.tomorrow.myAnalogClock2.ACTION_REDRAW";
    static protected final String ms_ACTION_START_MY_ALARM_FOR_CHECK_base = "net.quarera.tomorrow.myAnalogClock2.ACTION_CHECK";

	/**
	 * lNextUpdatedAtInMS is passed on unchanged; this class adds no timing logic of its own.
	 */
	static protected final void setAlarm(Context context, int nSizeType, long lNextUpdatedAtInMS) {
        switch( nSizeType )	{
        case 1:
        	MainWidgetProvider_Small.UpdateAlarm.setAlarm(context, lNextUpdatedAtInMS);
        	break;
        case 2:
        	MainWidgetProvider_Large.UpdateAlarm.setAlarm(context, lNextUpdatedAtInMS);
        	break;
        default:
        	MainWidgetProvider.UpdateAlarm.setAlarm(context, lNextUpdatedAtInMS);
        	break;
        }
    }
	
	/**
	 * Uses the same size-type mapping as setAlarm, so a size scheduled there is cancelled on the
	 * same provider here.
	 */
	static protected final void cancelAlarm(Context context, int nSizeType) {
        switch( nSizeType )	{
        case 1:
        	MainWidgetProvider_Small.UpdateAlarm.cancelAlarm(context);
        	break;
        case 2:
        	MainWidgetProvider_Large.UpdateAlarm.cancelAlarm(context);
        	break;
        default:
        	MainWidgetProvider.UpdateAlarm.cancelAlarm(context);
        	break;
        }
	}
}
