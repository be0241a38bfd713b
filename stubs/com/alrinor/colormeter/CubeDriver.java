/*
 * Sends "meas" to its BLE device and parses the reply's first three numbers as XYZ; it stays
 * present while BLE still returns that device.
 */
package com.alrinor.colormeter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/*
 * Stand-in driver for the Cube, a BLE colour sensor: a reading sends "meas"
 * through BLE.BLEDevice and takes the reply "X Y Z" (ASCII).
 */
class CubeDriver extends InstDriver {
	private final BLE mBle;
	private final BLE.BLEDevice mDev;

	CubeDriver(BLE ble, BLE.BLEDevice dev) {
		mBle = ble;
		mDev = dev;
	}

	@Override
	String getName() {
		return "SwatchMate Cube";
	}

	@Override
	boolean isPresent() {
		return mBle.getDevice() == mDev;
	}

	@Override
	String[] getModes() {
		return new String[] { "Reflective" };
	}

	@Override
	CIL.MeasType getMeasType(int mode) {
		return CIL.MeasType.Reflective;
	}

	@Override
	void measure(int mode, int disptype, CIL.Ipatch p) throws IOException {
		byte[][] reply = new byte[1][];
		if (mDev.sendCommand("meas".getBytes(StandardCharsets.US_ASCII), 2.0) != 0
		 || mDev.receiveReply(reply, 2.0) != 0)
			throw new IOException("no reply from the Cube");
		String text = new String(reply[0], StandardCharsets.US_ASCII).trim();
		try {
			String[] tok = text.split("\\s+");
			for (int i = 0; i < 3; i++)
				p.XYZ[i] = Double.parseDouble(tok[i]);
		} catch (RuntimeException e) {
			throw new IOException("Cube reply '" + text + "' is not X Y Z");
		}
		p.XYZ_v = true;
	}
}
