/*
 * Makes a standard Toast and swaps its view for a centred white TextView on a rounded,
 * semi-transparent black background. Callers still have to call show().
 */
package com.raldavan.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 圆角深色背景的提示
 */
public class MyToast {

	@SuppressWarnings("deprecation")
	public static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = Toast.makeText(context, text, duration);
		float density = context.getResources().getDisplayMetrics().density;

		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xcc000000);
		bg.setCornerRadius(6 * density);
		TextView tv = new TextView(context);
		tv.setBackgroundDrawable(bg);
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER);
		// Sizes scale with density: at 2.0 the padding is 24px sideways and 12px vertically, and
		// the corners are 12px.
		int pad = (int) (12 * density);
		tv.setPadding(pad, pad / 2, pad, pad / 2);
		tv.setText(text);
		toast.setView(tv);
		return toast;
	}
}
