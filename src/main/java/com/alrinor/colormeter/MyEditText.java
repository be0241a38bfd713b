package com.alrinor.colormeter;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormatSymbols;

/**
 *  EditText that filters layout requests, only re-laying out
 *  when its measured width or height changes.
 */

public class MyEditText extends EditText {

	private	static final int loglev = 0;
	/**
	 * TAG is per instance because construct() appends the view's id name.
	 */
	private String TAG = "MyEditTExt";
	private	final void Logd(int lev, String msgFormat, Object ...args) {
		if (lev <= loglev) Log.d(TAG, String.format(msgFormat, args));
	}
	private boolean filter = true;

	boolean mOnMeasure = false;
	int wmspec = 0, hmspec = 0;		/* mesure and layout specs */
	FreezeViewIf parent=null;		/* If !null, call this to re-layout */
	int w = 0, h = 0;				/* Previous requesLayout values */
	private int lo_left, lo_top, lo_right, lo_bottom;

	// Cut and paste support
	public interface PasteText {
		// The View the paste text should go into is passed to the method.
		public boolean doPasteText(TextView tw);
	}

	private PasteText  pasteCallback = null;

	// Call focusCallback() if this view gets focus
	public interface FollowFocus {
		// int tag is the tag associated with this FollowFocus, see
		// setFollowFocusHandler.
		public void focusCallback(TextView tw, int tag);
	}

	private FollowFocus mFocusCallback = null;
	int mFocusIx = 0;	// tag to reflect which was followed.


	/**
	 * Simple constructor to use when creating a view from code.
	 * @param context The Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 */
	public MyEditText(Context context) {
		super(context);
		construct(context);
	}

	/** 
	 *  Constructor that is called when inflating a view from XML.
	 * 
	 * @param context The Context the view is running in, through which it can
	 * access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 * @see #MyEditText(Context, AttributeSet, int)
	 */
	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		construct(context);
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		construct(context);
	}

	public void setDoFilter(boolean state) {
		filter = state;
	}

    private void construct(Context context) {
		// Provide more recognisible logging
		int id = getId();
		// Views built from code have no id and keep the plain tag.
		if (id != NO_ID) {
			TAG = "MyEditText." + getResources().getResourceEntryName(id);
		}

		// Accept both "." and "," as decimal separator if needed.
		checkDecimalSeparator();
	}

	@Override
	public void setInputType (int type) {
		super.setInputType(type);
		// super.setInputType can install a new key listener, so the separator check must run after
		// it.
		checkDecimalSeparator();
	}

	private void checkDecimalSeparator() {

		if ((getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0) {

			DecimalFormatSymbols dfs = new DecimalFormatSymbols();

			// This applies only when the locale's separator is not '.' and a digits listener is in
			// use. Both '.' and ',' are then accepted, so the text may contain either.
			if (dfs.getDecimalSeparator() != '.'
			 && DigitsKeyListener.class.isInstance(getKeyListener())) {
				if ((getInputType() & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0) {
					// Signed decimal number
					setKeyListener(DigitsKeyListener.getInstance("0123456789-.,"));
				} else {
					// Unsigned decimal number
					setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
				}
			}
		}
	}


	@Override
	public void invalidate() {
		Logd(1, "invalidate");
		super.invalidate();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Logd(1, "onMeasure w 0x%x h 0x%x", widthMeasureSpec, heightMeasureSpec);
		// requestLayout remeasures only after the first real measure pass.
		mOnMeasure = true;
		wmspec = widthMeasureSpec;
		hmspec = heightMeasureSpec;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Logd(1, "       w now 0x%x, h now 0x%x", getMeasuredWidth(), getMeasuredHeight());
	}

	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bot) {
		Logd(1, "onLayout: changed %b left %d top %d right %d bot %d",
		      changed, left, top, right, bot);

		// Remember the last layout position for requestLayout().
		lo_left = left;
		lo_top = top;
		lo_right = right;
		lo_bottom = bot;

		super.onLayout(changed, left, top, right, bot);
	}

	@Override
	public void requestLayout() {

		// With filtering off, every request goes up the view tree as usual.
		if (filter == false) {
			Logd(1, "requestLayout measure w 0x%x h 0x%x", wmspec, hmspec);
			super.requestLayout();
			return;
		}

		if (mOnMeasure) {
			Logd(1, "requestLayout measure w 0x%x h 0x%x", wmspec, hmspec);
			// Remeasure with the specs the parent last gave, so the size stays within its bounds.
			super.onMeasure(wmspec, hmspec);
		}

		int nw = getMeasuredWidth();
		int nh = getMeasuredHeight();
		Logd(1, "requestLayout, nw %d nh %d, ow %d oh %d", nw, nh, w, h);
		// A request that leaves the measured size unchanged is dropped, so edits that keep the
		// same size cause no parent layout.
		if (w != nw || h != nh) {
			w = nw;
			h = nh;

            Logd(1, "requestLayout calling parent.localReLayout");
            // Without a parent handler, the view lays itself out from the position saved in
            // onLayout, without a parent pass.
            if (parent != null) {
                parent.localReLayout();
            } else {
                int right = lo_left + nw;
                int bottom = lo_top + nh;
                Logd(1, "super.onLayout: left %d top %d right %d bot %d",
                    lo_left, lo_top, right, bottom);
                super.onLayout(true, lo_left, lo_top, right, bottom);
            }
		}
	}

	public void setReLayoutParent(FreezeViewIf v) {
		parent = v;
	}

	public void setPasteHandler(PasteText cbhandler) {
		pasteCallback = cbhandler;
	}

	@Override
	public boolean onTextContextMenuItem(int id) {

		// The handler's return value becomes the menu result. Without a handler, normal paste
		// applies.
		if (id == android.R.id.paste && pasteCallback != null)
			return(pasteCallback.doPasteText(this));
		        else
			return(super.onTextContextMenuItem(id));
	}

	public void setFollowFocusHandler(FollowFocus cbhandler, int ix ) {
		mFocusCallback = cbhandler;
		mFocusIx = ix;
	}

	@Override
	public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// This fires on losing focus as well as gaining it; the callback gets no flag saying
		// which.
		super.onFocusChanged(focused, direction, previouslyFocusedRect);

		if (mFocusCallback != null) {
			mFocusCallback.focusCallback(this, mFocusIx);
		}
	}


}
