/*
 * Turns an integer text size in sp into the matching dimen resource id from the base module's R
 * class, using one switch and keeping no state.
 */
package app.util;

import com.solsator.base.R;

public class SpDimenMapper {
    /**
     * Maps a text size in sp to its dimen resource id. Only the listed sizes have their own
     * resource. Any other value, such as 26 or 50, returns sp_16.
     */
    public static int getSpDimen(int spValue) {
        // The default is set before the switch, so 16 needs no case of its own, and zero, negative
        // or unlisted sizes fall through to it unchanged.
        int resId = R.dimen.sp_16; // 默认 16sp
        // Each case ends in break, so at most one assignment replaces the default. Adding a size
        // needs a matching sp_N dimen resource, or R.dimen.sp_N will not compile.
        switch (spValue) {
            case 6: resId = R.dimen.sp_6; break;
            case 7: resId = R.dimen.sp_7; break;
            case 8: resId = R.dimen.sp_8; break;
            case 9: resId = R.dimen.sp_9; break;
            case 10: resId = R.dimen.sp_10; break;
            case 11: resId = R.dimen.sp_11; break;
            case 12: resId = R.dimen.sp_12; break;
            case 13: resId = R.dimen.sp_13; break;
            case 14: resId = R.dimen.sp_14; break;
            case 15: resId = R.dimen.sp_15; break;
            case 17: resId = R.dimen.sp_17; break;
            case 18: resId = R.dimen.sp_18; break;
            case 19: resId = R.dimen.sp_19; break;
            case 20: resId = R.dimen.sp_20; break;
            case 21: resId = R.dimen.sp_21; break;
            case 22: resId = R.dimen.sp_22; break;
            case 23: resId = R.dimen.sp_23; break;
            case 24: resId = R.dimen.sp_24; break;
            case 25: resId = R.dimen.sp_25; break;
            case 28: resId = R.dimen.sp_28; break;
            case 30: resId = R.dimen.sp_30; break;
            case 32: resId = R.dimen.sp_32; break;
            case 34: resId = R.dimen.sp_34; break;
            case 36: resId = R.dimen.sp_36; break;
            case 38: resId = R.dimen.sp_38; break;
            case 40: resId = R.dimen.sp_40; break;
            case 42: resId = R.dimen.sp_42; break;
            case 48: resId = R.dimen.sp_48; break;
        }
        // The result is a resource id, not a size; it must be resolved through Resources to get
        // pixels.
        return resId;
    }
}
