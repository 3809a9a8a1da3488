/*
 * Reads identity strings for the device: its user-set name and a secure-settings ad id from the
 * content resolver, and several Build properties. The settings readers turn an unset value into
 * "". The SKU and SoC readers give "" before Android 12 (API 31, S).
 */
package app.deviceinfo;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.greengrey.aosputils.logger.StringUtils;

public abstract class DeviceSku {

    /**
     * Returns "" when unset, since the caller passes it to escapeJson, which throws on null.
     */
    public static String getDeviceName(Context context) {
        return StringUtils.emptyIfNull(Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME));
    }

    /**
     * The advertising id that some devices keep in the secure settings, "" when unset.
     */
    public static String getSecAdId(Context context) {
        return StringUtils.emptyIfNull(Settings.Secure.getString(context.getContentResolver(), "advertising_id"));
    }

    public static String getOdmSku() {
        // SDK_INT is checked first because these Build fields were added in API 31, and reading
        // them on an older release would fail at run time.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.ODM_SKU : "";
    }

    public static String getSku() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SKU : "";
    }

    public static String getSocManufacturer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MANUFACTURER : "";
    }

    public static String getSocModel() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL : "";
    }

    public static String getBaseOs() {
        return Build.VERSION.BASE_OS;
    }
}
