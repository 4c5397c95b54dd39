/*
 * Supplies a GridView built from the layout's own attributes and tells the base class when the
 * grid may be pulled from the top or the bottom.
 */
package com.raldavan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;

import com.raldavan.kind84_15.R;

/**
 * 可下拉刷新的GridView，布局中GridView的属性（列数、间距等）会传给内部的GridView
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		GridView gv = new GridView(context, attrs);
		gv.setId(R.id.pullgridview);
		return gv;
	}

	@Override
	protected boolean isReadyForPullDown() {
		GridView gv = getRefreshableView();
		Adapter adapter = gv.getAdapter();
		// With no adapter, no items or no laid-out children, both pulls are allowed.
		if (adapter == null || adapter.isEmpty() || gv.getChildCount() == 0) {
			return true;
		}
		// Ready only when item 0 is shown and its top hasn't scrolled above the top padding.
		return gv.getFirstVisiblePosition() == 0 && gv.getChildAt(0).getTop() >= gv.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp() {
		GridView gv = getRefreshableView();
		Adapter adapter = gv.getAdapter();
		if (adapter == null || adapter.isEmpty() || gv.getChildCount() == 0) {
			return true;
		}
		View last = gv.getChildAt(gv.getChildCount() - 1);
		// Example: 20 items, position 19 visible, and the last child's bottom at 800 in an 810px
		// grid with 10px bottom padding. Then 800 <= 800, so a pull-up is allowed.
		return gv.getLastVisiblePosition() == adapter.getCount() - 1
				&& last.getBottom() <= gv.getHeight() - gv.getPaddingBottom();
	}
}
