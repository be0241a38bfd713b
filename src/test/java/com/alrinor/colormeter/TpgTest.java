/*
 * Drives the test-patch generator through its dialog: entering R, G and B shows a full-screen
 * patch of that colour, which a release, a tap or Back takes down. The patch hides while the
 * activity is stopped and returns on resume, survives recreation, and setTPG_color recolours it
 * only while it is shown.
 */
package com.alrinor.colormeter;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/* The test patch generator */
public class TpgTest extends AppTestBase {

	private View tpg() {
		return dialogView("TPG_dialog");
	}

	/**
	 * comp0 to comp2 take R, G and B in that order.
	 */
	private void openAndEnter(String r, String g, String b) {
		view(R.id.tpg_bu).performClick();
		idle();
		((EditText)tpg().findViewById(R.id.comp0)).setText(r);
		((EditText)tpg().findViewById(R.id.comp1)).setText(g);
		((EditText)tpg().findViewById(R.id.comp2)).setText(b);
		click(tpg(), R.id.showpatch_bu);
	}

	/* The patch shown over the screen, or null */
	private View patch() {
		// The latest dialog is the patch only if it is showing and is neither the generator dialog
		// (it has showpatch_bu) nor the welcome dialog (it has continue_bu).
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && d.findViewById(R.id.showpatch_bu) == null
		     && d.findViewById(R.id.continue_bu) == null ? d.getWindow().getDecorView().findViewById(android.R.id.content) : null;
	}

	/**
	 * The colour is read from the background of the content frame's first child.
	 */
	private int color() {
		View content = ((android.view.ViewGroup)patch()).getChildAt(0);
		return ((ColorDrawable)content.getBackground()).getColor();
	}

	@Test
	public void showsAndReleasesAPatch() {
		startApp();
		openAndEnter("255", "128", "0");
		assertEquals(Color.rgb(255, 128, 0), color());
		click(tpg(), R.id.release_bu);
		assertNull(patch());

		click(tpg(), R.id.showpatch_bu);
		((android.view.ViewGroup)patch()).getChildAt(0).performClick();		// A tap on the patch
		idle();
		assertNull(patch());

		click(tpg(), R.id.showpatch_bu);
		ShadowDialog.getLatestDialog().onBackPressed();		// Back on the patch
		idle();
		// After Back, setTPG_color returns nonzero, the same as when no patch is up, and a later
		// restart does not bring the patch back.
		assertNotEquals(0, app.setTPG_color(1, 0, 0));
		ctl.pause().stop();
		ctl.start().resume();
		idle();
		assertNull(patch());
	}

	@Test
	public void setColorChangesAShownPatch() {
		startApp();
		assertNotEquals(0, app.setTPG_color(1, 0, 0));
		openAndEnter("0", "0", "0");
		// With a patch shown, setTPG_color returns 0 and recolours it to pure blue.
		assertEquals(0, app.setTPG_color(0, 0, 1));
		assertEquals(Color.BLUE, color());
	}

	@Test
	public void leavingTakesThePatchDownAndItComesBack() {
		startApp();
		openAndEnter("10", "20", "30");
		ctl.pause().stop();
		idle();
		assertNull(patch());
		// A patch taken down by pause and stop comes back on resume, unlike one dismissed by Back.
		ctl.start().resume();
		idle();
		assertEquals(Color.rgb(10, 20, 30), color());

		ctl.recreate();		// A rotation: the dialog and the patch survive
		act = ctl.get();
		idle();
		assertNotNull(tpg());
		assertEquals(Color.rgb(10, 20, 30), color());
		// The recreated dialog is bound to the new activity, not the destroyed one.
		assertSame(act, ((android.content.ContextWrapper)ShadowDialog.getLatestDialog().getContext()).getBaseContext());

		app.doExitCleanup();
		assertNull(patch());
		// restartTPG shows the last colour again after doExitCleanup took the patch down.
		app.restartTPG();
		assertEquals(Color.rgb(10, 20, 30), color());
	}

	@Test
	public void refusesValuesOutOfRange() {
		startApp();
		// 256 is above the range, the empty green field is no number at all, and -1 is below it.
		for (String[] v : new String[][] { { "256", "0", "0" }, { "0", "", "0" }, { "0", "0", "-1" } }) {
			openAndEnter(v[0], v[1], v[2]);
			assertNull(patch());
			assertEquals("R, G and B are each a whole number from 0 to 255",
			             ((TextView)tpg().findViewById(R.id.errorText)).getText().toString());
		}
	}
}
