/*
 * Wraps one instrument opened through InstDriver and keeps its state for the screens. scanUSB()
 * opens or drops it, setMeasModeSelection() fills the display types and recomputes the state, a
 * calibration sequence works through a bit mask one bit at a time, and measurements run on worker
 * threads. Worker threads only call the driver; each result is posted to the main-looper Handler,
 * where the shared fields (mBusy, mValidCals, mIState and the rest) change, and listeners hear of
 * it through notifyChange(). The expected order is: scan, choose a mode, calibrate while the state
 * is NEEDSCAL, then measure and collect async_result() after the ISTATE notice.
 */
package com.alrinor.colormeter;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/* The instrument layer: which instrument is open, its modes and display types, */
/* its state and calibration sequence, and asynchronous measurement. */
/* The device side is InstDriver's. State changes reach the InstStateChange */
/* callbacks on the main thread. */
public class CIL {
	private static final String TAG = "CIL";
	private static final int loglev = 0;
	private static final void Logd(int lev, String msgFormat, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	// Calibration types, bit flags
	public static final int inst_calt_none = 0;
	public static final int inst_calt_ref_white = 0x0001;		// Reflective white
	public static final int inst_calt_trans_vwhite = 0x0002;	// Transmissive white (optional)
	public static final int inst_calt_emis_int_time = 0x0004;	// Emission integration time (optional)
	public static final int inst_calt_ref_freq = 0x0008;		// Display refresh rate (optional)
	/**
	 * 0x0002 | 0x0004 | 0x0008 = 0x000E: every calibration type except reflective white.
	 */
	private static final int inst_calt_optional = inst_calt_trans_vwhite | inst_calt_emis_int_time | inst_calt_ref_freq;
	// What start_cal_sequence() can be asked for besides a calibration type
	public static final int inst_calt_needed = 0x1000;			// The calibrations the mode needs now
	public static final int inst_calt_available = 0x2000;		// Every calibration of the mode

	// Capabilities, getCap2()
	public static final int inst2_emis_refr_meas = 0x0001;		// Can measure the display refresh rate

	// Measurement mode flags, getMeasConf()
	public static final int inst_mode_calibration = 0x0001;	// Sensor is in its calibration position

	// Results
	public static final int inst_ok = 0;
	public static final int inst_errA = 1;			// Licence not confirmed
	public static final int inst_errB = 2;			// Licence check could not connect
	public static final int inst_errC = 3;			// Bad signature
	public static final int inst_misread = 4;		// The measurement failed

	// Instrument types
	public static final int instUnknown = 0;
	public static final int instSMCube = 1;

	public interface InstStateChange {
		void instChange(CIL inst, CIL.InstChange chtype);
	}

	public enum InstChange {
		ISTATE,			// State change
		ICONFIG,		// New set of instrument configuration choices
		ISWITCH			// Instrument switch pushed
	}

	public enum IState {
		NOINST("No instrument"),
		READY("Ready"),
		NEEDSCAL("Needs calibration"),
		CALIBRATING("Calibrating"),
		MEASURING("Measuring");

		private final String desc;

		IState(String pdesc) {
			desc = pdesc;
		}

		@Override
		public String toString() {
			return desc;
		}
	}

	public enum MeasType {
		Emission,
		Ambient,
		Reflective,
		Transmissive,
		Frequency
	}

	/* Something shown by its name */
	private static class Named {
		private final String name;

		Named(String pname) {
			name = pname;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/* A measurement mode */
	public static class Immode extends Named {
		Immode(String pname) {
			super(pname);
		}
	}

	/* A display type */
	public static class Idisptype extends Named {
		Idisptype(String pname) {
			super(pname);
		}
	}

	/* A spectrum, spec_n values evenly spaced from wl_short to wl_long nm */
	public static class Ispect {
		public int spec_n;
		public double wl_short;
		public double wl_long;
		public double[] spec;

		public double wl(int i) {
			// Even spacing over spec_n − 1 steps: three values from 400 to 700 nm give 400, 550
			// and 700. With a single value every index gives wl_short, which avoids dividing by
			// zero.
			return spec_n > 1 ? wl_short + i * (wl_long - wl_short) / (spec_n - 1) : wl_short;
		}
	}

	/* A measurement or reference */
	public static class Ipatch {
		public boolean XYZ_v;				// XYZ is valid
		public double[] XYZ = new double[3];
		public MeasType mtype = MeasType.Emission;
		public Ispect sp;					// Spectrum, or null
		public double freq;					// Frequency patch: the refresh rate in Hz
		public long ts;						// Time of the last change
		public boolean visible;				// Kept (saved)

		public void clear() {
			XYZ_v = false;
			XYZ = new double[3];
			mtype = MeasType.Emission;
			sp = null;
			freq = 0.0;
			ts = 0;
			visible = false;
		}

		/**
		 * A Frequency patch has no XYZ, so it counts as valid when it holds a positive refresh
		 * rate.
		 */
		public boolean isValid() {
			return XYZ_v || (mtype == MeasType.Frequency && freq > 0.0);
		}

		public boolean isSpecValid() {
			return isValid() && sp != null && sp.spec_n > 0;
		}

		/**
		 * Unlike clear(), keeps mtype and visible, and records the change through stamp().
		 */
		public void setInvalid() {
			XYZ_v = false;
			sp = null;
			freq = 0.0;
			stamp();
		}

		public void copy(Ipatch src) {
			XYZ_v = src.XYZ_v;
			// XYZ is cloned, but sp is shared by reference with the source.
			XYZ = src.XYZ.clone();
			mtype = src.mtype;
			sp = src.sp;
			freq = src.freq;
			// Example: a src.ts of 100 and a ts of 150 give 151, so the copy still reads as newer
			// than this patch's earlier state.
			ts = Math.max(src.ts, ts + 1);		// A copy is a change too
			visible = src.visible;
		}

		/* Mark a change: the time, and always later than the last one */
		void stamp() {
			// Two stamps in the same millisecond still differ: a ts of 5000 stamped at time 5000
			// becomes 5001.
			ts = Math.max(System.currentTimeMillis(), ts + 1);
		}
	}

	/* ------------------------------------------------ */

	public IState mIState = IState.NOINST;
	public String mInstName = "";
	public boolean mReady = false;			// An instrument is open
	public boolean mBusy = false;			// Measuring or calibrating
	public boolean mRetriggering = false;	// Measuring continuously
	public int mStepRes = inst_calt_none;	// The calibration the current step waits for
	public final List<Immode> mModelist = new ArrayList<Immode>();
	public final List<Idisptype> mDispTypelist = new ArrayList<Idisptype>();

	private CMA mApp;
	private Handler mHandler;
	private InstDriver mDrv;
	/**
	 * Index into mModelist, and mDispSel below into mDispTypelist; -1 means none is chosen.
	 */
	private int mMeasSel = -1;
	private int mDispSel = -1;
	/**
	 * Bit mask of calibration types; needsCalibration() takes it away from the mode's required
	 * mask.
	 */
	private int mValidCals = 0;				// Calibrations done
	/**
	 * Bit mask that nextCalStep() works through lowest bit first.
	 */
	private int mCalTodo = 0;				// Calibrations left in the sequence
	/**
	 * Read and reset by async_result().
	 */
	private int mResult = inst_ok;			// Result of the last measurement
	private String mErrm = "";
	private ArrayList<InstStateChange> mCallbacks = new ArrayList<InstStateChange>();

	public CIL(CMA app) {
		mApp = app;
		// Bound to the main looper, so every runnable posted to it runs on the main thread,
		// whichever thread posts it.
		mHandler = new Handler(Looper.getMainLooper());
	}

	public void registerCallback(InstStateChange cb) {
		if (!mCallbacks.contains(cb))
			mCallbacks.add(cb);
	}

	public void unregisterCallback(InstStateChange cb) {
		mCallbacks.remove(cb);
	}

	/* Tell the callbacks, on the main thread. On it, they are told at once, */
	/* so that the mode and display type lists and their adapters stay in step. */
	void notifyChange(final InstChange ch) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// Iterates over a copy, so a callback may register or unregister during the
				// notification without disturbing the loop.
				ArrayList<InstStateChange> cbs = new ArrayList<InstStateChange>(mCallbacks);
				for (InstStateChange cb : cbs)
					cb.instChange(CIL.this, ch);
			}
		};
		// On the main thread the callbacks run before notifyChange() returns; from any other
		// thread they run later, when the posted runnable is reached.
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			mHandler.post(r);
	}

	/* Set the state after an operation */
	private void setIdleState() {
		// Depends on mMeasSel through needsCalibration(), so it must run after a mode change.
		mIState = needsCalibration() != inst_calt_none ? IState.NEEDSCAL : IState.READY;
	}

	/* ------------------------------------------------ */
	/* Finding and opening */

	public static void rescanUSB() {
		CMA.getInstance().mInst.scanUSB();
	}

	/* Rescan from another thread, after delay msec */
	public void trigger_scanusb(int delay) {
		// Posting to the main-looper Handler makes scanUSB() run on the main thread even when this
		// is called from another one.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scanUSB();
			}
		}, delay);
	}

	/* Keep the open instrument while it is there, else open the first one found */
	public void scanUSB() {
		if (mDrv != null) {
			// While the instrument is still attached it is kept, with its calibrations, and no
			// notification is sent.
			if (mDrv.isPresent())
				return;
			Logd(1, "Instrument '%s' has gone", mInstName);
			mDrv.close();
			mDrv = null;
			mReady = false;
			mBusy = false;
			mRetriggering = false;
			mStepRes = inst_calt_none;
			mInstName = "";
			mIState = IState.NOINST;
			mModelist.clear();
			mDispTypelist.clear();
			// Everything about the old instrument is reset before searching for a new one, so a
			// failed search leaves the NOINST state.
			mMeasSel = mDispSel = -1;
		}
		InstDriver drv = InstDriver.find(mApp);
		if (drv != null) {
			mDrv = drv;
			mInstName = drv.getName();
			Logd(1, "Opened '%s'", mInstName);
			for (String m : drv.getModes())
				mModelist.add(new Immode(m));
			// A newly opened instrument starts with no calibrations done.
			mValidCals = 0;
			mDrv.setNonAdaptive(mApp.mConfig.aoNonAdaptive);
			mReady = true;
			// Choosing mode 0 also fills the display types and sets READY or NEEDSCAL; with no
			// modes the call returns early and the state stays NOINST.
			setMeasModeSelection(0);
		}
		// Sent whether or not an instrument was found, so listeners also learn that it has been
		// removed.
		notifyChange(InstChange.ICONFIG);
	}

	/* ------------------------------------------------ */
	/* Modes, display types and capabilities */

	public int getMeasSel() {
		return mMeasSel;
	}

	public int getDispSel() {
		return mDispSel;
	}

	/* Choose a mode. The calibrations it needs are wanted again. */
	public void setMeasModeSelection(int ix) {
		if (mDrv == null || ix < 0 || ix >= mModelist.size())
			return;
		mMeasSel = ix;
		// Example: the mode requires 0x0001 and mValidCals is 0x0009; the mask becomes 0x0008, so
		// white must be calibrated again while the refresh-rate calibration stays valid.
		mValidCals &= ~mDrv.getRequired(ix);
		mDispTypelist.clear();
		for (String d : mDrv.getDispTypes(ix))
			mDispTypelist.add(new Idisptype(d));
		// -1 when the mode has no display types.
		mDispSel = mDispTypelist.isEmpty() ? -1 : 0;
		setIdleState();
		notifyChange(InstChange.ICONFIG);
	}

	public void setDisplayTypeSelection(int ix) {
		// An out-of-range index is ignored and the previous choice is kept.
		if (ix >= 0 && ix < mDispTypelist.size())
			mDispSel = ix;
	}

	public int getMeasConf(int[] mmode, int[] dtype, int[] cal) {
		// Returns 1, with the arrays untouched, when no instrument is open; each non-null array
		// needs at least one element.
		if (mDrv == null)
			return 1;
		if (mmode != null)
			mmode[0] = 0;		// No mode flags: no calibration position to report
		if (dtype != null)
			dtype[0] = mDispSel;
		if (cal != null)
			cal[0] = mValidCals;
		return 0;
	}

	public static boolean imodetst(int mode, int flag) {
		return (mode & flag) != 0;
	}

	public int getCap2() {
		// Depends on the current mode, so the answer can change after setMeasModeSelection().
		return mDrv != null && mDrv.canMeasureRefresh(mMeasSel) ? inst2_emis_refr_meas : 0;
	}

	public boolean hasAimTarget() {
		return mDrv != null && mDrv.hasAimTarget();
	}

	public boolean isAimTargetOn() {
		return mDrv != null && mDrv.isAimTargetOn();
	}

	public void setAimTarget(boolean on) {
		if (mDrv != null)
			mDrv.setAimTarget(on);
	}

	public void setNonAdaptive(boolean nonadaptive) {
		if (mDrv != null)
			mDrv.setNonAdaptive(nonadaptive);
	}

	/* ------------------------------------------------ */
	/* Calibration */

	public int availableCalibrations() {
		return mDrv != null ? mDrv.getCalibrations(mMeasSel) : inst_calt_none;
	}

	/* The calibrations that the mode needs before it can measure */
	public int needsCalibration() {
		// Example: a required mask of 0x0001 and an mValidCals of 0x0008 give 0x0001, so
		// setIdleState() picks NEEDSCAL; once white is done the result is 0 and the state becomes
		// READY.
		return mDrv != null ? mDrv.getRequired(mMeasSel) & ~mValidCals : inst_calt_none;
	}

	public boolean areOptCalibsValid() {
		// True when any one of the optional calibrations has been done.
		return (mValidCals & inst_calt_optional) != 0;
	}

	public void clearOptCalibs() {
		mValidCals &= ~inst_calt_optional;
	}

	/* What a calibration step asks of the user */
	public static String csr_toString(int step) {
		switch (step) {
			case inst_calt_none:
				return "None";
			case inst_calt_ref_white:
				return "Place the instrument on its white reference, then Calibrate";
			case inst_calt_trans_vwhite:
				return "Place the instrument with nothing in its light path, then Calibrate";
			case inst_calt_emis_int_time:
				return "Place the instrument on the display showing white, then Calibrate";
			case inst_calt_ref_freq:
				return "Place the instrument on the display, then Calibrate";
		}
		// Reached for unknown types and for masks with more than one bit: 0x0003 gives
		// "Calibration 0x3".
		return String.format("Calibration 0x%x", step);
	}

	/* Start a calibration sequence: inst_calt_needed, inst_calt_available or calibration types */
	public void start_cal_sequence(int calt) {
		if (mDrv == null || mBusy)
			return;
		if (calt == inst_calt_needed)
			mCalTodo = needsCalibration();
		else if (calt == inst_calt_available)
			mCalTodo = availableCalibrations();
		else
			mCalTodo = calt & availableCalibrations();
		Logd(1, "start_cal_sequence 0x%x: 0x%x", calt, mCalTodo);
		// An empty mask still goes through nextCalStep(), which then sets the idle state and
		// notifies.
		nextCalStep();
	}

	private void nextCalStep() {
		// x & -x keeps only the lowest set bit in two's complement: 0x000D gives 0x0001, and after
		// that step 0x000C gives 0x0004.
		mStepRes = mCalTodo & -mCalTodo;		// Lowest one first: the needed ones come first
		if (mStepRes != inst_calt_none)
			mIState = IState.CALIBRATING;
		else
			setIdleState();
		notifyChange(InstChange.ISTATE);
	}

	/* The current step's calibration can be skipped */
	public boolean isCalOptional() {
		// A step is optional when its bit is not in the mode's required mask.
		return (mStepRes & ~mDrv.getRequired(mMeasSel)) != 0;
	}

	/* Run the current step's calibration, off the main thread */
	public void do_cal_step() {
		if (mStepRes == inst_calt_none || mBusy)
			return;
		// The type and mode are captured before the thread starts, so a later change to mMeasSel
		// or mStepRes does not alter the calibration being run.
		final int calt = mStepRes;
		final int mode = mMeasSel;
		// Set on the main thread before the worker starts, so a second call or a measurement is
		// refused until the posted result clears it.
		mBusy = true;
		notifyChange(InstChange.ISTATE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String err = null;
				try {
					mDrv.calibrate(mode, calt);
				} catch (IOException e) {
					err = e.getMessage();
				}
				final String ferr = err;
				// The outcome is applied on the main thread, where every other change to these
				// fields happens.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mBusy = false;
						if (ferr != null) {
							mErrm = ferr;		// The step stays for another try
							notifyChange(InstChange.ISTATE);
							return;
						}
						// On success the bit is marked valid and taken off the to-do mask, and the
						// next lowest bit becomes the step.
						mValidCals |= calt;
						mCalTodo &= ~calt;
						nextCalStep();
					}
				});
			}
		}).start();
	}

	/* Leave out an optional calibration */
	public void skip_cal_step() {
		// Only optional steps can be skipped; a required one must be calibrated, or the whole
		// sequence aborted.
		if (mStepRes != inst_calt_none && !mBusy && isCalOptional()) {
			mCalTodo &= ~mStepRes;
			nextCalStep();
		}
	}

	/* Give up the calibration sequence */
	public void abort_cal_sequence() {
		if (mStepRes != inst_calt_none && !mBusy) {
			// Calibrations already done stay valid; nextCalStep() then finds no step and sets
			// READY or NEEDSCAL.
			mCalTodo = 0;
			nextCalStep();
		}
	}

	/* ------------------------------------------------ */
	/* Measurement */

	/* Once the demo has ended, no measurement is taken */
	public void start_measure(Ipatch dest) {
		if (!mReady || mBusy || mApp.mConfig.aoDemoTimeout)
			return;
		// The repeat mode is read once, when measuring starts; changing it during a continuous run
		// has no effect until stop_measure() or the next start.
		mRetriggering = mApp.mConfig.getRepeatMode() == AppConfig.RepeatMode.CONTINUOUS;
		measure(dest, false);
	}

	/* Measure the display refresh rate into a Frequency patch */
	public void start_refr_measure(Ipatch dest) {
		if (!mReady || mBusy || getCap2() == 0 || mApp.mConfig.aoDemoTimeout)
			return;
		mRetriggering = false;
		measure(dest, true);
	}

	/* Stop measuring continuously, after the reading in progress */
	public void stop_measure() {
		// measureDone() checks this flag before starting each new reading.
		mRetriggering = false;
	}

	public void clearAbort() {
		mResult = inst_ok;
	}

	/* The result of the last measurement. It is reported once. */
	public int async_result() {
		// A second call returns inst_ok until another measurement fails.
		int rv = mResult;
		mResult = inst_ok;
		return rv;
	}

	public void getErrm(String[] out, int code) {
		// out needs at least one element; the driver's message is returned only for inst_misread.
		out[0] = code == inst_misread ? mErrm : String.format("error %d", code);
	}

	private void measure(final Ipatch dest, final boolean refresh) {
		// The driver, mode and display type are taken on the main thread, so the worker uses the
		// settings in force when the reading started.
		final InstDriver drv = mDrv;
		final int mode = mMeasSel;
		final int dtype = mDispSel;
		mBusy = true;
		// Cleared here so that a failure from an earlier reading is not reported for this one.
		mResult = inst_ok;
		mIState = IState.MEASURING;
		notifyChange(InstChange.ISTATE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The worker fills a fresh patch and never touches dest; dest changes only in
				// measureDone() on the main thread, so readers there never see a half-written
				// result.
				final Ipatch p = new Ipatch();
				String err = null;
				try {
					if (refresh) {
						p.freq = drv.measureRefresh();
						p.mtype = MeasType.Frequency;
					} else {
						drv.measure(mode, dtype, p);
						p.mtype = drv.getMeasType(mode);
					}
				} catch (IOException e) {
					err = e.getMessage();
				}
				final String ferr = err;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						measureDone(dest, p, ferr);
					}
				});
			}
		}).start();
	}

	private void measureDone(Ipatch dest, Ipatch p, String err) {
		mBusy = false;
		if (err != null) {
			Logd(1, "Measurement failed: %s", err);
			// On failure dest is left as it was, and continuous measuring stops below.
			mResult = inst_misread;
			mErrm = err;
		} else {
			dest.XYZ_v = p.XYZ_v;
			// p's arrays are handed over, not copied; p is not used after this.
			dest.XYZ = p.XYZ;
			dest.sp = p.sp;
			dest.freq = p.freq;
			dest.mtype = p.mtype;
			// Whether the reading is kept follows mApp.saveByDefault at the moment it arrives.
			dest.visible = mApp.saveByDefault;
			dest.stamp();
			mApp.logMeasurement(dest);
			mApp.regsChanged(true);
			// No reading is taken in a mode that needs calibration, nor after the demo's end
			if (mRetriggering && mDrv != null && needsCalibration() == inst_calt_none
			 && !mApp.mConfig.aoDemoTimeout) {
				// Reuses the same dest, and measure() takes the mode and display type afresh. A
				// refresh-rate reading never repeats, because start_refr_measure() cleared
				// mRetriggering.
				measure(dest, false);
				return;
			}
		}
		mRetriggering = false;
		// If the instrument went away during the reading, scanUSB() has already set NOINST, and
		// that state is kept.
		if (mDrv != null)
			setIdleState();
		notifyChange(InstChange.ISTATE);
	}
}
