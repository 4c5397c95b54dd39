/*
 * Draws a ring progress indicator with one reused Paint. It layers a background disc, a grey
 * track, the progress arc, a centre disc and optional percentage text. Colors, ring width, max and
 * starting progress come from XML attributes, and setProgress changes the value and redraws.
 */
package com.raldavan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.raldavan.kind84_15.R;

/**
 * 圆环进度条：外圈为进度，中间可显示百分比
 */
public class CircleProgressBar extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	private int mBackgroundColor;
	private int mProgressColor;
	private int mProgressBackgroundColor;
	private int mCenterBackgroundColor;
	private float mProgressWidth;
	private boolean mShowNumber;
	private int mMax;
	private int mProgress;

	public CircleProgressBar(Context context) {
		this(context, null);
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
		mBackgroundColor = a.getColor(R.styleable.CircleProgressBar_backgroundColor, Color.TRANSPARENT);
		mProgressColor = a.getColor(R.styleable.CircleProgressBar_progressColor, 0xff3fa9f5);
		mProgressBackgroundColor = a.getColor(R.styleable.CircleProgressBar_progressBackgroundColor, 0xffdddddd);
		mCenterBackgroundColor = a.getColor(R.styleable.CircleProgressBar_centerBackgroundColor, Color.TRANSPARENT);
		mProgressWidth = a.getDimension(R.styleable.CircleProgressBar_progressWidth,
				3 * getResources().getDisplayMetrics().density);
		mShowNumber = a.getBoolean(R.styleable.CircleProgressBar_showNumber, false);
		mMax = a.getInteger(R.styleable.CircleProgressBar_maxc, 100);
		mProgress = a.getInteger(R.styleable.CircleProgressBar_progressc, 0);
		a.recycle();
	}

	public void setProgress(int progress) {
		// Clamped to 0..mMax, so with max 100 a value of 150 becomes 100 and -5 becomes 0.
		mProgress = Math.max(0, Math.min(progress, mMax));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);
		// The stroke is centred on this radius, so its outer edge meets the edge of the view's
		// shorter side.
		float ring = radius - mProgressWidth / 2f;

		// The shared paint's style and colour are reset before each shape, so the order of these
		// calls decides how each shape looks.
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mBackgroundColor);
		canvas.drawCircle(cx, cy, radius, mPaint);

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mProgressWidth);
		mPaint.setColor(mProgressBackgroundColor);
		canvas.drawCircle(cx, cy, ring, mPaint);
		mPaint.setColor(mProgressColor);
		mOval.set(cx - ring, cy - ring, cx + ring, cy + ring);
		// Starts at 12 o'clock (-90 degrees) and sweeps clockwise; 25 of 100 sweeps 90 degrees.
		canvas.drawArc(mOval, -90, 360f * mProgress / mMax, false, mPaint);

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mCenterBackgroundColor);
		// The radius minus the full width is the ring's inner edge, so this disc fills only the
		// hole.
		canvas.drawCircle(cx, cy, radius - mProgressWidth, mPaint);

		if (mShowNumber) {
			// Uses integer division, so 1 of 3 shows "33%".
			String text = (mProgress * 100 / mMax) + "%";
			mPaint.setColor(mProgressColor);
			mPaint.setTextSize(radius / 2);
			mPaint.setTextAlign(Paint.Align.CENTER);
			// ascent is negative, so subtracting half of descent plus ascent lowers the baseline
			// until the text is vertically centred on cy.
			canvas.drawText(text, cx, cy - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
		}
	}
}
