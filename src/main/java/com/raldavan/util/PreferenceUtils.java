/*
 * Wraps one private SharedPreferences file in static helpers that read values leniently across int
 * and string types.
 */
package com.raldavan.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 读写。BaseApplication.onCreate 最先调用 init，之后应用各处都可直接使用
 */
public class PreferenceUtils {
    private static final String PREFERENCE_NAME = "raldavan_kind";
    private static Context mContext;

    public static void init(Context context) {
        // Only the application context is kept, so the static field never holds an Activity. Every
        // other method dereferences it and throws NullPointerException if init hasn't run.
        mContext = context.getApplicationContext();
    }

    private static SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isContainKey(String key) {
        return getPreferences().contains(key);
    }

    public static void removeKey(String key) {
        // commit() writes synchronously on the calling thread.
        getPreferences().edit().remove(key).commit();
    }

    public static void commitString(String key, String value) {
        getPreferences().edit().putString(key, value).commit();
    }

    public static void commitInt(String key, int value) {
        getPreferences().edit().putInt(key, value).commit();
    }

    /** 取字符串；以 int 保存的值也以文本返回 */
    public static String getString(String key, String defValue) {
        // Reading through getAll() lets any stored type come back as text, so a stored int 5
        // returns "5".
        Object value = getPreferences().getAll().get(key);
        return value == null ? defValue : String.valueOf(value);
    }

    /** 取整数；以文本保存的数字也可读出 */
    public static int getInt(String key, int defValue) {
        Object value = getPreferences().getAll().get(key);
        // A stored "42" parses to 42. Text that isn't a number, or another type such as a boolean,
        // falls back to defValue.
        if (value instanceof Integer) {
            return (Integer) value;
        }
        try {
            return value == null ? defValue : Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
