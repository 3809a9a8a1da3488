/*
 * Reads accessibility-related values from Settings.Secure through the context's content resolver,
 * either as an on/off flag or as a raw integer, with a default that marks a missing setting.
 */
package app.deviceinfo;

import android.content.Context;
import android.provider.Settings;

public abstract class AccessibilitySettings {

    /**
     * A missing setting reads as 0, which is not enabled.
     */
    public static boolean isEnabled(Context context, String name) {
        return Settings.Secure.getInt(context.getContentResolver(), name, 0) != 0;
    }

    /**
     * A missing setting reads as -1, which matches none of the enumerated values.
     */
    public static int getInt(Context context, String name) {
        return Settings.Secure.getInt(context.getContentResolver(), name, -1);
    }
}
