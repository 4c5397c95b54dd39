/*
 * An EditText subclass that adds nothing. Its three constructors forward to the matching EditText
 * constructors; layout inflation calls the two-argument one.
 */
package com.raldavan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 应用里统一使用的输入框
 */
public class MyEditText extends EditText {

	public MyEditText(Context context) {
		super(context);
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
