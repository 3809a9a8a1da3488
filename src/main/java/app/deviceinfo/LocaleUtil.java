/*
 * Hides the API 24 change in how Configuration stores locales behind one stateless helper.
 */
package app.deviceinfo;

import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public abstract class LocaleUtil {

    /**
     * The primary locale: the first of the configuration's locales from API 24, its single locale
     * before.
     */
    public static Locale getLocale(Configuration configuration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return configuration.getLocales().get(0);
        // configuration.locale is deprecated from API 24 but is the only source on earlier
        // releases.
        return configuration.locale;
    }
}
