/*
 * Reads the MAC address that WifiManager reports for the current Wi-Fi connection, reaching the
 * manager through the application context.
 */
package app.deviceinfo;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.greengrey.aosputils.logger.GGLogger;

public abstract class MacAddress {

    /**
     * Returns "" without a WifiManager or when reading the connection info throws.
     */
    public static String getMacAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null)
                return "";
            // If getConnectionInfo returns null, the call here throws NullPointerException, and
            // the catch turns that into "".
            return wifiManager.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            GGLogger.d(e.getLocalizedMessage());
            return "";
        }
    }
}
