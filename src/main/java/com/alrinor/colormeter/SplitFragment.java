/*
 * Gives each fragment its own SplitFrag, made with it and returned by getSplitFrag, so its
 * inflated views are autoscaled.
 */
package com.alrinor.colormeter;

import android.app.Fragment;

// A Fragment that owns a SplitFrag, so that its layout is autoscaled
// to its share of the screen. Measure, Calibrate and the plots extend it.
public class SplitFragment extends Fragment implements SplitFragIf {
	private SplitFrag mSFImp = new SplitFrag(this);

	@Override
	public SplitFrag getSplitFrag() {
		return mSFImp;
	}
}
