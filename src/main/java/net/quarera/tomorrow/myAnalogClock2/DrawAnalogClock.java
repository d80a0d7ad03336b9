/*
 * Builds the clock picture for one widget size and pushes it to the home screen. updateView reads
 * the time once and then paints layer over layer on a single Paint whose style, colour and width
 * carry from step to step: disc, ring, marks, numerals, day, hands, centre dot. Each layer is
 * switched and sized by a MyPreferences value for that size, and every length scales with the
 * bitmap side. drawHand and drawText turn clock angles and centre points into canvas coordinates.
 * The bitmap and the tap action go into one RemoteViews that every widget ID of the size's
 * provider receives.
 */
package net.quarera.tomorrow.myAnalogClock2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.provider.AlarmClock;
import android.widget.RemoteViews;

import java.util.Calendar;

/**
 * Draws the clock face of one widget size from the current values of MyPreferences and shows it in
 * every widget of that size: 1 small, 2 large, any other value normal.
 */
public final class DrawAnalogClock {
    /**
     * Second hand colours, indexed by MyPreferences.getSecondHandColor (0..12). The colour list of
     * the settings screens names them in this order.
     */
    private static final int ms_anSecondHandColor[] = {
            Color.rgb(0xE0, 0x20, 0x20), // 赤
            Color.rgb(0xFF, 0x8C, 0x00), // 橙
            Color.rgb(0xFF, 0xD7, 0x00), // 黄
            Color.rgb(0x9A, 0xCD, 0x32), // 黄緑
            Color.rgb(0x20, 0xA0, 0x40), // 緑
            Color.rgb(0x00, 0xC8, 0xD8), // 水色
            Color.rgb(0x60, 0xA8, 0xF0), // 空色
            Color.rgb(0x20, 0x40, 0xE0), // 青
            Color.rgb(0x80, 0x30, 0xC0), // 紫
            Color.rgb(0xE0, 0x30, 0xC0), // 赤紫
            Color.rgb(0xFF, 0x80, 0xB0), // 桃
            Color.rgb(0x90, 0x90, 0x90), // 灰
            Color.rgb(0x8B, 0x5A, 0x2B), // 茶
    };

    /**
     * ウィジットを現在時刻で描画する
     *
     * @param context   コンテキスト
     * @param nSizeType ウィジットサイズ
     */
    protected static final void updateView(Context context, int nSizeType) {
        // The provider class is used at the end to find the widget IDs to update, and the settings
        // class is used only as the target of tap action 1.
        Class<?> clsProvider;
        Class<?> clsPreferences;
        switch (nSizeType) {
            case 1:
                clsProvider = MainWidgetProvider_Small.class;
                clsPreferences = WidgetPreferences_Small.class;
                break;
            case 2:
                clsProvider = MainWidgetProvider_Large.class;
                clsPreferences = WidgetPreferences_Large.class;
                break;
            default:
                clsProvider = MainWidgetProvider.class;
                clsPreferences = WidgetPreferences.class;
                break;
        }

        Calendar cal = Calendar.getInstance();
        // HOUR is the 12-hour field (0..11), so 13:45 gives 1, and the hour hand's angle formula
        // relies on this range.
        int nHour = cal.get(Calendar.HOUR);
        int nMinute = cal.get(Calendar.MINUTE);
        int nSecond = cal.get(Calendar.SECOND);
        int nDay = cal.get(Calendar.DAY_OF_MONTH);

        // The side follows the HQ level: 17 gives 272 px, 31 gives 496 px.
        int nSide = MyPreferences.getHQModeLevel(nSizeType) * 16;
        // Centre and radius: a side of 272 gives fC 136 and fR 134, which leaves a 2 px margin
        // inside the bitmap.
        float fC = nSide / 2f;
        float fR = fC - 2;
        // An ARGB_8888 bitmap starts fully transparent, so everything outside the drawn circle
        // shows the home screen behind it.
        Bitmap bitmap = Bitmap.createBitmap(nSide, nSide, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        int nFore = Color.BLACK;
        int nBack = Color.WHITE;
        // Reverse mode swaps the pair, so marks, numerals and hands become white on a black disc.
        if (MyPreferences.getUseColorReverse(nSizeType)) {
            nFore = Color.WHITE;
            nBack = Color.BLACK;
        }

        //文字盤
        if (MyPreferences.getUseBg(nSizeType)) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(nBack);
            // setAlpha must follow setColor, because setColor replaces the alpha with the colour's
            // own. The integer arithmetic gives transparency 50 as 255 * 50 / 100 = 127, and 0 as
            // fully opaque 255.
            paint.setAlpha(255 * (100 - MyPreferences.getBgTransparency(nSizeType)) / 100);
            canvas.drawCircle(fC, fC, fR, paint);
        }
        // The foreground colour stays on the paint for the marks, numerals, day, hour and minute
        // hands and the centre dot, until the second hand changes it.
        paint.setColor(nFore);
        paint.setStyle(Paint.Style.STROKE);
        if (MyPreferences.getUseRing(nSizeType)) {
            paint.setStrokeWidth(nSide / 60f);
            // The ring is pulled in by half its stroke width (nSide / 120 is half of nSide / 60),
            // so the outer edge of the stroke lands on fR. At 272 px the stroke is about 4.5 px
            // and the inset about 2.3 px.
            canvas.drawCircle(fC, fC, fR - nSide / 120f, paint);
        }
        if (MyPreferences.getUseMinuteMark(nSizeType)) {
            paint.setStrokeWidth(nSide / 160f);
            // Sixty ticks, one every 6 degrees, run from 0.88 to 0.93 of the radius. At multiples
            // of 30 degrees they lie under the longer hour marks when those are on.
            for (int i = 0; i < 60; i++) {
                drawHand(canvas, paint, fC, i * 6f, fR * 0.88f, fR * 0.93f);
            }
        }
        if (MyPreferences.getUseHourMark(nSizeType)) {
            paint.setStrokeWidth(nSide / 60f);
            for (int i = 0; i < 12; i++) {
                drawHand(canvas, paint, fC, i * 30f, fR * 0.80f, fR * 0.93f);
            }
        }

        //数字と日付
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        if (MyPreferences.getUseHourText(nSizeType)) {
            // Size 3 on a 272 px side gives 272 * (0.05 + 0.042), about 25 px.
            paint.setTextSize(nSide * (0.05f + 0.014f * MyPreferences.getHourTextSize(nSizeType)));
            for (int i = 1; i <= 12; i++) {
                // Numeral i sits i * 30 degrees clockwise from the top, so 12 lands at 360
                // degrees, straight up. y subtracts the cosine because canvas y grows downward.
                double dAngle = Math.toRadians(i * 30);
                drawText(canvas, paint, String.valueOf(i),
                        fC + fR * 0.64f * (float) Math.sin(dAngle), fC - fR * 0.64f * (float) Math.cos(dAngle));
            }
        }
        if (MyPreferences.getUseDayText(nSizeType)) {
            float fX = fC;
            float fY = fC;
            // Day position 1 moves the date toward 3 o'clock, 3 moves it toward 9 o'clock, and any
            // other value puts it below the centre, 0.36 of the radius away in each case.
            switch (MyPreferences.getDayPos(nSizeType)) {
                case 1:
                    fX += fR * 0.36f;
                    break;
                case 3:
                    fX -= fR * 0.36f;
                    break;
                default:
                    fY += fR * 0.36f;
                    break;
            }
            paint.setTextSize(nSide * 0.07f);
            drawText(canvas, paint, String.valueOf(nDay), fX, fY);
            // The day ring has a radius of 0.065 of the side around the same centre as the
            // 0.07-sized date text, and it uses the thin minute-mark stroke.
            if (MyPreferences.getUseDayRing(nSizeType)) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(nSide / 160f);
                canvas.drawCircle(fX, fY, nSide * 0.065f, paint);
            }
        }

        //針
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(MyPreferences.getUseRoundHand(nSizeType) ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        int nThickness = MyPreferences.getHandThickness(nSizeType);
        paint.setStrokeWidth(nSide * 0.014f * nThickness);
        // The hour hand moves between hours: 4:30 gives (4 + 0.5) * 30 = 135 degrees. The negative
        // start makes a short tail past the centre, and the hand's width grows with the thickness
        // setting (at 272 px and thickness 2 it is about 7.6 px).
        drawHand(canvas, paint, fC, (nHour + nMinute / 60f) * 30f, -fR * 0.08f, fR * 0.50f);
        paint.setStrokeWidth(nSide * 0.010f * nThickness);
        // The minute hand moves in whole-minute steps of 6 degrees, and the second hand moves in
        // whole-second steps.
        drawHand(canvas, paint, fC, nMinute * 6f, -fR * 0.08f, fR * 0.78f);
        if (MyPreferences.getUseSecond(nSizeType)) {
            // The colour index selects from the 13-entry table, so it must be in 0..12.
            paint.setColor(ms_anSecondHandColor[MyPreferences.getSecondHandColor(nSizeType)]);
            paint.setStrokeWidth(nSide / 110f);
            drawHand(canvas, paint, fC, nSecond * 6f, -fR * 0.15f, fR * 0.86f);
        }
        // The centre dot takes whatever colour is on the paint, so it matches the second hand when
        // that hand is drawn and the foreground otherwise. Its radius is nSide / 40, 6.8 px at
        // 272.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(fC, fC, nSide / 40f, paint);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_clock);
        views.setImageViewBitmap(R.id.image_clock, bitmap);

        //タップ時の動作
        Intent intentTap = null;
        // Action 1 opens this size's settings screen, 2 opens the system alarm list, and anything
        // else leaves no action.
        switch (MyPreferences.getTapAction(nSizeType)) {
            case 1:
                intentTap = new Intent(context, clsPreferences);
                break;
            case 2:
                intentTap = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
                break;
            default:
                break;
        }
        if (intentTap != null) {
            // NEW_TASK is needed because the activity is started from the home screen, outside any
            // task of this app.
            intentTap.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            views.setOnClickPendingIntent(R.id.image_clock, PendingIntent.getActivity(context, 0, intentTap,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            // Passing null removes a tap handler that an earlier drawing with another tap action
            // had set.
            views.setOnClickPendingIntent(R.id.image_clock, null);
        }

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Every widget of this size gets the same views. If none is placed, the ID array is empty.
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, clsProvider)), views);
    }

    /**
     * Draws a line along the angle (degrees clockwise from 12 o'clock) from fFrom to fTo, both
     * distances from the centre.
     */
    private static void drawHand(Canvas canvas, Paint paint, float fC, float fAngle, float fFrom, float fTo) {
        // x adds the sine and y subtracts the cosine, so 0 degrees points up and 90 degrees points
        // right. A negative fFrom starts the line on the opposite side of the centre.
        double dAngle = Math.toRadians(fAngle);
        float fSin = (float) Math.sin(dAngle);
        float fCos = (float) Math.cos(dAngle);
        canvas.drawLine(fC + fFrom * fSin, fC - fFrom * fCos, fC + fTo * fSin, fC - fTo * fCos, paint);
    }

    /**
     * Draws the text centred on (fX, fY).
     */
    private static void drawText(Canvas canvas, Paint paint, String szText, float fX, float fY) {
        // ascent is negative, so with ascent -20 and descent 5 the baseline moves 7.5 px down and
        // the glyphs' middle lands on fY. Horizontal centring relies on the caller having set
        // Align.CENTER.
        canvas.drawText(szText, fX, fY - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
