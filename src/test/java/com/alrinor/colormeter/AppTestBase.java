/*
 * Base class for the Robolectric tests of the app. Each test gets a new temporary samples file,
 * whose path goes into the colormeter.samples system property before any activity starts. The real
 * activity is then driven with clicks and synthetic touches. startApp must run first, because it
 * sets ctl and act, which every view helper reads. Work the instrument does off the main thread is
 * awaited by a polling loop that idles the main looper, and dialogs are found through their
 * fragment tags.
 */
package com.alrinor.colormeter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Spinner;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/* Starts the app as a user does, with the simulated instrument reading a samples file of the test's own. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public abstract class AppTestBase {
	protected ActivityController<ColorMeterActivity> ctl;
	/**
	 * Must be taken again from ctl after ctl.recreate(), as the tests do, or the helpers will look
	 * at the destroyed activity.
	 */
	protected ColorMeterActivity act;
	/**
	 * The application cast to CMA; the tests reach the instrument, the configuration and the
	 * values through it.
	 */
	protected CMA app;
	protected File samples;

	@Before
	public void setUpSamples() throws Exception {
		// A new file for each test, so samples rewritten by one test never reach another.
		samples = File.createTempFile("samples", ".txt");
		samples.deleteOnExit();
		// Written before the property is set, so the file is already complete whenever the app
		// reads that path.
		writeSamples("refresh 59.94", "10 20 30 380 400 1 2 3", "40 50 60", "bad line");
		System.setProperty("colormeter.samples", samples.getPath());
		// The application exists before any activity, so tests that never call startApp can still
		// use app.
		app = (CMA)org.robolectric.RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDownSamples() {
		// Cleared so that this test's path does not carry over to a later test in the same JVM.
		System.clearProperty("colormeter.samples");
	}

	protected void writeSamples(String... lines) throws Exception {
		Files.write(samples.toPath(), String.join("\n", lines).getBytes());
	}

	/* Start the app; Continue in the first-run dialog */
	protected void startApp() {
		// setup() runs create, start, resume and the visible pass, so the activity's views exist
		// when it returns.
		ctl = Robolectric.buildActivity(ColorMeterActivity.class).setup();
		act = ctl.get();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// A dialog is answered only if it is showing and has a continue_bu view; otherwise the
		// screen is left as it is.
		if (d != null && d.isShowing() && d.findViewById(R.id.continue_bu) != null) {
			d.findViewById(R.id.continue_bu).performClick();
			idle();
		}
	}

	protected void idle() {
		// Runs all tasks queued on the paused main looper that are due at the current simulated
		// time, including tasks posted from other threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/* Run the main thread until cond holds, while the instrument works */
	protected void waitFor(BooleanSupplier cond) {
		// At most 250 rounds of 20 ms, about 5000 ms of real time, during which other threads can
		// progress while their posted results run here.
		for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		// A last idle delivers anything posted during the final sleep; the assertion then fails
		// the test instead of letting it go on in a wrong state.
		idle();
		assertTrue("timed out", cond.getAsBoolean());
	}

	protected <T extends View> T view(int id) {
		return act.findViewById(id);
	}

	protected String text(int id) {
		return ((TextView)view(id)).getText().toString();
	}

	/* Press Measure and wait for the reading */
	protected void measure() {
		view(R.id.measure_bu).performClick();
		// The instrument's mBusy flag going false is taken as the end of the reading.
		waitFor(() -> !app.mInst.mBusy);
	}

	protected String roValue(int id) {
		// A readout is a compound view, and its value is in the valueText child.
		return ((TextView)view(id).findViewById(R.id.valueText)).getText().toString();
	}

	protected String latestToast() {
		android.widget.Toast t = ShadowToast.getLatestToast();
		// The latest toast must have been made by Toasti, since the text is read from toasti_tx;
		// with no toast yet the result is "".
		return t == null ? "" : ((TextView)t.getView().findViewById(R.id.toasti_tx)).getText().toString();
	}

	protected Menu menu() {
		return shadowOf(act).getOptionsMenu();
	}

	protected android.widget.PopupWindow latestPopupWindow() {
		// Null before any popup has been shown, and latestPopup would then fail.
		return shadowOf(app).getLatestPopupWindow();
	}

	protected View latestPopup() {
		return latestPopupWindow().getContentView();
	}

	/* A touch on a readout: moving dx by its end, held for ms */
	protected void touch(View ro, float dx, long ms) {
		// The events go to the list rather than to the readout, and ro's top and bottom are used
		// as list coordinates, so ro must be a direct child of the list.
		SortMeasList list = view(R.id.SortMeasList1);
		float y = (ro.getTop() + ro.getBottom()) / 2.0f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		// For touch(ro, 0, 10): down at t, the looper moves 10 ms on, and the up comes at t + 20
		// with no move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		// A move at the halfway point, at t + ms/2 + 5, is sent only when dx is not zero, so a
		// plain press has no movement at all.
		if (dx != 0)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + ms / 2 + 5, MotionEvent.ACTION_MOVE, 50 + dx / 2, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + ms + 10, MotionEvent.ACTION_UP, 50 + dx, y, 0));
		// The wait of the double-tap timeout plus 50 ms keeps a tap from being left waiting for a
		// second one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
	}

	protected void doubleTap(View ro) {
		SortMeasList list = view(R.id.SortMeasList1);
		float y = (ro.getTop() + ro.getBottom()) / 2.0f;
		// Two 20 ms taps, with the second down 40 ms after the first up, then 400 ms more so that
		// anything the gesture posted gets to run.
		for (int i = 0; i < 2; i++) {
			long t = SystemClock.uptimeMillis();
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/* Choose a readout's space in its configuration dialog, as a user does */
	protected void chooseSpace(View ro, RDG.Space space) {
		// A short press with no movement opens the readout's configuration dialog, tagged
		// Readout_dialog.
		touch(ro, 0, 10);
		View d = dialogView("Readout_dialog");
		((Spinner)d.findViewById(R.id.cspacesel_sp)).setSelection(space.ordinal());
		idle();
		click(d, R.id.done_bu);
	}

	protected MeasureFrag measureFrag() {
		return (MeasureFrag)act.getFragmentManager().findFragmentByTag("measure");
	}

	protected View dialogView(String tag) {
		DialogFragment df = (DialogFragment)act.getFragmentManager().findFragmentByTag(tag);
		// Returns null when the fragment is gone or its dialog is not created, so tests can assert
		// that a dialog has closed.
		return df == null || df.getDialog() == null ? null : df.getDialog().getWindow().getDecorView();
	}

	protected void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}
}
