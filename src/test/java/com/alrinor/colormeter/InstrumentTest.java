package com.alrinor.colormeter;

import static org.junit.Assert.*;

import org.junit.Test;

/* Finding, opening and measuring with the instrument */
public class InstrumentTest extends AppTestBase {

	@Test
	public void measureTakesNextReading() {
		startApp();
		assertEquals("USB Spectrometer - Ready", text(R.id.status_tx));
		assertTrue(view(R.id.measure_bu).isEnabled());
		measure();
		assertEquals(10.0, app.val.meas.XYZ[0], 1e-9);
		assertTrue(app.val.meas.isSpecValid());
		assertTrue(text(R.id.mresult0_ro + 0).length() >= 0);
		measure();
		assertEquals(40.0, app.val.meas.XYZ[0], 1e-9);
	}
}
