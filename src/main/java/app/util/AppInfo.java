/*
 * Caches the app's version name, version code, last update time and debuggable flag in static
 * fields, read from the package manager by loadPackageInfo; until that runs, the getters return
 * the field defaults.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfo {
    public static Boolean debuggableFlag;
    public static String versionName = "";
    public static int versionCode = 1;
    public static long lastUpdateTime = -1;

    public static long getLastUpdateTime() {
      return lastUpdateTime;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static String getVersionName() {
        return versionName;
    }

    public static boolean isDebuggable() {
        // Null means the flag has not been loaded yet, and is reported as false.
        return debuggableFlag == null ? false : debuggableFlag.booleanValue();
    }

    public static void loadPackageInfo(Context ctx) {
        // The debuggable flag is computed only once; later calls refresh just the version fields.
        if (debuggableFlag == null) {
            debuggableFlag = ctx.getApplicationInfo() != null && (ctx.getApplicationInfo().flags &
                                ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        try {
            PackageInfo info = ctx.getApplicationContext().getPackageManager().getPackageInfo(
                    ctx.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
            lastUpdateTime = info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }
}
