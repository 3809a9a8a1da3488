// Stand-in for the maker's logging library, which is not to be had here: writes to
// android.util.Log.d under one tag.
package com.greengrey.aosputils.logger;

import android.util.Log;

public final class GGLogger {

    private static final String TAG = "GGLogger";

    private GGLogger() {
    }

    // Callers pass e.getLocalizedMessage(), which can be null; Log.d does not take a null message.
    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void d(String message, Throwable t) {
        Log.d(TAG, String.valueOf(message), t);
    }
}
