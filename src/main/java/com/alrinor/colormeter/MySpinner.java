/*
 * Spinner that stores a text size and padding and hands them to its MyArrayAdapter, both when they
 * are set and when an adapter is attached, so the two can come in either order. setSelection also
 * calls an extra listener on every call, even when the selection has not changed. When freezing is
 * on, the first layout pins the LayoutParams to the current pixel size, and unfreeze restores the
 * original values.
 */
package com.alrinor.colormeter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

public class MySpinner extends Spinner  implements FreezeViewIf {

    private	static final String TAG = "MySpinner";
    private	static final int loglev = 0;
    private	static final void Logd(int lev, String msgFormat, Object ...args) {
        if (lev <= loglev) Log.d(TAG, String.format(msgFormat, args));
    }

    /**
     * Called directly from setSelection, apart from the Spinner's own selection listener.
     */
    AdapterView.OnItemSelectedListener mylistener;
	MyArrayAdapter mAdapter = null;

	// Saved text size and padding, applied to the adapter.
	private float mTextSize = 0.0f;
	private int mTextSizeu;

	private int mPaddingLeft;
	private int mPaddingTop;
	private int mPaddingRight;
	private int mPaddingBottom;
	private boolean mPaddingSet = false;

	private ViewGroup.LayoutParams mLp;
	/**
	 * oWidth and oHeight hold the original LayoutParams size while frozen; freeze is 1 when on and
	 * 0 when off.
	 */
	private int oWidth, oHeight, freeze;

	public MySpinner(Context context) {
		super(context);
	}

	public MySpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MySpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void localReLayout() {
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		// The normal listener fires only when the selection changes; this one fires on every
		// setSelection call.
		if (mylistener != null) {
			View v = getSelectedView();
			int selection = getSelectedItemPosition();
			mylistener.onItemSelected(MySpinner.this,
									  v, 
			                          position,
			                          getAdapter().getItemId(selection));
      	}
	}

	public void setOnItemSelectedEvenIfUnchangedListener(
			AdapterView.OnItemSelectedListener listener) {
		mylistener = listener;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		super.setAdapter(adapter);
		// The adapter must be a MyArrayAdapter, since any other type fails this cast with a
		// ClassCastException.
		mAdapter = (MyArrayAdapter)adapter;

		// Replays a text size or padding that was set before any adapter was attached.
		if (mTextSize > 0.0f) {
			Logd(1, "setAdapter setting textSize %f", mTextSize);
	        mAdapter.setTextSize(mTextSizeu, mTextSize);
		}

		if (mPaddingSet) {
			Logd(1, "setAdapter setting padding %d %d %d %d",
			        mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
			mAdapter.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
		}
	}

	public void setTextSize(int unit, float size) {
		mTextSize = size;
		mTextSizeu = unit;

		Logd(1, "got textSize %f", mTextSize);

		if (mAdapter != null) {
			Logd(1, "setAdapter setting textSize %f", mTextSize);
	        mAdapter.setTextSize(mTextSizeu, mTextSize);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Applies the same value to all four sides.
	 */
	public void setPadding(int val) {
        mPaddingLeft = val;
        mPaddingTop = val;
        mPaddingRight = val;
        mPaddingBottom = val;
		mPaddingSet = true;
		if (mAdapter != null) {
			Logd(1, "setAdapter setting padding %d %d %d %d",
			    mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
			mAdapter.setPadding(mPaddingLeft,
			            mPaddingTop, mPaddingRight, mPaddingBottom);
		}
	}

	@Override    
	protected void onLayout (boolean changed, int left, int top, int right,
		int bot) {
		Logd(1, "onLayout: changed %b left %d top %d right %d bot %d",
		      changed, left, top, right, bot);
		super.onLayout(changed, left, top, right, bot);

		// If we're freezing the width and height, capture
		// it only after the first laytout.

		if (freeze != 0 && mLp == null) {
			mLp = getLayoutParams();
			Logd(1, "  got layout width 0x%x, height 0x%x", mLp.width, mLp.height);
			oWidth = mLp.width;
			oHeight = mLp.height;
			mLp.width = getWidth();
			mLp.height = getHeight();
			Logd(1, "  set to %d x %d", mLp.width, mLp.height);
		}
	}

	@Override
	public void setFreeze(boolean f) {
		freeze = (f == true) ? 1 : 0;
	}

	@Override
	public void unfreeze() {
		// Unfreeze the width or height.
		if (mLp != null) {
			mLp.width = oWidth;
			mLp.height = oHeight;
			// Clearing mLp lets the next frozen layout capture the size again.
			mLp = null;
		}
	}


}
