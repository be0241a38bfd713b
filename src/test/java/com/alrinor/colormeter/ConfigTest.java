/*
 * Exercises named configurations through the popup that opens from the options menu. The popup
 * holds one checkbox per configuration, with the reference at index 0, followed by the Manage
 * button. Clicking an entry loads it, a long press saves the current settings into it, and Manage
 * opens a dialog that adds, renames and deletes entries. The last tests cover the options and
 * debug dialogs and the static helpers that copy or clear preference keys by prefix.
 */
package com.alrinor.colormeter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

/* Named configurations, and the options and debug dialogs */
public class ConfigTest extends AppTestBase {

	private LinearLayout popup() {
		// Each call opens a new popup, and latestPopup follows the newest one, so a layout
		// returned earlier goes stale.
		shadowOf(act).clickMenuItem(R.id.request_app_config);
		idle();
		return latestPopup().findViewById(R.id.LinearLayout1);
	}

	/* The configuration entries of the popup */
	private CheckBox entry(LinearLayout p, int i) {
		// Index i is the configuration's position; Manage follows the last entry, so i must stay
		// below the count.
		return (CheckBox)p.getChildAt(i);
	}

	private String space(int ro) {
		return ((TextView)view(ro).findViewById(R.id.spaceText)).getText().toString();
	}

	/* New configuration, through Manage */
	private void newConfig(String name) {
		// New stores the current settings under the typed label and makes that entry the checked
		// one; Done closes the dialog.
		popup().findViewById(R.id.conf_manage_bu).performClick();
		idle();
		View d = dialogView("AppConfig_dialog");
		((EditText)d.findViewById(R.id.label_ed)).setText(name);
		click(d, R.id.new_bu);
		click(d, R.id.done_bu);
	}

	@Test
	public void popupListsAndMarksTheCurrentOne() {
		startApp();
		LinearLayout p = popup();
		// An entry's text colour shows whether the current settings differ from what the entry
		// holds.
		int unchanged = app.getResources().getColor(R.color.configMenuNotChanged);
		assertEquals("Reference", entry(p, 0).getText().toString());
		assertTrue(entry(p, 0).isChecked());
		assertEquals(unchanged, entry(p, 0).getCurrentTextColor());
		latestPopupWindow().dismiss();

		newConfig("Mine");
		p = popup();
		assertEquals("Mine", entry(p, 1).getText().toString());
		assertTrue(entry(p, 1).isChecked());
		assertFalse(entry(p, 0).isChecked());
		assertEquals(unchanged, entry(p, 1).getCurrentTextColor());
		latestPopupWindow().dismiss();

		chooseSpace(view(R.id.mresult0_ro), RDG.Space.Lab);		// A change of the settings
		assertNotEquals(unchanged, entry(popup(), 1).getCurrentTextColor());
	}

	@Test
	public void choosingLoadsAndLongPressSaves() {
		startApp();
		newConfig("Saved");
		chooseSpace(view(R.id.mresult0_ro), RDG.Space.Swatch);
		app.mConfig.setRepeatMode(AppConfig.RepeatMode.CONTINUOUS);

		LinearLayout p = popup();
		// The reference gives the defaults: XYZ space, single repeat, and last sync id 0.
		entry(p, 0).performClick();		// The reference: the defaults
		idle();
		assertEquals("XYZ", space(R.id.mresult0_ro));
		assertEquals(AppConfig.RepeatMode.SINGLE, app.mConfig.getRepeatMode());
		assertEquals(0, app.mConfig.getLastSyncId());

		chooseSpace(view(R.id.mresult0_ro), RDG.Space.Yxy);
		p = popup();
		entry(p, 1).performClick();
		idle();
		// Saved was created while the space was XYZ; the Swatch and Yxy choices came later and
		// were never stored, and its id is 1.
		assertEquals("XYZ", space(R.id.mresult0_ro));		// As saved
		assertEquals(1, app.mConfig.getLastSyncId());

		chooseSpace(view(R.id.mresult0_ro), RDG.Space.Lab);
		p = popup();
		// The long press writes Lab into Saved; loading the reference and then Saved again proves
		// the write.
		entry(p, 1).performLongClick();
		assertEquals("Saved Configuration", latestToast());
		popup();
		entry(popup(), 0).performClick();
		idle();
		entry(popup(), 1).performClick();
		idle();
		assertEquals("L*a*b*", space(R.id.mresult0_ro));
	}

	@Test
	public void choosingShowsTheLoadedRepeatMode() {
		startApp();
		app.mConfig.setRepeatMode(AppConfig.RepeatMode.CONTINUOUS);
		newConfig("Continuous");
		entry(popup(), 0).performClick();
		idle();
		entry(popup(), 1).performClick();
		idle();
		// Start is the button text in continuous mode, so the loaded repeat mode reached the
		// button as well as the configuration.
		assertEquals("Start", text(R.id.measure_bu));
	}

	@Test
	public void manageRenamesAndDeletes() {
		startApp();
		newConfig("One");
		newConfig("Two");
		popup().findViewById(R.id.conf_manage_bu).performClick();
		idle();
		View d = dialogView("AppConfig_dialog");
		Spinner list = d.findViewById(R.id.configl_sp);
		// Three entries: the reference, One and Two.
		assertEquals(3, list.getCount());
		list.setSelection(1);
		((EditText)d.findViewById(R.id.label_ed)).setText("First");
		// label_bu renames the selected entry in place, so position 1 now reads First.
		click(d, R.id.label_bu);
		assertEquals("First", list.getItemAtPosition(1).toString());
		list.setSelection(2);
		click(d, R.id.del_bu);
		assertEquals(2, list.getCount());
		list.setSelection(0);
		click(d, R.id.del_bu);		// Never the reference
		assertEquals(2, list.getCount());
		click(d, R.id.done_bu);
		LinearLayout p = popup();
		assertEquals("First", entry(p, 1).getText().toString());
		// After the deletion there are two entries, so Manage sits at index 2.
		assertEquals(R.id.conf_manage_bu, p.getChildAt(2).getId());
	}

	@Test
	public void optionsAndDebugDialogs() {
		startApp();
		popup().findViewById(R.id.conf_options_bu).performClick();
		idle();
		click(dialogView("AppOptions_dialog"), R.id.splitscreen_ch);
		// The option is stored as soon as the box is clicked, under AppSplitScreen in the
		// aoPrefRoot preferences.
		assertTrue(app.getSharedPreferences(app.mConfig.aoPrefRoot, 0).getBoolean("AppSplitScreen", false));

		// A long press on Options opens the debug dialog instead of the options dialog.
		popup().findViewById(R.id.conf_options_bu).performLongClick();
		idle();
		String text = ((TextView)dialogView("AppDebug_dialog").findViewById(R.id.textView1)).getText().toString();
		assertTrue(text, text.contains("Version: 1.0"));
		assertTrue(text, text.contains("Instrument: USB Spectrometer"));
		assertTrue(text, text.contains("State: Ready"));
		assertTrue(text, text.contains("Modes: [Emission, Ambient, Reflective, Transmissive]"));

		ctl.recreate();
		act = ctl.get();
		idle();
		// The debug dialog fragment comes back after recreation and rebuilds its text.
		assertNotNull(dialogView("AppDebug_dialog"));
		text = ((TextView)dialogView("AppDebug_dialog").findViewById(R.id.textView1)).getText().toString();
		assertTrue(text, text.contains("Instrument: USB Spectrometer"));
		click(dialogView("AppDebug_dialog"), R.id.done_bu);
		assertNull(dialogView("AppDebug_dialog"));
	}

	@Test
	public void copyAndClearBetweenPrefixes() {
		SharedPreferences p = app.getSharedPreferences("t", 0);
		p.edit().putFloat("aK", 1.5f).putInt("bK", 3).putBoolean("dK", true).commit();
		// The destination prefix comes first: aK is copied to bK.
		AppConfig.copyFloat(p, "b", "a", "K");
		assertEquals(1.5f, p.getFloat("bK", 0), 0);
		AppConfig.copyInt(p, "d", "c", "K");		// Absent source: the destination goes
		AppConfig.copyBoolean(p, "d", "c", "K");
		assertFalse(p.contains("dK"));

		p.edit().putInt("Readout_1_space", 3).putInt("Readout_12_space", 1).putInt("MeasList_count", 2).commit();
		// Readout keys with the empty prefix are copied to C_, limited by MeasList_count, which
		// here is 2.
		SortMeasList.copyConfig(p, "C_", "");
		assertEquals(3, p.getInt("C_Readout_1_space", 0));
		assertFalse(p.contains("C_Readout_12_space"));		// Beyond the count
		// Only unprefixed keys within the count are removed, so Readout_12_space and the C_ copies
		// stay.
		SortMeasList.clearConfig(p);
		assertFalse(p.contains("Readout_1_space"));
		assertTrue(p.contains("Readout_12_space"));
		assertTrue(p.contains("C_Readout_1_space"));
		// findKeys matches a regular expression against key names.
		assertEquals(2, AppConfig.findKeys(p, "C_.*").size());
	}
}
