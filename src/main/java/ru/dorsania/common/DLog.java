package ru.dorsania.common;

import android.util.Log;

/**
 * The app's debug log. Callers often pass e.getMessage(), so a null message is logged as "null"
 * instead of throwing.
 */
public class DLog {
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
