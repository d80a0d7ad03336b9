/*
 * Keeps a small home-screen analog clock widget ticking. Widget callbacks read settings and start
 * a background clock service, a foreground service on Android 8 and later. On Android 4.4 and
 * later they drive redraws through a Handler loop that re-posts itself so that each tick falls
 * just after the next interval boundary. A separate AlarmManager check alarm broadcasts back to
 * this provider, normally every 6 s with the screen on and every 31 minutes with it off, and
 * restarts the service and the Handler loop when they have stopped. Screen on/off receivers are
 * registered only for intervals of 1 s or less. They record the screen state, so redraws are
 * skipped and intervals lengthened while the screen is off. All state lives in static fields
 * shared by the provider, the receivers, the Runnable and the nested alarm helper.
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

public class MainWidgetProvider_Small extends AppWidgetProvider {

    /**ウィジェットの大きさのタイプのための定数。
     * 1 -> 一番小さいType。*/
    private static final int ms_nSizeType = 1;

    /**サービス起動に失敗した回数（最大100）*/
    protected static int ms_nServiceStartErrorCount = 0;

    /**サービス起動に失敗したかどうか。
     * trueならチェック用アラームのセット時に電池最適化の状態を確認し直す。*/
    protected static boolean ms_bNeedPreventMsg = false;

    //alarm session
    private static Handler ms_Handler = null;
    /**
     * ms_Handler and ms_RunAlarm form one redraw loop. setAlarm builds them together; cancelAlarm
     * removes the pending callback and nulls both, so the next setAlarm starts a fresh pair.
     */
    private static Runnable ms_RunAlarm = null;

    /**
     * Last context passed to a provider callback. setAlarm, cancelAlarm and setAlarmForCheck fall
     * back to it when given null, and the Runnable draws with it.
     */
    protected static Context ms_main_context = null;
    protected static boolean ms_bOpenPreferences = false; //ウィジェット設定画面を開くかどうか

    private static final String ms_screenOnAction = "android.intent.action.SCREEN_ON";
    private static final String ms_screenOffAction = "android.intent.action.SCREEN_OFF";
    private static final String ms_ACTION_START_MY_ALARM_FOR_CHECK = "net.quarera.tomorrow.myAnalogClock2.ACTION_CHECK1";
    /**
     * Written only by the two screen receivers; checkScreenIsOff reads it only while the service
     * is not alive.
     */
    protected static boolean ms_bScreenOff = false;

    /**
     * Stays true below Android 12. From Android 12 onUpdate loads it from WidgetPreferences, and
     * setAlarmForCheck uses it to choose between exact and inexact check alarms.
     */
    protected static boolean ms_bIgnoreOptim = true; //電池最適化を解除済みかどうか

    // 画面オン時：サービスが動いていなければ再描画してアラームを改めて動かす
    private static BroadcastReceiver screenReceiverON = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag is cleared before anything else so that checkScreenIsOff, and through it
            // setAlarm, sees the screen as on and picks 1 s or 60 s instead of 13 minutes.
            if (intent.getAction().equals(ms_screenOnAction)){
                setScreenIsOffM(false);  //画面の点灯情報

                // While the service is alive it follows the screen itself, so the provider
                // restarts drawing only when it is not.
                if (checkServiceIsAlive() == false) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        redrawWidget(context);
                    }
                    //アラームを改めて動かす
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Cancelling first drops any pending Runnable so setAlarm does not leave
                        // two loops posted.
                        UpdateAlarm.cancelAlarm(context);
                    }
                    // Passing 0 lets setAlarm choose the interval from the screen state and the
                    // seconds setting.
                    UpdateAlarm.setAlarm(context, 0L);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        UpdateAlarm.setAlarmForCheck(context, 0L);
                    }
                }
            }
        }
    };

    // 画面オフ時：消灯情報を保持する
    private static BroadcastReceiver screenReceiverOFF = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ms_screenOffAction)){
                // Nothing is drawn or cancelled here. While the service is not alive,
                // checkScreenIsOff returns this flag, so redrawWidget skips drawing and the next
                // setAlarm waits 13 minutes.
                setScreenIsOffM(true); //画面の消灯情報
            }
        }
    };

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Saved first so the Runnable and null-context helper calls reuse this context.
        ms_main_context = context;

        //設定読み出し
        MyPreferences.readSettings(context, ms_nSizeType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ms_bIgnoreOptim = WidgetPreferences.isIgnoredBatteryOptim(context);
        } else {
            ms_bIgnoreOptim = true;
        }

        //画面オンオフのブロードキャストを受け取るための監視の開始
        startClockSystemChecker(context, ms_nSizeType);

        //処理実行
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 the widget is drawn directly and no service is started here.
            DrawAnalogClock.updateView(context, ms_nSizeType);
            // A nonzero count makes the next check broadcast in onReceive take the restart path,
            // so the service is started from the check alarm rather than from onUpdate.
            ms_nServiceStartErrorCount = 1;
        } else {
            // 通常通りにサービスに時計の動作をやらせる場合
            startClockService(context);
            redrawWidget(context);
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            //アラームで時計を動かす
            UpdateAlarm.setAlarm(context, 1000L);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            UpdateAlarm.cancelAlarm(context);
            // The first tick is aligned to a 5 s boundary: if curTime % 5000 is 1200, the Runnable
            // runs after 5000 - 1200 + 20 = 3820 ms. From then on it reposts itself with the
            // interval setAlarm picks for 0.
            UpdateAlarm.setAlarm(context, 5000L);
            // Values of 1000 or more are used unchanged, so the first check comes 10 s from now;
            // later checks pass 0 and get 6 s or 31 minutes.
            UpdateAlarm.setAlarmForCheck(context, 10000L); //10秒後
        }
    }

    // ウィジェットから受け取るインテントの処理(アラームが主体)
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        ms_main_context = context;

        // On Android 4.4 and later each run schedules the next check at the end of this branch, so
        // the chain continues from one broadcast to the next.
        if (intent.getAction().equals(ms_ACTION_START_MY_ALARM_FOR_CHECK)) { //サービスとハンドラが動いているかチェック

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                boolean bServiceAlive = checkServiceIsAlive();

                //サービスやハンドラが動いていなければ起動し直す
                if (ms_Handler == null || (ms_RunAlarm == null) || (MyPreferences.getIntervalMillisec(ms_nSizeType) < 1000L) || bServiceAlive == false || ms_nServiceStartErrorCount > 0) {
                    // Reached when the Handler or Runnable is missing, the interval is below 1000
                    // ms, the service is not alive, or a service start has failed. Settings are
                    // reloaded first so the steps below use current values.
                    MyPreferences.readSettings(context, ms_nSizeType); //設定の読み直し
                    // Clearing the flag makes checkServiceIsAlive return false, so
                    // startClockService below really attempts a start.
                    ClockSystemService_Small.ms_bInitSleepCheck = false; //サービスを未初期化扱いにする
                    startClockService(context);
                    startClockSystemChecker(context, ms_nSizeType); //画面オンオフ受信の開始
                    // Cancel followed by setAlarm(1000) yields a fresh Handler loop whose first
                    // tick lands 20 ms after the next whole second.
                    UpdateAlarm.cancelAlarm(context);
                    UpdateAlarm.setAlarm(context, 1000L);
                }

                UpdateAlarm.setAlarmForCheck(context, 0);  //次のチェックをセット
            }

            // The flag is cleared before the launch so one request opens the settings screen once.
            // FLAG_ACTIVITY_NEW_TASK is required because a receiver context is not an activity.
            if (ms_bOpenPreferences) {
                ms_bOpenPreferences = false;
                Intent intentPreferences = new Intent(context, WidgetPreferences_Small.class);
                intentPreferences.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentPreferences);
            }

        } else if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {

            //1秒間隔より長い設定なら何もしない
            if (MyPreferences.getIntervalMillisec(ms_nSizeType) > 1000L) {
                return;
            }

            // Redraws at once and realigns the Handler loop, whose pending delay was computed from
            // the old clock.
            redrawWidget(context);

            UpdateAlarm.cancelAlarm(context);
            UpdateAlarm.setAlarm(context, 0L);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                UpdateAlarm.setAlarmForCheck(context, 0L);
            }
        }
    }

    // ウィジェットを削除した時の処理
    @Override
    public void onDeleted(Context context,	int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    // 最後のウィジェットを削除した時の処理
    @Override
    public void onDisabled(Context context) {
        ms_main_context = context;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The check alarm is cancelled first so it cannot restart the service that is stopped
            // below.
            UpdateAlarm.cancelAlarmForCheck(context);
        }
        // An interval above 1000 ms makes redrawWidget, startClockSystemChecker and the
        // time-change branch return early.
        MyPreferences.setIntervalMillisec(context, 2000L,  ms_nSizeType);
        UpdateAlarm.cancelAlarm(context);
        //サービス停止
        context.stopService(new Intent(context, ClockSystemService_Small.class));

        stopClockSystemChecker(context, ms_nSizeType);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    /** 時計用のサービスが動いていなければ起動する*/
    private static void startClockService(Context context) {
        // Calls are no-ops while the service flag is set, so onUpdate and the check alarm can call
        // this repeatedly.
        if (checkServiceIsAlive() == false) {
            Intent intent = new Intent(context, ClockSystemService_Small.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // startForegroundService throws IllegalStateException when the app may not
                    // start a service. The failure is counted, not propagated.
                    context.startForegroundService(intent);
                    // Resetting to 0 stops later check alarms from forcing a restart on this
                    // ground alone.
                    ms_nServiceStartErrorCount = 0;
                } catch (IllegalStateException  e) {
                    // 起動失敗の回数を数える（最大100）
                    ms_nServiceStartErrorCount = ((ms_nServiceStartErrorCount < 100) ? (ms_nServiceStartErrorCount + 1) : 100);

                    ms_bNeedPreventMsg = true; //チェック用アラームのセット時に電池最適化の状態を確認し直す
                }
            } else {
                context.startService(intent);
            }

        }
    }

    /**アナログ時計を再描画する*/
    public static void redrawWidget(Context context) {
        // Three cases. Below 1000 ms the settings are re-read, then the widget is drawn. At
        // exactly 1000 ms it is drawn with the current settings. Above 1000 ms nothing happens.
        if (MyPreferences.getIntervalMillisec(ms_nSizeType) < 1000L) {
            //設定を読み直す
            MyPreferences.readSettings(context, ms_nSizeType);
        } else if (MyPreferences.getIntervalMillisec(ms_nSizeType) > 1000L) {
            return;
        }

        try {

            //スクリーンオフの場合再描画しない
            if (checkScreenIsOff() == false) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    DrawAnalogClock.updateView(context, ms_nSizeType);
                } else {
                    // Below Android 8, updateClockView hands it to ViewUpdateService.
                    new MyPreferences().updateClockView(context, ms_nSizeType);
                }
            }

        } catch (NullPointerException e) {

            /*描画側の未初期化による例外は無視する*/
        }
    }

    /**スクリーンがオフかどうか（サービスが動いていればサービス側の状態を使う）*/
    protected static final boolean checkScreenIsOff() {
        // The service's own screen state wins while it runs; the provider's receiver flag is used
        // otherwise.
        if (checkServiceIsAlive()) {
            return ClockSystemService_Small.getScreenIsOff();
        } else {
            return getScreenIsOffM();
        }
    }

    protected static final boolean checkServiceIsAlive() {
        // Liveness is read from the service's static flag, with no system query; onReceive clears
        // this flag to force a restart.
        return ClockSystemService_Small.ms_bInitSleepCheck;
    }

    /** このクラスで保持している画面オフ状態*/
    private static boolean getScreenIsOffM() {
        return ms_bScreenOff;
    }

    private static void setScreenIsOffM(boolean bIsOff) {
        ms_bScreenOff = bIsOff;
    }

    // 画面オンオフのブロードキャストレシーバーの登録
    private static void startClockSystemChecker(Context context, int sizeType) {

        //1秒間隔以下の時だけ必要
        if (MyPreferences.getIntervalMillisec(sizeType) > 1000L) {
            return;
        }

        IntentFilter filterON = new IntentFilter();
        IntentFilter filterOFF = new IntentFilter();
        filterON.addAction(ms_screenOnAction);
        filterOFF.addAction(ms_screenOffAction);
        // The receivers are registered on the application context so they outlive the short-lived
        // receiver context. Registration happens only for intervals of 1 s or less. An earlier
        // registration is removed first, so each screen event reaches them once.
        stopClockSystemChecker(context, sizeType);
        // Both are registered on the application context, which the stop method also uses, so
        // unregistering matches.
        context.getApplicationContext().registerReceiver(screenReceiverON, filterON);
        context.getApplicationContext().registerReceiver(screenReceiverOFF, filterOFF);
    }

    // 画面オンオフのブロードキャストレシーバーの解除
    private static void stopClockSystemChecker(Context context, int sizeType) {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Catching it lets this run unconditionally, before each registration and from
        // onDisabled.
        if (screenReceiverON != null){
            try {
                context.getApplicationContext().unregisterReceiver(screenReceiverON);
            } catch (java.lang.IllegalArgumentException e) {
                //UnregisterListener
            } catch (java.lang.RuntimeException e) {
                //nothing
            }
        }
        if (screenReceiverOFF != null){
            try {
                context.getApplicationContext().unregisterReceiver(screenReceiverOFF);
            } catch (java.lang.IllegalArgumentException e) {
                //UnregisterListener
            } catch (java.lang.RuntimeException e) {
                //nothing
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**一定時間ごとにアナログ時計を再描画するハンドラと、
     * サービス起動確認用のアラームの管理*/
    protected static final class UpdateAlarm {

        /**アラームを追加する。
         * ミリ秒が1000未満の場合は画面状態と設定から間隔を決める*/
        protected static final void setAlarm(Context context, long milliSec) {
            if (context == null) context = ms_main_context;

            // 一定間隔で再描画するための処理
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //ハンドラ作成
                if (ms_Handler == null || (ms_RunAlarm == null)) {
                    // If either part is missing, both are rebuilt; new Handler() binds to the
                    // looper of the calling thread.
                    ms_RunAlarm = null;
                    ms_Handler = new Handler();
                }
                if (ms_RunAlarm == null) {
                    ms_RunAlarm = new Runnable() {

                        @Override
                        public void run() {
                            try {

                                // Each run draws, then calls setAlarm with 0, which reposts this
                                // same Runnable. The loop therefore lives as long as every run
                                // reaches that call.
                                if (ms_main_context != null) {
                                    redrawWidget(ms_main_context);
                                    UpdateAlarm.setAlarm(ms_main_context, 0); //アラーム再セット
                                } else {
                                    // Clearing ms_Handler without reposting ends the loop; the
                                    // next setAlarm call rebuilds the Handler.
                                    ms_Handler = null;
                                }

                            } catch (NullPointerException e) {

                                /*描画側の未初期化による例外ならハンドラを捨てる*/

                                ms_Handler = null;
                            }
                        }
                    }; //AlarmRun
                }

            }

            // Values below 1000 pick the interval: 780000 ms (13 minutes) with the screen off,
            // otherwise 1000 ms when seconds are shown and 60000 ms when not.
            if (milliSec < 1000) {

                if (MainWidgetProvider_Small.checkScreenIsOff()) {
                    milliSec = 780000L; //スクリーンオフ中は13分
                } else {
                    if (MyPreferences.getUseSecond(ms_nSizeType))
                        milliSec = 1000L ;
                    else
                        milliSec = 60000L ;
                }
            }

            long curTime = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //APIレベル19=Android4.4
                curTime = System.currentTimeMillis();
            } else {
                curTime = System.currentTimeMillis() + 10; // 10ミリ秒付け足す。
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //次の区切りの時刻の20ミリ秒後に動かす
                if (ms_Handler != null && (ms_RunAlarm != null)) {
                    // The delay lands 20 ms past the next multiple of milliSec since the epoch.
                    // With milliSec 60000 and curTime % 60000 = 12345, it waits 60000 - 12345 + 20
                    // = 47675 ms.
                    ms_Handler.postDelayed(ms_RunAlarm, milliSec - (curTime % milliSec) + 20L);

                } else {
                    ms_RunAlarm = null;
                    ms_Handler = null;
                }
            }// if-VER4.4

        }

        protected static final void cancelAlarm(Context context) {
            if (context == null) context = ms_main_context;
            // 一定間隔で再描画するための処理
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //ハンドラ削除
                if (ms_Handler != null && (ms_RunAlarm != null)) {
                    ms_Handler.removeCallbacks(ms_RunAlarm);
                }
                ms_RunAlarm = null;
                ms_Handler = null;
            }// if-VER4.4

        }

        /**
         * Schedules the one-shot check broadcast that onReceive handles; each handled broadcast
         * calls this again for the next one.
         */
        protected static final void setAlarmForCheck(Context context, long milliSec) {
            //アラームレシーバーのセット（サービス起動確認用）
            if (context == null) {
                context = ms_main_context;
                if (context == null) {
                    return;
                }
            }

            //起動確認の間隔
            if (milliSec < 1000L) {
                // Values of 1000 or more are used unchanged. Smaller ones mean 31 minutes with the
                // screen off and 6 s with it on.
                if (MainWidgetProvider_Small.checkScreenIsOff()) {
                    milliSec = 1860000L; //31分
                } else {
                    milliSec = 6000L;
                }
            }

            long curTime = System.currentTimeMillis();
            AlarmManager alarmManage = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, MainWidgetProvider_Small.class);

            intent.setAction(ms_ACTION_START_MY_ALARM_FOR_CHECK);

            boolean bUseInexact = false;
            // The component, action and request code 0 are the same each time. AlarmManager
            // therefore replaces the previous check alarm instead of adding one, and
            // cancelAlarmForCheck matches it.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
            if (alarmIntent == null) return;

            long tmpTime = curTime + milliSec;

            // API 19〜30は正確なアラームを使う。
            // API 31以降は電池最適化が解除されていなければ通常のアラームにする
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) || (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)) {
                // API 19 to 30 always try setExact. From API 31 setExact is tried only when
                // ms_bIgnoreOptim is true. Below API 19 the plain set is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ms_bIgnoreOptim == false) {
                        // After a failed service start, the optimisation state is read again. If
                        // it is now ignored, the flag is cleared and exact alarms resume;
                        // otherwise this call uses set.
                        if (ms_bNeedPreventMsg) {
                            ms_bIgnoreOptim = WidgetPreferences.isIgnoredBatteryOptim(context);
                            if (ms_bIgnoreOptim) {
                                ms_bNeedPreventMsg = false;
                            } else {
                                bUseInexact = true;
                            }
                        } else {
                            bUseInexact = true;
                        }
                    }
                } else {
                    bUseInexact = true;
                }
            }

            if (!bUseInexact) {
                try {
                    // RTC does not wake the device, so a check due during sleep arrives at the
                    // next wake.
                    alarmManage.setExact(AlarmManager.RTC, tmpTime, alarmIntent);
                } catch (RuntimeException e) {
                    //正確なアラームが使えなければ通常のアラームにする
                    bUseInexact = true;
                }
            }

            // Also reached when setExact threw, for example when exact alarms are not permitted.
            if (bUseInexact) {
                try {
                    alarmManage.set(AlarmManager.RTC, tmpTime, alarmIntent);
                } catch (RuntimeException e) {
                    //何もしない
                }
            }

        }

        protected static final void cancelAlarmForCheck(Context context) {
            if (context == null) context = ms_main_context;
            ///アラームレシーバーの解除
            AlarmManager alarmManage = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intentAlarm = new Intent(context, MainWidgetProvider_Small.class);

            intentAlarm.setAction(ms_ACTION_START_MY_ALARM_FOR_CHECK);

            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intentAlarm, PendingIntent.FLAG_MUTABLE);
            // The PendingIntent equals the one setAlarmForCheck builds, so the pending check alarm
            // is found and removed.
            alarmManage.cancel(alarmIntent); // PendingIntent をキャンセル
        }
    }
}
