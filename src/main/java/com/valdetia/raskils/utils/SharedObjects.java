/*
 * Keeps one static Context that code across the app can set and read.
 */
package com.valdetia.raskils.utils;

import android.content.Context;

public class SharedObjects {
    public static Context context;
}
