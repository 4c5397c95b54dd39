// Stand-in for the app's modified PhotoView library's attacher (uk.co.senab.photoview.PhotoViewAttacher): feeds the
// image view's touches to gesture detectors; a tap, a double tap and a pinch reach the listeners, and a pinch zooms
// the view between 1x and 3x unless zooming is switched off.
package uk.co.senab.photoview;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener {
	public static final float MIN_SCALE = 1.0f;
	public static final float MAX_SCALE = 3.0f;

	public interface OnPhotoTapListener {
		/** x and y are the tap's place relative to the view, from 0 to 1. */
		void onPhotoTap(View view, float x, float y);
	}

	public interface OnViewScaleListener {
		void onViewScale(float scale);
	}

	public interface OnViewDoubleListener {
		void OnViewDouble();
	}

	private final ImageView mImageView;
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;
	private OnPhotoTapListener mPhotoTapListener;
	private OnViewScaleListener mViewScaleListener;
	private OnViewDoubleListener mViewDoubleListener;
	private boolean mZoomLocked = false;
	private float mScale = MIN_SCALE;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		mImageView.setOnTouchListener(this);
		mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mPhotoTapListener != null) {
					// Fractions of the whole view; the public PhotoView takes them over the shown
					// picture instead.
					mPhotoTapListener.onPhotoTap(mImageView, e.getX() / Math.max(1, mImageView.getWidth()),
							e.getY() / Math.max(1, mImageView.getHeight()));
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (mViewDoubleListener != null) {
					mViewDoubleListener.OnViewDouble();
				}
				return true;
			}
		});
		mScaleDetector = new ScaleGestureDetector(imageView.getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						if (mZoomLocked) {
							return false;
						}
						mImageView.setPivotX(detector.getFocusX());
						mImageView.setPivotY(detector.getFocusY());
						setScale(mScale * detector.getScaleFactor());
						return true;
					}
				});
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		mScaleDetector.onTouchEvent(ev);
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(ev);
		}
		return true;
	}

	/** The app's flag: true switches zooming off (the small picture shows), false allows it. */
	public void setScaleable(boolean zoomLocked) {
		mZoomLocked = zoomLocked;
		if (mZoomLocked) {
			setScale(MIN_SCALE);
		}
	}

	public float getScale() {
		return mScale;
	}

	public void setScale(float scale) {
		mScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
		// Scales the whole view; the public PhotoView zooms the picture inside it through its
		// matrix.
		mImageView.setScaleX(mScale);
		mImageView.setScaleY(mScale);
		if (mViewScaleListener != null) {
			mViewScaleListener.onViewScale(mScale);
		}
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		mPhotoTapListener = listener;
	}

	public void setOnViewScaleListener(OnViewScaleListener listener) {
		mViewScaleListener = listener;
	}

	public void setOnViewDoubleListener(OnViewDoubleListener listener) {
		mViewDoubleListener = listener;
	}
}
