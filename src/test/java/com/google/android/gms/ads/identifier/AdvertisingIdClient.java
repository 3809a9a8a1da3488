// Test stand-in for Google Play services' AdvertisingIdClient, which the host app brings: it answers
// with the id a test sets and, like a device without Play services, throws while none is set.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    /**
     * Static, so a value set in one test carries into the next until it is reset to null.
     */
    public static String id;
    public static boolean limitAdTracking;

    /**
     * The context argument is never read.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (id == null)
            throw new IOException("Google Play services not available");
        return new Info();
    }

    public static class Info {
        /**
         * Reads id at call time, so a later change shows through an Info that was already
         * returned.
         */
        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
