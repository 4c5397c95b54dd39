// Stand-in for the app's modified PhotoView (uk.co.senab.photoview.PhotoView): an ImageView whose taps, double taps
// and pinches go through a PhotoViewAttacher to the listeners the reader sets.
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {
	private PhotoViewAttacher mAttacher;
	private boolean mResetDrawFlag = false;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
		mAttacher = new PhotoViewAttacher(this);
	}

	/** true: zooming off; false: zooming on (the app's meaning). */
	public void setScaleable(boolean zoomLocked) {
		mAttacher.setScaleable(zoomLocked);
	}

	/** true: the next picture replaces the shown one at the same zoom (the big page over the small one); false: it shows unzoomed. */
	public void setResetDrawFlag(boolean flag) {
		mResetDrawFlag = flag;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (mAttacher != null && !mResetDrawFlag) {
			mAttacher.setScale(PhotoViewAttacher.MIN_SCALE);
		}
	}

	public float getScale() {
		return mAttacher.getScale();
	}

	public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
		mAttacher.setOnPhotoTapListener(listener);
	}

	public void setOnViewScaleListener(PhotoViewAttacher.OnViewScaleListener listener) {
		mAttacher.setOnViewScaleListener(listener);
	}

	public void setOnViewDoubleListener(PhotoViewAttacher.OnViewDoubleListener listener) {
		mAttacher.setOnViewDoubleListener(listener);
	}
}
