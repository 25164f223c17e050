/*
 * Gives one shared object for calling the native methods of the sdde library, which the static
 * block loads when the class is first initialized; both getInstance overloads return the same
 * instance, and the Context argument is unused.
 */
package com.solsator.manager;

import android.content.Context;

/**
 * 本地库 sdde 中 Native 方法的入口
 */
public class SDDNativeManger {

    private static class InstanceHolder {
        private static SDDNativeManger instance = new SDDNativeManger();

        public static SDDNativeManger getInstance() {
            return instance;
        }
    }

    static {
        System.loadLibrary("sdde");
    }

    private SDDNativeManger() {
    }

    public static SDDNativeManger getInstance(Context context) {
        return InstanceHolder.getInstance();
    }

    public static SDDNativeManger getInstance() {
        return InstanceHolder.getInstance();
    }

    public native void ggkp(String mini_app_id, String activity_id, String name);

    public native void r_qn();

    public native void r_ksm();

    public native byte[] cimg(byte[] image, int w, int h);
}
