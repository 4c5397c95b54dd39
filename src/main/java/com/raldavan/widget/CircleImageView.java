/*
 * Shows its image cropped to a circle, with an optional ring border. Each image or size change
 * extracts a Bitmap and calls setup. setup builds a clamped BitmapShader, sizes the circle and
 * border, and fits the bitmap by center-crop through a shader matrix. onDraw then only paints two
 * circles with the prepared paints.
 */
package com.raldavan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.raldavan.kind84_15.R;

/**
 * 圆形图片（头像），可带边框：border_width、border_color
 */
public class CircleImageView extends ImageView {
	private final RectF mDrawableRect = new RectF();
	private final Matrix mShaderMatrix = new Matrix();
	private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int mBorderColor;
	private int mBorderWidth;
	private Bitmap mBitmap;
	private float mDrawableRadius;
	private float mBorderRadius;
	// 父类构造时也会调用setImageDrawable，这时还不能计算
	private boolean mReady;

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// onDraw never calls super, so ImageView's own drawing is skipped and all scaling comes
		// from the shader matrix in setup.
		super.setScaleType(ScaleType.CENTER_CROP);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
		mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		mBorderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK);
		a.recycle();

		mBorderPaint.setStyle(Paint.Style.STROKE);
		// While ImageView's constructor runs, the final Paint and Matrix fields are still null, so
		// setup has to wait. Any bitmap stored during that call is kept and gets sized here.
		mReady = true;
		setup();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Without a bitmap nothing is drawn, not even the border.
		if (mBitmap == null) {
			return;
		}
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, mDrawableRadius, mBitmapPaint);
		if (mBorderWidth > 0) {
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, mBorderRadius, mBorderPaint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setup();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		mBitmap = getBitmapFromDrawable(drawable);
		setup();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		mBitmap = getBitmapFromDrawable(getDrawable());
		setup();
	}

	private Bitmap getBitmapFromDrawable(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// 颜色、形状等没有固定大小的图，画到一张小图上
		int w = Math.max(drawable.getIntrinsicWidth(), 2);
		int h = Math.max(drawable.getIntrinsicHeight(), 2);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	private void setup() {
		if (!mReady || mBitmap == null) {
			return;
		}
		BitmapShader shader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		mBitmapPaint.setShader(shader);
		mBorderPaint.setColor(mBorderColor);
		mBorderPaint.setStrokeWidth(mBorderWidth);

		// Take a 100x100 view with a 4px border. The stroke is centred on radius 48, so it spans
		// 46 to 50 and reaches the view edge. The image rectangle, inset by 4, gives radius 46 and
		// meets the border's inner edge.
		mBorderRadius = Math.min(getWidth() - mBorderWidth, getHeight() - mBorderWidth) / 2f;
		mDrawableRect.set(mBorderWidth, mBorderWidth, getWidth() - mBorderWidth, getHeight() - mBorderWidth);
		mDrawableRadius = Math.min(mDrawableRect.width(), mDrawableRect.height()) / 2f;

		// 按CENTER_CROP缩放图片
		float scale;
		float dx = 0;
		float dy = 0;
		int bw = mBitmap.getWidth();
		int bh = mBitmap.getHeight();
		// Compares aspect ratios by cross-multiplying. A 200x100 bitmap in a 92x92 rectangle is
		// wider, so it is scaled by height to 0.92, becomes 184 wide, and gets dx -46 to centre
		// it.
		if (bw * mDrawableRect.height() > mDrawableRect.width() * bh) {
			scale = mDrawableRect.height() / bh;
			dx = (mDrawableRect.width() - bw * scale) * 0.5f;
		} else {
			scale = mDrawableRect.width() / bw;
			dy = (mDrawableRect.height() - bh * scale) * 0.5f;
		}
		mShaderMatrix.setScale(scale, scale);
		// Offsets are cut to whole pixels and moved in by the border width so the image lines up
		// with mDrawableRect.
		mShaderMatrix.postTranslate((int) (dx + 0.5f) + mBorderWidth, (int) (dy + 0.5f) + mBorderWidth);
		shader.setLocalMatrix(mShaderMatrix);
		invalidate();
	}
}
