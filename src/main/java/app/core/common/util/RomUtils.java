package app.core.common.util;

import android.os.Build;

/**
 * Tells the vendor ROMs whose status bar icons BaseActivity darkens in their own way (Xiaomi MIUI,
 * Meizu Flyme), from the device's manufacturer and brand.
 */
public class RomUtils {
    public static boolean isMiui() {
        return is("xiaomi") || is("redmi");
    }

    public static boolean isFlyme() {
        return is("meizu");
    }

    private static boolean is(String name) {
        return name.equalsIgnoreCase(Build.MANUFACTURER) || name.equalsIgnoreCase(Build.BRAND);
    }
}
