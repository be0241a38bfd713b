/*
 * Holds a float value and a list of detents, and shows the label of the detent nearest that value.
 * At touch-down a turn starts from the nearest detent. Drags and flings move a fractional position
 * whose value is interpolated between detent values, and lifting the finger snaps to the rounded
 * detent. The callback hears each move with setting true and the final snap with detenting true as
 * well. setValue reports only on request, with setting false.
 */
package com.alrinor.colormeter;

import android.content.Context;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;

/* A one-line dial: it shows the label of the detent nearest its value, */
/* and a horizontal drag or fling turns it through its detents. */
public class HorizDial extends MyTextView {
	private static final String TAG = "HorizDial";
	private static final int loglev = 0;
	private static final void Logd(int lev, String msgFormat, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	/* The dial's value has changed: setting - the user turned it, */
	/* detenting - it came to rest on a detent */
	public interface ValueChange {
		void HDupdate(int ix, float val, boolean setting, boolean detenting);
	}

	/* A position of the dial: its label, its exact label, its value, and whether it is the default */
	public static class Detent {
		final String label;
		final String label2;
		final float value;
		final boolean flag;

		public Detent(String plabel, String plabel2, float pvalue, boolean pflag) {
			label = plabel;
			label2 = plabel2;
			value = pvalue;
			flag = pflag;
		}
	}

	/**
	 * At density 2, a 60 px drag moves one detent.
	 */
	private static final float STEP_DIP = 30.0f;		// Drag per detent

	private ArrayList<Detent> mList = new ArrayList<Detent>();
	private boolean mLabel2;		// Show the exact labels
	private boolean mReverse;		// A drag to the right moves to the next detent
	private boolean mLog;			// Values are spaced geometrically
	private ValueChange mCallback;
	private int mIx;
	private SortMeasList mSMList;
	private float mValue;
	private float mPos;				// Position while turning, in detents
	private boolean mTurning;
	private int mTextColor;
	private GestureDetector mDetector;

	public HorizDial(Context context) {
		super(context);
		construct(context);
	}

	public HorizDial(Context context, AttributeSet attrs) {
		super(context, attrs);
		construct(context);
	}

	private void construct(Context context) {
		setDoFilter(false);
		setSingleLine(true);
		// Kept so that setBadValue can put the normal colour back.
		mTextColor = getCurrentTextColor();
		mDetector = new GestureDetector(context, new Turn());
	}

	public void setSMList(SortMeasList list) {
		mSMList = list;
	}

	public void setCallback(ValueChange cb, int ix) {
		mCallback = cb;
		mIx = ix;
	}

	public void setList(ArrayList<Detent> list, boolean label2, boolean reverse, boolean log) {
		mList = list;
		mLabel2 = label2;
		mReverse = reverse;
		mLog = log;
		show();
	}

	/* Set the value, at the nearest detent if detent is set. If notify is set */
	/* and that changes the value, the callback is told. */
	public void setValue(float val, boolean detent, boolean notify) {
		// With detent set, the value is snapped. Example with detents 1, 2 and 4 and val 3: the
		// linear distances are 2, 1 and 1, so the first tie, 2, wins. The log distances are about
		// 1.10, 0.41 and 0.29, so 4 wins.
		float nval = detent && !mList.isEmpty() ? mList.get(nearest(val)).value : val;
		// Compared with the value before the call, so setting the same value again tells no one.
		boolean changed = nval != mValue;
		mValue = nval;
		show();
		if (notify && changed && mCallback != null)
			mCallback.HDupdate(mIx, nval, false, detent);
	}

	/* With no valid reading, the dial shows its value as bad */
	public void setBadValue(boolean bad) {
		setTextColor(bad ? getResources().getColor(R.color.textWarningColor) : mTextColor);
	}

	/* The index of the detent nearest a value */
	int nearest(float val) {
		int best = 0;
		double bd = Double.MAX_VALUE;
		for (int i = 0; i < mList.size(); i++) {
			double d = mLog ? Math.abs(Math.log(val / mList.get(i).value)) : Math.abs(val - mList.get(i).value);
			if (d < bd) {
				bd = d;
				best = i;
			}
		}
		return best;
	}

	/* The value at a position between detents */
	private float valueAt(float pos) {
		// i is clamped so the last detent can be reached: pos at the last index gives f of 1 and
		// so that detent's value. This needs two detents, which onTouchEvent makes sure of.
		// Example with 1, 2 and 4: pos 1.5 gives 3, or 2.83 in log mode.
		int i = Math.min((int)pos, mList.size() - 2);
		float f = pos - i;
		float a = mList.get(i).value, b = mList.get(i + 1).value;
		return mLog ? (float)(a * Math.pow(b / a, f)) : a + f * (b - a);
	}

	private void show() {
		if (!mList.isEmpty()) {
			Detent d = mList.get(nearest(mValue));
			setText(new SpannableString(mLabel2 ? d.label2 : d.label));
		}
	}

	/* ------------------------------------------------ */
	/* Turning */

	private void turn(float detents) {
		// The position stays between the first and last detent; mReverse flips the direction.
		mPos = Math.max(0.0f, Math.min(mList.size() - 1, mPos + (mReverse ? -detents : detents)));
		mValue = valueAt(mPos);
		mTurning = true;
		show();
		if (mCallback != null)
			mCallback.HDupdate(mIx, mValue, true, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With fewer than two detents there is nothing to turn, and the touch is left to other
		// views.
		if (!isEnabled() || mList.size() < 2)
			return false;
		mDetector.onTouchEvent(ev);
		int action = ev.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mTurning) {
			mTurning = false;
			// The snap: a position of 1.5 rounds to detent 2.
			mValue = mList.get(Math.round(mPos)).value;
			show();
			Logd(1, "dial %d at %f", mIx, mValue);
			if (mCallback != null)
				mCallback.HDupdate(mIx, mValue, true, true);
		}
		return true;
	}

	private class Turn extends GestureDetector.SimpleOnGestureListener {
		private float step() {
			return STEP_DIP * getResources().getDisplayMetrics().density;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// A turn always starts from a whole detent, the one nearest the value.
			mPos = nearest(mValue);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
			// Stops parent views from taking over the drag, and drops the list's own gesture.
			getParent().requestDisallowInterceptTouchEvent(true);
			if (mSMList != null)
				mSMList.cancelGesture();
			// dx is the previous x minus the current x, so a drag to the left turns forward unless
			// the dial is reversed.
			turn(dx / step());
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
			// A tenth of the fling's velocity is used as distance. A leftward fling at 1200 px/s
			// at density 2 turns 2 detents forward.
			turn(-vx * 0.1f / step());
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// A long press that follows a turn doesn't select.
			if (!mTurning) {
				selectCurrentValue();
				performLongClick();
			}
		}
	}

	/* ------------------------------------------------ */
	/* Copy */

	public void selectCurrentValue() {
		// Selection works only on Spannable text; any other text is left unselected.
		setTextIsSelectable(true);
		CharSequence text = getText();
		if (text instanceof Spannable)
			Selection.setSelection((Spannable)text, 0, text.length());
	}

	public String getSelectedText() {
		return getText().toString();
	}

	public void clearSelection() {
		CharSequence text = getText();
		if (text instanceof Spannable)
			Selection.removeSelection((Spannable)text);
		setTextIsSelectable(false);
	}
}
