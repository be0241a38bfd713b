/*
 * A LinearLayout that, on its first layout while freeze is set, overwrites its layout params'
 * width and height with the pixel size it was just given, pinning that size for later layouts, and
 * unfreeze restores the saved values. onMeasure and onLayout record the last measure specs and
 * bounds, so localReLayout can rerun measuring and child layout with them without going through
 * the parent.
 */
package com.alrinor.colormeter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

// Convenience subclass of LinearLayout to freeze/unfreeze the LayoutParams.
//

public class FreezeLinearLayout extends LinearLayout implements FreezeViewIf {
	private static final String TAG = "FreezeLinearLayout";
    private static final int loglev = 0;	/* 0..5 */
    private static final void Logd(int lev, String msgFormat, Object... args) {
        if (lev <= loglev) {
            Log.d(TAG, String.format(msgFormat, args));
        }
    }

    /**
     * Non-null only while frozen; it is the params object the parent lays this view out with, so
     * edits to it change this view's size.
     */
    private LayoutParams mLp;
    private int oWidth;
    private int oHeight;
    private boolean freeze = true;

    private int lo_left;
    private int lo_top;
    private int lo_right;
    private int lo_bottom;
    /**
     * Both stay -1 until the first onMeasure call.
     */
    int wms = -1;
    int hms = -1;

    public FreezeLinearLayout(Context context) {
        super(context);
    }

    public FreezeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FreezeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        wms = widthMeasureSpec;
        hms = heightMeasureSpec;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

    @Override
    //     called from layout()
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		Logd(1, "onLayout() changed %b, left %d, top %d, right %d, bottom %d", changed, left, top, right, bottom);
		lo_left = left;
		lo_top = top;
		lo_right = right;
		lo_bottom = bottom;
		super.onLayout(changed, left, top, right, bottom);
        // The mLp == null test makes the freeze happen once: a view first laid out at 400 x 300
        // keeps 400 x 300 until unfreeze, whatever size constant its params held before.
        if (freeze && mLp == null) {
			mLp = (LayoutParams) getLayoutParams();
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
		freeze = f;
    }

    @Override
    public void unfreeze() {
        // Only acts while frozen; clearing mLp lets the next onLayout freeze again if freeze is
        // still set.
        if (mLp != null) {
			mLp.width = oWidth;
			mLp.height = oHeight;
			mLp = null;
        }
    }

	// This will cause a new layout of the view
	@Override
	public void localReLayout() {
		Logd(1, "  got localReLayout call");
		super.onMeasure(wms, hms);
		// go straight to onLayout(), since onMeasure() should have been 
		// called in this case.
        super.onLayout(true, lo_left, lo_top, lo_right, lo_bottom); 
	}
}
