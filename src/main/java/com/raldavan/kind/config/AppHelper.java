/*
 * Static holder for app-wide values and device queries. BaseApplication fills appContext and the
 * storage paths at startup, and other callers store screen sizes through the setters. The getters
 * report device, OS, version, network and display details. Methods that dereference appContext
 * (the version getters, checkWIFI, showToastCenter and AddAliasTask) need it set first, or they
 * throw NullPointerException.
 */
package com.raldavan.kind.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.Toast;

import com.raldavan.util.Debug;
import com.umeng.message.PushAgent;

/**
 * 应用全局信息：Context、屏幕、设备信息、版本等
 */
public class AppHelper {
    /** 本应用的杂志编号（包名 kind84_15：杂志 84） */
    private static final int APP_TYPE_ID = 84;
    /** 客户端平台：Android */
    private static final int CLIENT_PLATFORM = 4;
    /** 阅读器分享开关（加密后的 "yes"） */
    private static final String SHARE_CONFIG = "CwQf";

    public static Context appContext;
    public static String appPackageName;
    public static float mDisplay = 1.0f;
    public static boolean isPad = false;
    /** 外部存储根目录 */
    public static String SDCardPath;
    /** 无外部存储时的下载目录 */
    public static String DownLoadCacheCardPath;

    /**
     * These cached screen metrics stay 0 until a caller stores them. getScreenWidth, by contrast,
     * reads the live display metrics on every call.
     */
    private static int mScreenWidth;
    private static int mScreenHeight;
    private static int mStatusHeight;

    public static int getAppTypeId() {
        return APP_TYPE_ID;
    }

    public static String getShareConfig() {
        return SHARE_CONFIG;
    }

    public static int getmScreenWidth() {
        return mScreenWidth;
    }

    public static void setmScreenWidth(int width) {
        mScreenWidth = width;
    }

    public static int getmScreenHeight() {
        return mScreenHeight;
    }

    public static void setmScreenHeight(int height) {
        mScreenHeight = height;
    }

    public static int getmStatusHeight() {
        return mStatusHeight;
    }

    public static void setmStatusHeight(int height) {
        mStatusHeight = height;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** 屏幕对角线尺寸（英寸） */
    public static double getScreenInch(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Dividing pixels by dots per inch gives each side in inches, and Pythagoras gives the
        // diagonal. For example, 1080 and 1920 px at 432 dpi give 2.5 and about 4.44 inches, a
        // diagonal of about 5.1 inches.
        double x = dm.widthPixels / dm.xdpi;
        double y = dm.heightPixels / dm.ydpi;
        return Math.sqrt(x * x + y * y);
    }

    /** 机器码 */
    public static String getMachineCode(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings.Secure can return null for ANDROID_ID; an empty string is returned instead, so
        // callers never receive null.
        return id == null ? "" : id;
    }

    public static int getClientPlatform(Context context) {
        return CLIENT_PLATFORM;
    }

    public static String getBundleId() {
        return appPackageName;
    }

    public static String getDevicemodel() {
        return Build.MODEL;
    }

    /** 分辨率，如 "720*1280" */
    public static String getResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width comes first in the current orientation, so the same device reports "1280*720" when
        // in landscape.
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    public static String getOSVersionName() {
        return Build.VERSION.RELEASE;
    }

    public static String getOSName() {
        return "Android";
    }

    /**
     * Looks up this app's own package. On NameNotFoundException it logs and returns null, which
     * getVersionCode and getVersionName turn into 0 and an empty string.
     */
    private static PackageInfo getPackageInfo() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : info.versionName;
    }

    public static boolean isApkDebugable(Context context) {
        // Tests the FLAG_DEBUGGABLE bit of the installed package's flags, independently of
        // BaseApplication.DEBUG.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** 当前是否为 wifi 网络 */
    public static boolean checkWIFI() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // True only when an active network exists, is connected and is of Wi-Fi type; a null
        // active network counts as not Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static void showToastCenter(String text) {
        Toast toast = Toast.makeText(appContext, text, Toast.LENGTH_SHORT);
        // Gravity.CENTER with zero offsets moves the toast from its default bottom position to the
        // middle of the screen.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 为推送添加别名（用户组、用户编号）
     */
    public static class AddAliasTask extends AsyncTask<Void, Void, Boolean> {
        private String alias;
        private String aliasType;

        public AddAliasTask(String alias, String aliasType) {
            this.alias = alias;
            this.aliasType = aliasType;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Any exception from the push SDK is logged and reported as false.
                return PushAgent.getInstance(appContext).addAlias(alias, aliasType);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Debug.print("AddAliasTask " + alias + "," + aliasType + " result=" + result);
        }
    }
}
