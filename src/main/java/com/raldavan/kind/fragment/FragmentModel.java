/*
 * Wraps a single Fragment reference so it can be stored and passed along.
 */
package com.raldavan.kind.fragment;

import android.support.v4.app.Fragment;

/**
 * 主界面中间内容的一个 Fragment
 */
public class FragmentModel {
    public Fragment mFragment;

    public FragmentModel(Fragment fragment) {
        mFragment = fragment;
    }
}
