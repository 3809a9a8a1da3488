// Stand-in for the maker's property collector, which is not to be had here: it tells only
// whether the device's build identity reads as unknown.
package com.greengrey.propertycollector;

import android.os.Build;
import android.text.TextUtils;

public final class PropertiesFetcher {

    private PropertiesFetcher() {
    }

    public static boolean isUnknown() {
        return TextUtils.isEmpty(Build.FINGERPRINT) || Build.UNKNOWN.equals(Build.FINGERPRINT);
    }
}
