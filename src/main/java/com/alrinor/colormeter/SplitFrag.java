/*
 * Holds a fragment's share of the screen in dip and the autoscale records of its views. The share
 * comes from fractions of the display metrics held in CMA.mDispMetrics; setSize recomputes it
 * before each update, so records always see the current size. The package-visible scale fields are
 * read and set from outside while the records update.
 */
package com.alrinor.colormeter;

import android.util.DisplayMetrics;

import java.util.ArrayList;

/* A fragment's share of the screen, and the autoscale records of its views. */
/* mWidth and mHeight are the share in dip; AutoScaleFactory reads and sets */
/* the scale state while it updates the records. */
public class SplitFrag {
	private static final String TAG = "SplitFrag";
	private static final int loglev = 0;
	private static final void Logd(int lev, String msgFormat, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	float mScale = 0.0f;				// Fixed scale, or 0 to scale by mScaleMode
	int mScaleMode = 0;					// 1 = width, 2 = height, 3 = the smaller of the two
	boolean mLayoutLandscape = false;	// The layout is a landscape one
	float mWidth;						// Width of our share in dip
	float mHeight;						// Height of our share in dip
	float mAspectRatio = 0.7f;			// Width/height the layout is designed for
	float mDefMaxRatio = 1.5f;			// Scaled values grow at most by this, unless given a max
	boolean mAllSqrt = false;			// Scale every value by the square root

	private float mWidthFrac = 1.0f;	// Our share of the screen
	private float mHeightFrac = 1.0f;
	private ArrayList<AutoScaleFactory.ASLoutRecord> mRecs = new ArrayList<AutoScaleFactory.ASLoutRecord>();

	/**
	 * The owner is not kept; the size is taken at once, if display metrics exist yet.
	 */
	public SplitFrag(SplitFragIf owner) {
		setSize();
	}

	/* Copy the share of the screen of one fragment to another */
	public static void copyFragSplit(SplitFragIf dst, SplitFragIf src) {
		SplitFrag s = src.getSplitFrag();
		dst.getSplitFrag().setFragSplit(s.mWidthFrac, s.mHeightFrac);
	}

	/* Set the fraction of the screen width and height that the fragment has */
	public void setFragSplit(float widthFrac, float heightFrac) {
		Logd(1, "setFragSplit %f %f", widthFrac, heightFrac);
		mWidthFrac = widthFrac;
		mHeightFrac = heightFrac;
		setSize();
		updateViews();
	}

	/**
	 * Example: half the width of a 1080 px display at density 3 is 0.5 * 1080 / 3 = 180 dip. With
	 * no metrics yet, the previous sizes stay, 0 at first.
	 */
	private void setSize() {
		DisplayMetrics dm = CMA.mDispMetrics;
		if (dm != null) {
			mWidth = mWidthFrac * dm.widthPixels / dm.density;
			mHeight = mHeightFrac * dm.heightPixels / dm.density;
		}
	}

	/* Scaled (text) size to dip */
	public float sip2Dip(float sip) {
		// Example: with scaledDensity 3.3 and density 3, 14 sp is 15.4 dip. Display metrics must
		// already be set.
		DisplayMetrics dm = CMA.mDispMetrics;
		return sip * dm.scaledDensity / dm.density;
	}

	/* dip to pixels, rounded, up and down */
	public int dip2Pix(float dip) {
		// Example: 10.5 dip at density 1.5 is 15.75 px, which rounds and ceils to 16 and floors to
		// 15.
		return Math.round(dip * CMA.mDispMetrics.density);
	}

	public int dip2PixU(float dip) {
		return (int)Math.ceil(dip * CMA.mDispMetrics.density);
	}

	public int dip2PixD(float dip) {
		return (int)Math.floor(dip * CMA.mDispMetrics.density);
	}

	public void addRec(AutoScaleFactory.ASLoutRecord rec) {
		mRecs.add(rec);
	}

	public void delRec(AutoScaleFactory.ASLoutRecord rec) {
		mRecs.remove(rec);
	}

	/* Apply the autoscaling of one view */
	public void updateView(AutoScaleFactory.ASLoutRecord rec) {
		setSize();
		rec.update();
	}

	/* Apply the autoscaling of every view */
	public void updateViews() {
		// The size is recomputed first, so every record scales to the current share.
		setSize();
		for (int i = 0; i < mRecs.size(); i++)
			mRecs.get(i).update();
	}
}
