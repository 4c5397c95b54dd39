/*
 * A vertical LinearLayout that holds an optional header, the refreshable child and an optional
 * footer. When the subclass says the child is at an edge and the finger passes the touch slop, the
 * container takes over the gesture and scrolls itself to reveal the header or footer. Releasing
 * past the header height switches to REFRESHING, parks the header or footer in view and calls the
 * listener. onRefreshComplete then scrolls back.
 */
package com.raldavan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldavan.kind84_15.R;

/**
 * 下拉（或上拉）刷新的容器，子类提供可刷新的视图
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	// 与attrs.xml中pullmode的取值一致
	public static final int MODE_PULL_DOWN_TO_REFRESH = 0x1;
	public static final int MODE_PULL_UP_TO_REFRESH = 0x2;
	/**
	 * Modes are bit flags tested with &, so MODE_BOTH (1|2) enables both header and footer.
	 */
	public static final int MODE_BOTH = 0x3;

	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;

	/**
	 * Finger travel is divided by this value, so a 200px pull scrolls the layout 100px.
	 */
	private static final float FRICTION = 2.0f;

	private T mRefreshableView;
	private LinearLayout mHeader;
	private LinearLayout mFooter;
	private int mHeaderHeight;
	private int mTouchSlop;

	private int mMode;
	private int mCurrentMode = MODE_PULL_DOWN_TO_REFRESH;
	private int mState = PULL_TO_REFRESH;
	private boolean mIsBeingDragged = false;
	private float mInitialY;
	private float mLastY;

	private OnRefreshListener mOnRefreshListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 60dp is the height of both header and footer, and also the scroll distance needed to arm
		// a refresh.
		mHeaderHeight = (int) (60 * getResources().getDisplayMetrics().density);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
		mMode = a.getInteger(R.styleable.PullToRefresh_pullmode, MODE_PULL_DOWN_TO_REFRESH);

		// This is called from the base constructor, so a subclass's own fields are not yet
		// initialised inside createRefreshableView.
		mRefreshableView = createRefreshableView(context, attrs);
		if (a.hasValue(R.styleable.PullToRefresh_adapterViewBackground)) {
			mRefreshableView.setBackgroundDrawable(a.getDrawable(R.styleable.PullToRefresh_adapterViewBackground));
		}
		if ((mMode & MODE_PULL_DOWN_TO_REFRESH) != 0) {
			mHeader = createLoadingLayout(context, a);
			addView(mHeader, LayoutParams.MATCH_PARENT, mHeaderHeight);
		}
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		if ((mMode & MODE_PULL_UP_TO_REFRESH) != 0) {
			mFooter = createLoadingLayout(context, a);
			addView(mFooter, LayoutParams.MATCH_PARENT, mHeaderHeight);
		}
		a.recycle();

		// 用负的内边距把头尾藏起来，拉动时滚动出来
		setPadding(0, mHeader != null ? -mHeaderHeight : 0, 0, mFooter != null ? -mHeaderHeight : 0);
		// With only pull-up enabled, mCurrentMode starts on pull-up. updateLabels then targets the
		// footer and hasPullFromTop returns false.
		if ((mMode & MODE_PULL_DOWN_TO_REFRESH) == 0) {
			mCurrentMode = MODE_PULL_UP_TO_REFRESH;
		}
	}

	/**
	 * 创建可刷新的视图
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * 是否已到顶部，可以下拉
	 */
	protected abstract boolean isReadyForPullDown();

	/**
	 * 是否已到底部，可以上拉
	 */
	protected abstract boolean isReadyForPullUp();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/**
	 * 最近一次刷新是否由下拉触发
	 */
	public final boolean hasPullFromTop() {
		return mCurrentMode != MODE_PULL_UP_TO_REFRESH;
	}

	public final void onRefreshComplete() {
		if (mState != PULL_TO_REFRESH) {
			mState = PULL_TO_REFRESH;
			mIsBeingDragged = false;
			updateLabels();
			scrollTo(0, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While refreshing, events pass straight to the child and no new pull can start.
		if (mState == REFRESHING) {
			return false;
		}
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mIsBeingDragged = false;
			return false;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			mLastY = mInitialY = ev.getY();
			mIsBeingDragged = false;
		} else if (action == MotionEvent.ACTION_MOVE && !mIsBeingDragged) {
			checkStartDrag(ev.getY());
		}
		// Returning true takes the rest of the gesture away from the child, which then receives a
		// cancel event.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mState == REFRESHING) {
			return false;
		}
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mLastY = mInitialY = ev.getY();
				// Claims the gesture only when the child is at an edge, so later MOVE events
				// arrive here.
				return isReadyForPullDown() || isReadyForPullUp();
			case MotionEvent.ACTION_MOVE:
				if (!mIsBeingDragged) {
					checkStartDrag(ev.getY());
				}
				if (mIsBeingDragged) {
					mLastY = ev.getY();
					pullEvent();
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mIsBeingDragged) {
					mIsBeingDragged = false;
					// A refresh starts only when released past the threshold with a listener set;
					// otherwise the layout snaps back to 0.
					if (mState == RELEASE_TO_REFRESH && mOnRefreshListener != null) {
						mState = REFRESHING;
						updateLabels();
						// Scrolling by exactly the header height keeps the whole header, or
						// footer, in view during the refresh.
						scrollTo(0, mCurrentMode == MODE_PULL_DOWN_TO_REFRESH ? -mHeaderHeight : mHeaderHeight);
						mOnRefreshListener.onRefresh();
					} else {
						mState = PULL_TO_REFRESH;
						updateLabels();
						scrollTo(0, 0);
					}
					return true;
				}
				break;
		}
		return false;
	}

	private void checkStartDrag(float y) {
		float dy = y - mLastY;
		// dy is measured from the last point beyond the slop, and mLastY moves there even when no
		// drag starts. A downward move can start only a pull-down and an upward move only a
		// pull-up. Either one also needs that mode enabled and the child at that edge.
		if (Math.abs(dy) > mTouchSlop) {
			if ((mMode & MODE_PULL_DOWN_TO_REFRESH) != 0 && dy > 0 && isReadyForPullDown()) {
				mIsBeingDragged = true;
				mCurrentMode = MODE_PULL_DOWN_TO_REFRESH;
			} else if ((mMode & MODE_PULL_UP_TO_REFRESH) != 0 && dy < 0 && isReadyForPullUp()) {
				mIsBeingDragged = true;
				mCurrentMode = MODE_PULL_UP_TO_REFRESH;
			}
			mLastY = y;
		}
	}

	private void pullEvent() {
		int scrollY;
		// Scroll comes from the distance to the initial down point, clamped so a pull never
		// scrolls the other way. Example: down at 100 and finger at 500 gives min(-400, 0) / 2 =
		// -200, which is past a 180px header.
		if (mCurrentMode == MODE_PULL_UP_TO_REFRESH) {
			scrollY = Math.round(Math.max(mInitialY - mLastY, 0) / FRICTION);
		} else {
			scrollY = Math.round(Math.min(mInitialY - mLastY, 0) / FRICTION);
		}
		scrollTo(0, scrollY);
		int state = Math.abs(scrollY) > mHeaderHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
		// Labels are rewritten only when the state changes, not on every move.
		if (state != mState) {
			mState = state;
			updateLabels();
		}
	}

	private LinearLayout createLoadingLayout(Context context, TypedArray a) {
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER);
		if (a.hasValue(R.styleable.PullToRefresh_pullheaderBackground)) {
			layout.setBackgroundDrawable(a.getDrawable(R.styleable.PullToRefresh_pullheaderBackground));
		}
		// updateLabels reads the children by index, so the ProgressBar must stay at index 0 and
		// the TextView at index 1.
		ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progress.setVisibility(View.GONE);
		layout.addView(progress);
		TextView text = new TextView(context);
		text.setPadding(mHeaderHeight / 6, 0, 0, 0);
		if (a.hasValue(R.styleable.PullToRefresh_pullheaderTextColor)) {
			text.setTextColor(a.getColorStateList(R.styleable.PullToRefresh_pullheaderTextColor));
		}
		text.setText(R.string.pull_to_refresh_pull_label);
		layout.addView(text);
		return layout;
	}

	private void updateLabels() {
		LinearLayout layout = mCurrentMode == MODE_PULL_UP_TO_REFRESH ? mFooter : mHeader;
		if (layout == null) {
			return;
		}
		ProgressBar progress = (ProgressBar) layout.getChildAt(0);
		TextView text = (TextView) layout.getChildAt(1);
		progress.setVisibility(mState == REFRESHING ? View.VISIBLE : View.GONE);
		if (mState == REFRESHING) {
			text.setText(R.string.pull_to_refresh_refreshing_label);
		} else if (mState == RELEASE_TO_REFRESH) {
			text.setText(R.string.pull_to_refresh_release_label);
		} else {
			text.setText(R.string.pull_to_refresh_pull_label);
		}
	}
}
