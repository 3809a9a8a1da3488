/*
 * Exposes single device traits as plain values: two system-feature checks through PackageManager,
 * the HDR flag and keyboard type from the current resource Configuration, and the
 * stay-on-while-plugged-in global setting. Each call queries afresh and keeps no state.
 */
package app.deviceinfo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

public abstract class AudioSettings {

    public static boolean getHpeExp(Context context) {
        return context.getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
    }

    public static boolean isScreenHdr(Context context) {
        return context.getResources().getConfiguration().isScreenHdr();
    }

    public static boolean isPc(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PC);
    }

    public static int getKeyboard(Context context) {
        return context.getResources().getConfiguration().keyboard;
    }

    /**
     * A missing setting reads as 0.
     */
    public static int getStayOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.STAY_ON_WHILE_PLUGGED_IN, 0);
    }
}
