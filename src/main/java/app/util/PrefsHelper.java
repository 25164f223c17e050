/*
 * Thin wrappers over one shared preferences file that read and write ints, strings and a few boxed
 * types. Every write uses commit, which writes synchronously and returns whether it succeeded.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every method here uses the one preferences file "sdd_share_data", opened with
 * MODE_PRIVATE, so keys from all callers share one namespace.
 */
public class PrefsHelper {

    /**
     * Returns defaultValue when the key is absent; a key stored under another type makes
     * SharedPreferences throw ClassCastException.
     */
    public static int getInt(Context context, String key, int defaultValue) {
        return context.getSharedPreferences("sdd_share_data", Context.MODE_PRIVATE).getInt(key, defaultValue);
    }
    public static String getString(Context context, String key, String defaultValue) {
        return context.getSharedPreferences("sdd_share_data", Context.MODE_PRIVATE).getString(key, defaultValue);
    }


    /**
     * A missing key is not an error; the commit still runs and returns its result.
     */
    public static boolean remove(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sdd_share_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        return editor.commit();
    }

    public static boolean putInt(Context context, String key, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sdd_share_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    /**
     * Picks the typed put by the value's simple class name. A null value throws at getClass, and
     * any other type, such as Double, writes nothing, yet commit still returns its result.
     */
    public static boolean putValue(Context context, String key, Object value) {
        String simpleName = value.getClass().getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences("sdd_share_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        if ("String".equals(simpleName)) {
            edit.putString(key, (String) value);
        } else if ("Integer".equals(simpleName)) {
            edit.putInt(key, (Integer) value);
        } else if ("Boolean".equals(simpleName)) {
            edit.putBoolean(key, (Boolean) value);
        } else if ("Float".equals(simpleName)) {
            edit.putFloat(key, (Float) value);
        } else if ("Long".equals(simpleName)) {
            edit.putLong(key, (Long) value);
        }
        return edit.commit();
    }

    public static boolean putString(Context context, String key, String value) {
        // 获取一个与给定名称和模式相关联的SharedPreferences对象
        SharedPreferences sharedPreferences = context.getSharedPreferences("sdd_share_data", Context.MODE_PRIVATE);
        // 获取一个用于修改SharedPreferences的Editor对象
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // 使用putString方法将指定的键值对存储到SharedPreferences中
        editor.putString(key, value);
        // 提交所有修改项，并返回是否成功的布尔值
        return editor.commit();
    }


}
