/*
 * Builds spinner rows, both the closed view and the dropdown, through a single path that applies a
 * stored pixel text size, padding and the CMA typeface to the android.R.id.text1 TextView. The
 * setters call notifyDataSetChanged only when a stored value actually changes, so that rows get
 * rebuilt with the new style.
 */
package com.alrinor.colormeter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 *  Adapter to manage spinner element properties.
 */
public class MyArrayAdapter<T> extends ArrayAdapter<T> {
	private	static final String TAG = "MyArrayAdapter";
	private	static final int loglev = 0;
	private	static final void Logd(int lev, String msgFormat, Object ...args) {
		if (lev <= loglev) Log.d(TAG, String.format(msgFormat, args));
	}

	/**
	 * Held in pixels; zero means no size has been set, and rows keep the layout's own size.
	 */
	private float mTextSize = 0.0f;
	private int mTextSizeu;

	private int mPaddingLeft;
	private int mPaddingTop;
	private int mPaddingRight;
	private int mPaddingBottom;
	private boolean mPaddingSet = false;

	public MyArrayAdapter(Context ctx, int resource, List<T> objects) {
		super(ctx, resource, objects);
	}

	public void setTextSize(int unit, float size) {
		Logd(1, "got textSize %f", size);
		boolean tschanged = false;

		CMA ctx = CMA.getInstance();
		// Converted to pixels with the display metrics, so 14 sp at a scaled density of 2 gives 28
		// px.
		float textsize = TypedValue.applyDimension(unit, size, ctx.mDispMetrics);

		if (textsize != mTextSize)
			tschanged = true;
		mTextSize = textsize;

		if (tschanged)
			notifyDataSetChanged();
	}

	public void setPadding(int left, int top, int right, int bottom) { 
		Logd(1, "got padding %d %d %d %d", left, top, right, bottom);
		boolean needUpdate = false;
		// The first call only records the values; later calls refresh the rows only if a side
		// differs.
		if (mPaddingSet && (mPaddingLeft != left ||
		                    mPaddingTop != top ||
		                    mPaddingRight != right ||
		                    mPaddingBottom != bottom))
			needUpdate = true;
		mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
		mPaddingSet = true;
		if (needUpdate)
			notifyDataSetChanged();
	}

	// Just use the same code as getDropDownView()
	@Override
	public View getView(int position, View v, ViewGroup vg) {
		return getDropDownView(position, v, vg);
	}

	@Override
	public View getDropDownView(int position, View v, ViewGroup vg) {

		// Don't reuse a convertView that has the wrong padding.
		if (v != null && mPaddingSet) {
			// The row layout must contain android.R.id.text1, or this cast and the later calls
			// fail.
			TextView tv = (TextView)v.findViewById(android.R.id.text1);

			if (tv.getPaddingLeft() != mPaddingLeft
			 || tv.getPaddingTop() != mPaddingTop
			 || tv.getPaddingRight() != mPaddingRight
			 || tv.getPaddingBottom() != mPaddingBottom) {
				// A null convertView makes the superclass inflate a fresh row rather than reuse
				// one with stale padding.
				v = null;		// Force new view
			}
		}

		View view = super.getDropDownView(position, v, vg);
		TextView tv = (TextView)view.findViewById(android.R.id.text1);

		// Apply the current font stored in CMA.mFont.
		CMA ctx = CMA.getInstance();

		if (ctx.mFont != null)
			tv.setTypeface(ctx.mFont);

		if (mTextSize > 0.0f && mTextSize != tv.getTextSize()) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			// Reflect the text size actually chosen.
			mTextSize = tv.getTextSize();
		}

		if (mPaddingSet) {
			tv.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
		}
		// Marquee ellipsizing combined with horizontal scrolling keeps long labels on a single
		// line.
		tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		tv.setHorizontallyScrolling(true);
		return (view);
	}

}
