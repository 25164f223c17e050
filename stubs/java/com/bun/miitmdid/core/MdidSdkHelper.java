/*
 * Stand-in on this machine for the MSA OAID SDK's MdidSdkHelper (the SDK is not served). It answers as a
 * device without the OAID service does: InitSdk returns 1008611 (manufacturer not supported) and hands the
 * listener an IdSupplier that is not supported, not limited and has empty identifiers. It checks no
 * certificate and reads no identifier.
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class MdidSdkHelper {
    public static final int SDK_VERSION_CODE = 20230202;

    public static boolean InitCert(Context context, String cert) {
        return true;
    }

    public static void setGlobalTimeout(long timeout) {
    }

    public static int InitSdk(Context context, boolean isLogOn, boolean isGetOAID, boolean isGetVAID,
                              boolean isGetAAID, IIdentifierListener listener) {
        listener.onSupport(new IdSupplier() {
            public boolean isSupported() {
                return false;
            }

            public boolean isLimited() {
                return false;
            }

            public String getOAID() {
                return "";
            }

            public String getVAID() {
                return "";
            }

            public String getAAID() {
                return "";
            }
        });
        return 1008611;
    }
}
