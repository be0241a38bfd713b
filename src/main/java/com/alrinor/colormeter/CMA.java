package com.alrinor.colormeter;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.DisplayMetrics;

import java.util.ArrayList;

public class CMA extends Application implements PrefSync {
	private static final String TAG = "CMA";

	private static final int loglev = 0;

	private static final void Logd(int lev, String msgFormat, Object ... args) {
		// Only messages with a level up to loglev are logged. With loglev 0, only level-0 messages
		// appear, and the string is formatted only for those.
		if (lev <= loglev)
			Log.d(TAG,String.format(msgFormat,args));
	}

	public enum DispSize {
		Unknown,
		Small,		// Under 4.6" in longest dim.
		Medium,		// Under 5.4"
		Large,		// Under 6.4"
		XLarge		// 6.4" or more
	}

	// Globals:
	public static DisplayMetrics mDispMetrics = null;
	public static Typeface mFont = null;
	public static DispSize mDispSize = DispSize.Unknown;

	public static boolean mAskedForPermissions = false;

	// There are two possible references
	//
	// meas measurement, ref measurement, ref white, ref black, ref r/g/b/c/y/m
	//
	public enum ValSrc {
		MEAS(256, "Meas.", "Measurement", 0xffffffff, "Current Measurement", 0xff000000, -1.0f,"MEAS"),
		MREF(512, "Ref.", "Reference", 0xff80ff00, "Reference Measurement", 0xff183000, -1.0f,"MREF"),
		WPREF(0x307, "W", "White", 0xfff0f0f0, "White Reference", 0xff202020, -1.0f,"WPREF"),
		KPREF(0x300, "K", "Black", 0xff000000, "Black Reference", 0xff100015, -1.0f,"KPREF"),
		RPREF(0x304, "R", "Red", 0xffff331a, "Red Reference", 0xff300000, 66.0f,"RPREF"),
		YPREF(0x306, "Y", "Yellow", 0xffffff00, "Yellow Reference", 0xff282000, 117.0f,"YPREF"),
		GPREF(0x302, "G", "Green", 0xff1aff1a, "Green Reference", 0xff001800, 179.0f,"GPREF"),
		CPREF(0x303, "C", "Cyan", 0xff1affff, "Cyan Reference", 0xff002020, 260.0f,"CPREF"),
		BPREF(0x301, "B", "Blue", 0xff1a33ff, "Blue Reference", 0xff000023, 316.0f,"BPREF"), 
		MPREF(0x305, "M", "Magenta", 0xffff1aff, "Magenta Reference", 0xff200010, 381.0f,"MPREF"), 
		NONE(0x000, null, null, 0x000000, null, 0x000000,-1.0f,"NONE");

		// A 0 to (length-1) numbering:
		private static final ValSrc[] vals = values();
		/**
		 * NONE is declared last and is left out, so arrays of this size hold MEAS through MPREF
		 * only. NONE's ordinal is not a valid index into them.
		 */
		public final static int length = vals.length - 1;
		/**
		 * The plain references are WPREF..MPREF in declaration order, so plength is 8. Reordering
		 * the constants changes these ranges and every loop that uses them.
		 */
		public final static int pstart = WPREF.ordinal();
		public final static int pend = MPREF.ordinal()+1;		// One past end of plain prefs
		public final static int plength = pend - pstart;

		public final int o() {
			return ordinal();
		}

		public static ValSrc get(int ord) {
			// ord is an ordinal. Anything outside 0..vals.length-1 throws
			// ArrayIndexOutOfBoundsException.
			return vals[ord];
		}

		private final int id;
		private final String letter;
		private final String sdesc;
		private final String ldesc;
		private final int rgb;
		private final int bg_rgb;
		private final float uhang;
		private final String dbkey;

		ValSrc(int pid, String plet, String psdesc, int prgb, String pldesc, int pbg_rgb, float puhang, String pdbkey) {
			id = pid;
			letter = plet;
			sdesc = psdesc;
			ldesc = pldesc;
			rgb = prgb;
			bg_rgb = pbg_rgb;
			uhang = puhang;
			dbkey = pdbkey;
		}
		public final int getId() {
			return id;
		}
		public final static ValSrc fromId(int pid, ValSrc def) {
			// Linear search that also matches NONE (id 0). def is returned when no id matches.
			for (ValSrc s: vals)
				if (s.id == pid)
					return s;
			return def;
		}
		public final String toLetter() {
			return letter;
		}
		public final String toShortString() {
			return sdesc;
		}
		public final String toString() {
			return ldesc;
		}
		public final String getDbkey() {
			return dbkey;
		}
		public final int getColor() {
			return rgb;
		}
		public final int getBGColor() {
			return bg_rgb;
		}

		public final static ValSrc closest(CIL.Ipatch val, CIL.Ipatch white) {
			double[] LCh = new double[3];
			
			if (!val.XYZ_v) {
				return WPREF;	// Default to white
			}

			// Anything that is not Reflective or Transmissive is treated as emissive.
			boolean emis = (val.mtype == CIL.MeasType.Reflective|| val.mtype == CIL.MeasType.Transmissive) ? false : true;

			double XYZ [] = new double[3];
			XYZ[0] = val.XYZ[0]; 
			XYZ[1] = val.XYZ[1]; 
			XYZ[2] = val.XYZ[2]; 

			if (white != null && white.XYZ_v) {
				CL.XYZ2LCh(white.XYZ,LCh,XYZ);
			} else {
				// Use relative illuminant for wp
				// so that extermely violet are correctly sorted
				if (emis == true
				 && XYZ[1] > 1.0) {
					XYZ[0] *= 100.0/XYZ[1];
					XYZ[2] *= 100.0/XYZ[1];
					XYZ[1] = 100.0;
				}
				CL.XYZ2LCh(CL.D50_100,LCh,XYZ);
			}

			// Chroma under 30 counts as neutral. The black test uses the unscaled Y from val, with
			// a lower threshold for emissive (10) than for reflective or transmissive (20).
			if (LCh[1] < 30.0) {
				if (emis) {
					if (val.XYZ[1] < 10.0)
						return KPREF;
				} else {
					if (val.XYZ[1] < 20.0)
						return KPREF;
				}
				return WPREF;
			} else if ((LCh[2] < (MPREF.uhang-360.0f))) {
				// Careful if we something heavily violet with hue < MPREF - 360
				return MPREF;
			}

			// The upper hue angles rise in declaration order from RPREF to MPREF (66 to 381), so
			// the first entry whose angle exceeds the hue is the matching band. For example, a hue
			// of 150 is not below 66 or 117 but is below 179, giving GPREF.
			for (int j = RPREF.o(); j < pend; j++) {
				if (LCh[2] < vals[j].uhang)
					return vals[j];
			}

			return WPREF;
		}
	}

	/******************************************************************************/
	/* Class holding current measurements/reference for default units            */

	public static class MeasRefs {
		CIL.Ipatch clnts[];		// Underlying distinct measurements/reference

		// Shortcuts to various ones of interest
		CIL.Ipatch meas;
		CIL.Ipatch ref;
		CIL.Ipatch white;		// Must match ValSrc
		CIL.Ipatch black;
		CIL.Ipatch red;
		CIL.Ipatch green;
		CIL.Ipatch blue;
		CIL.Ipatch cyan;
		CIL.Ipatch magenta;
		CIL.Ipatch yellow;

		public long ts;			// Time of last register change, or 0

		public boolean measch;	// measRefs measurement changed log

		public long[] log_ts;	// Timestamp of sub values, current as of last call to clearChages()

		public MeasRefs() {
			ts = 0;
			clnts = new CIL.Ipatch[ValSrc.length];
			log_ts = new long[ValSrc.length];
			for (int i = 0; i < ValSrc.length; i++) {
				clnts[i] = new CIL.Ipatch();
				log_ts[i] = 0;
			}
			// These fields are aliases of the clnts entries, not copies. A change through either
			// one is visible through the other.
			meas    = clnts[ValSrc.MEAS.o()];
			ref     = clnts[ValSrc.MREF.o()];
			white   = clnts[ValSrc.WPREF.o()];
			black   = clnts[ValSrc.KPREF.o()];
			red     = clnts[ValSrc.RPREF.o()];
			green   = clnts[ValSrc.GPREF.o()];
			blue    = clnts[ValSrc.BPREF.o()];
			cyan    = clnts[ValSrc.CPREF.o()];
			magenta = clnts[ValSrc.MPREF.o()];
			yellow  = clnts[ValSrc.YPREF.o()];
		}

		// Reset everything
		public void clear() {
			for (int i = 0; i < clnts.length; i++) {
				clnts[i].clear();
			}
		}

		// See anyting has changed:
		// Return change flags
		public int changes() {
			// A source counts as changed when its patch timestamp differs from the one recorded by
			// the last clearChages().
			int flags = 0;
			for (int i = 0; i < clnts.length; i++) {
				if (log_ts[i] != clnts[i].ts) {
					ValSrc src = ValSrc.get(i);
					if (src == ValSrc.MEAS) {
						flags |= MeasRefsChange.MeasCh;
					} else if (src == ValSrc.MREF) {
						flags |= MeasRefsChange.RefCh;
					} else if (src != ValSrc.NONE) {
						flags |= MeasRefsChange.ColCh;
					}
				}
			}
			return flags;
		}

		// Current state considered the "un-changed" reference
		public void clearChages() {
			for (int i = 0; i < clnts.length; i++) {
				log_ts[i] = clnts[i].ts;
			}
		}
	}

	public interface MeasRefsChange { 
	    /**
	     * The bits are 1, 2 and 4, and AllCh is 7. invalidateIncompatRefs() and measValid() rely
	     * on RefCh being 2 and ColCh being 4.
	     */
	    public final static int MeasCh = 1 << 0, RefCh = 1 << 1, ColCh = 1 << 2, AllCh = MeasCh | RefCh | ColCh;	// Measurement or reference changed

		// cma: The source of the change
		// flags: What's changed
		void measRefsChanged(CMA cma, int flags);		// Reference to active measurement or reference has changed
	}

    public static CMA getInstance() {
        return mInstance;
    }

	@Override
	public void onCreate() {
		super.onCreate();

		try {
			Class.forName("com.alrinor.colormeter.SurveyActivity");
			hasSurvey = true;
		} catch (ClassNotFoundException cfe) {
			Logd(1,"No SurveyActivity class");
		}
        Logd(1,"Starting DummyService");
        startService(new Intent(this,DummyService.class));
        
        // getInstance() returns null until this line runs.
        mInstance = this;

		// Set up globals based on resources
		mDispMetrics = getResources().getDisplayMetrics();
		if (mFont == null) {		// Create just once (or singleton ?)
			mFont = Typeface.createFromAsset(getResources().getAssets(), "fonts/Roboto-Regular.ttf");
			if (mFont != null) {
				Logd(1,"Using ColorMeter Roboto font");
			} else {
				Logd(0,"Can't find our Roboto font!");
			}
		}

        // The longest display dimension in inches. For example, 1920 px at 420 dpi is about 4.57",
        // which is Small.
        float mdis = (float)mDispMetrics.heightPixels/mDispMetrics.ydpi;
        if (mdis < (float)mDispMetrics.widthPixels/mDispMetrics.xdpi)
            mdis = (float)mDispMetrics.widthPixels/mDispMetrics.xdpi;

		Logd(1,"max display width = %f Inches",mdis);
        if (mdis < 4.6) {
			mDispSize = DispSize.Small;
        } else if (mdis < 5.4) {
            mDispSize = DispSize.Medium;
        } else if (mdis < 6.4) {
            mDispSize = DispSize.Large;
        } else {
            mDispSize = DispSize.XLarge;
        }
		Logd(1,"mDispSize = %s",mDispSize);

		// mConfig must exist first because it supplies the preference file name.
		mConfig = new AppConfig(this);

		mInst = new CIL(this);

		mBle = BLE.newBLE(this);
		Logd(1,"mBle.isSupported = %b",mBle != null);

        // mPrefs must be set before activateConfig() runs, since that method reads it. photo
        // already exists from the constructor.
        mPrefs = getSharedPreferences(mConfig.aoPrefRoot, Context.MODE_PRIVATE);
		mConfig.registerPrefSync(this);

		// This intent is broadcast with the USB permission result that the receiver below handles.
		mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(Intent.ACTION_SHUTDOWN);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(ACTION_USB_PERMISSION);
		registerReceiver(mUsbAttachedReceiver, filter);

	}

	public void doExitCleanup() {
		Logd(1,"doExitCleanup");
		shutdownTPG();
	}

	private SharedPreferences mPrefs;
	public  AppConfig         mConfig;	// Files, devices and various defaults
	public  BLE               mBle;		// Bluetooth interface
	public  CIL               mInst;	// Instrument interface
	private TPGMan            mTPG;		// TPG interface
	public  boolean           hasSurvey;	// Choose to include Survey ?

	/******************************************************************************/
	// Photography measurement conversion values
	public static class Photo {
		boolean ambIsRef;		// Use Ambient as reference

		float refK;				// Ambient to Lux calibration for reflective Lux

		float incCa;			// Ambient to Lux calibration for ambient Lux
		float incCo;			// Emissive/Ambient to Lux calibration
	}

	private static final String PK_PHOTO_REFK = "Photo_RefK";			// Reflective calibration constant
	private static final String PK_PHOTO_REFCA = "Photo_RefCa";			// Ambient calibration constant
	private static final String PK_PHOTO_REFCO = "Photo_RefCo";			// Emissive calibration constant
	private static final String PK_PHOTO_AMBISREF = "Photo_AmbIsRef";	// Ambient used as Reference

	/******************************************************************************/
	// State shared across measurements
	//

	public Boolean saveByDefault = true;
	public Boolean logContMeas = false;		// Live log continuous reading measurements

	public Boolean logLocation = true;		// Include location data for all measurements ?

	public int logMaxMeas = 1000;		// Max measurements to log

	public MeasRefs val;									// Measurement/reference values. Current selected measurement/reference type. See below.
	public long    next_expire = 0;			// Time of next logged measurement to expire, or 0

	public String tag;

	private ArrayList<MeasRefsChange> mMeasRefsCallback;

	public Photo photo;

	/******************************************************************************/
	// Statics:
    public static final String ACTION_USB_PERMISSION = "com.alrinor.colormeter.USB_PERMISSION";
	public static PendingIntent mPermissionIntent;

	private static CMA mInstance;

    // Broadcast receiver when USB is attached or deatached
    private final BroadcastReceiver mUsbAttachedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	Logd(1,"Recieved broadcast '%s'",action);
			// Clearing the flag lets the next attach ask for permission again. The rescan drops
			// the detached device.
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				// Enable next time attach happens
				mAskedForPermissions = false;
				mInst.scanUSB();
			} else if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						// Rescan only when permission was granted and a device came with it.
						if (device != null) {
							//call method to set up device communication
							Logd(1,"permission granted for device " + device);
							mInst.scanUSB();
						}
					} else {
						Logd(1,"permission denied for device " + device);
					}
				}
			}
		}
    };

	public static void clearConfig(SharedPreferences prefs) {
		SharedPreferences.Editor ed = prefs.edit();
	    ed.remove(PK_PHOTO_REFK);		// Photo specific
	    ed.remove(PK_PHOTO_REFCA);
	    ed.remove(PK_PHOTO_REFCO);
	    ed.remove(PK_PHOTO_AMBISREF);
		// commit() writes synchronously, so the keys are gone once this returns.
		ed.commit();
	}

	public static void copyConfig(SharedPreferences prefs, String dst, String src) {
		AppConfig.copyFloat(prefs, dst, src, PK_PHOTO_REFK);		// Photo specific
		AppConfig.copyFloat(prefs, dst, src, PK_PHOTO_REFCA);
		AppConfig.copyFloat(prefs, dst, src, PK_PHOTO_REFCO);
		AppConfig.copyBoolean(prefs,dst,src, PK_PHOTO_AMBISREF);
	}

	public void syncConfig() {}

	public void activateConfig() {
        /* Photo specific */
		photo.refK = mPrefs.getFloat(PK_PHOTO_REFK, 12.5f);
		photo.incCa = mPrefs.getFloat(PK_PHOTO_REFCA, 290.0f);
		photo.incCo = mPrefs.getFloat(PK_PHOTO_REFCO, 250.0f);
		photo.ambIsRef = mPrefs.getBoolean(PK_PHOTO_AMBISREF,false);
	}

	/**********************************************************************/
	// Other methods
	/**********************************************************************/
	public CMA() {
		saveByDefault = true;
		logContMeas = false;
		logLocation = true;

		logMaxMeas = 1000;

        tag = "Alpha";

		val = new MeasRefs();

		mMeasRefsCallback = new ArrayList<MeasRefsChange> ();
		photo = new Photo();
	}

	public void logMeasurement(CIL.Ipatch val) {}

	public void logRegisterChange() {}

	public boolean logSetMeasurementVisibility(long ts, Boolean visbile) { return true; }

	/******************************************************************************/
	// state for TPG operation
	public void startTPGDialog(Activity act, Fragment frag) {
		// The TPG manager is created on first use. The restart and shutdown methods below do
		// nothing if it was never created.
		if (mTPG == null) {
			mTPG = new TPGMan(this);
		}
		mTPG.startDialog(act,frag);
	}

	public void restartTPGDialog(Activity act, Fragment frag) {
		if (mTPG != null) {
			mTPG.restartDialog(act,frag);
		}
	}

	// Set the source of a TPG color:
	public void setTPG_setter(RDG rdg, boolean isVertDial) {
		if (mTPG == null) {
			mTPG = new TPGMan(this);
		}
		mTPG.colorSetter(rdg,isVertDial);
	}

	// Set the TPG color.
	public int setTPG_color(double r, double g, double b) {
		Logd(1, "setTPG_color %f %f %f",r,g,b);
		if (mTPG == null) {
			mTPG = new TPGMan(this);
		}
		return mTPG.set_color(r,g,b);
	}

	// Request shutting down TPG
	public void request_shutdownTPG() {
		Logd(1,"request_shutdownTPG");
		if (mTPG != null) {
			Logd(2,"request_shutdownTPG calling request_closeTPG()");
			mTPG.request_closeTPG();
		}
	}

	// Immediate shutdown
	public void shutdownTPG() {
		Logd(1,"shutdownTPG");
		if (mTPG != null) {
			Logd(2,"shutdownTPG calling closeTPG()");
			mTPG.closeTPG();
		}
	}

	// Re-setup the TPG
	public void restartTPG() {
		if (mTPG != null) {
			Logd(1,"doing resetupTPG");
			mTPG.resetupTPG();
		}
	}

	/******************************************************************************/
	// Get validity of the current state.
	// Returns:
	// &1 - Main measurement valid
	// &4 - Colorimetric reference valid
	// &8 - Spectral reference valid

	public int measValid() {
		int rv = 0;

		// A valid measurement also sets 4, since it can itself serve as the colorimetric
		// reference. Bit 2 is never set here.
		if (val.meas.isValid()) {
			rv |= 1;
			rv |= 4;
		}
		if (val.meas.isSpecValid())
			rv |= 8;

		if (val.ref.isValid()) {
			rv |= 4;
		}
		if (val.ref.isSpecValid())
			rv |= 8;

		for (int i = ValSrc.pstart; i < ValSrc.pend; i++) {
			if (val.clnts[i].isValid())
				rv |= 4;
			if (val.clnts[i].isSpecValid())
				rv |= 8;
		}

		return rv;
	}

	/* Verify that measurement and reference measurements are compatible */
	/* - incident vs. reflective */
	/* Return Reference invalidation flags if they are invalidated: */
	/*    2 - main reference was invalidated */
	/*    4 - one of the color references was invalidated */
	private int invalidateIncompatRefs() {
		int flags = 0;			// Nothing invalidated

		/* Not much chance of incompatibility if Frequency */
		if (val.meas.isValid()
		 && val.meas.mtype != CIL.MeasType.Frequency) {
			for (int i = ValSrc.MREF.o(); i < ValSrc.pend; i++) {
				if (val.meas.mtype != val.clnts[i].mtype) {
					// Returns RefCh (2) for the main reference and ColCh (4) for a colour
					// reference, matching the MeasRefsChange bits.
					if (i == ValSrc.MREF.o())
						flags |= MeasRefsChange.RefCh;
					else
						flags |= MeasRefsChange.ColCh;
					val.clnts[i].setInvalid();
				}
			}
		}

		return flags;
	}

	/******************************************************************************/
	/* Invalidate all the measurements on the colorimetric measurement/reference stack */
	public void invalidateAllMeas() {
		// Covers MEAS through MPREF. regsChanged(true) then notifies listeners and runs the
		// incompatibility check.
		for (int i = ValSrc.MEAS.o(); i < ValSrc.pend; i++) {
			val.clnts[i].setInvalid();
		}
		regsChanged(true);
	}

	/******************************************************************/
	/* Copy one of the colorimetric measurement/references to another one */
	public void copyMeas(ValSrc dst, ValSrc src) {
		CIL.Ipatch spatch = val.clnts[src.o()];

		// The destination keeps its own Ipatch object, whose contents are overwritten from the
		// source. MeasRefs aliases stay valid.
		val.clnts[dst.o()].copy(spatch);

		regsChanged(true);
	}

	/******************************************************************************/
	/* Logic to call after a measurement or reference has changed */
	/******************************************************************************/
	public void regsChanged(Boolean fresh) {
		// Change flags are gathered before invalidation, so any references invalidated below are
		// added explicitly from invalidateIncompatRefs().
		int flags = val.changes();

		if (flags != 0) {
			// A non-fresh call only re-baselines and notifies. It leaves measch, ts and the
			// invalidation check untouched.
			if (fresh) {
				// We invalidate any incompatible references.
				// This also handles any reset to default
				if ((flags & MeasRefsChange.MeasCh) !=0) {
					val.measch = true;
					flags |= invalidateIncompatRefs();
				} else {
					val.measch = false;
				}
				val.ts = System.currentTimeMillis();
				logRegisterChange();
			}
			// The new baseline is taken after invalidation, so those invalidations are not
			// reported again. It is also taken before notifying, so a callback that calls
			// regsChanged() sees only newer changes.
			val.clearChages();
			notifyCallbacks(flags);
		}
	}

	// Logic to call after a measurement has changed.
	// This is quicjer than regsChanged() for the case where only a single measurement
	// has changed during interactive measurment.
	public void notifyMeasChange(ValSrc src) {
		int flags = 0;
		if (src == ValSrc.MEAS) {
			flags = MeasRefsChange.MeasCh;
		} else if (src == ValSrc.MREF) {
			flags = MeasRefsChange.RefCh;
		} else if (src != ValSrc.NONE) {
			flags = MeasRefsChange.ColCh;
		}
		Logd(2,"notifyMeasChange flags 0x%x", flags);
		if (flags != 0) {
			notifyCallbacks(flags);
		}
	}

	public void registerCallback(MeasRefsChange cbo) {
		mMeasRefsCallback.add(cbo);
	}

	public void unregisterCallback(MeasRefsChange cbo) {
		mMeasRefsCallback.remove(cbo);
	}

	private void notifyCallbacks(int flags) {
		Logd(1,"notifyCallbacks with flags 0x%x",flags);
		// An index loop rather than for-each, so a callback that registers a listener while being
		// notified does not throw ConcurrentModificationException.
		for (int j = 0; j < mMeasRefsCallback.size(); j++) {
			mMeasRefsCallback.get(j).measRefsChanged(this,flags);
		}
	}

	/******************************************************************/
	// Implement photoraphic exposure
	// Depending out the type of measurement, we use the ambient calibration
	// or the reflective calibration to compute Exposure Value.
	// iso is the ISO value to compute EV at.
	public double compEV(CIL.Ipatch val, float iso) {
		double ev = val.XYZ[1];
		// Y below 1e-6 has no usable logarithm, so -1e38 is returned as an out-of-range marker.
		if (ev < 1e-6) {
			ev = -1e38;
		} else {
			double c;
			if (val.mtype == CIL.MeasType.Ambient) {
				if (photo.ambIsRef) {
					// With ambIsRef set, ambient Y is divided by 1.4 and then given the reflective
					// constant.
					ev /= 1.4;
					c = photo.refK;
				} else {
					c = photo.incCo;
				}
			} else {
				c = photo.refK;
			}
			// EV = log2(Y * iso / c). For example, Y = 100 at ISO 100 with refK 12.5 gives
			// log2(800), about 9.64.
			ev = Math.log(ev * iso/c)/Math.log(2.0);
		}
		return ev;
	}

}
