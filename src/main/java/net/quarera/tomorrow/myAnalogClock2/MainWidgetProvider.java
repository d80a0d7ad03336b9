/*
 * Keeps an analog clock home-screen widget redrawn by pairing a repeating in-process tick with a
 * broadcast-driven watchdog. onUpdate loads settings and registers screen on/off receivers. Below
 * Android 12 it starts the clock service and redraws; from Android 12 it draws directly. It then
 * arms both timers. Each check broadcast comes back into onReceive, which restarts the service and
 * the tick when they look stopped, then re-arms itself. All state is static and shared between
 * calls, including the last context, the handler/runnable pair and the service error counters, and
 * onDisabled tears it all down.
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

//ウィジットの表示
public class MainWidgetProvider extends AppWidgetProvider {
    /**
     * Action that tags the check alarm's broadcast; onReceive compares against it, and
     * cancelAlarmForCheck rebuilds the same intent so AlarmManager matches the pending alarm.
     */
    private static final String ms_ACTION_START_MY_ALARM_FOR_CHECK = "net.quarera.tomorrow.myAnalogClock2.ACTION_CHECK0";//アラーム用のID
    /**
     * Size slot passed to every MyPreferences and DrawAnalogClock call, so all settings reads and
     * writes here share one slot.
     */
    private static final int ms_nSizeType = 0;//ウィジットサイズ
    private static final String ms_screenOnAction = "android.intent.action.SCREEN_ON";//画面点灯イベント
    private static final String ms_screenOffAction = "android.intent.action.SCREEN_OFF";//画面消灯イベント
    /**
     * When set, the next check broadcast opens WidgetPreferences once and clears it.
     */
    protected static boolean ms_bOpenPreferences = false;
    /**
     * メインコンテキスト
     */
    protected static Context ms_main_context = null;
    /**
     * タイマー用のハンドラ
     */
    private static Handler ms_Handler = null;
    /**
     * タイマーの設定
     */
    private static Runnable ms_RunAlarm = null;
    /**
     * (Android12以降)バッテリー消費対策を無視しているか
     */
    protected static boolean ms_bIgnoreOptim = true;
    /**
     * バッテリー保護の通知が必要か
     */
    protected static boolean ms_bNeedPreventMsg = false;
    /**
     * (Android8以降)サービス起動エラー回数
     */
    protected static int ms_nServiceStartErrorCount = 0;
    /**
     * Screen state kept by the two receivers below; checkScreenIsOff reads it only while the
     * service flag is false.
     */
    protected static boolean ms_bScreenOff = false;//画面が消灯しているか

    /**
     * 画面が点灯したか
     */
    private static BroadcastReceiver screenReceiverON = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //画面が点灯したらレイアウトを再構成しアラームをセットする
            String action = intent.getAction();
            // The flag is cleared before the branch, so with the service down checkScreenIsOff
            // reports the screen as lit and setAlarm picks its 1- or 60-second interval rather
            // than 13 minutes.
            if (action.equals(ms_screenOnAction)) {
                setScreenIsOffM(false);
                // Only when the service flag is false does the receiver take over: it redraws,
                // drops any pending tick, re-arms it with interval 0 so setAlarm chooses from
                // current settings, and arms the check alarm for 6 seconds.
                if (!checkServiceIsAlive()) {
                    //サービスが動いていない場合
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        redrawWidget(context);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        UpdateAlarm.cancelAlarm(context);
                    }
                    UpdateAlarm.setAlarm(context, 0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        UpdateAlarm.setAlarmForCheck(context, 0);
                    }
                }
            }
        }
    };
    /**
     * 画面が消灯したか
     */
    private static BroadcastReceiver screenReceiverOFF = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Sets the fallback flag so that, while the service flag is false, the next tick waits
            // 13 minutes and the next check alarm 31 minutes.
            if (action.equals(ms_screenOffAction)) {
                setScreenIsOffM(true);
            }
        }
    };

    /**
     * ウィジットを配置ならば処理を開始
     *
     * @param context メインコンテキスト
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    /**
     * ウィジットの更新ならば処理する
     *
     * @param context          メインコンテキスト
     * @param appWidgetManager ウィジットマネージャ
     * @param appWidgetIds     ウィジットID
     */
    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Stored for the Handler runnable and for the null-context fallbacks in UpdateAlarm, which
        // run outside any receiver call.
        ms_main_context = context;

        //ウィジットの設定を読み込む
        MyPreferences.readSettings(context, ms_nSizeType);

        //省電力を無視されているか確認する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 this state decides in setAlarmForCheck between exact and inexact
            // check alarms; older versions set it true, though it is not consulted below Android
            // 12.
            ms_bIgnoreOptim = WidgetPreferences.isIgnoredBatteryOptim(context);
        } else {
            ms_bIgnoreOptim = true;
        }
        // Registers the screen receivers unless the stored interval is above 1000 ms.
        startClockSystemChecker(context, ms_nSizeType);//時計システムチェックを実行する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            //レイアウト更新処理
            DrawAnalogClock.updateView(context, ms_nSizeType);
            // Marks a start error so the first check broadcast, 10 seconds later, takes the
            // restart branch in onReceive and calls startClockService.
            ms_nServiceStartErrorCount = 1;
        } else {
            startClockService(context);//時計サービスを開始する
            redrawWidget(context);//レイアウトを再構成する
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            UpdateAlarm.setAlarm(context, 1000);//タイマーを設定する
        }
        // Any earlier tick is removed before re-arming so only one runnable chain is posted. The
        // first tick lands on the next 5000 ms boundary: with now % 5000 = 1200 it waits 5000 -
        // 1200 + 20 = 3820 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            UpdateAlarm.cancelAlarm(context);
            UpdateAlarm.setAlarm(context, 5000);
            UpdateAlarm.setAlarmForCheck(context, 10000);
        }
    }

    /**
     * ブロードキャストを受信する
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive routes the standard widget broadcasts to onUpdate, onEnabled, onDeleted
        // and onDisabled, so those run before the custom actions are checked.
        super.onReceive(context, intent);

        ms_main_context = context;
        if (intent.getAction().equals(ms_ACTION_START_MY_ALARM_FOR_CHECK)) {
            //タイマーイベントの場合
            //時計サービスの状態をチェックし、
            //必要ならば時計サービスを開始する
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                boolean bServiceIsAlive = checkServiceIsAlive();
                // Restarts when the tick is not armed, the stored interval is below 1000 ms, the
                // service flag is false, or an earlier foreground start failed.
                if (ms_Handler == null || ms_RunAlarm == null
                        || (MyPreferences.getIntervalMillisec(ms_nSizeType) < 1000)
                        || !bServiceIsAlive || ms_nServiceStartErrorCount > 0) {
                    MyPreferences.readSettings(context, ms_nSizeType);
                    // Clearing the flag makes startClockService's own alive check pass, so it does
                    // attempt the start.
                    ClockSystemService.ms_bInitSleepCheck = false;
                    startClockService(context);//時計サービスを開始する
                    startClockSystemChecker(context, ms_nSizeType);//時計システムチェックを実行する
                    UpdateAlarm.cancelAlarm(context);
                    UpdateAlarm.setAlarm(context, 1000);//タイマーを設定する
                }
                // Re-armed on every check so the watchdog keeps repeating: 6 seconds with the
                // screen on, 31 minutes with it off.
                UpdateAlarm.setAlarmForCheck(context, 0);//チェックタイマーを設定する
            }
            // Cleared before launching so the activity opens once per request;
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver context is not an activity.
            if (ms_bOpenPreferences) {
                ms_bOpenPreferences = false;
                Intent intentPref = new Intent(context, WidgetPreferences.class);
                intentPref.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentPref);
            }
        } else if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
            //時刻が変更された場合は1秒以内のときのみレイアウトを再構成してアラーム設定を初期化する
            //インターバルが1秒を超える場合は実行されない
            if (MyPreferences.getIntervalMillisec(ms_nSizeType) > 1000) {
                return;
            }
            // Realigns the tick to the changed wall clock: the pending runnable is removed and a
            // fresh one is posted for the next boundary computed from the new time.
            redrawWidget(context);
            UpdateAlarm.cancelAlarm(context);
            UpdateAlarm.setAlarm(context, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                UpdateAlarm.setAlarmForCheck(context, 0);//チェックタイマーを設定する
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * 一応無効時に時計サービスの削除とタイマーのキャンセルをする
     */
    @Override
    public void onDisabled(Context context) {
        ms_main_context = context;
        // The check alarm is cancelled first so no broadcast restarts the service after it is
        // stopped below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            UpdateAlarm.cancelAlarmForCheck(context);//チェックタイマーをキャンセルする
        }
        // An interval of 2000 ms makes redrawWidget, startClockSystemChecker and the time-change
        // branch return early, so later events draw nothing and register no receivers.
        MyPreferences.setIntervalMillisec(context, 2000, ms_nSizeType);
        UpdateAlarm.cancelAlarm(context);
        context.stopService(new Intent(context, ClockSystemService.class));//時計サービスを終了する
        stopClockSystemChecker(context, ms_nSizeType);//時計のチェックを終了する
    }

    /**
     * 時計サービスを開始する
     *
     * @param context コンテキスト
     */
    private static void startClockService(Context context) {
        // Skipped while the service flag is true; callers wanting a forced start clear
        // ms_bInitSleepCheck first.
        if (!checkServiceIsAlive()) {
            Intent serviceIntent = new Intent(context, ClockSystemService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // From Android 8 the start goes through startForegroundService; an
                    // IllegalStateException when the platform refuses the start is counted instead
                    // of propagated.
                    context.startForegroundService(serviceIntent);
                    // Success resets the counter, which stops onReceive from forcing another
                    // restart.
                    ms_nServiceStartErrorCount = 0;
                } catch (IllegalStateException ex) {
                    // The counter saturates at 100: 99 becomes 100, and 100 stays 100. The message
                    // flag makes setAlarmForCheck re-read the battery-optimization state on
                    // Android 12 and later.
                    ms_nServiceStartErrorCount = (ms_nServiceStartErrorCount < 100) ? ms_nServiceStartErrorCount + 1 : 100;
                    ms_bNeedPreventMsg = true;
                }
            } else {
                context.startService(serviceIntent);
            }
        }
    }

    public static void redrawWidget(Context context) {
        // Below 1000 ms settings are reloaded before drawing, above 1000 ms nothing is drawn, and
        // at exactly 1000 ms it draws with the settings already loaded.
        if (MyPreferences.getIntervalMillisec(ms_nSizeType) < 1000) {
            MyPreferences.readSettings(context, ms_nSizeType);
        } else if (MyPreferences.getIntervalMillisec(ms_nSizeType) > 1000) {
            return;
        }

        // A NullPointerException while drawing is swallowed so the runnable still reaches setAlarm
        // and re-posts itself; uncaught, the runnable's own catch would drop the handler instead.
        try {
            // Nothing is drawn while the screen is off; the tick keeps running at its screen-off
            // interval.
            if (!checkScreenIsOff()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //レイアウト更新処理
                    DrawAnalogClock.updateView(context, ms_nSizeType);
                } else {
                    // Below Android 8, updateClockView hands it to ViewUpdateService.
                    new MyPreferences().updateClockView(context, ms_nSizeType);
                }
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * サービスの状態を確認する
     *
     * @return サービスが有効化されている場合に True
     */
    protected static final boolean checkServiceIsAlive() {
        // The service's ms_bInitSleepCheck flag stands for liveness here; onReceive clears it to
        // force a restart.
        return ClockSystemService.ms_bInitSleepCheck;
    }

    /**
     * 画面の消灯状態を取得する
     *
     * @return 画面が消灯時に true
     */
    protected static final boolean checkScreenIsOff() {
        //時計が無効化されているときに取得方法を変更する
        if (checkServiceIsAlive()) {
            // While the service flag is set, the service's own screen state is used; otherwise the
            // flag kept by this class's receivers.
            return ClockSystemService.getScreenIsOff();
        } else {
            return getScreenIsOffM();
        }
    }

    /**
     * システム側の画面の消灯状態を取得する
     *
     * @return 画面が消灯時に true
     */
    private static boolean getScreenIsOffM() {
        return ms_bScreenOff;
    }

    /**
     * 画面の消灯状態を設定する
     *
     * @param isScreenOff 画面が消灯時に true
     */
    private static void setScreenIsOffM(boolean isScreenOff) {
        ms_bScreenOff = isScreenOff;
    }

    /**
     * 画面の点灯・消灯を受信するブロードキャストレシーバを登録する
     */
    private static void startClockSystemChecker(Context context, int nSizeType) {
        if (MyPreferences.getIntervalMillisec(nSizeType) > 1000) {
            return;
        }
        //画面の点灯時・消灯時に呼び出されるイベントを設定する
        IntentFilter filterScreenON = new IntentFilter();
        IntentFilter filterScreenOFF = new IntentFilter();
        filterScreenON.addAction(ms_screenOnAction);
        filterScreenOFF.addAction(ms_screenOffAction);
        // The receivers are registered on the application context because the context passed to a
        // manifest receiver cannot register receivers. An earlier registration is removed first,
        // so each screen event reaches them once.
        stopClockSystemChecker(context, nSizeType);
        context.getApplicationContext().registerReceiver(screenReceiverON, filterScreenON);
        context.getApplicationContext().registerReceiver(screenReceiverOFF, filterScreenOFF);
    }

    /**
     * 時計システムのチェックブロードリスナを終了する
     *
     * @param context  コンテキスト
     * @param nSizeType 未使用
     */
    private static void stopClockSystemChecker(Context context, int nSizeType) {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it lets this run before the first registration or twice in a row.
        if (screenReceiverON != null) {
            try {
                context.getApplicationContext().unregisterReceiver(screenReceiverON);
            } catch (RuntimeException ignored) {
            }
        }
        if (screenReceiverOFF != null) {
            try {
                context.getApplicationContext().unregisterReceiver(screenReceiverOFF);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Two timers: an in-process Handler tick that redraws the clock, and an AlarmManager check
     * broadcast that wakes onReceive to revive the service and the tick. The tick lives in the
     * static ms_Handler/ms_RunAlarm pair; cancelAlarm nulls both, so the next setAlarm builds a
     * fresh pair.
     */
    protected static final class UpdateAlarm {
        /**
         * アラームを設定する
         * 1000ミリ秒未満実行時間設定した場合、自動的に変更する
         *
         * @param context      コンテキスト
         * @param intervalMs   実行間隔
         */
        protected static final void setAlarm(Context context, long intervalMs) {
            if (context == null) {
                context = ms_main_context;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // new Handler() binds to the calling thread's looper. A half-built pair is
                // discarded so the handler and runnable are created together.
                if (ms_Handler == null || ms_RunAlarm == null) {
                    ms_RunAlarm = null;
                    ms_Handler = new Handler();
                }
                if (ms_RunAlarm == null) {
                    // Each run redraws, then re-posts itself through setAlarm with interval 0,
                    // forming a chain that lasts until cancelAlarm removes it. A missing context
                    // or a NullPointerException nulls the handler, ending the chain until the next
                    // check broadcast rebuilds it.
                    ms_RunAlarm = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (ms_main_context != null) {
                                    redrawWidget(ms_main_context);
                                    setAlarm(ms_main_context, 0);
                                } else {
                                    ms_Handler = null;
                                }
                            } catch (NullPointerException ignored) {
                                ms_Handler = null;
                            }

                        }
                    };
                }
            }
            // Below 1000 ms the interval is chosen from state: 780000 ms (13 minutes) with the
            // screen off, 1000 ms when seconds are shown, otherwise 60000 ms.
            if (intervalMs < 1000) {
                //画面が消灯時は13分間隔にする
                if (checkScreenIsOff()) {
                    intervalMs = 13 * 60 * 1000;
                } else if (MyPreferences.getUseSecond(ms_nSizeType)) {
                    intervalMs = 1000;
                } else {
                    intervalMs = 60000;
                }
            }

            long l_time_mills = System.currentTimeMillis();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                l_time_mills += 10;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (ms_Handler != null && ms_RunAlarm != null) {
                    // The delay lands 20 ms past the next wall-clock multiple of the interval.
                    // With interval 60000 and now % 60000 = 45000, the delay is 15020 ms, just
                    // after the minute turns; with 1000 and now % 1000 = 300, it is 720 ms.
                    ms_Handler.postDelayed(ms_RunAlarm, intervalMs - (l_time_mills % intervalMs) + 20);
                } else {
                    ms_RunAlarm = null;
                    ms_Handler = null;
                }
            }
        }

        /**
         * アラームを取り消す
         */
        protected static final void cancelAlarm(Context context) {
            if (context == null) {
                context = ms_main_context;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // removeCallbacks drops the pending run. Nulling the pair afterwards makes the
                // next setAlarm start a new chain instead of re-posting the old runnable.
                if (ms_Handler != null && ms_RunAlarm != null) {
                    ms_Handler.removeCallbacks(ms_RunAlarm);
                }
                ms_RunAlarm = null;
                ms_Handler = null;
            }
        }

        /**
         * (Android4.4以降)チェック用のタイマーを設定する
         */
        protected static final void setAlarmForCheck(Context context, long intervalMs) {
            if (context == null) {
                context = ms_main_context;
                if (context == null) {
                    return;
                }
            }

            // Below 1000 ms the delay follows screen state: 1860000 ms (31 minutes) when off, 6000
            // ms when on.
            if (intervalMs < 1000) {
                //画面が消灯時は31分後、点灯時は6秒後に実行する
                if (checkScreenIsOff()) {
                    intervalMs = 31 * 60 * 1000;//31分後に実行
                } else {
                    intervalMs = 6 * 1000;//6秒後に実行
                }
            }

            long longTimeMills = System.currentTimeMillis();
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);//アラームマネージャを取得
            Intent i = new Intent(context, MainWidgetProvider.class);//呼び出すインテントを設定
            i.setAction(ms_ACTION_START_MY_ALARM_FOR_CHECK);//アクションを設定
            // Request code 0 with the same component and action yields a PendingIntent equal to
            // earlier ones, so each new alarm replaces the previous check alarm rather than adding
            // another.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_MUTABLE);//ブロードキャストで設定
            if (pi == null) {
                return;
            }

            longTimeMills += intervalMs;
            boolean bUseSet = false;
            // Android 4.4 to 11 use an exact alarm regardless of battery state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                //Android4.4〜Android11は、正確なアラーム
                bUseSet = false;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 the alarm is exact when battery optimization is ignored. After a
                // failed service start the state is re-read: if now ignored, the message flag is
                // cleared and the alarm stays exact, otherwise set is used. With no recorded
                // failure and optimization not ignored, set is used too.
                bUseSet = false;
                if (!ms_bIgnoreOptim) {
                    if (ms_bNeedPreventMsg) {
                        ms_bIgnoreOptim = WidgetPreferences.isIgnoredBatteryOptim(context);
                        if (ms_bIgnoreOptim) {
                            ms_bNeedPreventMsg = false;
                            bUseSet = false;
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            bUseSet = true;
                        }
                    } else {
                        bUseSet = true;
                    }
                }
            } else {
                // Below Android 4.4 only set is used.
                bUseSet = true;
            }

            if (!bUseSet) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        am.setExact(AlarmManager.RTC, longTimeMills, pi);//正確なアラームをセットする
                    } catch (java.lang.RuntimeException ignored) {
                        bUseSet = true;
                    }
                } else {
                    bUseSet = true;
                }
            }
            if (bUseSet) {
                try {
                    am.set(AlarmManager.RTC, longTimeMills, pi);//アラームをセットする
                } catch (java.lang.RuntimeException ignored) {
                }
            }
        }

        /**
         * チェック用のアラームを取り消す
         */
        protected static final void cancelAlarmForCheck(Context context) {
            if (context == null) {
                context = ms_main_context;
            }

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);//アラームマネージャを取得
            // The intent is built exactly as in setAlarmForCheck so cancel matches and removes
            // that alarm.
            Intent i = new Intent(context, MainWidgetProvider.class);//呼び出すインテントを設定
            i.setAction(ms_ACTION_START_MY_ALARM_FOR_CHECK);//アクションを設定
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_MUTABLE);//ブロードキャストで設定
            am.cancel(pi);//アラームをキャンセル
        }
    }
}
