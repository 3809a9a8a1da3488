/*
 * Reports two platform traits: which WebView package is current, and whether the AdServices SDK
 * extension is recent enough.
 */
package app.deviceinfo;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.ext.SdkExtensions;
import android.webkit.WebView;

public abstract class WebViewInfo {

    /**
     * The current WebView package as "packageName versionName", or "" when there is none.
     */
    public static String getPackageInfo() {
        PackageInfo packageInfo = WebView.getCurrentWebViewPackage();
        if (packageInfo == null)
            return "";
        return packageInfo.packageName + " " + packageInfo.versionName;
    }

    /**
     * True when the platform's AdServices module is at extension version 4 or later.
     */
    public static boolean isAdServicesEnabled() {
        // SdkExtensions exists only from API 30 (R); && stops before that call on older releases.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES) >= 4;
    }
}
