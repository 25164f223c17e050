/*
 * Holds a single process-wide Context in a static field; BaseActivity.onCreate stores the
 * application context here.
 */
package com.solsator.base;

import android.content.Context;

public class NativeContext {
    private static Context sAppContext = null;

    public static Context getAppContext() {
        return sAppContext;
    }

    public static void setAppContext(Context context) {
        NativeContext.sAppContext = context;
    }
}
