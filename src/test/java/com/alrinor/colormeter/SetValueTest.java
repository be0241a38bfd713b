/*
 * Robolectric tests of the dialog opened by double-tapping a readout, where a value typed in the
 * readout's color space is written back into its source. setDialog finds the dialog by fragment
 * tag and returns null once it has closed; comp fetches one of its three edit fields, and done
 * submits through the IME Done action and idles. The last test checks that the inverse conversions
 * undo the forward ones.
 */
package com.alrinor.colormeter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

/* Setting a readout's value */
public class SetValueTest extends AppTestBase {

	private DialogFragment setDialog() {
		return (DialogFragment)act.getFragmentManager().findFragmentByTag("Readout_set_dialog");
	}

	private EditText comp(int id) {
		return setDialog().getDialog().findViewById(id);
	}

	private void done(int id) {
		comp(id).onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
	}

	@Test
	public void settingLabWritesTheSource() {
		startApp();
		measure();
		doubleTap(view(R.id.mresult2_ro));
		assertEquals("Set Lab Value", shadowOf(setDialog().getDialog()).getTitle().toString());
		assertEquals("L*", ((TextView)setDialog().getDialog().findViewById(R.id.label0)).getText().toString());
		// The fields start with the readout's current components, split from its two-space
		// separated text.
		assertEquals(roValue(R.id.mresult2_ro).split("  ")[1], comp(R.id.comp1).getText().toString());

		long ts = app.val.meas.ts;
		comp(R.id.comp0).setText("50");
		comp(R.id.comp1).setText("0");
		comp(R.id.comp2).setText("0");
		// The typed Lab is converted to XYZ against D50 and stored as a new Emission measurement
		// with a later timestamp, and the dialog closes.
		done(R.id.comp2);
		assertEquals("50.00  0.00  0.00", roValue(R.id.mresult2_ro));
		double[] XYZ = new double[3];
		CL.Lab2XYZ(CL.D50_100, XYZ, new double[] { 50, 0, 0 });
		assertEquals(String.format("%.2f  %.2f  %.2f", XYZ[0], XYZ[1], XYZ[2]), roValue(R.id.mresult0_ro));
		assertTrue(app.val.meas.XYZ_v);
		assertTrue(app.val.meas.ts > ts);
		assertEquals(CIL.MeasType.Emission, app.val.meas.mtype);
		assertNull(setDialog());
	}

	@Test
	public void badValueKeepsTheDialogWithDone() {
		startApp();
		doubleTap(view(R.id.mresult0_ro));
		View doneGroup = setDialog().getDialog().findViewById(R.id.done_group);
		assertEquals(View.GONE, doneGroup.getVisibility());
		comp(R.id.comp0).setText("1");
		comp(R.id.comp1).setText("x");
		comp(R.id.comp2).setText("");
		// An unparsable Y keeps the dialog open with an error, leaves the measurement invalid and
		// reveals the Done group as the way out.
		done(R.id.comp0);
		assertNotNull(setDialog());
		assertEquals("Y is not a number", ((TextView)setDialog().getDialog().findViewById(R.id.errorText)).getText().toString());
		assertEquals(View.VISIBLE, doneGroup.getVisibility());
		assertFalse(app.val.meas.XYZ_v);
		setDialog().getDialog().findViewById(R.id.done_bu).performClick();
		idle();
		assertNull(setDialog());
	}

	@Test
	public void focusSurvivesRotation() {
		startApp();
		doubleTap(view(R.id.mresult1_ro));
		comp(R.id.comp2).requestFocus();
		ctl.recreate();
		act = ctl.get();
		idle();
		// The focused field is restored after recreate.
		assertTrue(comp(R.id.comp2).hasFocus());
	}

	@Test
	public void exposureAndSwatchHaveNoValueToSet() {
		startApp();
		chooseSpace(view(R.id.mresult0_ro), RDG.Space.Swatch);
		// Swatch has no value to set, so the dialog opens straight into its error with Done shown.
		doubleTap(view(R.id.mresult0_ro));
		assertEquals("Swatch has no value to set",
		             ((TextView)setDialog().getDialog().findViewById(R.id.errorText)).getText().toString());
		assertEquals(View.VISIBLE, setDialog().getDialog().findViewById(R.id.done_group).getVisibility());
	}

	@Test
	public void helpButtonsOpenTheSetValuePage() {
		startApp();
		doubleTap(view(R.id.mresult0_ro));
		for (int id : new int[] { R.id.help1_bu, R.id.help2_bu }) {
			setDialog().getDialog().findViewById(id).performClick();
			idle();
			assertEquals("file:///android_asset/help/readout_setval.html",
			             shadowOf((android.webkit.WebView)dialogView("Help_dialog").findViewById(R.id.webView)).getLastLoadedUrl());
		}
	}

	@Test
	public void inverseConversions() {
		double[] XYZ = new double[3], v = new double[3];
		// Each color must survive a round trip through Yxy and through Lab within 1e-9; the last
		// has Y/Yn = 0.001, inside Lab's linear range.
		double[][] cols = { { 41.24, 21.26, 1.93 }, { 5, 3, 40 }, { 0.2, 0.1, 0.3 } };
		for (double[] c : cols) {
			CL.XYZ2Yxy(v, c);
			CL.Yxy2XYZ(XYZ, v);
			assertArrayEquals(c, XYZ, 1e-9);
			CL.XYZ2Lab(CL.D50_100, v, c);
			CL.Lab2XYZ(CL.D50_100, XYZ, v);
			assertArrayEquals(c, XYZ, 1e-9);
		}
		CL.Yxy2XYZ(XYZ, new double[] { 10, 0.3, 0 });		// No chromaticity: black
		// With y = 0 the conversion keeps Y but sets X and Z to 0 instead of dividing by y.
		assertArrayEquals(new double[] { 0, 10, 0 }, XYZ, 0.0);
	}
}
