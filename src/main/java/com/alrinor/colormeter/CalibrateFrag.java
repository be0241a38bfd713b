/*
 * Runs an instrument calibration sequence from the screen. While resumed it listens to the shared
 * instrument, and every change re-reads the pending step to set the message, the buttons and
 * whether Skip shows. A button press marks that the user is stepping, then runs or skips the step.
 * When no step is left after such a press, the activity goes back to Measure.
 */
package com.alrinor.colormeter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/* The calibration screen: it shows what the instrument's calibration step */
/* asks for, runs the step, and returns to Measure when none is left. */
public class CalibrateFrag extends SplitFragment implements View.OnClickListener, CIL.InstStateChange {
	private static final String TAG = "CalibrateFrag";
	private static final int loglev = 0;
	private static final void Logd(int lev, String msgFormat, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	private ColorMeterActivity mAct;
	private CIL mInst;
	private TextView mMessage;
	private Button mCalibrate;
	private Button mSkip;
	private boolean mStepping = false;		// The user ran or skipped a step

	/* Take over from another instance, as after a rotation */
	public void transferState(CalibrateFrag src) {
		// Carries the stepping mark over, so a sequence the user began still returns to Measure on
		// the new instance.
		mStepping = src.mStepping;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mAct = (ColorMeterActivity)getActivity();
		mInst = ((CMA)mAct.getApplication()).mInst;

		LayoutInflater infl = AutoScaleFactory.getLayoutInflater(inflater, this);
		View view = infl.inflate(R.layout.calibrate_lo, container, false);
		AutoScaleFactory.doneLayoutInflator(infl);

		mMessage = (TextView)view.findViewById(R.id.cmessage_tx);
		mCalibrate = (Button)view.findViewById(R.id.calibrate_bu);
		mCalibrate.setOnClickListener(this);
		mSkip = (Button)view.findViewById(R.id.skip_bu);
		mSkip.setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		mInst.registerCallback(this);
		// Catches up with any change made while paused, when no callback was registered.
		update();
	}

	@Override
	public void onPause() {
		super.onPause();
		mInst.unregisterCallback(this);
	}

	private void update() {
		Logd(1, "update step 0x%x busy %b", mInst.mStepRes, mInst.mBusy);
		if (mInst.mStepRes == CIL.inst_calt_none) {
			// The user's steps have ended the sequence: back to Measure
			if (mStepping) {
				// Cleared first, so a later change with no step left doesn't return to Measure a
				// second time.
				mStepping = false;
				mAct.returnToMeasure();
			}
			return;
		}
		mMessage.setText(CIL.csr_toString(mInst.mStepRes));
		// Both buttons stay disabled while the instrument is busy, so a step can't be started
		// twice.
		mCalibrate.setEnabled(!mInst.mBusy);
		mSkip.setEnabled(!mInst.mBusy);
		mSkip.setVisibility(mInst.isCalOptional() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void instChange(CIL inst, CIL.InstChange chtype) {
		update();
	}

	@Override
	public void onClick(View v) {
		// Set before the call, so the update that follows the step already sees it.
		mStepping = true;
		if (v == mCalibrate) {
			mInst.do_cal_step();
		} else if (v == mSkip) {
			mInst.skip_cal_step();
		}
	}
}
