package com.jallazo.android.invoice.common;

/** Debug logging for the app; a null message is logged as "null" instead of failing. */
public class Log {
    public static void d(String tag, String message) {
        // message is typed String, so valueOf(Object) is the overload chosen, and null becomes
        // "null" rather than failing.
        android.util.Log.d(tag, String.valueOf(message));
    }
}
