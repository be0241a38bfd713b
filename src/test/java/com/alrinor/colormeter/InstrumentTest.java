/*
 * Robolectric tests that drive the app's instrument layer, CIL reached as app.mInst, both through
 * the Measure screen and by direct calls. A USB spectrometer is simulated by the file named in the
 * colormeter.samples system property, whose lines the tests expect to come back as successive
 * readings; pointing the property at a missing path makes the device vanish. A SwatchMate Cube is
 * simulated by feeding Robolectric's Bluetooth shadows the scan, connection, discovery and
 * notification callbacks in the order a real link delivers them. The property and Bluetooth state
 * must be set before startApp, and since a measurement completes asynchronously the tests poll
 * mBusy with waitFor.
 */
package com.alrinor.colormeter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;

import java.util.UUID;

/* Finding, opening and measuring with the instrument */
public class InstrumentTest extends AppTestBase {

	@Test
	public void opensFirstInstrumentAndNoticesItGoing() {
		// With the samples file in place the spectrometer is open as soon as the app starts, and
		// the mode and display type spinners are filled from it.
		startApp();
		assertEquals("USB Spectrometer - Ready", text(R.id.status_tx));
		Spinner modes = view(R.id.mmodesel_sp);
		assertEquals(4, modes.getCount());
		assertEquals("Reflective", modes.getItemAtPosition(2).toString());
		Spinner types = view(R.id.disptype_sp);
		assertEquals("CRT", types.getItemAtPosition(1).toString());

		// The detach broadcast makes the app rescan; with the samples path gone nothing is found,
		// so Measure is disabled and the mode list empties, as the asserts below check.
		System.setProperty("colormeter.samples", "/nonexistent");
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		idle();
		assertEquals("No instrument", text(R.id.status_tx));
		assertFalse(view(R.id.measure_bu).isEnabled());
		assertEquals(0, modes.getCount());

		System.setProperty("colormeter.samples", samples.getPath());
		app.mInst.trigger_scanusb(0);		// As BLE does when a Cube is ready or gone
		idle();
		assertEquals("USB Spectrometer - Ready", text(R.id.status_tx));
		assertTrue(view(R.id.measure_bu).isEnabled());
	}

	@Test
	public void cubeIsOfferedMeasuresAndIsDropped() throws Exception {
		// With no USB instrument the status reads No instrument until the Cube has connected.
		System.setProperty("colormeter.samples", "/nonexistent");
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		app.mBle = BLE.newBLE(app);		// The device has Bluetooth LE
		BluetoothAdapter adapter = ((BluetoothManager)app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// The adapter is enabled before startApp so that the BLE layer starts an LE scan, whose
		// single callback is fetched below.
		shadowOf(adapter).setEnabled(true);
		startApp();
		assertEquals("No instrument", text(R.id.status_tx));

		BluetoothDevice dev = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(dev).setName("Cube");
		BluetoothGattService service = new BluetoothGattService(BLE.BLEDevice.UUID_CUBE_SERVICE, 0);
		// tx has PROPERTY_WRITE (0x08) and rx has PROPERTY_NOTIFY (0x10); rx carries the client
		// configuration descriptor whose write completion is reported below.
		BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BLE.BLEDevice.UUID_CUBE_TX, 0x08, 0x10);
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BLE.BLEDevice.UUID_CUBE_RX, 0x10, 0x01);
		rx.addDescriptor(new BluetoothGattDescriptor(BLE.BLEDevice.UUID_CUBE_CCONFIG, 0x10));
		service.addCharacteristic(tx);
		service.addCharacteristic(rx);
		// Advertising data: a record of 0x11 = 17 bytes, namely the type byte 0x07 for a complete
		// list of 128-bit service UUIDs plus the 16 UUID bytes; the zero bytes after it end the
		// data.
		byte[] adv = new byte[31];
		adv[0] = 0x11;
		adv[1] = 0x07;
		UUID u = BLE.BLEDevice.UUID_CUBE_SERVICE;
		for (int i = 0; i < 8; i++) {		// The 128-bit UUID, least significant byte first
			adv[2 + i] = (byte)(u.getLeastSignificantBits() >> (8 * i));
			adv[10 + i] = (byte)(u.getMostSignificantBits() >> (8 * i));
		}
		// Seeing the Cube's service UUID, the app connects, which creates the one GATT object
		// taken next.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(dev, -40, adv);
		BluetoothGatt gatt = shadowOf(dev).getBluetoothGatts().get(0);
		shadowOf(gatt).addDiscoverableService(service);
		BluetoothGattCallback cb = shadowOf(gatt).getGattCallback();
		// The callbacks follow link order: connected, services discovered, then the notification
		// descriptor written; Ready is checked after the third.
		cb.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		cb.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
		cb.onDescriptorWrite(gatt, rx.getDescriptor(BLE.BLEDevice.UUID_CUBE_CCONFIG), BluetoothGatt.GATT_SUCCESS);
		idle();
		assertEquals("SwatchMate Cube - Ready", text(R.id.status_tx));

		view(R.id.measure_bu).performClick();
		// Measure writes the ASCII command meas to tx; tx's value is null until that write, hence
		// the empty-array guard.
		waitFor(() -> "meas".equals(new String(tx.getValue() == null ? new byte[0] : tx.getValue())));
		cb.onCharacteristicWrite(gatt, tx, BluetoothGatt.GATT_SUCCESS);
		Thread.sleep(100);
		// The reading arrives as a notification of space-separated X Y Z text.
		rx.setValue("12.5 34 56".getBytes());
		cb.onCharacteristicChanged(gatt, rx);
		waitFor(() -> !app.mInst.mBusy);
		assertArrayEquals(new double[] { 12.5, 34, 56 }, app.val.meas.XYZ, 1e-9);
		assertEquals(CIL.MeasType.Reflective, app.val.meas.mtype);

		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());		// No scan while it is connected
		cb.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		idle();
		assertEquals("No instrument", text(R.id.status_tx));
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());		// Scanning for it again
	}

	@Test
	public void measureFillsPatchAndEnablesButtons() {
		startApp();
		view(R.id.measure_bu).performClick();		// The state shows at once
		assertEquals("USB Spectrometer - Measuring", text(R.id.status_tx));
		assertFalse(view(R.id.measure_bu).isEnabled());
		waitFor(() -> !app.mInst.mBusy);

		// The first default reading is 10 20 30 with a three-point spectrum, typed Emission;
		// readouts show two decimals separated by two spaces.
		CIL.Ipatch m = app.val.meas;
		assertArrayEquals(new double[] { 10, 20, 30 }, m.XYZ, 1e-9);
		assertEquals(3, m.sp.spec_n);
		assertEquals(CIL.MeasType.Emission, m.mtype);
		assertTrue(m.visible);
		assertTrue(m.ts > 0);
		assertEquals("10.00  20.00  30.00", roValue(R.id.mresult0_ro));
		assertTrue(view(R.id.setref_bu).isEnabled());
		assertTrue(view(R.id.setclnt_bu).isEnabled());
		assertTrue(view(R.id.graph_bu).isEnabled());
		assertTrue(view(R.id.measure_bu).isEnabled());

		// measure() takes the next sample line, 40 50 60, into the same Ipatch object m.
		measure();
		assertArrayEquals(new double[] { 40, 50, 60 }, m.XYZ, 1e-9);
		assertFalse(view(R.id.graph_bu).isEnabled());		// No spectrum in that reading
	}

	@Test
	public void continuousMeasuresUntilStop() throws Exception {
		// waitForReading returns only for a reading newer than the timestamp it is given, so the
		// two calls below prove that continuous mode measured a second time.
		writeSamples("10 20 30", "40 50 60");
		startApp();
		// A long click opens the measurement action dialog; choosing continuous relabels Measure
		// as Start.
		view(R.id.measure_bu).performLongClick();
		idle();
		click(dialogView("MeasAction_dialog"), R.id.continuous_bu);
		assertEquals("Start", text(R.id.measure_bu));

		view(R.id.measure_bu).performClick();
		long first = waitForReading(0);
		waitForReading(first);
		assertEquals("Stop", text(R.id.measure_bu));
		// Stop lets the reading in progress finish; after that, ten more idle passes must bring no
		// newer timestamp.
		view(R.id.measure_bu).performClick();
		waitFor(() -> !app.mInst.mBusy);
		long last = app.val.meas.ts;
		for (int i = 0; i < 10; i++)
			idle();
		assertEquals(last, app.val.meas.ts);
		assertEquals("Start", text(R.id.measure_bu));
	}

	/**
	 * Waits for a valid XYZ stamped later than after and returns its timestamp; 0 accepts any
	 * reading.
	 */
	private long waitForReading(long after) {
		waitFor(() -> app.val.meas.XYZ_v && app.val.meas.ts > after);
		return app.val.meas.ts;
	}

	@Test
	public void modeAndDisplayTypeReachInstrument() {
		// The display type reaches the instrument without idling, while the mode change needs idle
		// before the display type list is rebuilt.
		startApp();
		((MySpinner)view(R.id.disptype_sp)).setSelection(1);
		assertEquals(1, app.mInst.getDispSel());
		((MySpinner)view(R.id.mmodesel_sp)).setSelection(1);
		idle();
		assertEquals(1, app.mInst.getMeasSel());
		assertEquals(0, ((Spinner)view(R.id.disptype_sp)).getCount());		// Ambient has no display types
	}

	@Test
	public void failedReadingToastsAndStopsContinuous() throws Exception {
		// The second line cannot be parsed, so continuous mode fails on its second measurement;
		// the toast quotes the offending text and repeating stops.
		writeSamples("10 20 30", "not a reading");
		startApp();
		app.mConfig.setRepeatMode(AppConfig.RepeatMode.CONTINUOUS);
		view(R.id.measure_bu).performClick();
		waitFor(() -> latestToast().startsWith("Measurement failed with"));
		assertTrue(latestToast().contains("not a reading"));
		waitFor(() -> !app.mInst.mBusy);
		assertFalse(app.mInst.mRetriggering);
		assertEquals("Start", text(R.id.measure_bu));
	}

	@Test
	public void menuFollowsInstrumentCapabilities() {
		// The aim target entries toggle: once it is on, the off entry shows and the on entry
		// hides.
		startApp();
		Menu menu = menu();
		assertTrue(menu.findItem(R.id.aim_target_on).isVisible());
		shadowOf(act).clickMenuItem(R.id.aim_target_on);
		assertTrue(app.mInst.isAimTargetOn());
		assertTrue(menu.findItem(R.id.aim_target_off).isVisible());
		assertFalse(menu.findItem(R.id.aim_target_on).isVisible());
		assertTrue(menu.findItem(R.id.request_measrefrate).isVisible());

		// A refresh rate measurement stores a Frequency result, which the first readout shows in
		// Hz.
		shadowOf(act).clickMenuItem(R.id.request_measrefrate);
		waitFor(() -> app.val.meas.isValid());
		assertEquals(CIL.MeasType.Frequency, app.val.meas.mtype);
		assertEquals("59.94", roValue(R.id.mresult0_ro));
		assertEquals("Hz", ((android.widget.TextView)view(R.id.mresult0_ro).findViewById(R.id.unitsText)).getText().toString());

		measure();
		// Clearing invalidates the measurement, blanks the readout and disables Set Ref.
		shadowOf(act).clickMenuItem(R.id.request_clearmeas);
		idle();
		assertFalse(app.val.meas.isValid());
		assertEquals("", roValue(R.id.mresult0_ro));
		assertFalse(view(R.id.setref_bu).isEnabled());
	}

	@Test
	public void setRefPulldownAndSave() {
		startApp();
		measure();
		// nearest is the label expected after choosing W: the closest reference to the
		// measurement, computed with the white as it is before the pulldown writes it, plus an
		// arrow.
		String nearest = CMA.ValSrc.closest(app.val.meas, app.val.white).toShortString() + " \u27a7";
		// Set Ref copies the measurement into the reference exactly.
		view(R.id.setref_bu).performClick();
		assertArrayEquals(app.val.meas.XYZ, app.val.ref.XYZ, 0.0);

		PulldownButton pd = view(R.id.setclnt_bu);
		pd.performClick();
		assertTrue(pd.isPdShowing());
		android.view.ViewGroup list = (android.view.ViewGroup)latestPopup();
		int bg = ((android.graphics.drawable.ColorDrawable)list.getBackground()).getColor();
		for (int i = 0; i < list.getChildCount(); i++) {		// Every entry reads on the popup
			int c = ((android.widget.TextView)list.getChildAt(i)).getCurrentTextColor();
			// The three channel differences must sum to more than 150 out of at most 765, so each
			// entry contrasts with the popup background.
			assertTrue(Math.abs(Color.red(c) - Color.red(bg)) + Math.abs(Color.green(c) - Color.green(bg))
			           + Math.abs(Color.blue(c) - Color.blue(bg)) > 150);
		}
		// The tag for a source is pend - 1 minus its o() value, so this clicks the WPREF entry.
		list.findViewWithTag(CMA.ValSrc.pend - 1 - CMA.ValSrc.WPREF.o()).performClick();
		idle();
		assertFalse(pd.isPdShowing());
		assertTrue(app.val.white.XYZ_v);
		assertEquals(nearest, pd.getText().toString());

		shadowOf(act).clickMenuItem(R.id.request_clearmeas);		// The pulldown is disabled, and looks it
		idle();
		assertFalse(pd.isEnabled());
		// While disabled the pulldown is not drawn in the white reference's color.
		assertNotEquals(CMA.ValSrc.WPREF.getColor(), pd.getCurrentTextColor());

		measure();
		MyImageButton save = view(R.id.save_bu);
		// Save hides the measurement and switches the button to the ic_savebutton_no drawable.
		save.performClick();
		assertFalse(app.val.meas.visible);
		assertEquals(R.drawable.ic_savebutton_no, shadowOf(save.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void nonAdaptiveReachesInstrument() {
		startApp();
		view(R.id.measure_bu).performLongClick();
		idle();
		// Ticking non-adaptive sets aoNonAdaptive in the config and announces it with a toast.
		click(dialogView("MeasAction_dialog"), R.id.nonadaptive_ch);
		assertTrue(app.mConfig.aoNonAdaptive);
		assertEquals("Non-adaptive measurement is on", latestToast());
	}

	@Test
	public void instrumentStatesRetriggeringAndResults() throws Exception {
		// The instrument is driven without startApp; three sample lines are queued, the last of
		// which cannot be parsed.
		writeSamples("refresh 50", "1 2 3", "x y z");
		CIL inst = app.mInst;
		assertEquals(CIL.IState.NOINST, inst.mIState);
		inst.start_measure(app.val.meas);		// Nothing open: nothing happens
		assertFalse(inst.mBusy);
		// scanUSB opens the samples instrument before returning, moving the state to READY.
		inst.scanUSB();
		assertEquals(CIL.IState.READY, inst.mIState);

		app.mConfig.setRepeatMode(AppConfig.RepeatMode.CONTINUOUS);
		// In CONTINUOUS mode start_measure sets MEASURING and mRetriggering before it returns.
		inst.start_measure(app.val.meas);
		assertEquals(CIL.IState.MEASURING, inst.mIState);
		assertTrue(inst.mRetriggering);
		inst.stop_measure();
		waitFor(() -> !inst.mBusy);
		assertTrue(app.val.meas.XYZ_v);		// The reading in progress landed
		assertEquals(CIL.IState.READY, inst.mIState);
		// async_result reports inst_ok for the reading that landed.
		assertEquals(CIL.inst_ok, inst.async_result());

		app.mConfig.setRepeatMode(AppConfig.RepeatMode.SINGLE);
		inst.start_measure(app.val.meas);
		waitFor(() -> !inst.mBusy);
		// The x y z line yields inst_misread.
		assertEquals(CIL.inst_misread, inst.async_result());
		assertEquals(CIL.inst_ok, inst.async_result());		// Reported once
		String[] m = new String[1];
		// getErrm fills m[0] with the message for a code; the misread message quotes the line and
		// the expected format.
		inst.getErrm(m, CIL.inst_misread);
		assertEquals("reading 'x y z' is not X Y Z [nm nm values]", m[0]);
		inst.getErrm(m, CIL.inst_errB);
		assertEquals("error 2", m[0]);

		inst.setMeasModeSelection(1);		// Ambient: no refresh rate
		assertEquals(0, inst.getCap2());
		// Ambient has no refresh capability, so start_refr_measure starts nothing and mBusy stays
		// false.
		inst.start_refr_measure(app.val.meas);
		assertFalse(inst.mBusy);
		// Choosing Reflective turns the state to NEEDSCAL.
		inst.setMeasModeSelection(2);
		assertEquals(CIL.IState.NEEDSCAL, inst.mIState);
	}
}
