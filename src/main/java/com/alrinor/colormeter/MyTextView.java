package com.alrinor.colormeter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

// Extension of Text view to disable or enable dynamic text sizing,
// and a callback to reformat the layout as a result.
public class MyTextView extends TextView implements ActionMode.Callback {
    private static final int loglev = 0;

    private String TAG = "MyTextView";

    private boolean filter = true;		// Filter out dynamic text size changes
	boolean mOnMeasure = false;			// We're measuring
	int wmspec = 0, hmspec = 0;
	FreezeViewIf parent = null;			// The parent to sync with
	int w = 0, h = 0;					// The current size
	/**
	 * Saved here so requestLayout can set its own layout when there is no parent to sync with.
	 */
	private int lo_left, lo_top, lo_right, lo_bottom;	// Recent layout
	ActionMode.Callback mAMCallback;	// Our custom selection callback

	private final void Logd(int lev, String msgFormat, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	public MyTextView(Context context) {
        super(context);
        construct(context);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct(context);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        construct(context);
    }

	private void construct(Context context) {
		// Views inflated from XML already have their id here. Others keep the plain tag.
		int id = getId();
		if (id != View.NO_ID)
			TAG = "MyTextView." + getResources().getResourceEntryName(id);
	}
	
    public void setDoFilter(boolean state) {
        filter = state; 
    }

	@Override
    public void invalidate() {
		Logd(1, "invalidate");
		super.invalidate();
    }

	@Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Logd(1, "onMeasure w 0x%x h 0x%x", widthMeasureSpec, heightMeasureSpec);
	    mOnMeasure = true;
		wmspec = widthMeasureSpec;
		hmspec = heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Logd(1, "       w now 0x%x, h now 0x%x", getMeasuredWidth(), getMeasuredHeight());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		Logd(1, "onLayout: changed %b left %d top %d right %d bot %d", changed, left, top, right, bottom);
		lo_left = left;
		lo_top = top;
		lo_right = right;
		lo_bottom = bottom;
	    super.onLayout(changed, left, top, right, bottom);
	}

    @Override
    public void requestLayout() {
		// With filtering off, this behaves as a plain TextView.
		if (!filter) {
			Logd(1, "requestLayout measure w 0x%x h 0x%x, calling super.requestLayout", wmspec, hmspec);
    	    super.requestLayout();
		} else {
    	    // When filtering, a layout request is not passed up the tree. Once onMeasure has run,
    	    // the view re-measures itself in place, with the specs the parent last gave.
    	    if (mOnMeasure) {
	    		Logd(1, "requestLayout measure w 0x%x h 0x%x", wmspec, hmspec);
    	        super.onMeasure(wmspec, hmspec);
			}

			int nw = getMeasuredWidth();
			int nh = getMeasuredHeight();
			Logd(1, "requestLayout, nw %d nh %d, ow %d oh %d", nw, nh, w, h);
			// Only a change in measured size leads to a relayout, so text changes that keep the
			// same size cost no layout pass. w and h start at 0, so the first nonzero measure
			// always counts as a change.
			if (w != nw || h != nh) {
				w = nw;
				h = nh;
				Logd(1, "requestLayout calling parent.localReLayout");
				if (parent != null) {
					// Tell parent we need to re-measure.
					parent.localReLayout();
				} else {
					// Simply set our own layout
					int right = lo_left + nw;
					int bottom = lo_top + nh;
					Logd(1, "super.onLayout: left %d top %d right %d bot %d",
						lo_left, lo_top, right, bottom);
					super.onLayout(true, lo_left, lo_top, right, bottom);
				}
			}
		}
		Logd(1, "requestLayout done");
    }

	// Optional, set an action to be performed when re-layout is done by parent
	public void setReLayoutParent(FreezeViewIf par) {
		parent = par;
	}

	// Fakes a focus event, so that if we're doing TextSelection, it
	// should remain live while the user is interacting with the app.
	private boolean mFakeFocus = false;

	public void setFakeFocus(boolean val) {
		// Fire onWindowFocusChanged only on a real change, so no duplicate focus events are sent.
		if (mFakeFocus != val) {
			mFakeFocus = val;
			onWindowFocusChanged(val);
		}
	}

	public boolean isFocused() {
		// While fake focus is set, report focused whatever the real focus is.
		return mFakeFocus ? true : super.isFocused(); 
	}

	// Tell the menu action clicks where they originated from.
	public void setTaggedSelectionActionModeCallback(ActionMode.Callback actionModeCallback) {
		mAMCallback = actionModeCallback;
		// This view registers itself as the callback so it can tag the mode before forwarding each
		// call.
		super.setCustomSelectionActionModeCallback(this);
	}

	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		boolean rv = false;
		// With no tagged callback, returning false means no action mode is started.
		if (mAMCallback != null) {
			mode.setTag(this);
			rv = mAMCallback.onCreateActionMode(mode, menu);
		}
		return rv;
	}

	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return mAMCallback != null ? mAMCallback.onPrepareActionMode(mode, menu) : true;
	}

	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return mAMCallback != null ? mAMCallback.onActionItemClicked(mode, item) : false;
	}

	public void onDestroyActionMode(ActionMode mode) {
		if (mAMCallback != null)
			mAMCallback.onDestroyActionMode(mode);
	}
}
