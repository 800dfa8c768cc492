/*
 * Logs a string to the Android log and returns it unchanged.
 */
package com.zaldetra.controlm.plugins;

import android.util.Log;

public class BmcPlugins {

    public String echo(String value) {
        Log.i("Echo", String.valueOf(value));
        return value;
    }
}
