/*
 * Listener contract that tells a view's single clicks apart from its double clicks.
 */
package com.raldavan.business;

import android.view.View;

/**
 * 单击/双击回调
 */
public interface IViewDoubleClickInterface {

	public interface OnDoubleClickListener {
		public void OnSingleClick(View v);

		public void OnDoubleClick(View v);
	}
}
