/*
 * find prefers a SimSpectro while a samples file is readable, then the BLE device, else null; the
 * base methods report no calibrations, display types or aim target.
 */
package com.alrinor.colormeter;

import java.io.IOException;

/*
 * Stand-in for the native instrument driver library and the instruments it drove.
 * It finds one simulated USB spectrometer (SimSpectro), present while a samples file
 * is named, and a Cube that BLE has ready (CubeDriver). CIL does the rest.
 */
abstract class InstDriver {

	/* The first instrument present, or null */
	static InstDriver find(CMA app) {
		if (SimSpectro.samplesFile() != null)
			return new SimSpectro();
		if (app.mBle != null && app.mBle.getDevice() != null)
			return new CubeDriver(app.mBle, app.mBle.getDevice());
		return null;
	}

	abstract String getName();

	/* It is still attached */
	abstract boolean isPresent();

	abstract String[] getModes();

	abstract CIL.MeasType getMeasType(int mode);

	String[] getDispTypes(int mode) {
		return new String[0];
	}

	/* The calibrations (CIL.inst_calt_*) a mode has */
	int getCalibrations(int mode) {
		return CIL.inst_calt_none;
	}

	/* Those it needs before it can measure */
	int getRequired(int mode) {
		return CIL.inst_calt_none;
	}

	void calibrate(int mode, int calt) throws IOException {
	}

	boolean canMeasureRefresh(int mode) {
		return false;
	}

	boolean hasAimTarget() {
		return false;
	}

	boolean isAimTargetOn() {
		return false;
	}

	void setAimTarget(boolean on) {
	}

	void setNonAdaptive(boolean nonadaptive) {
	}

	/* Read a colour (and spectrum) into p. Runs off the main thread. */
	abstract void measure(int mode, int disptype, CIL.Ipatch p) throws IOException;

	double measureRefresh() throws IOException {
		throw new IOException("not supported");
	}

	void close() {
	}
}
