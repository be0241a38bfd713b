/*
 * Checks the readout in Exposure space and in Swatch space. In Exposure space, the aperture,
 * shutter and ISO dials solve the exposure from the measured EV; in Swatch space, the measurement
 * is shown beside a reference colour. Dials are turned with synthetic drags and flings, and the
 * dial values are read back from preferences after a pause makes the readout write them. Copying
 * from either layout through the readout's action-mode callbacks is covered too, as is the result
 * of compEV for several measurement types.
 */
package com.alrinor.colormeter;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;

/* The photographic exposure and swatch readouts */
public class ExposureTest extends AppTestBase {

	/**
	 * The first readout on the measure screen.
	 */
	private Readout ro() {
		return view(R.id.mresult0_ro);
	}

	private HorizDial dial(int id) {
		return ro().findViewById(id);
	}

	/* Drag a dial by dx pixels, and stop before letting go */
	private static void drag(View v, float dx) {
		// Each gesture starts 2 s after the last, so the earlier events are well in the past.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 200 + dx / 2, 10, 0));
		// Moves at 200 to 1100 ms all stay at the full distance, so the dial is held still for
		// about a second and is let go at rest, without a fling.
		for (int i = 2; i < 12; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, 200 + dx, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, 200 + dx, 10, 0));
	}

	/* A fast sideways swipe */
	private static void fling(View v, float dx) {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
		// The whole distance is covered in 20 ms, so for dx 100 that is 5000 px/s at the up event.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200 + dx / 2, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200 + dx, 10, 0));
	}

	private float stored(String key) {
		ctl.pause();		// The settings are written
		ctl.resume();
		idle();
		SharedPreferences p = app.getSharedPreferences(app.mConfig.aoPrefRoot, 0);
		// The key is Readout_0 followed by the readout's key; -1 means it was never stored.
		return p.getFloat("Readout_0" + key, -1);
	}

	private static double stops(double a, double b) {
		// The absolute base-2 log of the ratio; for example, 8 and 2 are 2 stops apart.
		return Math.abs(Math.log(a / b) / Math.log(2.0));
	}

	@Test
	public void dialsSolveTheExposure() {
		startApp();
		measure();
		chooseSpace(ro(), RDG.Space.Exposure);
		// 2^EV with a second argument of 1; the checks scale it by the ISO, so that N² ≈ t × 2^EV
		// × ISO.
		double EVs1 = Math.pow(2.0, app.compEV(app.val.meas, 1.0f));

		drag(dial(R.id.apertureText), -130);		// Two detents on
		float n = stored(Readout.PK_PHSAIE_APERTURE_VAL), t = stored(Readout.PK_PHSAIE_SHUTTER_VAL);
		// 4 × 2^(2/6) ≈ 5.04, two detents from f/4.
		assertEquals(4.0 * Math.pow(2.0, 2.0 / 6.0), n, 0.01);
		// The shutter follows the aperture, keeping the exposure within a sixth of a stop.
		assertTrue(stops(t, n * n / (EVs1 * 100.0)) <= 1.0 / 6.0);

		// Turning the shutter moves the aperture instead, and the same balance must hold.
		drag(dial(R.id.shutterText), 130);
		t = stored(Readout.PK_PHSAIE_SHUTTER_VAL);
		n = stored(Readout.PK_PHSAIE_APERTURE_VAL);
		assertTrue(stops(n * n, t * EVs1 * 100.0) <= 1.0 / 6.0);

		drag(dial(R.id.isoText), -70);		// ISO 200: the aperture closes a half stop
		float n2 = stored(Readout.PK_PHSAIE_APERTURE_VAL);
		assertEquals(200.0f, stored(Readout.PK_PHSAIE_ISO_VAL), 0.0f);
		assertTrue(stops(n2 * n2, t * EVs1 * 200.0) <= 1.0 / 6.0);

		// Once the measurements are invalidated, the shutter dial takes the warning colour.
		int bad = app.getResources().getColor(R.color.textWarningColor);
		assertNotEquals(bad, dial(R.id.shutterText).getCurrentTextColor());
		app.invalidateAllMeas();
		assertEquals(bad, dial(R.id.shutterText).getCurrentTextColor());
	}

	@Test
	public void dialTurnsThroughDetents() {
		startApp();
		// A dial on its own, inside a parent, with ten detents valued 0 to 9.
		HorizDial d = new HorizDial(act, null);
		new android.widget.FrameLayout(act).addView(d);
		ArrayList<HorizDial.Detent> list = new ArrayList<HorizDial.Detent>();
		for (int i = 0; i < 10; i++)
			list.add(new HorizDial.Detent("" + i, "", i, false));
		d.setList(list, false, false, false);
		final ArrayList<float[]> calls = new ArrayList<float[]>();
		// Each call is recorded as floats: the id passed at registration (3), the value, whether
		// the user set it, and whether it is at rest on a detent.
		d.setCallback((ix, val, setting, detenting) ->
		              calls.add(new float[] { ix, val, setting ? 1 : 0, detenting ? 1 : 0 }), 3);
		// 4.4 shows the nearest detent, 4; the third argument is false, so no callback is made.
		d.setValue(4.4f, true, false);
		assertEquals("4", d.getText().toString());
		assertTrue(calls.isEmpty());

		// 200 px to the left, 3 × 60 + 20, moves the dial three detents on, from 4 to 7.
		drag(d, -3 * 60 - 20);
		float[] last = calls.get(calls.size() - 1);
		assertArrayEquals(new float[] { 3, 7, 1, 1 }, last, 0.0f);
		assertEquals(0.0f, calls.get(0)[3], 0.0f);		// Turning, not at rest yet
		assertEquals("7", d.getText().toString());

		fling(d, 100);		// A fling goes on further than the drag
		assertTrue(Integer.parseInt(d.getText().toString()) < 5);
		drag(d, 1000);		// Stops at the first
		assertEquals("0", d.getText().toString());
		calls.clear();
		d.setValue(2.2f, true, true);		// Told, as at rest on a detent, but not set by the user
		assertArrayEquals(new float[] { 3, 2, 0, 1 }, calls.get(0), 0.0f);
		d.setValue(2.0f, true, true);
		assertEquals(1, calls.size());		// No change, no call
	}

	@Test
	public void swatchShowsSourceBesideReference() {
		startApp();
		chooseSpace(ro(), RDG.Space.Swatch);
		measure();
		// Before a reference is set, the right swatch is transparent and its sub-text is hidden,
		// while the left swatch shows the measurement with an L* sub-text.
		TextView left = ro().findViewById(R.id.LeftSwatch), right = ro().findViewById(R.id.RightSwatch);
		assertEquals("Measurement", ((TextView)ro().findViewById(R.id.LeftLabel)).getText().toString());
		assertEquals("Reference", ((TextView)ro().findViewById(R.id.RightLabel)).getText().toString());
		assertNotEquals(Color.TRANSPARENT, ((ColorDrawable)left.getBackground()).getColor());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable)right.getBackground()).getColor());
		assertEquals(View.GONE, ro().findViewById(R.id.RightSubText).getVisibility());
		assertTrue(((TextView)ro().findViewById(R.id.LeftSubText)).getText().toString().startsWith("L* "));

		// Setting the reference copies the measurement's colour to the right swatch and shows its
		// sub-text.
		view(R.id.setref_bu).performClick();
		assertEquals(((ColorDrawable)left.getBackground()).getColor(), ((ColorDrawable)right.getBackground()).getColor());
		assertEquals(View.VISIBLE, ro().findViewById(R.id.RightSubText).getVisibility());
	}

	private String copy(MyTextView tagged) {
		// The view is its own action-mode callback and the mode's tag; the readout's
		// onActionItemClicked then handles select all and copy, which puts the text on the
		// clipboard.
		ActionMode mode = tagged.startActionMode(tagged);
		assertSame(tagged, mode.getTag());
		ro().onActionItemClicked(mode, new RoboMenuItem(android.R.id.selectAll));
		ro().onActionItemClicked(mode, new RoboMenuItem(android.R.id.copy));
		ClipboardManager cm = (ClipboardManager)app.getSystemService(Context.CLIPBOARD_SERVICE);
		return cm.getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void copyOnBothLayouts() {
		startApp();
		measure();
		chooseSpace(ro(), RDG.Space.Exposure);
		String clip = copy(dial(R.id.apertureText));
		// The copied line gives the shutter, aperture, ISO and exposure compensation as the dials
		// show them.
		assertTrue(clip, clip.startsWith("Measurement:  Shutter " + dial(R.id.shutterText).getText()
		                                  + " Aperture f/4 ISO 100 Exp. comp. 0.0  "));

		ctl.recreate();		// A swatch readout from the start
		act = ctl.get();
		idle();
		chooseSpace(ro(), RDG.Space.Swatch);
		// The second recreation builds the readout straight into the Swatch layout from its saved
		// space.
		ctl.recreate();
		act = ctl.get();
		idle();
		MyTextView sub = ro().findViewById(R.id.LeftSubText);
		assertTrue(sub.isTextSelectable());		// A long press on it selects
		clip = copy(sub);
		assertTrue(clip, clip.startsWith("Measurement:  " + sub.getText() + " ("));
	}

	@Test
	public void exposureValue() {
		// No activity is needed, since compEV belongs to the application.
		CMA cma = (CMA)org.robolectric.RuntimeEnvironment.getApplication();
		CIL.Ipatch p = new CIL.Ipatch();
		p.XYZ = new double[] { 0, 100, 0 };
		p.mtype = CIL.MeasType.Reflective;
		// A Y of 100 in Reflective, with 100 as the second argument, gives log2(800) ≈ 9.64.
		assertEquals(Math.log(800.0) / Math.log(2.0), cma.compEV(p, 100.0f), 1e-9);
		p.mtype = CIL.MeasType.Ambient;
		// Ambient: log2(100 × 100 / 250) = log2(40) ≈ 5.32.
		assertEquals(Math.log(100.0 * 100.0 / 250.0) / Math.log(2.0), cma.compEV(p, 100.0f), 1e-9);
		cma.photo.ambIsRef = true;
		// With ambIsRef set: log2(100 / 1.4 × 100 / 12.5) = log2(571.4) ≈ 9.16.
		assertEquals(Math.log(100.0 / 1.4 * 100.0 / 12.5) / Math.log(2.0), cma.compEV(p, 100.0f), 1e-9);
		p.XYZ[1] = 1e-7;
		// A Y near zero gives exactly -1e38 rather than a very negative logarithm.
		assertEquals(-1e38, cma.compEV(p, 100.0f), 0.0);
	}
}
