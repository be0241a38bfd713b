/*
 * Keeps the Readout children of this vertical layout in step with the preferences and turns touch
 * gestures into calls on the Readout under the finger. activateConfig grows the list to the saved
 * count by cloning the last Readout, or shrinks it from the end, then numbers and activates each
 * one. Edits (add, move, delete) go through listChanged, which renumbers the readouts, marks the
 * count dirty and saves at once through syncConfig. dispatchTouchEvent picks mTouched on each down
 * event and clears mCancelled; the Gestures callbacks read both for the rest of that gesture.
 */
package com.alrinor.colormeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.util.ArrayList;

/* The vertical list of the Readouts of the Measure screen. It keeps their */
/* number and configuration, and turns gestures into Readout calls: */
/* a tap configures, a double tap sets the value, a long press copies and a */
/* sideways fling deletes. */
public class SortMeasList extends LinearLayout implements PrefSync {
	private static final String TAG = "SortMeasList";
	private static final int loglev = 0;
	private static final void Logd(int lev, String msgFormat, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	/**
	 * copyConfig prefixes this key with the source or destination root, so each saved
	 * configuration keeps its own count.
	 */
	private static final String PK_COUNT = "MeasList_count";
	private static final int DEF_COUNT = 3;		// The layout's readouts
	private static final int MAX_COUNT = 10;

	private CMA mApp;
	private SharedPreferences mPrefs;
	/**
	 * Set only by listChanged, so syncConfig writes the count only after the list was edited here;
	 * activateConfig clears it because it has just read the count.
	 */
	private boolean dirty = false;
	private GestureDetector mDetector;
	private Readout mTouched;			// The readout under the current gesture
	private boolean mCancelled;			// The gesture was taken by a child

	public SortMeasList(Context context) {
		super(context);
		construct(context);
	}

	public SortMeasList(Context context, AttributeSet attrs) {
		super(context, attrs);
		construct(context);
	}

	private void construct(Context context) {
		setOrientation(VERTICAL);
		// In the layout editor the application and preferences are not fetched, so mApp and mPrefs
		// stay null there.
		if (!isInEditMode()) {
			mApp = (CMA)context.getApplicationContext();
			mPrefs = context.getSharedPreferences(mApp.mConfig.aoPrefRoot, Context.MODE_PRIVATE);
		}
		mDetector = new GestureDetector(context, new Gestures());
	}

	/* The readouts, in order */
	private ArrayList<Readout> readouts() {
		// Non-Readout children are skipped, so positions in this list can differ from child
		// indexes; callers that insert views therefore use indexOfChild.
		ArrayList<Readout> list = new ArrayList<Readout>();
		for (int i = 0; i < getChildCount(); i++)
			if (getChildAt(i) instanceof Readout)
				list.add((Readout)getChildAt(i));
		return list;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		mApp.mConfig.registerPrefSync(this);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mApp.mConfig.deregisterPrefSync(this);
	}

	/* ------------------------------------------------ */
	/* Configuration */

	public static void clearConfig(SharedPreferences prefs) {
		// The count is read before its key is removed, so every per-readout entry up to n is
		// cleared; with no saved count, DEF_COUNT (3) entries are cleared.
		int n = prefs.getInt(PK_COUNT, DEF_COUNT);
		for (int i = 0; i < n; i++)
			Readout.clearConfigImp(prefs, "", i);
		prefs.edit().remove(PK_COUNT).commit();
	}

	public static void copyConfig(SharedPreferences prefs, String dst, String src) {
		AppConfig.copyInt(prefs, dst, src, PK_COUNT);
		// The count is read from the source keys, so the loop copies exactly the readouts the
		// source configuration holds.
		int n = prefs.getInt(src + PK_COUNT, DEF_COUNT);
		for (int i = 0; i < n; i++)
			Readout.copyConfigImp(prefs, dst, src, i);
	}

	@Override
	public void syncConfig() {
		ArrayList<Readout> ros = readouts();
		// The count is written only when dirty, but every readout still saves its own config.
		if (dirty) {
			mPrefs.edit().putInt(PK_COUNT, ros.size()).commit();
			dirty = false;
		}
		for (Readout ro : ros)
			ro.syncConfigImp();
	}

	/* Make as many readouts as the settings say, and activate each one's config */
	@Override
	public void activateConfig() {
		// A saved count of 0 or less still gives one readout. The growth loop clones the last
		// existing Readout, so the layout must already hold one; a saved 5 over the layout's 3
		// appends two clones, each with a copy of the last one's layout params.
		int n = Math.max(1, mPrefs.getInt(PK_COUNT, DEF_COUNT));
		ArrayList<Readout> ros = readouts();
		while (ros.size() < n) {
			Readout last = ros.get(ros.size() - 1);
			Readout ro = last.cloneReadout();
			addView(ro, indexOfChild(last) + 1, new LayoutParams((LayoutParams)last.getLayoutParams()));
			ros.add(ro);
		}
		while (ros.size() > n)
			removeReadout(ros.remove(ros.size() - 1));
		dirty = false;
		// Each readout gets its position from 0 before it activates its config and restarts its
		// dialogs.
		for (int i = 0; i < ros.size(); i++) {
			ros.get(i).setIndeX(i);
			ros.get(i).activateConfigImp();
			ros.get(i).restartReadoutDialogs();
		}
	}

	/* ------------------------------------------------ */
	/* Values */

	public void updateReadouts(boolean valch) {
		for (Readout ro : readouts())
			ro.update(valch);
	}

	public void re_setReadouts() {
		for (Readout ro : readouts())
			ro.re_set();
	}

	public void clearReadouts() {
		for (Readout ro : readouts()) {
			ro.clear();
			ro.update(true);
		}
	}

	/* ------------------------------------------------ */
	/* Editing the list */

	/* What can be done to a readout: 1 add, 2 down, 4 up, 8 delete. */
	/* out gets its position (from 1) and the count. */
	public int getMeasFuncsAvail(Readout ro, int[] out) {
		ArrayList<Readout> ros = readouts();
		int pos = ros.indexOf(ro) + 1;
		int n = ros.size();
		out[0] = pos;
		out[1] = n;
		int funcs = 0;
		if (n < MAX_COUNT)
			funcs |= 1;
		if (pos < n)
			funcs |= 2;
		if (pos > 1)
			funcs |= 4;
		if (n > 1)
			funcs |= 8;
		return funcs;
	}

	/* Renumber the readouts after a change, and keep the change */
	private void listChanged() {
		ArrayList<Readout> ros = readouts();
		for (int i = 0; i < ros.size(); i++)
			ros.get(i).changeIndex(i);
		dirty = true;
		mApp.mConfig.prefChanged();
		syncConfig();
	}

	public void addMeasAfter(Readout ro, Readout clone) {
		// At MAX_COUNT (10) the clone is not added and nothing is saved.
		if (readouts().size() >= MAX_COUNT)
			return;
		addView(clone, indexOfChild(ro) + 1, new LayoutParams((LayoutParams)ro.getLayoutParams()));
		listChanged();
	}

	/**
	 * The target child index is taken before the removal. Moving down from child 0: at = 1,
	 * removing ro shifts the other readout to 0, so adding at 1 puts ro after it. Moving up from
	 * child 2: at = 1 is unshifted, so ro goes before it.
	 */
	private void move(Readout ro, int by) {
		ArrayList<Readout> ros = readouts();
		int ix = ros.indexOf(ro) + by;
		if (ix >= 0 && ix < ros.size()) {
			int at = indexOfChild(ros.get(ix));
			removeView(ro);
			addView(ro, at);
			listChanged();
		}
	}

	public void moveMeasDown(Readout ro) {
		move(ro, 1);
	}

	public void moveMeasUp(Readout ro) {
		move(ro, -1);
	}

	/* Delete a readout, but never the last one. Returns true if deleted. */
	public boolean delMeas(Readout ro) {
		if (readouts().size() <= 1)
			return false;
		removeReadout(ro);
		listChanged();
		return true;
	}

	/**
	 * The autoscale record is deleted as well, so later autoscale updates no longer touch the
	 * removed view.
	 */
	private void removeReadout(Readout ro) {
		removeView(ro);
		AutoScaleFactory.delAutoScaleRec(ro);
		ro.delReadout();
	}

	/* ------------------------------------------------ */
	/* Gestures */

	/* A child used the gesture (a scroll of a value) */
	public void cancelGesture() {
		// Stays set until the next down event, so it blocks every gesture callback for the rest of
		// this touch.
		mCancelled = true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mCancelled = false;
			mTouched = null;
			for (Readout ro : readouts()) {
				// Readout tops and bottoms are in this layout's coordinates, as is the event's y;
				// where spans overlap, the later readout wins.
				if (ev.getY() >= ro.getTop() && ev.getY() < ro.getBottom())
					mTouched = ro;
			}
		}
		// The detector sees every event before the children do, and returning true keeps this view
		// receiving the gesture's later events even when no child takes them.
		mDetector.onTouchEvent(ev);
		super.dispatchTouchEvent(ev);
		return true;
	}

	private class Gestures extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Fires only once the double-tap timeout has passed, so a double tap never also
			// configures.
			if (mTouched != null && !mCancelled)
				mTouched.onConfigure(mTouched);
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (mTouched != null && !mCancelled)
				mTouched.onSetReadout(mTouched);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (mTouched != null && !mCancelled)
				mTouched.onLongPress(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
			// Only a mainly sideways fling deletes: vx 1000 with vy 400 passes (1000 > 800), with
			// vy 600 it does not. delMeas still refuses the last readout, and mTouched is cleared
			// so later callbacks of this gesture do nothing.
			if (mTouched != null && !mCancelled && Math.abs(vx) > 2.0f * Math.abs(vy)
			 && mTouched.isDeleteOnFling()) {
				Logd(1, "fling deletes readout %d", mTouched.getIndeX());
				delMeas(mTouched);
				mTouched = null;
			}
			return true;
		}
	}
}
