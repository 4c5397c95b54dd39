/*
 * Abstract activity base that makes subclasses supply initViews and initDatas, and adds short
 * toasts and navigation by class. Each navigation overload builds an explicit Intent for the
 * target class and copies a non-null Bundle into its extras before starting it.
 */
package com.raldavan.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Activity 基类
 */
public abstract class BaseActivity extends Activity {

    /** 初始化界面控件 */
    public abstract void initViews();

    /** 初始化数据 */
    public abstract void initDatas();

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void startActivity(Class<?> cls) {
        startActivity(cls, null);
    }

    /**
     * A null bundle leaves the intent without extras, which the one-argument overload relies on.
     */
    public void startActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    public void startActivityForResult(Class<?> cls, int requestCode, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
    }
}
