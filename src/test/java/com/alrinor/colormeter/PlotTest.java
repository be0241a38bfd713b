/*
 * Robolectric tests of the spectrum and chromaticity plots and the panes around them, with native
 * graphics so that drawing reaches real pixels. Plots are rendered into bitmaps and checked by
 * counting pixels of the exact color a source is drawn in. The private GraphMan behind each plot
 * is read by reflection to compare view offsets and scales before and after drags, updates, zooms
 * and recreation. The last test drives a GraphMan on a bare View to pin down how data maps to the
 * screen under zoom and scroll.
 */
package com.alrinor.colormeter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

/* The spectrum and chromaticity plots, and the split screen */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlotTest extends AppTestBase {

	/**
	 * Renders v at its laid-out size into a new ARGB bitmap; v must be laid out already, since
	 * createBitmap throws on a zero width or height.
	 */
	private static Bitmap draw(View v) {
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		return bm;
	}

	/**
	 * Counts only exact ARGB matches, so antialiased pixels blended toward other colors are not
	 * counted.
	 */
	private static int count(Bitmap bm, int color) {
		int n = 0;
		for (int y = 0; y < bm.getHeight(); y++)
			for (int x = 0; x < bm.getWidth(); x++)
				if (bm.getPixel(x, y) == color)
					n++;
		return n;
	}

	/**
	 * Reads the plot's private gman field; getDeclaredField does not search superclasses, so the
	 * plot's own class must declare it.
	 */
	private static GraphMan gman(View plot) throws Exception {
		Field f = plot.getClass().getDeclaredField("gman");
		f.setAccessible(true);
		return (GraphMan)f.get(plot);
	}

	/**
	 * Packs the ABSSIZE view as x offset, y offset, x scale, y scale.
	 */
	private static float[] viewOf(View plot) throws Exception {
		float[] off = new float[2], scale = new float[2];
		gman(plot).get_view(GraphMan.view_t.ABSSIZE, off, scale);
		return new float[] { off[0], off[1], scale[0], scale[1] };
	}

	/**
	 * The clock is advanced a second so the gesture starts well after any earlier event; it then
	 * moves dx in five steps 100 ms apart from (300, 300) and lifts.
	 */
	private static void drag(View v, float dx) {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, 300 + dx * i / 5, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 300 + dx, 300, 0));
	}

	@Test
	public void spectrumShowsEnabledSourcesAndFollows() throws Exception {
		// Each line is X Y Z followed by a start and end wavelength in nm and the spectral values,
		// the format the misread message names.
		writeSamples("10 20 30 380 400 1 2 3", "40 50 60 380 400 3 2 1");
		startApp();
		measure();
		view(R.id.graph_bu).performClick();
		idle();
		// In portrait the graph takes the screen and the right pane is hidden.
		assertEquals(View.GONE, view(R.id.right_vi).getVisibility());
		SpecPlot plot = view(R.id.specplot_vw);
		assertTrue(count(draw(plot), 0xFFFFFFFF) > 0);		// The measurement
		assertEquals(0, count(draw(plot), 0xFF80FF00));

		// Copying the measurement into MREF makes the reference appear, in 0xFF80FF00, beside the
		// next measurement.
		app.copyMeas(CMA.ValSrc.MREF, CMA.ValSrc.MEAS);
		measure();
		assertTrue(count(draw(plot), 0xFF80FF00) > 0);		// The reference, beside the new measurement

		// Hiding the reference is also stored in shared preferences under a key built from the
		// source's id.
		shadowOf(act).clickMenuItem(R.id.spec_ref);
		assertEquals(0, count(draw(plot), 0xFF80FF00));
		assertFalse(app.getSharedPreferences(app.mConfig.aoPrefRoot, 0)
		               .getBoolean("SpecPlot_" + CMA.ValSrc.MREF.getId() + "_enable", true));
		new SpecPlot(act).init(null, null);		// No measurements at all
	}

	@Test
	public void chromaticityShowsPointsOnTheLocus() throws Exception {
		startApp();
		measure();
		view(R.id.chrom_bu).performClick();
		idle();
		View plot = view(R.id.chromplot_vw);
		Bitmap bm = draw(plot);
		assertTrue(count(bm, 0xFFE0E0E0) > 100);		// The spectral locus
		GraphMan g = gman(plot);
		// The chromaticity of 10 20 30 is x = 10/60 = 1/6, y = 20/60 = 2/6; the measurement's
		// white point is drawn there.
		assertEquals(0xFFFFFFFF, bm.getPixel((int)g.toScreenX(1 / 6.0f), (int)g.toScreenY(2 / 6.0f)));

		measure();		// 40 50 60
		bm = draw(plot);
		// 40 50 60 sums to 150, so the point moves to 40/150, 50/150 and the old spot is no longer
		// white.
		assertEquals(0xFFFFFFFF, bm.getPixel((int)g.toScreenX(40 / 150.0f), (int)g.toScreenY(50 / 150.0f)));
		assertNotEquals(0xFFFFFFFF, bm.getPixel((int)g.toScreenX(1 / 6.0f), (int)g.toScreenY(2 / 6.0f)));
	}

	@Test
	public void viewSurvivesUpdatesAndRotation() throws Exception {
		startApp();
		measure();
		view(R.id.graph_bu).performClick();
		idle();
		View plot = view(R.id.specplot_vw);
		// A drag to the left raises the x offset but leaves the scale alone.
		float[] whole = viewOf(plot);
		drag(plot, -200);
		float[] scrolled = viewOf(plot);
		assertTrue(scrolled[0] > whole[0]);
		assertEquals(whole[2], scrolled[2], 1e-3f);

		app.copyMeas(CMA.ValSrc.MREF, CMA.ValSrc.MEAS);		// An update keeps the scroll
		assertArrayEquals(scrolled, viewOf(plot), 1e-3f);

		// Zooming by 2 halves the x scale; that view must survive recreate.
		gman(plot).zoom(2.0f, 300, 300);
		float[] zoomed = viewOf(plot);
		assertEquals(whole[2] / 2, zoomed[2], 1e-3f);
		ctl.recreate();
		act = ctl.get();
		idle();
		plot = view(R.id.specplot_vw);
		assertArrayEquals(zoomed, viewOf(plot), 1e-3f);

		for (int i = 0; i < 2; i++) {		// A double tap: the whole range again
			long t = SystemClock.uptimeMillis();
			plot.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
			plot.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, 300, 0));
			// Taps 60 ms apart stay inside the double-tap window.
			ShadowSystemClock.advanceBy(Duration.ofMillis(60));
		}
		assertArrayEquals(whole, viewOf(plot), 1e-3f);
	}

	@Test
	public void backReturnsAndRestartRestoresThePlot() {
		startApp();
		measure();
		view(R.id.graph_bu).performClick();
		idle();
		// Destroying and starting again brings back the plot that was showing.
		ctl.pause().stop().destroy();
		startApp();
		assertNotNull(view(R.id.specplot_vw));
		assertEquals(View.GONE, view(R.id.right_vi).getVisibility());

		// Back returns to the Measure pane and removes the spec fragment.
		act.onBackPressed();
		idle();
		assertEquals(View.VISIBLE, view(R.id.right_vi).getVisibility());
		assertEquals(View.GONE, view(R.id.left_vi).getVisibility());
		assertNull(act.getFragmentManager().findFragmentByTag("spec"));
	}

	@Test
	public void landscapeSplitScreen() {
		// Split screen is tested in landscape and is switched on through the options dialog.
		RuntimeEnvironment.setQualifiers("+land");
		startApp();
		app.mConfig.startOptionsDialog(act, measureFrag());
		idle();
		click(dialogView("AppOptions_dialog"), R.id.splitscreen_ch);
		assertTrue(app.mConfig.aoSplitScreen);
		measure();
		view(R.id.chrom_bu).performClick();
		idle();
		FrameLayout left = view(R.id.left_vi), right = view(R.id.right_vi);
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());
		assertFalse(measureFrag().isHidden());

		view(R.id.chrom_bu).performClick();		// Again: the plot full screen
		idle();
		assertEquals(View.GONE, right.getVisibility());
		act.onBackPressed();
		idle();
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());
		assertFalse(measureFrag().isHidden());
	}

	@Test
	public void graphMapsDataUnderZoomAndScroll() {
		startApp();
		View v = new View(act);
		v.layout(0, 0, 1000, 600);
		final int[] told = new int[3];
		GraphMan g = new GraphMan(null, v, act, new GraphMan.ViewReset() {
			public void viewReset() { told[0]++; }
			public void viewZoom() { told[1]++; }
			public void viewScroll() { told[2]++; }
		});
		// The data range is x 0 to 100 and y 0 to 10; screen y grows downward, hence y1 < y0.
		g.setup_graph_params(0, 100, 0, 10, 0.5f, false, false);
		float x0 = g.toScreenX(0), x1 = g.toScreenX(100), y0 = g.toScreenY(0), y1 = g.toScreenY(10);
		assertTrue(x0 < x1 && y1 < y0);
		assertEquals((x0 + x1) / 2, g.toScreenX(50), 1e-3f);

		g.zoom(2.0f, (x0 + x1) / 2, (y0 + y1) / 2);		// About the middle
		// Zoom 2 about the middle leaves x 25 to 75 and y 2.5 to 7.5 across the same screen span.
		assertEquals(x0, g.toScreenX(25), 1e-3f);
		assertEquals(x1, g.toScreenX(75), 1e-3f);
		assertEquals(y0, g.toScreenY(2.5f), 1e-3f);

		g.scroll((x1 - x0) / 2, 0);		// Half a view to the right
		assertEquals(x0, g.toScreenX(50), 1e-3f);
		float[] off = new float[2], scale = new float[2];
		// RELSIZE is in percent of the full range: x starts at 50 and spans 50, y starts at 25 and
		// spans 50, that is 2.5 to 7.5 of 10.
		g.get_view(GraphMan.view_t.RELSIZE, off, scale);
		assertArrayEquals(new float[] { 50, 25 }, off, 1e-3f);
		assertArrayEquals(new float[] { 50, 50 }, scale, 1e-3f);
		// One zoom and one scroll were reported, and no reset.
		assertArrayEquals(new int[] { 0, 1, 1 }, told);

		g.set_view(GraphMan.view_t.RESET, null, null);
		assertEquals(x0, g.toScreenX(0), 1e-3f);
		// An x offset of 10 spanning 20 shows data 10 to 30 across the plot.
		g.set_view(GraphMan.view_t.RELSIZE, new float[] { 10, 0 }, new float[] { 20, 100 });
		assertEquals(x0, g.toScreenX(10), 1e-3f);
		assertEquals(x1, g.toScreenX(30), 1e-3f);
	}
}
