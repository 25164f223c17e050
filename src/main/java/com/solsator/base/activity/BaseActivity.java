/*
 * Base activity for screens such as MainActivity. Each onCreate publishes the application context
 * to NativeContext, registers the activity with ActivityHolder and calls the native manager, and
 * each resume registers it again. It offers a helper to run work on the main thread. It makes the
 * status bar transparent with dark icons, trying MIUI and Flyme window hooks by reflection before
 * the standard light-status-bar flag. It also pins the font scale to 1 so text ignores the system
 * font size.
 */
package com.solsator.base.activity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.core.common.util.RomUtils;
import app.util.ActivityHolder;
import com.solsator.base.NativeContext;
import com.solsator.base.manager.SDDNativeManger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BaseActivity extends AppCompatActivity {
    /**
     * Runs r inline when already on the main looper, otherwise posts it to the view's queue so it
     * runs later on the main thread.
     */
    public void runOnMainThread(View view, Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            view.post(r);
        }
    }

    /**
     * The status bar is always made transparent first; dark icons are requested only when isLight
     * is true, and only on API 23+, MIUI or Flyme, since all three branches make the same call.
     * Passing false leaves the icons as they are.
     */
    public void setLightStatusBar(boolean isLight) {
        setTransparentStatusBar();
        if (isLight) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setStatusBarDarkIcon(true);
            } else if (RomUtils.isMiui()) {
                setStatusBarDarkIcon(true);
            } else if (RomUtils.isFlyme()) {
                setStatusBarDarkIcon(true);
            }
        }
    }

    /**
     * The three attempts are independent: on a ROM without the hidden class or field the
     * reflection throws, the exception is swallowed and the next attempt runs.
     */
    @SuppressWarnings("unchecked")
    public final void setStatusBarDarkIcon(boolean dark) {
        // MIUI: dark status bar icons through the window's extra flags
        try {
            Window window = getWindow();
            Class clazz = getWindow().getClass();
            Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            // The flag is a static field of the vendor class, so the object passed to getInt is
            // ignored.
            int darkModeFlag = field.getInt(layoutParams);
            Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
            if (dark) {
                setExtraFlags.invoke(window, darkModeFlag, darkModeFlag);
            } else {
                // Passing 0 under the same mask clears only the dark-mode bit and leaves the other
                // extra flags alone.
                setExtraFlags.invoke(window, 0, darkModeFlag);
            }
        } catch (Exception ignored) {
        }

        // Flyme: dark status bar icons through the hidden meizuFlags field
        try {
            Window window = getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            if (dark) {
                value |= bit;
            } else {
                value &= ~bit;
            }
            meizuFlags.setInt(lp, value);
            // The field was changed on a copy of the params, so setAttributes pushes them back to
            // the window.
            window.setAttributes(lp);
        } catch (Exception ignored) {
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            // Dark sets the visibility to exactly layout-fullscreen plus light-status-bar,
            // replacing the LAYOUT_STABLE flag set by setTransparentStatusBar; light clears only
            // the light-status-bar bit.
            decorView.setSystemUiVisibility(dark ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * On API 21+ content draws under a transparent status bar; on API 19–20 the translucent-status
     * flag is used instead; below 19 nothing changes.
     */
    public final void setTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // setStatusBarColor only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
            // FLAG_TRANSLUCENT_STATUS cleared, hence this order of flags.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            View decorView = window.getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any subclass onCreate body continues, so subclasses can rely on NativeContext
        // being filled.
        NativeContext.setAppContext(getApplicationContext());
        ActivityHolder.getInstance().setActivity(this);
        SDDNativeManger.getInstance(this).r_qn();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering again on resume keeps the holder pointing at the activity most recently
        // brought to the foreground, not the last one created.
        ActivityHolder.getInstance().setActivity(this);
    }

    // Keeps text size independent of the system font scale
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();

        // Resources are only rebuilt when the scale differs from 1. Example: with a system
        // fontScale of 1.3 the config is reset to 1, so a 14sp text size renders like 14dp.
        if (res != null && config.fontScale != 1) {
            config.fontScale = 1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // On API 17+ a new configuration context supplies the returned resources, and this
                // happens on every call while the system scale is not 1; scaledDensity of the
                // original metrics becomes density times 1.
                res = createConfigurationContext(config).getResources();
                dm.scaledDensity = dm.density * config.fontScale;
            } else {
                // Older APIs update the existing Resources in place instead.
                res.updateConfiguration(config, dm);
            }
        }

        return res;
    }
}
