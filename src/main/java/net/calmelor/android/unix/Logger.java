/*
 * Writes error messages to the Android log under the fixed tag NXLOG.
 */
package net.calmelor.android.unix;

import android.util.Log;

public class Logger
{
    public Logger(){}

    void logError(String msg) {
        Log.e("NXLOG",msg);
    }

}
