/*
 * Process-wide singleton whose native methods come from the sdde library, which is loaded when the
 * class initializes. wait_sdde polls QNManager.sk every 10 ms and has no timeout.
 */
package com.solsator.base.manager;

import android.content.Context;

import app.util.ThreadUtil;

public class SDDNativeManger {

    public static class InstanceHolder {

        public static SDDNativeManger instance = new SDDNativeManger();

        public static SDDNativeManger get() {
            return instance;
        }
    }

    /**
     * The context is ignored; both overloads return the same instance.
     */
    public static SDDNativeManger getInstance(Context context) {
        return InstanceHolder.get();
    }

    public static SDDNativeManger getInstance() {
        return InstanceHolder.get();
    }


    public native void r_qn();

    public native void r_ksm();

    public native byte[] cimg(byte[] data, int position, int length);

    public native void ggkp(String key, String outOrder, String appName);

    static {
        // Throws UnsatisfiedLinkError during class initialization if the library cannot be loaded.
        System.loadLibrary("sdde");
    }

    // Blocks until QNManager.sk has been filled in.
    public void wait_sdde() {
        while("".equals(QNManager.sk)) ThreadUtil.sleep(10L);
    }



}
