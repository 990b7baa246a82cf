package com.valdetia.raskils.utils;

/**
 * Debug logging under the app's tag, handed on to android.util.Log.
 */
public class Log {
    private static final String TAG = "Raskils";

    public static void d(String message) {
        android.util.Log.d(TAG, message);
    }
}
