/*
 * Robolectric tests of the readouts on the Measure screen, the Readout views inside SortMeasList,
 * and of the CL conversions and CMA.ValSrc.closest that feed them. The helpers index readouts by
 * counting only Readout children, so other views in the list are skipped. Tests measure, tap,
 * fling and long-press readouts and check the text each shows; settings change through the
 * Readout_dialog opened by a short touch and must survive recreation and restart. The last two
 * tests call the conversion and classification code directly with worked values.
 */
package com.alrinor.colormeter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Selection;
import android.text.Spannable;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/* The readouts of the Measure screen */
public class ReadoutTest extends AppTestBase {

	private SortMeasList list() {
		return view(R.id.SortMeasList1);
	}

	/**
	 * Returns the pos-th Readout among the list's children, or null when there are fewer.
	 */
	private Readout readout(int pos) {
		int n = -1;
		for (int i = 0; i < list().getChildCount(); i++)
			if (list().getChildAt(i) instanceof Readout && ++n == pos)
				return (Readout)list().getChildAt(i);
		return null;
	}

	private int count() {
		int n = 0;
		for (int i = 0; i < list().getChildCount(); i++)
			if (list().getChildAt(i) instanceof Readout)
				n++;
		return n;
	}

	private static String text(View v, int id) {
		return ((TextView)v.findViewById(id)).getText().toString();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)		// Bitmaps copied as on a device
	public void readoutsShowTheMeasurement() {
		startApp();
		assertFalse(readout(0).getEnabled());
		assertEquals("", text(readout(0), R.id.valueText));
		measure();
		assertEquals("Measurement", text(readout(0), R.id.sourceText));
		assertEquals("XYZ", text(readout(0), R.id.spaceText));
		assertEquals("cd/m\u00b2", text(readout(0), R.id.unitsText));
		assertEquals("10.00  20.00  30.00", text(readout(0), R.id.valueText));
		// Yxy of 10 20 30: Y = 20, x = 10/60 = 0.1667, y = 20/60 = 0.3333.
		assertEquals("Yxy", text(readout(1), R.id.spaceText));
		assertEquals("20.00  0.1667  0.3333", text(readout(1), R.id.valueText));
		assertEquals("L*a*b*", text(readout(2), R.id.spaceText));
		assertTrue(readout(0).getEnabled());

		readout(0).enableProxy();		// Shown as a picture while it is resized
		// The proxy is an ImageView placed first in the readout, holding a live bitmap;
		// disableProxy brings back the text.
		assertFalse(((BitmapDrawable)((ImageView)readout(0).getChildAt(0)).getDrawable()).getBitmap().isRecycled());
		readout(0).disableProxy();
		assertEquals("10.00  20.00  30.00", text(readout(0), R.id.valueText));
	}

	@Test
	public void labFollowsTheWhiteReference() {
		startApp();
		measure();
		double[] Lab = new double[3];
		// With no white reference set, Lab is computed against D50 scaled to Y = 100.
		CL.XYZ2Lab(CL.D50_100, Lab, app.val.meas.XYZ);
		assertEquals(String.format("%.2f  %.2f  %.2f", Lab[0], Lab[1], Lab[2]), text(readout(2), R.id.valueText));

		app.copyMeas(CMA.ValSrc.WPREF, CMA.ValSrc.MEAS);		// What the pulldown's W does
		// Taken against itself as white, the measurement becomes 100 0 0.
		assertEquals("100.00  0.00  0.00", text(readout(2), R.id.valueText));
		chooseSpace(readout(0), RDG.Space.Lab);		// Lab chosen while the white is valid
		assertEquals("100.00  0.00  0.00", text(readout(0), R.id.valueText));

		// Once everything is invalidated, Lab falls back to D50.
		app.invalidateAllMeas();
		measure();
		CL.XYZ2Lab(CL.D50_100, Lab, app.val.meas.XYZ);
		assertEquals(String.format("%.2f  %.2f  %.2f", Lab[0], Lab[1], Lab[2]), text(readout(2), R.id.valueText));
	}

	@Test
	public void tapConfiguresTheReadout() {
		startApp();
		measure();
		// A short touch opens the readout's dialog; its title numbers readouts from 1.
		touch(readout(1), 0, 10);
		View d = dialogView("Readout_dialog");
		assertNotNull(d);
		Dialog dialog = ((android.app.DialogFragment)act.getFragmentManager().findFragmentByTag("Readout_dialog")).getDialog();
		assertEquals("Readout 2 of 3 Configuration", shadowOf(dialog).getTitle().toString());

		((Spinner)d.findViewById(R.id.cspacesel_sp)).setSelection(RDG.Space.XYZ.ordinal());
		((Spinner)d.findViewById(R.id.rtypesel_sp)).setSelection(CMA.ValSrc.MREF.o());
		// Space and source changes show at once; the reference is empty, so the value is blank.
		idle();
		assertEquals("XYZ", text(readout(1), R.id.spaceText));
		assertEquals("Reference", text(readout(1), R.id.sourceText));
		assertEquals("", text(readout(1), R.id.valueText));

		// Add inserts a copy after the edited readout and moves the dialog on to it.
		click(d, R.id.add_bu);
		assertEquals(4, count());
		assertEquals("Reference", text(readout(2), R.id.sourceText));
		assertEquals("Readout 3 of 4 Configuration", shadowOf(dialog).getTitle().toString());
		((Spinner)d.findViewById(R.id.cspacesel_sp)).setSelection(RDG.Space.Lab.ordinal());		// The dialog edits the new one
		idle();
		assertEquals("L*a*b*", text(readout(2), R.id.spaceText));
		assertEquals("XYZ", text(readout(1), R.id.spaceText));
		// Up and down move the readout the dialog is editing.
		click(d, R.id.up_bu);
		assertEquals("Reference", text(readout(1), R.id.sourceText));
		click(d, R.id.down_bu);
		assertEquals("Reference", text(readout(2), R.id.sourceText));

		click(d, R.id.help_bu);
		assertNotNull(act.getFragmentManager().findFragmentByTag("Help_dialog"));
		assertEquals("file:///android_asset/help/0003_config.html",
		             shadowOf((android.webkit.WebView)dialogView("Help_dialog").findViewById(R.id.webView)).getLastLoadedUrl());

		// Deleting a readout also closes the dialog.
		click(d, R.id.delete_bu);
		assertEquals(3, count());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void setRefAfterTheReferenceWasDropped() {
		startApp();
		// The readout is switched to the reference before any measurement exists.
		touch(readout(1), 0, 10);
		View d = dialogView("Readout_dialog");
		((Spinner)d.findViewById(R.id.rtypesel_sp)).setSelection(CMA.ValSrc.MREF.o());
		idle();
		click(d, R.id.done_bu);
		measure();
		// Set Ref stores the first, Emission, reading.
		view(R.id.setref_bu).performClick();
		((Spinner)view(R.id.mmodesel_sp)).setSelection(3);		// Transmissive
		idle();
		measure();		// drops the Emission reference
		assertEquals("", text(readout(1), R.id.valueText));
		// Set Ref now stores 40 50 60: Y = 50, x = 40/150 = 0.2667, y = 50/150 = 0.3333.
		view(R.id.setref_bu).performClick();
		assertEquals("50.00  0.2667  0.3333", text(readout(1), R.id.valueText));
	}

	@Test
	public void neverDeletesTheLastReadout() {
		startApp();
		touch(readout(0), 0, 10);
		View d = dialogView("Readout_dialog");
		click(d, R.id.delete_bu);
		touch(readout(0), 0, 10);
		click(dialogView("Readout_dialog"), R.id.delete_bu);
		// After two deletes one readout is left; its dialog disables Delete, and clicking it
		// anyway keeps that readout.
		touch(readout(0), 0, 10);
		d = dialogView("Readout_dialog");
		assertFalse(d.findViewById(R.id.delete_bu).isEnabled());
		click(d, R.id.delete_bu);
		assertEquals(1, count());
	}

	@Test
	public void flingDeletesAndLongPressCopies() {
		startApp();
		measure();
		// A touch moved 300 px within 60 ms is a fling and deletes the third readout.
		touch(readout(2), 300, 60);
		assertEquals(2, count());
		assertEquals("Yxy", text(readout(1), R.id.spaceText));

		// A press past the long-press timeout makes the value selectable, with the selection
		// running to its end.
		touch(readout(0), 0, ViewConfiguration.getLongPressTimeout() + 100);
		TextView value = readout(0).findViewById(R.id.valueText);
		assertTrue(value.isTextSelectable());
		assertEquals(value.length(), Selection.getSelectionEnd((Spannable)value.getText()));

		// Select all then copy puts source, space, value and units on the clipboard, two spaces
		// apart.
		ActionMode mode = readout(0).startActionMode(readout(0));
		readout(0).onActionItemClicked(mode, new RoboMenuItem(android.R.id.selectAll));
		readout(0).onActionItemClicked(mode, new RoboMenuItem(android.R.id.copy));
		ClipboardManager cm = (ClipboardManager)app.getSystemService(Context.CLIPBOARD_SERVICE);
		String clip = cm.getPrimaryClip().getItemAt(0).getText().toString();
		assertTrue(clip, clip.startsWith("Measurement  XYZ:  10.00  20.00  30.00  cd/m\u00b2  "));
	}

	@Test
	public void configurationSurvivesRestartAndRotation() {
		startApp();
		touch(readout(0), 0, 10);
		View d = dialogView("Readout_dialog");
		((Spinner)d.findViewById(R.id.cspacesel_sp)).setSelection(RDG.Space.Lab.ordinal());
		idle();
		click(d, R.id.add_bu);
		click(d, R.id.done_bu);
		// Two Lab readouts and four in all must survive recreate and then a full restart.
		ctl.recreate();
		act = ctl.get();
		idle();
		assertEquals(4, count());
		assertEquals("L*a*b*", text(readout(0), R.id.spaceText));
		assertEquals("L*a*b*", text(readout(1), R.id.spaceText));

		ctl.pause().stop().destroy();
		startApp();
		assertEquals(4, count());
		assertEquals("L*a*b*", text(readout(1), R.id.spaceText));
		// After restart the order holds: the added Lab copy second and the old second readout,
		// Yxy, third.
		assertEquals("Yxy", text(readout(2), R.id.spaceText));
	}

	@Test
	public void conversions() {
		double[] Yxy = new double[3];
		// 20 + 30 + 50 = 100, so x = 0.2 and y = 0.3; all zero gives zeros rather than a division
		// by zero.
		CL.XYZ2Yxy(Yxy, new double[] { 20, 30, 50 });
		assertArrayEquals(new double[] { 30, 0.2, 0.3 }, Yxy, 1e-12);
		CL.XYZ2Yxy(Yxy, new double[] { 0, 0, 0 });
		assertArrayEquals(new double[] { 0, 0, 0 }, Yxy, 0.0);

		double[] Lab = new double[3];
		CL.XYZ2Lab(CL.D50_100, Lab, CL.D50_100);
		assertArrayEquals(new double[] { 100, 0, 0 }, Lab, 1e-9);
		// Half the D50 white: L* = 116 * 0.5^(1/3) - 16, about 76.069.
		CL.XYZ2Lab(CL.D50_100, Lab, new double[] { 0.5 * 96.42, 0.5 * 100, 0.5 * 82.49 });
		assertEquals(76.069, Lab[0], 1e-3);
		CL.XYZ2Lab(CL.D50_100, Lab, new double[] { 0.1, 0.1, 0.1 });		// The linear part near black
		// Y/Yn = 0.001 lies below the cube-root threshold, so L* = 903.3 * 0.001.
		assertEquals(0.9033, Lab[0], 1e-3);
		// Any white maps onto itself as 100 0 0.
		CL.XYZ2Lab(new double[] { 50, 50, 50 }, Lab, new double[] { 50, 50, 50 });
		assertArrayEquals(new double[] { 100, 0, 0 }, Lab, 1e-9);
	}

	@Test
	public void closestReferenceBands() {
		CIL.Ipatch p = new CIL.Ipatch();
		assertEquals(CMA.ValSrc.WPREF, CMA.ValSrc.closest(p, null));		// No value
		p.XYZ_v = true;
		p.mtype = CIL.MeasType.Reflective;
		p.XYZ = new double[] { 96.42, 100, 82.49 };
		assertEquals(CMA.ValSrc.WPREF, CMA.ValSrc.closest(p, null));
		// A tenth of the D50 white is neutral but dark, so KPREF.
		p.XYZ = new double[] { 9.642, 10, 8.249 };
		assertEquals(CMA.ValSrc.KPREF, CMA.ValSrc.closest(p, null));
		p.mtype = CIL.MeasType.Emission;		// Emissive is scaled to Y = 100, but black by its own Y
		assertEquals(CMA.ValSrc.WPREF, CMA.ValSrc.closest(p, null));
		p.mtype = CIL.MeasType.Reflective;
		// These are the sRGB red, green and blue primaries for a white of Y = 100.
		p.XYZ = new double[] { 41.24, 21.26, 1.93 };
		assertEquals(CMA.ValSrc.RPREF, CMA.ValSrc.closest(p, null));
		p.XYZ = new double[] { 35.76, 71.52, 11.92 };
		assertEquals(CMA.ValSrc.GPREF, CMA.ValSrc.closest(p, null));
		p.XYZ = new double[] { 18.05, 7.22, 95.05 };
		assertEquals(CMA.ValSrc.BPREF, CMA.ValSrc.closest(p, null));
		CIL.Ipatch w = new CIL.Ipatch();
		w.XYZ_v = true;
		w.XYZ = p.XYZ;
		assertEquals(CMA.ValSrc.KPREF, CMA.ValSrc.closest(p, w));		// Neutral against itself, but dark
		p.XYZ = w.XYZ = new double[] { 35.76, 71.52, 11.92 };
		// A bright color taken against itself as white is WPREF.
		assertEquals(CMA.ValSrc.WPREF, CMA.ValSrc.closest(p, w));
	}
}
