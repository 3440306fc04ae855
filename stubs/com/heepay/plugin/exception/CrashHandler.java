/*
 * Stand-in for the Heepay plug-in's crash handler (the payment SDK can't be had here): does nothing.
 */
package com.heepay.plugin.exception;

import android.content.Context;

public class CrashHandler {
    private static final CrashHandler s_instance = new CrashHandler();

    public static CrashHandler getInstance() {
        return s_instance;
    }

    public void init(Context context) {
    }
}
