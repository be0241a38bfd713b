/*
 * Maps a window of data coordinates onto the view's plot area and draws a grid, a frame, tick
 * labels and polylines in it. The owner gives the font height and the data range, and calls
 * reset_layout after each layout. The window, mX0 to mX1 and mY0 to mY1, starts as the whole
 * range. Touches passed to onTouchEvent drive a gesture detector (drag, double tap) and a scale
 * detector (pinch). These move or resize the window, tell the ViewReset callback and invalidate
 * the view, so the next onDraw uses the new mapping.
 */
package com.alrinor.colormeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/* Draws a graph in a view: axes, grid and labels for the data range it is given, */
/* and lines of data. A drag scrolls, a pinch zooms and a double tap resets the view. */
public class GraphMan {
	private static final String TAG = "GraphMan";
	private static final int loglev = 0;
	private static final void Logd(int lev, String msgFormat, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	/* Told when the user resets, zooms or scrolls the view */
	public interface ViewReset {
		void viewReset();
		void viewZoom();
		void viewScroll();
	}

	/* ABSSIZE: offset and size of the view in data units. */
	/* RELSIZE: in percent of the data range. RESET: the whole data range. */
	public enum view_t {
		ABSSIZE,
		RELSIZE,
		RESET
	}

	public enum lineType {
		SOLID
	}

	/* A line: line_no floats of x, y pairs in data units */
	public static class Feature {
		public float[] line_points;
		public int line_no;
		public int line_color;
		public float line_width;		// dip
		public lineType line_type;
	}

	private View mView;
	private ViewReset mCallback;
	private float mDensity;
	private float mFontHeight = 18.0f;		// dip
	private float mMinX = 0.0f, mMaxX = 1.0f, mMinY = 0.0f, mMaxY = 1.0f;	// Data range
	private float mX0, mX1, mY0, mY1;		// The view, in data units
	/**
	 * Extra height under the x axis for labels, in font heights beyond the one that is always
	 * reserved.
	 */
	private float mFootprint;				// Label area, in font heights
	private boolean mLabelX, mLabelY;
	private float mLeft, mTop, mRight, mBottom;		// The plot area in pixels
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private GestureDetector mGestures;
	private ScaleGestureDetector mScale;

	public GraphMan(SplitFragment frag, View view, Context ctx, ViewReset cb) {
		mView = view;
		mCallback = cb;
		mDensity = ctx.getResources().getDisplayMetrics().density;
		if (CMA.mFont != null)
			mPaint.setTypeface(CMA.mFont);
		mGestures = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// Multi-finger moves are left to the scale detector, so a pinch doesn't also
				// scroll.
				if (e2.getPointerCount() > 1)
					return false;
				scroll(dx, dy);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				set_view(view_t.RESET, null, null);
				mCallback.viewReset();
				mView.invalidate();
				return true;
			}
		});
		mScale = new ScaleGestureDetector(ctx, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				zoom(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
				return true;
			}
		});
		// The sizes come from the view as it is now. After a layout, reset_layout must run again,
		// as ChromPlot does in onLayout.
		reset_layout();
	}

	/* Font height in dip */
	public void setup_screen_params(float fontHeight) {
		mFontHeight = fontHeight;
		reset_layout();
	}

	/* The data range, and the label area; the view becomes the whole range */
	public void setup_graph_params(float minX, float maxX, float minY, float maxY,
	                               float labelFootprint, boolean labelX, boolean labelY) {
		mMinX = minX;
		// An empty or inverted range becomes one unit wide, so 2 to 2 becomes 2 to 3. This keeps
		// the RESET window at a non-zero size.
		mMaxX = maxX > minX ? maxX : minX + 1.0f;
		mMinY = minY;
		mMaxY = maxY > minY ? maxY : minY + 1.0f;
		mFootprint = labelFootprint;
		mLabelX = labelX;
		mLabelY = labelY;
		set_view(view_t.RESET, null, null);
		reset_layout();
	}

	/* The plot area after a change of the view's size */
	public void reset_layout() {
		// Worked example at an 18 dip font and density 2: fh is 36 px. With both labels and a
		// footprint of 0.66667, lab is 60 px and side is 54 px. The plot then runs from x 126 to
		// width-54 and from y 18 to height-60.
		float fh = mFontHeight * mDensity;
		float lab = (1.0f + mFootprint) * fh;
		float side = mLabelX ? fh * 1.5f : fh * 0.5f;		// Room for the end labels
		mLeft = mLabelY ? 3.5f * fh : side;
		mRight = mView.getWidth() - side;
		mTop = fh * 0.5f;
		mBottom = mView.getHeight() - (mLabelX ? lab : fh * 0.5f);
		mPaint.setTextSize(fh);
	}

	public boolean get_view(view_t type, float[] off, float[] scale) {
		// off may be null; scale must not be. RESET has no size to report, so it returns false and
		// leaves both arrays untouched.
		float rx = mMaxX - mMinX, ry = mMaxY - mMinY;
		if (type == view_t.ABSSIZE) {
			if (off != null) {
				off[0] = mX0;
				off[1] = mY0;
			}
			scale[0] = mX1 - mX0;
			scale[1] = mY1 - mY0;
		} else if (type == view_t.RELSIZE) {
			if (off != null) {
				// RELSIZE gives percentages of the data range. For a range of 0 to 0.8 and a
				// window of 0.2 to 0.6, off[0] is 25 and scale[0] is 50.
				off[0] = 100.0f * (mX0 - mMinX) / rx;
				off[1] = 100.0f * (mY0 - mMinY) / ry;
			}
			scale[0] = 100.0f * (mX1 - mX0) / rx;
			scale[1] = 100.0f * (mY1 - mY0) / ry;
		} else {
			return false;
		}
		return true;
	}

	public void set_view(view_t type, float[] off, float[] scale) {
		// The inverse of get_view. ABSSIZE and RELSIZE read both arrays, which must then be
		// non-null. Any type other than RESET or ABSSIZE is taken as RELSIZE.
		float rx = mMaxX - mMinX, ry = mMaxY - mMinY;
		Logd(1, "set_view %s", type);
		if (type == view_t.RESET) {
			mX0 = mMinX;
			mX1 = mMaxX;
			mY0 = mMinY;
			mY1 = mMaxY;
		} else if (type == view_t.ABSSIZE) {
			mX0 = off[0];
			mY0 = off[1];
			mX1 = off[0] + scale[0];
			mY1 = off[1] + scale[1];
		} else {
			mX0 = mMinX + off[0] * rx / 100.0f;
			mY0 = mMinY + off[1] * ry / 100.0f;
			mX1 = mX0 + scale[0] * rx / 100.0f;
			mY1 = mY0 + scale[1] * ry / 100.0f;
		}
		mView.invalidate();
	}

	/* Data to screen */
	float toScreenX(float x) {
		return mLeft + (x - mX0) / (mX1 - mX0) * (mRight - mLeft);
	}

	float toScreenY(float y) {
		// Screen y grows downward, so mY0 lands on mBottom and mY1 on mTop.
		return mBottom - (y - mY0) / (mY1 - mY0) * (mBottom - mTop);
	}

	/* Scroll by pixels */
	void scroll(float dx, float dy) {
		// Converts pixels to data units at the current scale. The gesture's dy is the previous
		// position minus the current one, and screen y is flipped, hence the minus. Example: a 400
		// px wide plot showing 0.8 units moves 0.1 units for a dx of 50 px.
		float sx = dx * (mX1 - mX0) / (mRight - mLeft);
		float sy = -dy * (mY1 - mY0) / (mBottom - mTop);
		mX0 += sx;
		mX1 += sx;
		mY0 += sy;
		mY1 += sy;
		mCallback.viewScroll();
		mView.invalidate();
	}

	/* Zoom by a factor about a screen point */
	void zoom(float factor, float px, float py) {
		// fx, fy is the data point under the focus. The window shrinks by factor about that point,
		// so it stays in place. Example: window 0 to 0.8, focus at its middle (0.4), factor 2
		// gives 0.2 to 0.6.
		float fx = mX0 + (px - mLeft) / (mRight - mLeft) * (mX1 - mX0);
		float fy = mY0 + (mBottom - py) / (mBottom - mTop) * (mY1 - mY0);
		mX0 = fx - (fx - mX0) / factor;
		mX1 = fx + (mX1 - fx) / factor;
		mY0 = fy - (fy - mY0) / factor;
		mY1 = fy + (mY1 - fy) / factor;
		mCallback.viewZoom();
		mView.invalidate();
	}

	/* A tick spacing of 1, 2 or 5 times a power of ten, about 4 to a range */
	private static float tick(float range) {
		// p is the power of ten at or below a quarter of the range, and r is that quarter in units
		// of p. Range 0.8: the quarter is 0.2, p is 0.1, r is 2, tick 0.2. Range 3: the quarter is
		// 0.75, p is 0.1, r is 7.5, tick 0.5.
		double p = Math.pow(10.0, Math.floor(Math.log10(range / 4.0)));
		double r = range / 4.0 / p;
		return (float)(p * (r >= 5.0 ? 5.0 : r >= 2.0 ? 2.0 : 1.0));
	}

	private static String label(float v, float tick) {
		// Enough decimals to tell the ticks apart: a tick of 0.2 gives 1 place ("0.4"), and ticks
		// of 1 or more give none.
		int dp = Math.max(0, (int)-Math.floor(Math.log10(tick)));
		return String.format("%." + dp + "f", v);
	}

	/* Grid, axes and labels */
	public void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1.0f);
		mPaint.setColor(0xFF404040);
		float tx = tick(mX1 - mX0), ty = tick(mY1 - mY0);
		// Gridlines start at the first multiple of the tick at or above the window's edge.
		for (float x = (float)Math.ceil(mX0 / tx) * tx; x <= mX1; x += tx) {
			float px = toScreenX(x);
			canvas.drawLine(px, mTop, px, mBottom, mPaint);
		}
		for (float y = (float)Math.ceil(mY0 / ty) * ty; y <= mY1; y += ty) {
			float py = toScreenY(y);
			canvas.drawLine(mLeft, py, mRight, py, mPaint);
		}
		mPaint.setColor(0xFFA0A0A0);
		// The frame is drawn after the grid, so it lies on top of the gridlines.
		canvas.drawRect(mLeft, mTop, mRight, mBottom, mPaint);

		mPaint.setStyle(Paint.Style.FILL);
		if (mLabelX) {
			mPaint.setTextAlign(Paint.Align.CENTER);
			for (float x = (float)Math.ceil(mX0 / tx) * tx; x <= mX1; x += tx)
				canvas.drawText(label(x, tx), toScreenX(x), mBottom + mPaint.getTextSize(), mPaint);
		}
		if (mLabelY) {
			mPaint.setTextAlign(Paint.Align.RIGHT);
			// Y labels are right-aligned 4 px left of the frame and moved down a third of the text
			// size, to sit level with their gridline.
			for (float y = (float)Math.ceil(mY0 / ty) * ty; y <= mY1; y += ty)
				canvas.drawText(label(y, ty), mLeft - 4.0f, toScreenY(y) + mPaint.getTextSize() / 3.0f, mPaint);
		}
	}

	/* A line of data, clipped to the plot area */
	public void drawFeature(Canvas canvas, Feature feat) {
		Path path = new Path();
		// Points are x, y pairs. A trailing odd float is ignored, and the first point starts the
		// path.
		for (int i = 0; i + 1 < feat.line_no; i += 2) {
			float px = toScreenX(feat.line_points[i]), py = toScreenY(feat.line_points[i + 1]);
			if (i == 0)
				path.moveTo(px, py);
			else
				path.lineTo(px, py);
		}
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(feat.line_color);
		mPaint.setStrokeWidth(feat.line_width * mDensity);
		// The clip is undone after the path, so anything drawn after this call is not clipped.
		canvas.save();
		canvas.clipRect(mLeft, mTop, mRight, mBottom);
		canvas.drawPath(path, mPaint);
		canvas.restore();
	}

	public boolean onTouchEvent(MotionEvent ev) {
		// Both detectors see every event, and returning true keeps the whole gesture coming to
		// this view.
		mScale.onTouchEvent(ev);
		mGestures.onTouchEvent(ev);
		return true;
	}
}
