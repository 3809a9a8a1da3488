/*
 * Reads a package's first-install and last-update times, in epoch milliseconds, from
 * PackageManager, and holds a shared formatter for showing them; an unknown package name throws
 * NameNotFoundException to the caller.
 */
package app.deviceinfo;

import android.content.Context;
import android.content.pm.PackageManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class InstallTimes {

    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public static long getInstallTime(Context context, String packageName) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
    }

    public static long getUpdateTime(Context context, String packageName) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, 0).lastUpdateTime;
    }
}
