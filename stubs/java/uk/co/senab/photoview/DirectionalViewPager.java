// Stand-in for the app's modified PhotoView library's pager (uk.co.senab.photoview.DirectionalViewPager): the support
// ViewPager; only the horizontal orientation (0) is used, which is the ViewPager's own.
package uk.co.senab.photoview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class DirectionalViewPager extends ViewPager {
	public static final int HORIZONTAL = 0;

	/** The ViewPager's listener, under the name the app imports it by. */
	public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
	}

	public DirectionalViewPager(Context context) {
		super(context);
	}

	public DirectionalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Only HORIZONTAL is used; the pager always pages horizontally. */
	public void setOrientation(int orientation) {
	}
}
