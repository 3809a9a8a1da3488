// Stand-in for the maker's string helpers, which are not to be had here.
package com.greengrey.aosputils.logger;

public final class StringUtils {

    private StringUtils() {
    }

    public static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }
}
