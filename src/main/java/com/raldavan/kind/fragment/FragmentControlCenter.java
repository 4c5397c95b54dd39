/*
 * Per-context singleton: getInstance keeps one instance and replaces it whenever a different
 * Context object is passed, so it always holds the last context given.
 */
package com.raldavan.kind.fragment;

import android.content.Context;

/**
 * 侧边菜单切换的内容 Fragment 管理
 */
public class FragmentControlCenter {
    private static FragmentControlCenter instance;
    private Context mContext;

    private FragmentControlCenter(Context context) {
        mContext = context;
    }

    public static synchronized FragmentControlCenter getInstance(Context context) {
        if (instance == null || instance.mContext != context) {
            instance = new FragmentControlCenter(context);
        }
        return instance;
    }
}
