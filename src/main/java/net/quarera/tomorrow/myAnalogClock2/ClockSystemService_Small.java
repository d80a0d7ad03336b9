/*
 * Keeps a home-screen clock widget in step with the screen state. A receiver registered in
 * onCreate hears screen on/off broadcasts and records the off state in a static flag owned by the
 * chosen widget provider class. On screen on, it also redraws the widget and reschedules that
 * provider's update alarms. ms_nSizeType selects which of three provider, settings-activity and
 * service classes each step uses; it starts at 1, and nothing in this class changes it. On Android
 * 8.0 and later, onStartCommand posts an ongoing notification and makes the service foreground,
 * and onDestroy restarts the service when the update interval is one second or less.
 */
package net.quarera.tomorrow.myAnalogClock2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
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

/**
 * Instances hold only the receiver; every other value is static, so it outlives a destroyed
 * instance and is seen by the restarted one in the same process.
 */
public final class ClockSystemService_Small extends Service {
    //
    /** スリープチェックの初期化済みか */
    protected static boolean ms_bInitSleepCheck = false;
    /** サイズ種別(1:小 2:大 その他:通常) */
    private static  int  ms_nSizeType = 1;
    //
    /** 画面オン／オフのアクション */
    private static final String ms_screenOnAction = "android.intent.action.SCREEN_ON";
    /**
     * These equal the platform's screen on/off actions, which are delivered only to receivers
     * registered at runtime, hence the registration in onCreate.
     */
    private static final String ms_screenOffAction = "android.intent.action.SCREEN_OFF";
    //
    /*＜BroadcastReceiver登録＞*/
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        public void onReceive(final Context context, Intent intent) {
            // On screen on, the steps run in this order: clear the off flag, redraw once right
            // away, cancel the update alarm, set it again with 0, then set the check alarm.
            if (intent.getAction().equals(ms_screenOnAction)) {  // スクリーンオン
                // 消灯中状態を更新する
                setScreenIsOff(false);
                // Cancelling the alarm and setting the check alarm happen only on API 19 and
                // above; below that, only setAlarm at the third switch runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    switch (ms_nSizeType) {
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
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    switch (ms_nSizeType) {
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
                }
                switch (ms_nSizeType) {
                    default:
                        MainWidgetProvider.UpdateAlarm.setAlarm(context, 0);
                        break;
                    case 1:
                        MainWidgetProvider_Small.UpdateAlarm.setAlarm(context, 0);
                        break;
                    case 2:
                        MainWidgetProvider_Large.UpdateAlarm.setAlarm(context, 0);
                        break;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    switch (ms_nSizeType) {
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
            } else if (intent.getAction().equals(ms_screenOffAction)) {
                // 消灯中状態を更新する
                setScreenIsOff(true);
            }
        }
    };

    /***********************************************************************/
    /** ＜消灯状態取得＞
     * 「true」が返却された場合　消灯状態　になる
     */
    protected static boolean getScreenIsOff() {
        // This class keeps no copy of the screen state; it reads the provider's static field, so
        // the provider and this service share one flag.
        switch (ms_nSizeType) {
            default:
                return MainWidgetProvider.ms_bScreenOff;
            case 1:
                return MainWidgetProvider_Small.ms_bScreenOff;
            case 2:
                return MainWidgetProvider_Large.ms_bScreenOff;
        }
    }

    /***********************************************************************/
    /** ＜消灯状態設定＞
     * 「true」を設定すると　消灯状態　になる
     */
    private static void setScreenIsOff(boolean bOff){
        // The write goes to the same provider field that getScreenIsOff reads, chosen by the same
        // switch.
        switch (ms_nSizeType) {
            default:
                MainWidgetProvider.ms_bScreenOff = bOff;
                break;
            case 1:
                MainWidgetProvider_Small.ms_bScreenOff = bOff;
                break;
            case 2:
                MainWidgetProvider_Large.ms_bScreenOff = bOff;
                break;
        }
    }

    /*
     * Android 8.0 以降はフォアグラウンドサービスとして通知付きで起動する
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Below Android 8.0, no notification is built, and the method only sets the init flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = getApplicationContext();
            // 通知に表示するIntent
            final Intent notificationIntent;
            switch (ms_nSizeType) {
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
            // A service is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to launch the
            // settings screen from the notification. Android 12 and later require the
            // PendingIntent to declare its mutability. FLAG_UPDATE_CURRENT makes a repeat start
            // reuse request code 0 and refresh the existing PendingIntent.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 通知を押下したときに呼び出されるPending Intent
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            // 通知
            NotificationCompat.Builder builder = null;

            // These empty defaults never reach the channel, because the default, 1 and 2 branches
            // together cover every value and each assigns all three.
            String channelId = "";
            String channelName = "";
            int notifyId = 0;

            switch (ms_nSizeType) {
                default:
                    // 通知設定用データ
                    channelId = "channel_2";
                    notifyId = 2;
                    channelName = context.getString(R.string.app_name_normal);
                    // 通知領域に表示される文言
                    builder = new NotificationCompat.Builder(
                            context,
                            channelId)
                            .setContentTitle(context.getString(R.string.app_name_normal))
                            .setSmallIcon(R.drawable.icon_ntf)
                            .setContentText(context.getString(R.string.notify_text_normal))
                            .setContentIntent(pendingIntent)
                            .setOngoing(true)
                            .setAutoCancel(false)
                            .setOnlyAlertOnce(true);
                    break;
                case 1:
                    // 通知設定用データ
                    channelId = "channel_1";
                    // Each size has its own channel and notification id (small 1, normal 2, large
                    // 3), so the foreground notifications of the three services don't replace one
                    // another. The notification is ongoing, not auto-cancelled, and alerts only
                    // once when reposted.
                    notifyId = 1;
                    channelName = context.getString(R.string.app_name_small);
                    // 通知領域に表示される文言
                    builder = new NotificationCompat.Builder(
                            context,
                            channelId)
                            .setContentTitle(context.getString(R.string.app_name_small))
                            .setSmallIcon(R.drawable.icon_ntf)
                            .setContentText(context.getString(R.string.notify_text_small))
                            .setContentIntent(pendingIntent)
                            .setOngoing(true)
                            .setAutoCancel(false)
                            .setOnlyAlertOnce(true);
                    break;
                case 2:
                    // 通知設定用データ
                    channelId = "channel_3";
                    notifyId = 3;
                    channelName = context.getString(R.string.app_name_large);
                    // 通知領域に表示される文言
                    builder = new NotificationCompat.Builder(
                            context,
                            channelId)
                            .setContentTitle(context.getString(R.string.app_name_large))
                            .setSmallIcon(R.drawable.icon_ntf)
                            .setContentText(context.getString(R.string.notify_text_large))
                            .setContentIntent(pendingIntent)
                            .setOngoing(true)
                            .setAutoCancel(false)
                            .setOnlyAlertOnce(true);
                    break;
            }
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            // The channel is built on every start. Creating a channel whose id already exists does
            // not create a second one.
            NotificationChannel ch = new NotificationChannel(
                    channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            // Returning here skips both startForeground and setting ms_bInitSleepCheck.
            if (manager == null) {
                return START_STICKY;
            }
            manager.createNotificationChannel(ch);

            // 通知
            if (builder != null) {
                // startForeground can throw on newer Android versions when foreground start is not
                // allowed. The catch returns START_STICKY and leaves ms_bInitSleepCheck unchanged.
                try {
                    // foreground起動
                    startForeground(notifyId, builder.build());
                } catch (RuntimeException ex) {
                    return START_STICKY;
                }
            }
        }
        ms_bInitSleepCheck = true;

        // START_STICKY asks the system to recreate the service after it is killed. The recreated
        // call may get a null intent, which this method never reads.
        return START_STICKY;
    }

    /*
     * 初期化
     */
    @Override
    public void onCreate() {
        // Each action gets its own filter, but both register the one screenReceiver.
        super.onCreate();
        // スクリーンオンハンドラ
        IntentFilter screenOnFilter = new IntentFilter();
        // スクリーンオフハンドラ
        IntentFilter screenOffFilter = new IntentFilter();

        /*＜BroadcastReceiver登録＞*/
        // スクリーンオンハンドラ登録
        screenOnFilter.addAction(ms_screenOnAction);
        registerReceiver(screenReceiver, screenOnFilter);
        // スクリーンオフハンドラ登録
        screenOffFilter.addAction(ms_screenOffAction);
        registerReceiver(screenReceiver, screenOffFilter);
    }

    /*
     * 終了処理
     */
    @Override
    public void onDestroy() {
        // The interval is read for the current size type. For example, 1000 ms or 500 ms leads to
        // a restart, while 60000 ms lets the service stop.
        super.onDestroy();
        // 更新間隔が1秒以下の場合はサービスを再起動する
        if (MyPreferences.getIntervalMillisec(ms_nSizeType) <= 1000) {
            // The new instance registers its own receiver in onCreate.
            unregisterReceiver(screenReceiver);
            // With size type 1, the intent targets this same class, so the service starts itself
            // again.
            Intent intent;
            switch (ms_nSizeType) {
                default:
                    intent = new Intent(this, ClockSystemService.class);
                    break;
                case 1:
                    intent = new Intent(this, ClockSystemService_Small.class);
                    break;
                case 2:
                    intent = new Intent(this, ClockSystemService_Large.class);
                    break;
            }
            // サービス起動
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                try {
                    // From Android 12 a start from the background can throw
                    // ForegroundServiceStartNotAllowedException, a subclass of
                    // IllegalStateException. It is caught so that onDestroy still returns; no
                    // restart happens then, and the service counts as stopped.
                    startForegroundService(intent);
                } catch (IllegalStateException ex) {
                    // The receiver was already unregistered above, so giving up here leaves
                    // nothing registered and only clears the flag.
                    ms_bInitSleepCheck = false;
                    return;
                }
            } else {
                // Before Android 8.0, no foreground start is required, so a plain startService is
                // used.
                startService(intent);
            }
        } else {
            // With no restart coming, the flag is cleared so that callers reading
            // ms_bInitSleepCheck see that the service is down.
            ms_bInitSleepCheck = false;
            if (screenReceiver != null) {
                // unregisterReceiver throws IllegalArgumentException, a RuntimeException, for a
                // receiver that is not registered. The catch keeps onDestroy from failing.
                try {
                    unregisterReceiver(screenReceiver);
                } catch (RuntimeException ex) {
                    // NOP
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and runs only through start requests.
        return null;
    }
}
