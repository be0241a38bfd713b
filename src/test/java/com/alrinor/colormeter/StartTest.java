/*
 * Checks the app's start-up and the small pieces it relies on: the welcome dialog on a fresh
 * install and the ready status after it, help, the kept measurement-action choice, SplitFrag's dp
 * arithmetic, and PrefSync registration. The activity, controller and view helpers come from
 * AppTestBase.
 */
package com.alrinor.colormeter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/* The start, and the parts it rests on */
public class StartTest extends AppTestBase {

	@Test
	public void firstStartWelcomesThenMeasureScreen() {
		// A fresh install shows the Welcome dialog first, and no instrument status appears until
		// it is dismissed.
		ctl = Robolectric.buildActivity(ColorMeterActivity.class).setup();
		act = ctl.get();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Welcome", org.robolectric.Shadows.shadowOf(d).getTitle().toString());
		assertNotNull(measureFrag());
		assertEquals("", text(R.id.status_tx));		// Nothing runs behind the dialog
		d.findViewById(R.id.continue_bu).performClick();
		idle();
		assertEquals("USB Spectrometer - Ready", text(R.id.status_tx));
		assertFalse(app.mConfig.aoFreshInstall);

		// A full teardown and a new build check that the cleared fresh-install flag keeps the
		// welcome away on the next start.
		ctl.pause().stop().destroy();
		ctl = Robolectric.buildActivity(ColorMeterActivity.class).setup();
		act = ctl.get();
		idle();
		assertNull(act.getFragmentManager().findFragmentByTag("AcpDialog"));
		assertEquals("USB Spectrometer - Ready", text(R.id.status_tx));

		ActivityController<ColorMeterActivity> second = Robolectric.buildActivity(ColorMeterActivity.class);
		// With isTaskRoot() false, the second instance is expected to finish itself during create.
		shadowOf(second.get()).setIsTaskRoot(false);		// Launched again into the app's task
		second.create().destroy();
		assertTrue(second.get().isFinishing());
	}

	@Test
	public void helpOpensQuickStart() {
		startApp();
		assertNotNull(menu().findItem(R.id.meas_request_help));
		org.robolectric.Shadows.shadowOf(act).clickMenuItem(R.id.meas_request_help);
		idle();
		assertEquals("file:///android_asset/help/quickstart.html", org.robolectric.Shadows.shadowOf(
		    (android.webkit.WebView)dialogView("Help_dialog").findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void measurementActionChoiceIsKept() {
		startApp();
		// A long press, not a click, opens the measurement-action dialog.
		view(R.id.measure_bu).performLongClick();
		idle();
		View d = dialogView("MeasAction_dialog");
		for (int id : new int[] { R.id.single_bu, R.id.nonadaptive_ch, R.id.done_bu, R.id.help_bu })
			assertEquals(View.VISIBLE, d.findViewById(id).getVisibility());
		click(d, R.id.continuous_bu);
		click(d, R.id.done_bu);
		// The choice must outlive the activity: a fresh AppConfig reads it back, and the measure
		// button then reads "Start".
		ctl.pause().stop().destroy();
		startApp();
		assertEquals(AppConfig.RepeatMode.CONTINUOUS, new AppConfig(app).getRepeatMode());
		assertEquals("Start", text(R.id.measure_bu));
	}

	@Test
	public void splitFragShareAndConversions() {
		DisplayMetrics dm = CMA.mDispMetrics;
		SplitFrag sf = new SplitFrag(null);
		sf.setFragSplit(0.5f, 1.0f);
		assertEquals(dm.widthPixels / dm.density / 2, sf.mWidth, 1e-3f);
		assertEquals(dm.heightPixels / dm.density, sf.mHeight, 1e-3f);
		assertEquals(2.0f, dm.density, 0.0f);
		// At density 2: 10.3 dp is 20.6 px, rounded to 21; dip2PixU takes 20.2 up to 21; dip2PixD
		// takes 20.8 down to 20.
		assertEquals(21, sf.dip2Pix(10.3f));
		assertEquals(21, sf.dip2PixU(10.1f));
		assertEquals(20, sf.dip2PixD(10.4f));
		assertEquals(12.0f * dm.scaledDensity / dm.density, sf.sip2Dip(12.0f), 1e-6f);

		SplitFrag other = new SplitFrag(null);
		SplitFragment f = new SplitFragment();
		// copyFragSplit takes the source through a supplier and copies its sizes into the
		// fragment's own SplitFrag.
		SplitFrag.copyFragSplit(f, () -> sf);
		assertEquals(sf.mWidth, f.getSplitFrag().mWidth, 0.0f);
		// A fresh SplitFrag keeps its own width, so setFragSplit on one object does not change
		// another.
		assertNotEquals(sf.mWidth, other.mWidth, 0.0f);
	}

	@Test
	public void prefSyncRegistry() {
		// calls[0] counts syncConfig and calls[1] counts activateConfig; an array lets the
		// anonymous class change them.
		final int[] calls = new int[2];
		PrefSync ps = new PrefSync() {
			public void syncConfig() { calls[0]++; }
			public void activateConfig() { calls[1]++; }
		};
		app.mConfig.registerPrefSync(ps);
		assertEquals(1, calls[1]);		// Activated at once
		app.mConfig.syncAppConfig();
		assertEquals(1, calls[0]);
		// Once deregistered, a sync no longer reaches the listener, so its count stays at 1.
		app.mConfig.deregisterPrefSync(ps);
		app.mConfig.syncAppConfig();
		assertEquals(1, calls[0]);
	}
}
