/*
 * A preference dialog that, when its positive button is pressed on Android 8.0 or later, opens the
 * system notification settings page for this app's package. On earlier versions the button does
 * nothing further.
 */
package net.quarera.tomorrow.myAnalogClock2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.preference.DialogPreference;
import android.provider.Settings;
import android.util.AttributeSet;

public class RemoveIconHelpDialog extends DialogPreference {
    /**
     * The field is static, so every instance shares it. onClick uses the context passed to the
     * most recently constructed dialog.
     */
    static Context s_Context = null;

    public RemoveIconHelpDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        s_Context = context;
    }

    public RemoveIconHelpDialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RemoveIconHelpDialog(Context context) {
        this(context, null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        Context cntxt = s_Context;
        if (DialogInterface.BUTTON_POSITIVE == which) {
            // Oreo以上ではアプリの通知設定画面を開く
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, cntxt.getPackageName());
                cntxt.startActivity(intent);
            }
        }
    }
}
