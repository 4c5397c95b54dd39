// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu): a frame holding the menu
// (behind) and the content (above), both in the view tree; showMenu shows the menu at the left and moves the content
// aside, showContent hides it again, and a tap on the content while the menu shows closes the menu.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;

	private final FrameLayout mAbove;
	private final FrameLayout mBehind;

	public SlidingMenu(Context context) {
		super(context);
		mAbove = new FrameLayout(context);
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.GONE);
		addView(mAbove, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(mBehind, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.LEFT));
	}

	public void setContent(int res) {
		mAbove.removeAllViews();
		LayoutInflater.from(getContext()).inflate(res, mAbove, true);
	}

	public void setContent(View view, ViewGroup.LayoutParams params) {
		mAbove.removeAllViews();
		mAbove.addView(view, params);
	}

	public void setMenu(int res) {
		mBehind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(res, mBehind, true);
	}

	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view);
	}

	/** Only LEFT is used: the menu always shows at the left. */
	public void setMode(int mode) {
	}

	public void setBehindWidth(int width) {
		mBehind.getLayoutParams().width = width;
		mBehind.requestLayout();
		if (isMenuShowing()) {
			mAbove.setTranslationX(width);
		}
	}

	// The menu opens and closes without sliding, so fading, scroll scale and swipe modes have nothing to act on;
	// the app sets no shadow width, so no shadow is drawn (as in the library).

	public void setFadeDegree(float degree) {
	}

	public void setFadeEnabled(boolean enabled) {
	}

	public void setTouchModeAbove(int mode) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setBehindScrollScale(float scale) {
	}

	public boolean isMenuShowing() {
		return mBehind.getVisibility() == View.VISIBLE;
	}

	public void showMenu() {
		mBehind.setVisibility(View.VISIBLE);
		int width = mBehind.getLayoutParams().width;
		mAbove.setTranslationX(width > 0 ? width : getWidth());
	}

	public void showContent() {
		mBehind.setVisibility(View.GONE);
		mAbove.setTranslationX(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isMenuShowing() && ev.getX() >= mAbove.getTranslationX();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isMenuShowing() && ev.getAction() == MotionEvent.ACTION_UP) {
			showContent();
		}
		return isMenuShowing() || super.onTouchEvent(ev);
	}
}
