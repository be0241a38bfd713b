/*
 * Keeps one reading's space and source patch, plus a white point for Lab, and turns the shared
 * measurement values into display strings. The configuration lives in shared preferences under a
 * caller's prefix: activateConfigImp loads it, edits mark it dirty, and syncConfigImp writes it
 * back. init must hand over the shared values before getIpatch or dispValue are used. RDGDialog
 * edits the space and source and tells the Readout. RDGSetDialog edits the three components of the
 * value and writes them into the selected patch.
 */
package com.alrinor.colormeter;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannedString;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrinor.colormeter.CMA.ValSrc;

/* One Readout's reading: which patch it shows (its source), in which space, */
/* the formatting of its value, and its configuration and set dialogs. */
public class RDG {
	private static final String TAG = "RDG";
	private static final int loglev = 0;
	private static final void Logd(int lev, String msgFormat, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	/* The Readout is to re-check its layout and value */
	public interface RDGUpdate {
		void RDGUpdate();
	}

	/* The dialog holding an RDGDialog is to close */
	public interface RDGDialogDone {
		void RDGDialogDone();
	}

	/* The spaces a reading can be shown in. The attribute's 0x0F000000 field */
	/* picks the Readout layout; 0x10000000 means the value can be re-set. */
	public enum Space {
		/**
		 * The spinner lists the spaces in declaration order and maps positions back by ordinal,
		 * while preferences store the id. The ids must therefore stay unchanged.
		 */
		XYZ(0x0001, 0x00000000, "XYZ", "XYZ", new String[] { "X", "Y", "Z" }),
		Yxy(0x0002, 0x00000000, "Yxy", "Yxy", new String[] { "Y", "x", "y" }),
		Lab(0x0003, 0x10000000, "L*a*b*", "Lab", new String[] { "L*", "a*", "b*" }),
		Exposure(0x0004, 0x01000000, "Exposure", "Exposure", null),
		Swatch(0x0005, 0x02000000, "Swatch", "Swatch", null);

		private final int id;
		private final int attr;
		private final String desc;
		private final String ldesc;
		/**
		 * null for Exposure and Swatch, whose set dialog shows only an error.
		 */
		private final String[] comps;		// Component names of a settable value

		Space(int pid, int pattr, String pdesc, String pldesc, String[] pcomps) {
			id = pid;
			attr = pattr;
			desc = pdesc;
			ldesc = pldesc;
			comps = pcomps;
		}

		public int getAttr() {
			return attr;
		}

		public int getId() {
			return id;
		}

		/* Id of the space this one is a variant of, or 0 */
		public int getBid() {
			return 0;
		}

		public String getLDesc() {
			return ldesc;
		}

		@Override
		public String toString() {
			return desc;
		}

		/**
		 * An unknown id gives def, which may be null.
		 */
		public static Space fromId(int pid, Space def) {
			for (Space s : values())
				if (s.id == pid)
					return s;
			return def;
		}
	}

	private static final String PK_SPACE = "_space";
	private static final String PK_SOURCE = "_source";

	private Context mCtx;
	private CMA.MeasRefs mVal;
	private Space mSpace = Space.XYZ;
	private ValSrc mSrc = ValSrc.MEAS;
	private double[] mWhite = CL.D50_100;	// White point of the Lab value
	private boolean mAlt = false;			// Alternate (longer) format
	private boolean mDirty = false;			// Config not yet written
	private RDGDialog mDialog;				// The configuration dialog that edits this RDG

	public RDG(Context ctx) {
		mCtx = ctx;
	}

	public RDG cloneRDG() {
		RDG rdg = new RDG(mCtx);
		rdg.mSpace = mSpace;
		rdg.mSrc = mSrc;
		rdg.mAlt = mAlt;
		// Marked dirty, so the clone's config is written at the next sync. mVal isn't carried
		// over, so the clone needs init before its value is read.
		rdg.mDirty = true;
		if (mDialog != null) {		// Readout.cloneReadout hands an open dialog to the clone
			// An open dialog now edits the clone, and the original lets go of it.
			mDialog.mRdg = rdg;
			rdg.mDialog = mDialog;
			mDialog = null;
		}
		return rdg;
	}

	public void delRDG() {
		// After this, getIpatch and dispValue have no values to read until init is called again.
		mVal = null;
	}

	public void init(CMA.MeasRefs val) {
		mVal = val;
		re_setValue();
	}

	public ValSrc getVSrc() {
		return mSrc;
	}

	public Space getSpace() {
		return mSpace;
	}

	public int getAttr() {
		return mSpace.getAttr();
	}

	public void setAlt(boolean alt) {
		mAlt = alt;
	}

	public CIL.Ipatch getIpatch() {
		// The patch is picked by the source's ordinal among the shared values.
		return mVal.clnts[mSrc.o()];
	}

	/* ------------------------------------------------ */
	/* Configuration */

	/* Copy the config under key prefix kp, and return the attribute of its space, or 0 */
	public static int copyConfigImp(SharedPreferences prefs, String dst, String src, String kp) {
		AppConfig.copyInt(prefs, dst, src, kp + PK_SPACE);
		AppConfig.copyInt(prefs, dst, src, kp + PK_SOURCE);
		// Read from src after the copy. A missing key reads as 0, which no Space uses, so the
		// result is then 0.
		Space s = Space.fromId(prefs.getInt(src + kp + PK_SPACE, 0), null);
		return s == null ? 0 : s.getAttr();
	}

	public void syncConfigImp(SharedPreferences prefs, boolean fdirty, String prefix) {
		if (fdirty || mDirty) {
			// Written when forced or dirty, with commit, which writes before it returns.
			prefs.edit().putInt(prefix + PK_SPACE, mSpace.getId())
			            .putInt(prefix + PK_SOURCE, mSrc.getId()).commit();
			mDirty = false;
		}
	}

	public void activateConfigImp(SharedPreferences prefs, String prefix, ValSrc defSrc, Space defSpace) {
		// Missing keys give the defaults' ids, and an unknown stored id also falls back to the
		// defaults. The config now matches the preferences, so it is not dirty.
		mSpace = Space.fromId(prefs.getInt(prefix + PK_SPACE, defSpace.getId()), defSpace);
		mSrc = ValSrc.fromId(prefs.getInt(prefix + PK_SOURCE, defSrc.getId()), defSrc);
		mDirty = false;
		re_setValue();
	}

	/* ------------------------------------------------ */
	/* Value */

	/* Take up the current white point: the white reference while valid, else D50. */
	/* Returns null when done. */
	public String re_setValue() {
		// A copy of the white reference, so Lab values follow later changes to it only at the next
		// call.
		if (mVal != null && mVal.white.XYZ_v)
			mWhite = mVal.white.XYZ.clone();
		else
			mWhite = CL.D50_100;
		return null;
	}

	public void clearValue() {
		mWhite = CL.D50_100;
	}

	private static String units(CIL.MeasType mtype) {
		// Emissive readings are in cd/m², ambient in lux, frequency in Hz, and all others in
		// percent.
		if (mtype == CIL.MeasType.Emission)
			return "cd/m\u00b2";
		if (mtype == CIL.MeasType.Ambient)
			return "Lux";
		if (mtype == CIL.MeasType.Frequency)
			return "Hz";
		return "%";
	}

	/* The value of XYZ in a space with three components */
	private double[] toSpace(Space space, double[] XYZ) {
		double[] v = new double[3];
		// Lab is taken relative to mWhite, so toSpace and fromSpace round-trip only with the same
		// white. XYZ and any other space are copied unchanged.
		if (space == Space.Yxy)
			CL.XYZ2Yxy(v, XYZ);
		else if (space == Space.Lab)
			CL.XYZ2Lab(mWhite, v, XYZ);
		else
			v = XYZ.clone();
		return v;
	}

	private double[] fromSpace(Space space, double[] v) {
		double[] XYZ = new double[3];
		if (space == Space.Yxy)
			CL.Yxy2XYZ(XYZ, v);
		else if (space == Space.Lab)
			CL.Lab2XYZ(mWhite, XYZ, v);
		else
			XYZ = v.clone();
		return XYZ;
	}

	private String format(Space space, int i, double v) {
		// The x and y of Yxy get 4 places and everything else 2; mAlt adds 2 more. So x 0.31 shows
		// as 0.3100, or 0.310000 with mAlt.
		int dp = (space == Space.Yxy && i > 0) ? 4 : 2;
		return String.format("%." + (mAlt ? dp + 2 : dp) + "f", v);
	}

	/* The patch's colour as sRGB 0..1: relative to the white reference while valid, */
	/* else to Y = 100, or to its own Y if it is emissive */
	private void swatchRGB(CIL.Ipatch p, double[] rgb) {
		double[] XYZ = new double[3];
		for (int i = 0; i < 3; i++) {
			// With a valid white reference, each component is scaled by D50 over the white, so the
			// white itself maps to D50 at Y 1. Without one, reflective and transmissive patches
			// are divided by 100, and other patches by their own Y so that Y is 1. A Y of zero or
			// less gives zero XYZ.
			if (mVal.white.XYZ_v)
				XYZ[i] = p.XYZ[i] * CL.D50_100[i] / mVal.white.XYZ[i] / 100.0;
			else if (p.mtype == CIL.MeasType.Reflective || p.mtype == CIL.MeasType.Transmissive)
				XYZ[i] = p.XYZ[i] / 100.0;
			else
				XYZ[i] = p.XYZ[1] > 0.0 ? p.XYZ[i] / p.XYZ[1] : 0.0;
		}
		CL.XYZ2sRGB(rgb, XYZ);
	}

	private String labText(CIL.Ipatch p) {
		double[] Lab = new double[3];
		CL.XYZ2Lab(mWhite, Lab, p.XYZ);
		return String.format("L* %.1f  a* %.1f  b* %.1f", Lab[0], Lab[1], Lab[2]);
	}

	/* Format the reading. retv: source, space, units, value (readout layout); */
	/* left and right labels, left and right swatch texts (null for a colour) and */
	/* sub-texts (swatch layout). retn: log2 of the exposure value at ISO 1 */
	/* (or -1e38) and the flash flag, or the left swatch's sRGB; retb the right one's. */
	/* Returns whether there is a value. */
	public boolean dispValue(boolean valch, Spanned[] retv, double[] retn, double[] retb, Fragment frag) {
		CIL.Ipatch p = getIpatch();
		boolean valid = p.isValid();
		// The layout field of the attribute picks the output: swatch, exposure, or the readout's
		// three-number value.
		int lo = mSpace.getAttr() & 0x0F000000;

		if (lo == 0x02000000) {
			CIL.Ipatch r = mVal.ref;
			retv[0] = new SpannedString(mSrc.toShortString());
			retv[1] = new SpannedString(ValSrc.MREF.toShortString());
			// A null text means that side shows a colour; an empty one means it has no colour. The
			// right side is always the measured reference.
			retv[2] = p.XYZ_v ? null : new SpannedString("");
			retv[3] = r.XYZ_v ? null : new SpannedString("");
			retv[4] = p.XYZ_v ? new SpannedString(labText(p)) : null;
			retv[5] = r.XYZ_v ? new SpannedString(labText(r)) : null;
			// retn and retb are written only for a side with a valid XYZ; otherwise they keep what
			// the caller put in.
			if (p.XYZ_v)
				swatchRGB(p, retn);
			if (r.XYZ_v)
				swatchRGB(r, retb);
			// The result follows the source's XYZ_v, not isValid().
			return p.XYZ_v;
		}

		retv[0] = new SpannedString(mSrc.toShortString());
		retv[1] = new SpannedString(mSpace.toString());
		retv[2] = new SpannedString(valid ? units(p.mtype) : "");
		if (lo == 0x01000000) {
			retv[2] = new SpannedString("EV");
			// The exposure layout sets no value text, so retv[3] keeps whatever the caller put
			// there.
			retn[0] = p.XYZ_v ? CMA.getInstance().compEV(p, 1.0f) : -1e38;
			retn[1] = 0.0;		// Not a flash reading
			return p.XYZ_v;
		}

		String value = "";
		// A frequency reading shows its frequency alone, and other valid readings show three
		// components in the chosen space. An invalid reading gets an empty value and no units.
		if (valid && p.mtype == CIL.MeasType.Frequency) {
			value = String.format("%.2f", p.freq);
		} else if (valid) {
			double[] v = toSpace(mSpace, p.XYZ);
			value = format(mSpace, 0, v[0]) + "  " + format(mSpace, 1, v[1]) + "  " + format(mSpace, 2, v[2]);
			if (mSpace == Space.Lab)
				retv[2] = new SpannedString("");
		}
		retv[3] = new SpannedString(value);
		return valid;
	}

	/* ------------------------------------------------ */
	/* Configuration dialog part: the space and the source */

	public RDGDialog newRDGDialog(CMA app, Fragment frag, RDGUpdate update, RDGDialogDone done) {
		// Kept so that cloneRDG can hand the open dialog over.
		mDialog = new RDGDialog(frag.getActivity());
		mDialog.setCallback(update, frag);
		return mDialog;
	}

	public class RDGDialog extends LinearLayout implements AdapterView.OnItemSelectedListener {
		private Spinner mSpaceSp;
		private Spinner mSrcSp;
		private RDGUpdate mUpdate;
		/**
		 * Switched to the clone by cloneRDG; all edits go through this field.
		 */
		private RDG mRdg = RDG.this;		// The RDG edited

		RDGDialog(Context ctx) {
			super(ctx);
			setOrientation(VERTICAL);
			inflate(ctx, R.layout.rdg_dialog_lo, this);

			mSpaceSp = (Spinner)findViewById(R.id.cspacesel_sp);
			ArrayAdapter<Space> sa = new ArrayAdapter<Space>(ctx, R.layout.dialog_spinner_item, Space.values());
			sa.setDropDownViewResource(R.layout.dialog_spinner_dropdown_item);
			mSpaceSp.setAdapter(sa);
			mSpaceSp.setSelection(mSpace.ordinal());
			mSpaceSp.setOnItemSelectedListener(this);

			mSrcSp = (Spinner)findViewById(R.id.rtypesel_sp);
			String[] srcs = new String[ValSrc.length];
			for (int i = 0; i < ValSrc.length; i++)
				srcs[i] = ValSrc.get(i).toShortString();
			ArrayAdapter<String> ra = new ArrayAdapter<String>(ctx, R.layout.dialog_spinner_item, srcs);
			ra.setDropDownViewResource(R.layout.dialog_spinner_dropdown_item);
			mSrcSp.setAdapter(ra);
			mSrcSp.setSelection(mSrc.o());
			mSrcSp.setOnItemSelectedListener(this);
		}

		/* The Readout to tell of changes */
		public void setCallback(RDGUpdate update, Fragment frag) {
			mUpdate = update;
		}

		public void done() {
			mUpdate = null;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
			// The spinner that didn't change keeps the RDG's current choice.
			Space space = parent == mSpaceSp ? Space.values()[pos] : mRdg.mSpace;
			ValSrc src = parent == mSrcSp ? ValSrc.get(pos) : mRdg.mSrc;
			// Spinners report their first selection when they are laid out. At that point it
			// matches the RDG, and this test keeps it from marking the config changed.
			if (space != mRdg.mSpace || src != mRdg.mSrc) {
				Logd(1, "space %s, source %s", space, src);
				mRdg.mSpace = space;
				mRdg.mSrc = src;
				mRdg.mDirty = true;
				mRdg.re_setValue();		// Lab takes up the white reference
				// The app's config hears of the change first. Then the Readout, unless the dialog
				// is done, re-checks its layout and value.
				CMA.getInstance().mConfig.prefChanged();
				if (mUpdate != null)
					mUpdate.RDGUpdate();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/* ------------------------------------------------ */
	/* Set dialog part: one field per component of the value */

	public RDGSetDialog newRDGSetDialog(CMA app, Fragment frag, Readout.ROSetDialog roset, int focusIx) {
		return new RDGSetDialog(frag.getActivity(), roset, focusIx);
	}

	public class RDGSetDialog extends LinearLayout
	                          implements MyEditText.FollowFocus, TextView.OnEditorActionListener {
		private Readout.ROSetDialog mOuter;
		private MyEditText[] mComp = new MyEditText[3];
		private TextView mError;
		private int mFocusIx;

		RDGSetDialog(Context ctx, Readout.ROSetDialog roset, int focusIx) {
			super(ctx);
			setOrientation(VERTICAL);
			inflate(ctx, R.layout.rdg_setdialog_lo, this);
			mOuter = roset;
			mFocusIx = focusIx;
			mError = (TextView)findViewById(R.id.errorText);
			final int[] labels = { R.id.label0, R.id.label1, R.id.label2 };
			final int[] comps = { R.id.comp0, R.id.comp1, R.id.comp2 };
			final int[] units = { R.id.unit0, R.id.unit1, R.id.unit2 };

			CIL.Ipatch p = getIpatch();
			// With no components, the dialog reports result 1 at once and hides the fields.
			String[] names = mSpace.comps;
			if (names == null) {
				mError.setText(mSpace + " has no value to set");
				findViewById(R.id.compTable).setVisibility(GONE);
				roset.setRDGresult(1);
				return;
			}
			double[] v = toSpace(mSpace, p.XYZ);
			// Lab and the x and y of Yxy have no units; XYZ and Y take the units of the current
			// measurement's type. The fields stay blank while the patch has no valid XYZ.
			for (int i = 0; i < 3; i++) {
				((TextView)findViewById(labels[i])).setText(names[i]);
				((TextView)findViewById(units[i])).setText(
				    mSpace == Space.Lab || (mSpace == Space.Yxy && i > 0) ? "" : units(mVal.meas.mtype));
				mComp[i] = (MyEditText)findViewById(comps[i]);
				mComp[i].setText(p.XYZ_v ? format(mSpace, i, v[i]) : "");
				mComp[i].setFollowFocusHandler(this, i);
				mComp[i].setOnEditorActionListener(this);
			}
			// Puts the focus on field focusIx, which must be 0, 1 or 2.
			mComp[mFocusIx].requestFocus();
		}

		public int getFocusIx() {
			return mFocusIx;
		}

		/* The field the user is on. A dialog that is being taken down moves its focus: that doesn't count. */
		@Override
		public void focusCallback(TextView tw, int tag) {
			if (tw.hasFocus() && tw.isShown())
				mFocusIx = tag;
		}

		/* Done on the keyboard sets the value */
		@Override
		public boolean onEditorAction(TextView tv, int actionId, KeyEvent ev) {
			if (actionId != EditorInfo.IME_ACTION_DONE)
				return false;
			double[] v = new double[3];
			for (int i = 0; i < 3; i++) {
				try {
					// A comma is taken as the decimal point, so "1,5" reads as 1.5. The first
					// field that doesn't parse stops with an error, and the patch is left
					// unchanged.
					v[i] = Double.parseDouble(mComp[i].getText().toString().trim().replace(',', '.'));
				} catch (NumberFormatException e) {
					mError.setText(mSpace.comps[i] + " is not a number");
					mOuter.setRDGresult(1);
					return true;
				}
			}
			CIL.Ipatch p = getIpatch();
			// The new value replaces the patch's XYZ; its spectrum and frequency are cleared, and
			// it takes the measurement's type. Lab is converted with the white taken at the last
			// re_setValue.
			p.XYZ = fromSpace(mSpace, v);
			p.XYZ_v = true;
			p.sp = null;
			p.freq = 0.0;
			p.mtype = mVal.meas.mtype;
			p.stamp();
			Logd(1, "set %s to %f %f %f", mSrc, p.XYZ[0], p.XYZ[1], p.XYZ[2]);
			// The shared values are told of the change, and then the outer dialog gets result 0.
			CMA.getInstance().regsChanged(true);
			mOuter.setRDGresult(0);
			return true;
		}
	}
}
