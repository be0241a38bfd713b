/*
 * Reads its samples file once when built, so later edits are not seen, and a read error leaves it
 * with no readings; a later refresh line overrides an earlier one. Mode numbers index the four
 * parallel arrays: only Emission (0) has display types and refresh measurement, and only
 * Reflective requires a calibration. It counts as present only while the same file is still named.
 */
package com.alrinor.colormeter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for a USB spectrometer: it reads from a samples file, named by the
 * environment variable COLORMETER_SAMPLES or the system property colormeter.samples.
 * A line "X Y Z" is one reading; it may go on with the first and last wavelength in nm
 * and evenly spaced spectral values. "refresh HZ" is the display refresh rate.
 * "#" starts a comment. Each reading takes the next reading line, wrapping round;
 * a reading line that doesn't parse fails that measurement.
 */
class SimSpectro extends InstDriver {
	private static final String[] modes = { "Emission", "Ambient", "Reflective", "Transmissive" };
	private static final CIL.MeasType[] types = { CIL.MeasType.Emission, CIL.MeasType.Ambient,
	                                              CIL.MeasType.Reflective, CIL.MeasType.Transmissive };
	private static final int[] cals = { CIL.inst_calt_emis_int_time, CIL.inst_calt_none,
	                                    CIL.inst_calt_ref_white, CIL.inst_calt_trans_vwhite };
	private static final int[] required = { CIL.inst_calt_none, CIL.inst_calt_none,
	                                        CIL.inst_calt_ref_white, CIL.inst_calt_none };

	private final File mFile;
	private List<String> mLines = new ArrayList<String>();		// Reading lines
	private int mNext = 0;
	private String mRefresh = null;
	private boolean mAim = false;

	/* The samples file, if one is named and readable */
	static File samplesFile() {
		String name = System.getProperty("colormeter.samples", System.getenv("COLORMETER_SAMPLES"));
		if (name == null)
			return null;
		File f = new File(name);
		return f.canRead() ? f : null;
	}

	SimSpectro() {
		mFile = samplesFile();
		try {
			for (String line : Files.readAllLines(mFile.toPath(), StandardCharsets.UTF_8)) {
				int c = line.indexOf('#');
				line = (c >= 0 ? line.substring(0, c) : line).trim();
				if (line.startsWith("refresh"))
					mRefresh = line.substring(7).trim();
				else if (!line.isEmpty())
					mLines.add(line);
			}
		} catch (IOException e) {
			mLines.clear();
		}
	}

	@Override
	String getName() {
		return "USB Spectrometer";
	}

	@Override
	boolean isPresent() {
		return mFile.equals(samplesFile());
	}

	@Override
	String[] getModes() {
		return modes;
	}

	@Override
	CIL.MeasType getMeasType(int mode) {
		return types[mode];
	}

	@Override
	String[] getDispTypes(int mode) {
		return mode == 0 ? new String[] { "LCD", "CRT" } : new String[0];
	}

	@Override
	int getCalibrations(int mode) {
		return cals[mode];
	}

	@Override
	int getRequired(int mode) {
		return required[mode];
	}

	@Override
	void calibrate(int mode, int calt) throws IOException {
		pause();
	}

	@Override
	boolean canMeasureRefresh(int mode) {
		return mode == 0;
	}

	@Override
	boolean hasAimTarget() {
		return true;
	}

	@Override
	boolean isAimTargetOn() {
		return mAim;
	}

	@Override
	void setAimTarget(boolean on) {
		mAim = on;
	}

	@Override
	void measure(int mode, int disptype, CIL.Ipatch p) throws IOException {
		pause();
		if (mLines.isEmpty())
			throw new IOException("no readings in " + mFile);
		String line;
		synchronized (this) {
			line = mLines.get(mNext);
			mNext = (mNext + 1) % mLines.size();
		}
		String[] tok = line.split("\\s+");
		try {
			if (tok.length != 3 && tok.length < 6)
				throw new NumberFormatException();
			for (int i = 0; i < 3; i++)
				p.XYZ[i] = Double.parseDouble(tok[i]);
			if (tok.length > 3) {
				CIL.Ispect sp = new CIL.Ispect();
				sp.wl_short = Double.parseDouble(tok[3]);
				sp.wl_long = Double.parseDouble(tok[4]);
				sp.spec_n = tok.length - 5;
				sp.spec = new double[sp.spec_n];
				for (int i = 0; i < sp.spec_n; i++)
					sp.spec[i] = Double.parseDouble(tok[5 + i]);
				p.sp = sp;
			}
		} catch (NumberFormatException e) {
			throw new IOException("reading '" + line + "' is not X Y Z [nm nm values]");
		}
		p.XYZ_v = true;
	}

	@Override
	double measureRefresh() throws IOException {
		pause();
		try {
			return Double.parseDouble(mRefresh);
		} catch (NullPointerException | NumberFormatException e) {
			throw new IOException("no refresh rate in " + mFile);
		}
	}

	/* An instrument takes a moment */
	private void pause() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}
	}
}
