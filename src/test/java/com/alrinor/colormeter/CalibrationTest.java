/*
 * Drives calibration through the measurement-mode spinner and the options menu. The tests check
 * that a mode needing calibration hides the measure fragment behind the CalibrateFrag tagged cal.
 * They check that Calibrate, Skip and Back each leave the screens and the instrument in step, and
 * that the current step survives recreation. The last test calls the instrument's
 * calibration-sequence methods directly and reads mStepRes after each call.
 */
package com.alrinor.colormeter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

/* The calibration screen and the instrument's calibration sequence */
public class CalibrationTest extends AppTestBase {

	private CalibrateFrag cal() {
		return (CalibrateFrag)act.getFragmentManager().findFragmentByTag("cal");
	}

	/**
	 * The index is a position in the mode spinner; in these tests 2 is Reflective and 3 is
	 * Transmissive.
	 */
	private void chooseMode(int ix) {
		((MySpinner)view(R.id.mmodesel_sp)).setSelection(ix);
		idle();
	}

	@Test
	public void reflectiveModeAsksForWhiteCalibration() {
		startApp();
		chooseMode(2);
		assertNotNull(cal());
		assertTrue(measureFrag().isHidden());
		assertEquals(CIL.csr_toString(CIL.inst_calt_ref_white), text(R.id.cmessage_tx));
		// Skip stays hidden for this required white calibration, unlike the optional calibration
		// requested from the menu.
		assertEquals(View.GONE, view(R.id.skip_bu).getVisibility());

		view(R.id.calibrate_bu).performClick();
		// The instrument finishes the step in its own time, hence waitFor rather than a single
		// idle.
		waitFor(() -> cal() == null);
		assertFalse(measureFrag().isHidden());
		assertEquals("USB Spectrometer - Ready", text(R.id.status_tx));
		assertTrue(view(R.id.measure_bu).isEnabled());
	}

	@Test
	public void modeNeedingCalibrationEndsAContinuousRun() {
		startApp();
		app.mConfig.setRepeatMode(AppConfig.RepeatMode.CONTINUOUS);
		view(R.id.measure_bu).performClick();
		chooseMode(2);		// Reflective, while a reading is in progress
		waitFor(() -> cal() != null);
		// Changing the mode has stopped the continuous run, and the stored measurement is still of
		// the Emission type it was taken in.
		assertFalse(app.mInst.mBusy);
		assertEquals(CIL.MeasType.Emission, app.val.meas.mtype);
	}

	@Test
	public void optionalCalibrationFromMenuCanBeSkippedOrCleared() {
		startApp();
		// An optional calibration opens the same screen, but with Skip shown.
		shadowOf(act).clickMenuItem(R.id.request_calemisrange);
		idle();
		assertEquals(View.VISIBLE, view(R.id.skip_bu).getVisibility());
		view(R.id.skip_bu).performClick();
		idle();
		assertNull(cal());
		assertFalse(app.mInst.areOptCalibsValid());

		chooseMode(3);
		shadowOf(act).clickMenuItem(R.id.request_caltranswhite);
		idle();
		assertEquals(CIL.csr_toString(CIL.inst_calt_trans_vwhite), text(R.id.cmessage_tx));
		view(R.id.calibrate_bu).performClick();
		waitFor(() -> cal() == null);
		// The clear item is visible only while an optional calibration is valid, as the next
		// assertions show.
		assertTrue(menu().findItem(R.id.request_clearoptcalibs).isVisible());
		shadowOf(act).clickMenuItem(R.id.request_clearoptcalibs);
		assertFalse(app.mInst.areOptCalibsValid());
		assertFalse(menu().findItem(R.id.request_clearoptcalibs).isVisible());
	}

	@Test
	public void backReturnsToMeasureWhichAsksAgain() {
		startApp();
		chooseMode(2);
		CalibrateFrag first = cal();
		// Back leaves the calibration screen, but the mode still needs calibration, so the status
		// reports it and a new CalibrateFrag appears at once.
		act.onBackPressed();
		idle();
		assertEquals("USB Spectrometer - Needs calibration", text(R.id.status_tx));
		assertNotNull(cal());
		assertNotSame(first, cal());
	}

	@Test
	public void rotationKeepsTheStep() {
		startApp();
		chooseMode(2);
		// Destroys and rebuilds the activity as a configuration change does, so act must be taken
		// again.
		ctl.recreate();
		act = ctl.get();
		idle();
		assertNotNull(cal());
		assertEquals(CIL.csr_toString(CIL.inst_calt_ref_white), text(R.id.cmessage_tx));
		// The step is held by the instrument on the application, so it outlasts the activity.
		assertEquals(CIL.inst_calt_ref_white, app.mInst.mStepRes);
	}

	@Test
	public void neededAvailableAndOptionalCalibrations() {
		startApp();
		CIL inst = app.mInst;
		chooseMode(3);		// Transmissive: an optional calibration only
		assertEquals(CIL.inst_calt_none, inst.needsCalibration());
		assertEquals(CIL.inst_calt_trans_vwhite, inst.availableCalibrations());
		// Transmissive needs no calibration, so asking for the needed ones starts nothing; a type
		// outside the mode's available set is ignored too.
		inst.start_cal_sequence(CIL.inst_calt_needed);
		assertEquals(CIL.inst_calt_none, inst.mStepRes);
		inst.start_cal_sequence(CIL.inst_calt_ref_white);		// Not a calibration of this mode
		assertEquals(CIL.inst_calt_none, inst.mStepRes);
		inst.start_cal_sequence(CIL.inst_calt_available);
		assertEquals(CIL.inst_calt_trans_vwhite, inst.mStepRes);
		assertTrue(inst.isCalOptional());
		// Aborting clears the step and returns the state to Ready.
		inst.abort_cal_sequence();
		assertEquals(CIL.inst_calt_none, inst.mStepRes);
		assertEquals("USB Spectrometer - Ready", "USB Spectrometer - " + inst.mIState);
	}
}
