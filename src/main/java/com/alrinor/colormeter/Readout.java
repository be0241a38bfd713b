package com.alrinor.colormeter;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/* Combined Readout, Measurement configuration values. */

/* This is also used to display swatch patches. */

public class Readout extends FrameLayout
				 implements
				    RDG.RDGUpdate, HorizDial.ValueChange,
					ActionMode.Callback, Handler.Callback {

	private static final String TAG = "Readout";
	private static final int loglev = 0;
	private static final void Logd(int lev, String msgFormat, Object... args)
	    { if (lev <= loglev) Log.d(TAG, String.format(msgFormat, args)); }

	private ColorMeterActivity mAct;
	private AttributeSet mAttrs;			// Saving this so clone() can replicate.
	private int mDefStyle;
	private CMA mApp;
	private SharedPreferences mPrefs;

	private Fragment mFragment;				// The parent fragment
	private SortMeasList mList;				// Containing measurment list
	private CMA.MeasRefs mVal;				// Display reading
	private RDG mReading;					// This Readout's RDG display reading
	private boolean mEnabled;				// We are enabled for measurment.

	private int boxBGColor;
	private int boxPrimaryColor;
	private int boxSecondaryColor;
	private int textPrimaryColor;
	
	// Drawing and drawable primitives.
	private Paint mBGPaint;
	private Paint mPaint;
	private Path mBGPath;
	private Path mPath;

	// Children that we may want to re-purpose for other displays,
	// such as the swatch display.
	private TextView mLeftLa;
	private TextView mLeftSw;
	private TextView mRightLa;
	private TextView mRightSw;
	private MyTextView mLeftSt;
	private MyTextView mRightSt;

	// Child that we may want to re-purpose for other displays,
	// such as the Readout display
	private TextView mSourceTx;
	private TextView mValueTx;
	private OflowHorzScrollView mValueSV;
	private TextView mUnitsTx;
	private TextView mSpaceTx;

	// Children that we may want to re-purpose for other displays,
	// such as the photographic exposure display.
	private TextView mShutterLa;
	private HorizDial mShutterDi;
	private TextView mApertureLa;
	private HorizDial mApertureDi;
	private TextView mISOLa;
	private HorizDial mISODi;
	private TextView mExposureLa;
	private HorizDial mExposureDi;

	// Actual low level type configured into this readout,
	// so that we can detect and handle changes.
	// (Starts as the layout mask value, so that the first check inflates a layout.)
	private int mLo_type = 0x0F000000;
	
	// Original size of Readout.
	private int mOWidth;
	private int mOHeight;
	private LinearLayout.LayoutParams mLp;
	private int mLp_w, mLp_h;

	// Text scaling
	private int mTextSizeu, mTextSize2u, mTextSize3u;
	private float mTextSize, mTextSize2, mTextSize3;

	private float rdboxrad = 10.0f;		// Readout rounded box corner radius

	private ImageView mProxy;			// Used to hide readout contents while resizeing
	private LinearLayout mContents;		// Original contents while Proxied.

	private RODialog mDialog;
	private ROSetDialog mSetDialog;

	// The non-instance config of the list we are in.
	private int mIndex;					// Config index

	// Photographic Exposure Value state.
	private double EVs1 = -1e38;	// Intrinsic exposure value @ ISO == 1 (or -1e38 for bad)
	private boolean mIsFlash;		// Current value is a flash reading
	private int mLastControl = DefLastControl;	// 0 = aperture was last set, 1 = shutter was last set
	private float mShutterVal = DefShutterVal;
	private float mApertureVal = DefApertureVal;
	private float mISOVal = DefISOVal;
	private float mExposureVal = DefExposureVal;
	/**
	 * Must stay declared below mExposureVal, because a simple-name forward reference in a field
	 * initializer does not compile. Here it evaluates to 2^-0 = 1. Every later change of
	 * mExposureVal recomputes it.
	 */
	private double mExposureMult = Math.pow(2.0, -mExposureVal);	// pow(2.0, -exposureval)

	/* Config Document states */
	private boolean fdirty, dirty;

	public static final String PK_READOUT = "Readout_";
	public static final String PK_PHSAIE_LAST_CONTROL = "_phSAIE_last_control";
	public static final String PK_PHSAIE_SHUTTER_VAL = "_phSAIE_shutter_val";
	public static final String PK_PHSAIE_APERTURE_VAL = "_phSAIE_apeture_val";
	public static final String PK_PHSAIE_ISO_VAL = "_phSAIE_ISO_val";
	public static final String PK_PHSAIE_EXPOSURE_VAL = "_phSAIE_exposure_val";

	// Generic default values
	private static final float DefShutterVal = 1.0f/64.0f;
	private static final float DefApertureVal = 4.0f;
	private static final float DefISOVal = 100.0f;
	private static final float DefExposureVal = 0.0f;
	private static final int DefLastControl = 0;

	private static final int MSG_NORM_COPY_DONE = 0;
	private static final int MSG_PHSAIE_COPY_DONE = 1;
	private static final int MSG_SWATCH2_COPY_DONE = 2;
	private Handler mHandler;

	// Copy to Clipboard supoort
	private boolean	mSelectAll;

	public Readout(Context context) {
		super(context);

		construct(context, null, 0);
	}

	public Readout(Context context, AttributeSet attrs) {
		super(context, attrs);

		construct(context, attrs, 0);
	}

	public Readout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		construct(context, attrs, defStyle);
	}

	/* Return our Y coordiate on screen */
	private int getScreenY() {
		// This reports the parent's on-screen Y, and the cast requires the parent to be a
		// LinearLayout.
		int rloc[] = new int[2];
		((LinearLayout)getParent()).getLocationOnScreen(rloc);
		return rloc[1];
	}

	private void construct(Context context, AttributeSet attrs, int defStyle) {
		Logd(2, "  Constructor");

		// In the layout editor mAct, mApp, mPrefs and mReading stay null.
		if (!isInEditMode()) {	// Not running in Layout editor
			mAct = (ColorMeterActivity)context;
			mAttrs = attrs;
			mDefStyle = defStyle;

			mApp = (CMA)mAct.getApplication();
			mPrefs = mAct.getSharedPreferences(mApp.mConfig.aoPrefRoot, Context.MODE_PRIVATE);

			mReading = new RDG(mAct);
		}
		mFragment = null;
		// ViewGroups skip onDraw by default, and the box outline is drawn there.
		setWillNotDraw(false);
		
		// Background color is always be the readout box color
		boxBGColor = Color.BLACK;

		mBGPaint = new Paint();
		mBGPaint.setStyle(Paint.Style.FILL);
		mBGPaint.setColor(boxBGColor);

		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		// Note: Path is is on ~.5 pixel boundary, so stroke with 1
		// will cover +- 1/2 pixel, so stroke with 2 gives +- 1 pixel
		mPaint.setStrokeWidth(2.0f);

		mPath = new Path();
		mBGPath = new Path();
		
		mProxy = new ImageView(context);

		Resources res = getResources();
		boxPrimaryColor = res.getColor(R.color.boxOutlinePrimaryColor);
		boxSecondaryColor = res.getColor(R.color.boxOutlineSecondaryColor);
		textPrimaryColor = res.getColor(R.color.textPrimaryColor);

		Logd(1, "  Readout constructed");
	}

	/* Set the rounded rectangle radius in dp */
	public void setRoundedBoxRadius(float val) {
		// The paths are rebuilt only on a real change, and the next onDraw uses them.
		if (val != rdboxrad) {
			rdboxrad = val;
			setupDraw4();
		}
	}

	/* Set this Readout's configuration index */
	public void setIndeX(int ix) {
		mIndex = ix;
	}

	/* Change the index and return true if it has changed */
	public boolean changeIndex(int ix) {
		boolean rv = false;

		if (ix != mIndex) {
			Logd(1, "  Index has changed from %d to %d", mIndex, ix);
			mIndex = ix;
			if (mDialog != null)
				mDialog.setIndeX(ix);
			if (mSetDialog != null)
				mSetDialog.setIndeX(ix);
			// fdirty forces the next syncConfigImp to write this Readout's state under the new
			// index prefix.
			fdirty = true;
			mApp.mConfig.prefChanged();
			rv = true;
		}
		return rv;
	}

	/* Get this Readout's configuration index */
	public int getIndeX() {
		return mIndex;
	}

	/* Return whether this measurement should disappear on a fling gesture */
	public boolean isDeleteOnFling() {
		// True when no RDG exists, as in the layout editor, or when the layout is not the
		// photographic exposure one.
		return mReading == null || mLo_type != 0x01000000;
	}

	/* Setup/redraw the drawing Path */
	/* Call this when Box changes shape */
	private void setupDraw4() {
		Resources r = getResources();
		// The radius is in dp. At a display density of 2.0 the default 10 dp becomes 20 px.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
							rdboxrad, 
							r.getDisplayMetrics());

		RectF rect = new RectF();
		// Note: Path is is on ~.5 pixel boundary, so '-1' and 1/2 pixel,     
		// add up to 1 1/2 pixel, drawn with stroke with 2, which
		// will cover +- 1/2 pixel from 1/2 pixel boundaries.
		rect.left = 0.5f;
		// The outline is inset by half a pixel: for a 100 px wide view it runs from 0.5 to 98.5.
		rect.right = getRight() - getLeft() - 1.5f;
		rect.top = 0.5f;
		rect.bottom = getBottom() - getTop() - 1.5f;
		Logd(3, "setupDraw4 box %f %f %f %f", 
		       rect.left, rect.top, rect.right, rect.bottom);
		
		mPath.rewind();
		mPath.addRoundRect(rect, px, px, Path.Direction.CW);

		rect.left = 1.5f;
		// The fill path sits one pixel inside, from 1.5 to 97.5 for a 100 px view, so the fill
		// reaches the stroke's centre line.
		rect.right = getRight() - getLeft() - 2.5f;
		rect.top = 1.5f;
		rect.bottom = getBottom() - getTop() - 2.5f;
		Logd(3, "setupDraw4 box %f %f %f %f", 
		       rect.left, rect.top, rect.right, rect.bottom);
		
		mBGPath.rewind();
		mBGPath.addRoundRect(rect, px, px, Path.Direction.CW);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		super.onLayout(changed, left, top, right, bottom);
		Logd(1, "  Readout ix %d onLayout, changed %b, left %d, top %d, right %d, bottom %d", 
		       mIndex, changed, left, top, right, bottom);

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)getLayoutParams();

		// Zero means the originals are not yet recorded. The first layout pass stores the params'
		// own width and height for unfreezeLayout, and these can be negative LayoutParams codes
		// rather than pixels.
		if (mOWidth == 0 || mOHeight == 0) {
			/* Save the initial estimated values as freeze values */
			mOWidth = lp.width;
			mOHeight = lp.height;
		}
		// This is an identity test. Once a params object has been frozen it is left alone until
		// unfreezeLayout drops mLp.
		if (mLp != null && mLp == lp) {
			Logd(2, "  got layout already set to %d x %d, total %d x %d",
				mLp.width, mLp.height, mLp_w, mLp_h);
		} else {
			mLp = lp;
			Logd(2, "  got layout width 0x%x, height 0x%x", mLp.width, mLp.height);

			// Freeze the layout to the current size,
			// so that corrections don't vibrate too much.
			// (This assumes the parent LinearLayout will start
			// with values close to the frozen amounts.)
			mLp.width = getWidth();
			mLp.height = getHeight();
	
			// The totals include margins and are what twidth() and theight() return. For example,
			// width 200 with 8 px margins on each side gives 216.
			mLp_w = mLp.leftMargin + mLp.width + mLp.rightMargin;
			mLp_h = mLp.topMargin + mLp.height + mLp.bottomMargin;
	
			Logd(2, "  set to %d x %d, total %d x %d",
				mLp.width, mLp.height, mLp_w, mLp_h);
		}

		// The paths are rebuilt on every layout so the outline follows the current size.
		setupDraw4();
	}

	/** Let the layout change size back to original size */
	private void unfreezeLayout() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)getLayoutParams();
		// The original size is restored only if onLayout recorded it. Otherwise the params stay as
		// they are.
		if (lp != null && mOWidth != 0 && mOHeight != 0) {
			lp.width = mOWidth;
			lp.height = mOHeight;
			Logd(1, "  Readout ix %d unfreezeLayout restoring original width 0x%x height 0x%x", 
			       mIndex, lp.width, lp.height);
		}

		/* Remove out reference to referenced layout */
		/* so we don't adjust it anymore. */
		mLp = null;
	}

	/* Check that our layout matches the reading type */
	/* (Layout types: 0 = readout, 0x01000000 = photographic exposure, */
	/*  0x02000000 = swatch) */
	private void checkLayout() {
		Logd(1, "  Readout ix %d checkLayout", mIndex);

		/* Set the background color */
		boxBGColor = mReading.getVSrc().getBGColor();
		mBGPaint.setColor(boxBGColor);

		// The layout type is the 0x0F000000 field of the space attribute. Any value other than the
		// three handled below removes the children, inflates nothing, and is still recorded.
		int lo = mReading.getSpace().getAttr() & 0x0F000000;
		if (mLo_type != lo) {
			Logd(2, "  layout not set, or changed (lo = 0x%x)", lo);

			/* If layout is about to change, */
			/* restore to origial layout size, so that */
			/* we don't have to deal with the relative layouts */
			/* potentially shifting around as we change children, */
			/* before the new layout is selected. */
			unfreezeLayout();

			// Old children are dropped before inflating so the new layout attaches alone. The
			// unfreezeLayout call above has already let the size return to the original.
			removeAllViews();

			LayoutInflater inflater = 
				(LayoutInflater)mAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each inflate below is followed by doneLayoutInflator on this same wrapped inflater.
			inflater = AutoScaleFactory.getLayoutInflater(inflater, mFragment);

			if (lo == 0) {
				Logd(2, "  About to inflate readout");
				inflater.inflate(R.layout.readout_lo, this, true);
				AutoScaleFactory.doneLayoutInflator(inflater);

				mSpaceTx = (TextView) findViewById(R.id.spaceText);
				mSourceTx = (TextView) findViewById(R.id.sourceText);
				mUnitsTx = (TextView) findViewById(R.id.unitsText);
				mValueSV = (OflowHorzScrollView) findViewById(R.id.horizontalScrollView1);
				mValueTx = (TextView) findViewById(R.id.valueText);

				mValueSV.setSMList(mList);
				mValueTx.setCustomSelectionActionModeCallback(this);
			} else if (lo == 0x01000000) {
				Logd(2, "  About to inflate readout_ph");
				inflater.inflate(R.layout.readout_ph_lo, this, true);
				AutoScaleFactory.doneLayoutInflator(inflater);
				
				mSpaceTx = (TextView)findViewById(R.id.spaceText);
				mSourceTx = (TextView)findViewById(R.id.sourceText);
				mUnitsTx = (TextView)findViewById(R.id.unitsText);

				mShutterLa = (TextView)findViewById(R.id.shutterLabel);
				mShutterDi = (HorizDial)findViewById(R.id.shutterText);
				mShutterDi.setSMList(mList);
				mShutterDi.setCallback(this, 0);
				mShutterDi.setList(makeShutterList(), false, true, true);
				mShutterDi.setTaggedSelectionActionModeCallback(this);
				mShutterDi.setValue(mShutterVal, true, false);

				mApertureLa = (TextView)findViewById(R.id.apertureLabel);
				mApertureDi = (HorizDial)findViewById(R.id.apertureText);
				mApertureDi.setCallback(this, 1);
				mApertureDi.setSMList(mList);
				mApertureDi.setList(makeAppertureList(), false, false, true);
				mApertureDi.setTaggedSelectionActionModeCallback(this);
				mApertureDi.setValue(mApertureVal, true, false);

				mISOLa = (TextView)findViewById(R.id.isoLabel);
				mISODi = (HorizDial)findViewById(R.id.isoText);
				mISODi.setCallback(this, 2);
				mISODi.setSMList(mList);
				mISODi.setList(makeISOList(), false, false, true);
				mISODi.setTaggedSelectionActionModeCallback(this);
				mISODi.setValue(mISOVal, true, false);

				mExposureLa = (TextView)findViewById(R.id.exposureLabel);
				mExposureDi = (HorizDial)findViewById(R.id.exposureText);
				mExposureDi.setCallback(this, 3);
				mExposureDi.setSMList(mList);
				mExposureDi.setList(makeExposureList(), false, false, false);
				mExposureDi.setTaggedSelectionActionModeCallback(this);
				mExposureDi.setValue(mExposureVal, true, false);
			} else if (lo == 0x02000000) {
				Logd(2, "  About to inflate a_lo_swatch2");
				inflater.inflate(R.layout.readout_sw2_lo, this, true);
				AutoScaleFactory.doneLayoutInflator(inflater);

				mLeftLa = (TextView)findViewById(R.id.LeftLabel);
				mLeftSw = (TextView)findViewById(R.id.LeftSwatch);
				mLeftSt = (MyTextView)findViewById(R.id.LeftSubText);
				mLeftSt.setDoFilter(false);
				mLeftSt.setTaggedSelectionActionModeCallback(this);

				mRightLa = (TextView)findViewById(R.id.RightLabel);
				mRightSw = (TextView)findViewById(R.id.RightSwatch);
				mRightSt = (MyTextView)findViewById(R.id.RightSubText);
				mRightSt.setDoFilter(false);
				mRightSt.setTaggedSelectionActionModeCallback(this);
			}
			// Recorded only after the children are found, since setTextSize*, setEnabled and
			// update pick their views by this value.
			mLo_type = lo;
		}

		/* Deal with any pending scaling factors */
		if (mTextSize > 0.0f)
			setTextSize(mTextSizeu, mTextSize);
		// Sizes stored earlier are reapplied to the freshly inflated children. A size of zero
		// means it was never set.
		if (mTextSize2 > 0.0f)
			setTextSize2(mTextSize2u, mTextSize2);
		if (mTextSize3 > 0.0f)
			setTextSize3(mTextSize3u, mTextSize3);
	}

	/* Resize Text appropriately */
	public void setTextSize(int unit, float size) { 
		// The size is stored even when no matching layout exists yet. Until checkLayout first
		// inflates, mLo_type matches no branch, so the call only records.
		mTextSizeu = unit;
		mTextSize = size;
		if (mLo_type == 0) {
			mValueTx.setTextSize(unit, size); 
		} else if (mLo_type == 0x01000000) {
			mShutterDi.setTextSize(unit, size);
			mApertureDi.setTextSize(unit, size);
			mISODi.setTextSize(unit, size);
			mExposureDi.setTextSize(unit, size);
		} else if (mLo_type == 0x02000000) {
			// Swatch text is drawn at 70 %: a size of 20 gives 14.
			mLeftSw.setTextSize(unit, size * 0.7F);
			mRightSw.setTextSize(unit, size * 0.7F);
		}
	}

	public void setTextSize2(int unit, float size) { 
		mTextSize2u = unit;
		mTextSize2 = size;
		if (mLo_type == 0) {
			mSpaceTx.setTextSize(unit, size); 
			mUnitsTx.setTextSize(unit, size); 
			mSourceTx.setTextSize(unit, size); 
		} else if (mLo_type == 0x01000000) {
			mSpaceTx.setTextSize(unit, size); 
			mUnitsTx.setTextSize(unit, size); 
			mSourceTx.setTextSize(unit, size); 
			} else if (mLo_type == 0x02000000) {
				mLeftLa.setTextSize(unit, size);
				mRightLa.setTextSize(unit, size);
			}
	}

	public void setTextSize3(int unit, float size) { 
		mTextSize3u = unit;
		mTextSize3 = size;
		// The readout layout has no third text size.
		if (mLo_type != 0) {
			if (mLo_type == 0x01000000) {
				mShutterLa.setTextSize(unit, size);
				mApertureLa.setTextSize(unit, size);
				mISOLa.setTextSize(unit, size);
				mExposureLa.setTextSize(unit, size);
			} else if (mLo_type == 0x02000000) {
				mLeftSt.setTextSize(unit, size);
				mRightSt.setTextSize(unit, size);
			}
		}
	}

	/* Return our total width, including margins */
	public final int twidth() { return mLp_w; }

	/* Return our total height, including margins */
	public final int theight() { return mLp_h; }

	/** Pass along a long press event to one of our children */
	boolean onLongPress(MotionEvent ev) {
		Logd(1, "  Readout ix %d onLongPress called", mIndex);
		
		boolean rv = false;
		// Only the readout layout reacts here. Its value text is made selectable now and made
		// unselectable again through MSG_NORM_COPY_DONE after the action mode ends.
		if (mLo_type == 0) {
			mValueTx.setTextIsSelectable(true);
			selectAllTextView(mValueTx);
			rv = mValueTx.performLongClick();
		} else if (mLo_type == 0x02000000) {
		} else if (mLo_type == 0x01000000) {
		}

		Logd(1, "  Readout ix %d onLongPress returning", mIndex);
		return rv;
	}

	/** Draw the rounded border and fill. */
	/** To avoid border edges showing up, */
	/** the fill is must be a rounded rectangle spanning the border */
	/** center line. */
	@Override
	public void onDraw(Canvas canvas) {
		Logd(4, "  Readout ix %d onDraw called", mIndex);

		// The fill is skipped whenever the background's RGB is black, whatever its alpha, and only
		// the outline is drawn.
		if ((boxBGColor & 0xffffff) != 0)
			canvas.drawPath(mBGPath, mBGPaint);

		canvas.drawPath(mPath, mPaint);
	}

	/* Used to Proxy contents white we resize */
	public void enableProxy() {
		// A non-null mContents marks the proxied state, so repeat calls do nothing. The snapshot
		// is taken before the children are removed.
		if (mContents == null) {
			mContents = (LinearLayout)getChildAt(0);
			buildDrawingCache();
			// A copy, since destroyDrawingCache below recycles the cache's bitmap.
			mProxy.setImageBitmap(Bitmap.createBitmap(getDrawingCache()));
			mProxy.setBackgroundColor(Color.BLACK);
			removeAllViews();
			addView(mProxy);
			destroyDrawingCache();
		}
	}

	/* Disable Proxy drawing */
	public void disableProxy() {
		if (mContents != null) {
			removeAllViews();
			addView(mContents);
			mContents = null;
			destroyDrawingCache();
		}
	}

	/* Get a cached copy of the view for drawing */
	public View creatFloatView() {
		buildLayer();
		buildDrawingCache();

		// The bitmap is made before destroyDrawingCache below.
		Bitmap bm = Bitmap.createBitmap(getDrawingCache());
		
		Logd(3, "  ######### createFloatView bm w %d h %d",
				bm.getWidth(), bm.getHeight());

		ImageView iv = new ImageView(mAct);
		iv.setVisibility(View.VISIBLE);
		iv.setBackgroundColor(Color.BLACK);
		iv.setImageBitmap(bm);

		destroyDrawingCache();

		return iv;
	}

	/* Duplicate ourselves and return duplicating Readout */
	public Readout cloneReadout() {
		Logd(3, "  cloneReadout");

		// The clone is built with the same attributes so it inflates like this one. Its RDG is
		// replaced with a clone before init, which then initialises it.
		Readout ro = new Readout(mAct, mAttrs, mDefStyle);
		ro.mReading = mReading.cloneRDG();

		// The clone takes the next index, matching its place after this Readout.
		ro.init(mFragment, mList, mVal, mIndex+1);

		// The layout must come first, because setEnabled and update address children chosen by
		// mLo_type.
		ro.checkLayout();
		ro.setEnabled(getEnabled());
		ro.update(true);
		// An open config dialog moves to the clone, and this Readout keeps no reference to it.
		if (mDialog != null) {
			// Transfer our existing dialog to the new Readout.
			ro.mDialog = mDialog;
			ro.mDialog.setOuter(ro, mIndex+1);
			mDialog = null;

			ro.mDialog.setCallback(ro);
		}
		AutoScaleFactory.copyAutoScaleRec(ro, this);
		Logd(3, "  cloneReadout returning");
		return ro;
	}
	
	/* Dispose of a Readouts resources */
	/* (By deleting it's RDG) */
	public void delReadout() {
		mReading.delRDG();
	}

	/* Set reference to context for this Readout. */
	/* This will initialize the reading accordingly. */
	/* config will be locaded and activated seperately */
	/* from init() */
	public void init(Fragment frag, SortMeasList list, CMA.MeasRefs val, int ix) {
		mFragment = frag;
		mList = list;
		mIndex = ix;
		mVal = val;
	
		mReading.init(val);
	}

	/* Return the RDG RDG values attributes */
	public int getAttr() {
		return mReading.getAttr();
	}

	/* Set Alternate Format state */
	public void setAlt(boolean alt) {
		mReading.setAlt(alt);
	}

	/* Remove all the config keys of the Readout with the given index */
	public static void clearConfigImp(SharedPreferences prefs, String crkey,
									  int ix) {
		// The key prefix, e.g. index 3 gives "Readout_3".
		String rdkey = PK_READOUT+ix;
		// The trailing "_" keeps index 1's "Readout_1_" keys apart from index 12's "Readout_12_"
		// keys.
		ArrayList<String> okeys = AppConfig.findKeys(prefs, rdkey + "_.*");

		SharedPreferences.Editor ed = prefs.edit();
		for (int i = 0; i < okeys.size(); i++) {
			ed.remove(okeys.get(i));
		}
		ed.commit();
	}

	/* Copy Readout and RDG config between config roots. */
	/* Needs to be static, to work on config before */
	/* a Viewport exists to manage it. */
	public static void copyConfigImp(
	    SharedPreferences prefs, String dst, String src,
		int ix) {

		String srdkey = PK_READOUT+ix;

		// Copy the RDG contents
		int attr = RDG.copyConfigImp(prefs, dst, src, srdkey);

		// Copy the phSAIE stuff if the layout is photographic exposure
		if ((attr & 0x0F000000) == 0x01000000) {

			AppConfig.copyInt(prefs, dst, src, srdkey + PK_PHSAIE_LAST_CONTROL);

			AppConfig.copyFloat(prefs, dst, src, srdkey + PK_PHSAIE_SHUTTER_VAL);
			AppConfig.copyFloat(prefs, dst, src, srdkey + PK_PHSAIE_APERTURE_VAL);
			AppConfig.copyFloat(prefs, dst, src, srdkey + PK_PHSAIE_ISO_VAL);
			AppConfig.copyFloat(prefs, dst, src, srdkey + PK_PHSAIE_EXPOSURE_VAL);
		}
	}

	/* Sync any modified config value to the persistent config store */
	public void syncConfigImp() {

		Logd(1, "  syncConfigImp ix %d fdirty %b, dirty %b", 
		       mIndex, fdirty, dirty);

		String prefix = PK_READOUT + mIndex;
		Logd(1, "  syncConfigImp prefix '%s'", prefix);
			
		/* Configure any reading stuff */
		mReading.syncConfigImp(mPrefs, fdirty, prefix);

		/* Save the Readout state if fdirty or dirty */
		if (fdirty || dirty) {
			SharedPreferences.Editor ed = mPrefs.edit();

			// Exposure values are written only for the exposure layout. Other layouts remove any
			// left from an earlier layout type.
			if (mLo_type == 0x01000000) {
				ed.putInt(prefix + PK_PHSAIE_LAST_CONTROL, mLastControl);

				// With index 2 this key is "Readout_2_phSAIE_shutter_val".
				ed.putFloat(prefix + PK_PHSAIE_SHUTTER_VAL, mShutterVal);
				ed.putFloat(prefix + PK_PHSAIE_APERTURE_VAL, mApertureVal);
				ed.putFloat(prefix + PK_PHSAIE_ISO_VAL, mISOVal);
				ed.putFloat(prefix + PK_PHSAIE_EXPOSURE_VAL, mExposureVal);
			} else { 
				/* Keep config clean */
				ed.remove(prefix + PK_PHSAIE_LAST_CONTROL);
				ed.remove(prefix + PK_PHSAIE_SHUTTER_VAL);
				ed.remove(prefix + PK_PHSAIE_APERTURE_VAL);
				ed.remove(prefix + PK_PHSAIE_ISO_VAL);
				ed.remove(prefix + PK_PHSAIE_EXPOSURE_VAL);
			}

			ed.commit();
			// dirty clears only after a write, while fdirty always clears below.
			dirty = false;
		}
		fdirty = false;
	}

	/* Activate managed config values. */
	public void activateConfigImp() {
		Logd(1, "  activateConfig() ix %d", mIndex);
		
		String prefix = PK_READOUT + mIndex;
		CMA.ValSrc defrsrc = CMA.ValSrc.MEAS;

		RDG.Space defspace = RDG.Space.XYZ;
		// The default space goes by position: 0 is XYZ, 1 Yxy, 2 Lab, and every later index XYZ.
		if (mIndex == 0)
			defspace = RDG.Space.XYZ;
		else if (mIndex == 1)
			defspace = RDG.Space.Yxy;
		else if (mIndex == 2)
			defspace = RDG.Space.Lab;

		mReading.activateConfigImp(mPrefs, prefix, defrsrc, defspace);

		// Read after the RDG activates, since the space may have come from stored config.
		int lo = mReading.getSpace().getAttr() & 0x0F000000;
		if (lo == 0x01000000) {
			/* set defaults */
			mLastControl = DefLastControl;			
			mShutterVal = DefShutterVal;			
			mApertureVal = DefApertureVal;	
			mISOVal = DefISOVal;		
			mExposureVal = DefExposureVal;		

			mLastControl = mPrefs.getInt(prefix + PK_PHSAIE_LAST_CONTROL, mLastControl);

			mShutterVal = mPrefs.getFloat(prefix + PK_PHSAIE_SHUTTER_VAL, mShutterVal);
			mApertureVal = mPrefs.getFloat(prefix + PK_PHSAIE_APERTURE_VAL, mApertureVal);
			mISOVal = mPrefs.getFloat(prefix + PK_PHSAIE_ISO_VAL, mISOVal);
			mExposureVal = mPrefs.getFloat(prefix + PK_PHSAIE_EXPOSURE_VAL, mExposureVal);
			// The derived multiplier must follow the loaded exposure value.
			mExposureMult = Math.pow(2.0, -mExposureVal);
		}

		// Loading is not a change, so both flags clear before checkLayout and update run.
		dirty = false;
		fdirty = false;
		checkLayout();				// Change the layout to suite current settings 

		// The dials need setting here as well, because checkLayout only sets them when it
		// re-inflates.
		if (lo == 0x01000000) {
			/* Set controls to match variable values */
			mShutterDi.setValue(mShutterVal, true, false);
			mApertureDi.setValue(mApertureVal, true, false);
			mISODi.setValue(mISOVal, true, false);
			mExposureDi.setValue(mExposureVal, true, false);
		}
		update(true);

		Logd(2, "  activateConfig() ix %d returning", mIndex);
	}

	/* Get/set enable state */
	public boolean getEnabled() { return mEnabled; }
	@Override
	public void setEnabled(boolean en) { 
		mEnabled = en; 

		// Before the first layout no branch matches, so only mEnabled and the outline colour
		// change.
		if (mLo_type == 0) {
			mSpaceTx.setEnabled(en);
			mUnitsTx.setEnabled(en);
			mSourceTx.setEnabled(en);
			mValueTx.setEnabled(en);
		} else if (mLo_type == 0x01000000) {
			mSpaceTx.setEnabled(en);
			mUnitsTx.setEnabled(en);
			mSourceTx.setEnabled(en);
			// A flash reading keeps the shutter controls disabled even when enabling.
			if (mIsFlash) {
				mShutterLa.setEnabled(false);
				mShutterDi.setEnabled(false);
			} else {
				mShutterLa.setEnabled(en);
				mShutterDi.setEnabled(en);
			}
			mApertureLa.setEnabled(en);
			mApertureDi.setEnabled(en);
			mISOLa.setEnabled(en);
			mISODi.setEnabled(en);
			mExposureLa.setEnabled(en);
			mExposureDi.setEnabled(en);
		} else if (mLo_type == 0x02000000) {
			mLeftLa.setEnabled(en);
			mLeftSw.setEnabled(en);
			mLeftSt.setEnabled(en);
			mRightLa.setEnabled(en);
			mRightSw.setEnabled(en);
			mRightSt.setEnabled(en);
		}
			
		if (en == true) {
			mPaint.setColor(boxPrimaryColor);
		} else {
			mPaint.setColor(boxSecondaryColor);
		}
		invalidate();
	}

	/* Configure this Readout, */
	/* after making sure that a dialog fragment exists. */
	public boolean onConfigure(View v) {
		Logd(1, "  %d:onConfigure", mIndex);
		FragmentManager fmanager = mAct.getFragmentManager();
		FragmentTransaction transaction = fmanager.beginTransaction();

		// Remove any old dialog
		String tag = "Readout_dialog";
		RODialog prev = (RODialog) fmanager.findFragmentByTag(tag);
        if (prev != null) {
			Logd(1, "  removing previous RODialog fragment");
            transaction.remove(prev);
        }

		// Create a new RODialog
		mDialog = new RODialog();
		mDialog.setShowsDialog(true);
		mDialog.setOuter(this, mIndex);

		mDialog.setTargetFragment(mFragment, 0);
		mDialog.show(transaction, tag);

		return true;
	}

	/* Set the Readout's value, */
	/* after making sure that a dialog fragment exists. */
	public boolean onSetReadout(View v) {
		Logd(1, "  %d:onSetReadout", mIndex);
		FragmentManager fmanager = mAct.getFragmentManager();
		FragmentTransaction transaction = fmanager.beginTransaction();

		// Remove any old dialog
		String tag = "Readout_set_dialog";
		ROSetDialog prev = (ROSetDialog) fmanager.findFragmentByTag(tag);
        if (prev != null) {
			Logd(1, "  removing previous ROSetDialog fragment");
            transaction.remove(prev);
        }

		// Create a new ROSetDialog
		mSetDialog = new ROSetDialog();
		mSetDialog.setShowsDialog(true);
		mSetDialog.setOuter(this, mIndex);

		mSetDialog.setTargetFragment(mFragment, 0);
	
		mSetDialog.show(transaction, tag);

		return true;
	}

	/* Called when Readout is restored for setting the */
	/* transient callback values in any restored dialogs */
	public void restartReadoutDialogs() {
		Logd(1, "  %d:restartReadoutDialogs", mIndex);

		FragmentManager fmanager = mAct.getFragmentManager();
		RODialog dialog = (RODialog) fmanager.findFragmentByTag("Readout_dialog");

		// A restored dialog is reattached only if it belongs to this index. The set dialog is
		// looked at only when no matching config dialog exists.
		if (dialog != null && dialog.getIndeX() == mIndex) {
			Logd(1, "  Found existing config dialog for index %d", 
			       dialog.getIndeX());
			mDialog = dialog;
			mDialog.setShowsDialog(true);
			mDialog.setOuter(this, mIndex);
			mDialog.setTargetFragment(mFragment, 0);
		} else {
			ROSetDialog setdialog = (ROSetDialog) 
									fmanager.findFragmentByTag("Readout_set_dialog");
			if (setdialog != null && setdialog.getIndeX() == mIndex) {
				Logd(1, "  Found existing set dialog for index %d", 
				       setdialog.getIndeX());
				mSetDialog = setdialog;
				mSetDialog.setShowsDialog(true);
				mSetDialog.setOuter(this, mIndex);
				mSetDialog.setTargetFragment(mFragment, 0);
			}
		}
	}

	/* Fetch a new reading from our RDG and format it. */
    public void update(boolean valch) {
		Logd(1, "  %d:update, valch %b", mIndex, valch);

		// The retv slots as used below: 0 is the source or left label, 1 the space or right label,
		// 2 the units or left swatch text, 3 the value or right swatch text, and 4 and 5 the
		// swatch sub-texts. retn holds the exposure numbers or left colour; retb holds the right
		// colour.
		Spanned retv[] = new Spanned[6];
		double retn[] = new double[3];

		boolean lch = false;

		switch (mLo_type) {
			// The value text gets a SpannableString copy because selectAllTextView selects only
			// Spannable text.
			case 0:					// Readout layout
				boolean rv2 = mReading.dispValue(valch, retv, retn, null, mFragment);

				mSourceTx.setText(retv[0]);
				mSpaceTx.setText(retv[1]);
				mUnitsTx.setText(retv[2]);
				/* Make a Spannable copy of the value text */
				mValueTx.setText(new SpannableString(retv[3]));	
				// The enabled look follows whether the RDG reported a value.
				setEnabled(rv2);
				break;
	
			case 0x01000000: {		// Photographic exposure layout

				rv2 = mReading.dispValue(valch, retv, retn, null, mFragment);

				mSourceTx.setText(retv[0]);
				mSpaceTx.setText(retv[1]);
				mUnitsTx.setText(retv[2]);

				Logd(2, "  %d:update phSAIE, units = '%s'",
					mIndex, retv[2]);
				Logd(2, "  %d:update phSAIE, retn[0] = %f",
					mIndex, retn[0]);

				// Extract EVs1 and mIsFlash values from RDG.
				if (retn[0] == -1e38) {
					EVs1 = -1e38;
				} else {
					// EVs1 is linear while retn[0] is its base-2 log: retn[0] = 6 gives EVs1 = 64.
					EVs1 = Math.pow(2.0, retn[0]);
				}
				// retn[1] carries the flash flag as a number, and anything over 0.5 counts as
				// true.
				mIsFlash = retn[1] > 0.5;

				Logd(2, "  %d:update EVs1 = %f, mIsFlash = %b", 
					mIndex, EVs1, mIsFlash);

				/* Update the controls */
				updatePhSAIE(true);
				setEnabled(rv2);
				}
				break;
	
			case 0x02000000:		// Swatch layout
				double retb[] = new double[3];
				rv2 = mReading.dispValue(valch, retv, retn, retb, mFragment);

				mLeftLa.setText(retv[0]);
				// Text for the swatch means no colour patch, and that text is blanked when the
				// reading is invalid. Null text means the colour from retn is shown as the
				// background instead.
				if (retv[2] != null) {
					mLeftSw.setBackgroundColor(Color.TRANSPARENT);
					mLeftSw.setTextColor(textPrimaryColor);
					if (rv2) {
						mLeftSw.setText(retv[2]);
					} else {
						mLeftSw.setText("");
					}
				} else {
					mLeftSw.setBackgroundColor(CL.irgb(1.0f, retn));
					mLeftSw.setTextColor(Color.TRANSPARENT);
					mLeftSw.setText("");
				}
				if (retv[4] != null) {
					mLeftSt.setText(retv[4]);
					// Visibility is changed only when it differs, and lch then records that the
					// frozen size must be released.
					if (mLeftSt.getVisibility() != View.VISIBLE) {
						lch = true;
						mLeftSt.setVisibility(View.VISIBLE);
					}
				} else {
					if (mLeftSt.getVisibility() != View.GONE) {
						lch = true;
						mLeftSt.setVisibility(View.GONE);
					}
				}

				mRightLa.setText(retv[1]);
				if (retv[3] != null) {
					mRightSw.setBackgroundColor(Color.TRANSPARENT);
					mRightSw.setTextColor(textPrimaryColor);
					if (rv2) {
						mRightSw.setText(retv[3]);
					} else {
						mRightSw.setText("");
					}
				} else {
					mRightSw.setBackgroundColor(CL.irgb(1.0f, retb));
					mRightSw.setTextColor(Color.TRANSPARENT);
					mRightSw.setText("");
				}
				if (retv[5] != null) {
					mRightSt.setText(retv[5]);
					if (mRightSt.getVisibility() != View.VISIBLE) {
						lch = true;
						mRightSt.setVisibility(View.VISIBLE);
					}
				} else {
					if (mRightSt.getVisibility() != View.GONE) {
						lch = true;
						mRightSt.setVisibility(View.GONE);
					}
				}

				setEnabled(rv2);
		
				break;
		}
		
		// A sub-text that appeared or vanished changes the needed height, so the frozen size is
		// released.
		if (lch) {
			/* We may have set the subText, so allow extra room */
			/* to be added.  */
			unfreezeLayout();
		}

		Logd(1, "  %d:update returning", mIndex);
	}

	/* Re-set the RDG value, if the RDG supports it */
	public void re_set() {
		Logd(1, "  %d:re_set", mIndex);

		// Do a re-set if the RDG is capable
		if ((mReading.getSpace().getAttr() & 0x10000000) != 0) {
			String rv = mReading.re_setValue();
			if (rv != null) {
				Logd(1, "  %d:re_set failed with '%s'", mIndex, rv);
			}
		}
	}

	/* Clear the reading state */
	public void clear() {
		Logd(1, "  %d:clear", mIndex);
		mReading.clearValue();
	}

	//
	// HorizDial.ValueChange methods
	//
	@Override
	public void HDupdate(int ix, float val, boolean setting, boolean detenting) {
		Logd(3, "HDupdate %d, val %f setting %b detenting %b",
			ix, val, setting, detenting);

		boolean changed = false;
		if (ix == 0) {			// Shutter val change 
			if (val != mShutterVal) {
				mShutterVal = val;
				Logd(1, "Shutter val %f", mShutterVal);
				changed = true;
				// A hand-set shutter becomes the held value, so updatePhSAIE then solves for the
				// aperture. A hand-set aperture does the reverse. ISO and exposure changes leave
				// this choice alone.
				if (setting) mLastControl = 1;
			}
		} else if (ix == 1) {		// Aperture val change 
			if (val != mApertureVal) {
				mApertureVal = val;
				Logd(1, "Aperture val %f", mApertureVal);
				changed = true;
				if (setting) mLastControl = 0;
			}
		} else if (ix == 2) {		// ISO val change 
			if (val != mISOVal) {
				mISOVal = val;
				Logd(1, "ISO val %f", mISOVal);
				changed = true;
			}
		} else {				// Exposure val change 
			if (val != mExposureVal) {
				mExposureVal = val;
				// Kept in step with mExposureVal: +1 gives 0.5, -2 gives 4.
				mExposureMult = Math.pow(2.0, -mExposureVal);
				Logd(1, "Adjust val %f", mExposureVal);
				changed = true;
			}
		}

		/* Deal with change */
		if (detenting || (setting && changed)) {
			dirty = true;
			mApp.mConfig.prefChanged();

			updatePhSAIE(detenting);
		}
	}

	/* Update photographic exposure controls from reading freom RDG */
	private void updatePhSAIE(boolean detenting) {
		Logd(2, "%d: updatePhSAIE detenting %b mLastControl %d EVs1 %f mIsFlash %b", 
			mIndex, detenting, mLastControl, EVs1, mIsFlash);

		double val;
		if (mIsFlash) {
			// A flash reading forces the aperture to be the solved value, against the fixed 1 s
			// shutter set just below.
			mLastControl = 1;
			mShutterLa.setEnabled(false);
			mShutterDi.setEnabled(false);
			mShutterDi.setValue(1.0f / 1.0f, detenting, detenting);
		} else {
			mShutterLa.setEnabled(mEnabled);
			mShutterDi.setEnabled(mEnabled);
		}

		// Exact equality works here because EVs1 is only ever set to this same literal to mark a
		// bad reading.
		if (EVs1 == -1.0e38) {
			Logd(2, "%d: updatePhSAIE setting BadValue", mIndex);
			val = (float)EVs1;
			mShutterDi.setBadValue(true);
			mApertureDi.setBadValue(true);
			mISODi.setBadValue(true);
			mExposureDi.setBadValue(true);
		} else {
			mShutterDi.setBadValue(false);
			mApertureDi.setBadValue(false);
			mISODi.setBadValue(false);
			mExposureDi.setBadValue(false);

			if (mLastControl == 0) {
				Logd(2, "%d: updatePhSAIE: EVs1 %f, mApertureVal %f,  mExposureMult %f, mISOVal %f",
					mIndex, EVs1, mApertureVal, mExposureMult, mISOVal);
				// Solves for the shutter with the aperture held: t = N² / (EVs1 · mult · ISO).
				// With f/4, ISO 100, exposure 0 (mult 1) and EVs1 = 1, t = 16 / 100 = 0.16 s. A +1
				// exposure halves mult and so doubles t.
				val = (mApertureVal * mApertureVal)/(EVs1 * mExposureMult * mISOVal);
				Logd(2, "%d: updatePhSAIE setting shutter val %f detenting %b",
					mIndex, val, detenting);
				mShutterDi.setValue((float)val, detenting, detenting);
			} else {
				Logd(2, "%d: updatePhSAIE: EVs1 %f, mShutterVal %f, mExposureMult %f, mISOVal %f",
					mIndex, EVs1, mShutterVal, mExposureMult, mISOVal);
				// This is the shutter formula turned round to solve for the f-number with the
				// shutter held: N = sqrt(t · EVs1 · mult · ISO). With t = 1/64, EVs1 = 64, mult 1
				// and ISO 100, N = sqrt(100) = 10.
				val = Math.sqrt(mShutterVal  * EVs1 * mExposureMult * mISOVal);
				Logd(2, "%d: updatePhSAIE setting apature val %f detenting %b",
					mIndex, val, detenting);
				mApertureDi.setValue((float)val, detenting, detenting);
			}
		}
		Logd(2, "%d: updatePhSAIE returning", mIndex);
	}

	//
	// RDG.RDGUpdate methods
	//

	/* Note that RDG config changed, */
	/* so re-check the layout and update the display */
	public void RDGUpdate() {
		Logd(2, "%d: RDGUpdate", mIndex);

		checkLayout();
		update(true);
	}

	// Copy to clipboard related.
	private void setClipboard(String label, String text) {
		ClipboardManager clipboard = 
			(ClipboardManager)
			mApp.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = 
			ClipData.newPlainText(label, text);
		clipboard.setPrimaryClip(clip);
	}

	public void selectAllTextView(TextView tview) {
		CharSequence chars = tview.getText();

		if (chars instanceof Spannable) {
			Spannable text = (Spannable) chars;
			Selection.setSelection(text, 0, text.length());
			// Only Spannable text can carry a selection; any other text is left unselected. A
			// MyTextView also gets fake focus and select-text mode.
			if (MyTextView.class.isInstance(tview)) {
				MyTextView mtview = (MyTextView)tview;
				mtview.setFakeFocus(true);
				mtview.onTextContextMenuItem(android.R.id.selectTextMode);
			}
		}
	}

	public void deselectTextView(MyTextView tview) {
		CharSequence chars = tview.getText();

		if (chars instanceof Spannable) {
			Spannable text = (Spannable) chars;
			Selection.removeSelection(text);
			if (MyTextView.class.isInstance(tview)) {
				tview.setFakeFocus(false);
			}
		}
	}

	// ActionMode.Callback methds
	/** Called when the action mode is created; startActionMode() was called */
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		Logd(1, "onCreateActionMode");
	    return true;
	}

	/** Called each time the action mode is shown. Always called after onCreateActionMode,
		but may be called multiple times if the mode is invalidated */
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		Logd(1, "onPrepareActionMode");
		// Reset on every prepare, so copy goes through only after Select All is chosen in the
		// current mode.
		mSelectAll = false;
		if (mLo_type == 0) {

		} else if (mLo_type == 0x01000000) {
			// The tag is expected to be the dial that began the mode.
			HorizDial hdial = (HorizDial)mode.getTag();
			hdial.selectCurrentValue();
		} else if (mLo_type == 0x02000000) {
			MyTextView stext = (MyTextView)mode.getTag();
			selectAllTextView(stext);
		}
		// Returning false reports the menu as unchanged.
		return false; // Return false if nothing is done
	}

	/** Called when the user selects a contextual menu item */
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean rv = false;
		Logd(1, "onActionItemClicked");

		if (item.getItemId() == android.R.id.selectAll) {
			Logd(1, "is select all");
			mSelectAll = true;
			// rv stays false for the readout layout, so the item is not reported as handled here.
			if (mLo_type == 0) {

			} else if (mLo_type == 0x01000000) {
				mShutterDi.selectCurrentValue();
				mApertureDi.selectCurrentValue();
				mISODi.selectCurrentValue();
				mExposureDi.selectCurrentValue();
				rv = true;
			} else if (mLo_type == 0x02000000) {
				selectAllTextView(mLeftSt);
				selectAllTextView(mRightSt);
				rv = true;
			}

		} else if (item.getItemId() == android.R.id.copy) {
			Logd(1, "is copy");

			if (mLo_type == 0) {
				// Copy to clipboard, but only if selectAll has been done
				if (mSelectAll == true) {
					// Built as, e.g., "<source>  <space>:  <value>  <units>  <date time>", with
					// the time taken from the RDG's patch timestamp.
					String text = mSourceTx.getText() + "  "
						      + mSpaceTx.getText() + ":  "
						      + mValueTx.getText() + "  "
						      + mUnitsTx.getText() + "  "
						      + DateFormat.getDateTimeInstance().format(new Date(
							mReading.getIpatch().ts));
					setClipboard("Readout", text);
					mode.finish();		// Automatically end selection mode
					rv = true;
				}

			} else if (mLo_type == 0x01000000) {
				// Copy to clipboard, but only if selectAll has been done
				if (mSelectAll == true) {
					String text = mSourceTx.getText() + ":  "
						      + mShutterLa.getText() + mShutterDi.getSelectedText() + " "
						      + mApertureLa.getText() + mApertureDi.getSelectedText() + " "
						      + mISOLa.getText() + mISODi.getSelectedText() + " "
						      + mExposureLa.getText() + mExposureDi.getSelectedText() + "  "
						      + DateFormat.getDateTimeInstance().format(new Date(
							mReading.getIpatch().ts));
					setClipboard("Exposure", text);
					mode.finish();		// Automatically end selection mode
					rv = true;
				}

			} else if (mLo_type == 0x02000000) {
				// Copy to clipboard, but only if selectAll has been done
				if (mSelectAll == true) {
					String text = mLeftLa.getText() + ":  "
						      + mLeftSt.getText() + " (" + mRightSt.getText() + ")  "
						      + DateFormat.getDateTimeInstance().format(new Date(
							mReading.getIpatch().ts));
					setClipboard("Swatch", text);
					mode.finish();		// Automatically end selection mode
					rv = true;
				}
			}
		}
		return rv;
	}

	// Called when the user exits the action mode;
	public void onDestroyActionMode(ActionMode mode) {
		Logd(1, "onDestroyActionMode");
		/* The value text selectable state is cleared later, via the handler */
		if (mHandler == null)
			mHandler = new Handler(this);

		if (mLo_type == 0) {
			// Posted rather than done now, so the change runs after this callback has returned.
			Message msg = Message.obtain(mHandler, MSG_NORM_COPY_DONE, mValueTx);
			mHandler.sendMessage(msg);
		} else if (mLo_type == 0x01000000) {
			mShutterDi.clearSelection();
			mApertureDi.clearSelection();
			mISODi.clearSelection();
			mExposureDi.clearSelection();
		} else if (mLo_type == 0x02000000) {
			deselectTextView(mLeftSt);
			deselectTextView(mRightSt);
		}
	}

	// Delayed actions when using Handler
	public boolean handleMessage(Message msg) {
		// Only this message has work to do, but every message is reported as handled.
		if (msg.what == MSG_NORM_COPY_DONE) {
			mValueTx.setTextIsSelectable(false);
		}
		return true;
	}

	/* Shutter speed list for dial */
	private ArrayList<HorizDial.Detent> makeShutterList() {
		ArrayList<HorizDial.Detent> rlist = new ArrayList<HorizDial.Detent>();

		// Entries run down from 32 s in third-stop steps, each value being the previous one
		// divided by 2^(1/3): 32 / 1.259921 = 25.398417. The first label is nominal and the second
		// is nearer the exact value.
		rlist.add(new HorizDial.Detent("30\u209b", "32\u209b", 32.0f, false));
		rlist.add(new HorizDial.Detent("25\u209b", "25.4\u209b", 25.398417f, false));
		rlist.add(new HorizDial.Detent("20\u209b", "20\u209b", 20.158737f, false));
		rlist.add(new HorizDial.Detent("15\u209b", "16\u209b", 16.0f, false));
		rlist.add(new HorizDial.Detent("13\u209b", "13\u209b", 12.699208f, false));
		rlist.add(new HorizDial.Detent("10\u209b", "10\u209b", 10.079368f, false));
		rlist.add(new HorizDial.Detent("8\u209b", "8\u209b", 8.0f, false));
		rlist.add(new HorizDial.Detent("6\u209b", "6.35\u209b", 6.349604f, false));
		rlist.add(new HorizDial.Detent("5\u209b", "5\u209b", 5.039684f, false));
		rlist.add(new HorizDial.Detent("4\u209b", "4\u209b", 4.0f, false));
		rlist.add(new HorizDial.Detent("3\u209b", "3.17\u209b", 3.174802f, false));
		rlist.add(new HorizDial.Detent("2.5\u209b", "2.52\u209b", 2.519842f, false));
		rlist.add(new HorizDial.Detent("2\u209b", "2\u209b", 2.0f, false));
		rlist.add(new HorizDial.Detent("1.6\u209b", "1.59\u209b", 1.587401f, false));
		rlist.add(new HorizDial.Detent("1.3\u209b", "1.26\u209b", 1.259921f, false));
		rlist.add(new HorizDial.Detent("1\u209b", "1\u209b", 1.0f, false));
		rlist.add(new HorizDial.Detent("0.8\u209b", "0.794\u209b", 0.793701f, false));
		rlist.add(new HorizDial.Detent("0.6\u209b", "0.630\u209b", 0.629961f, false));
		rlist.add(new HorizDial.Detent("0.5\u209b", "0.5\u209b", 0.5f, false));
		rlist.add(new HorizDial.Detent("0.4\u209b", "0.397\u209b", 0.39685f, false));
		rlist.add(new HorizDial.Detent("0.3\u209b", "0.315\u209b", 0.31498f, false));
		// From here on, labels are reciprocal seconds: "4" is 0.25 s.
		rlist.add(new HorizDial.Detent("4", "4", 0.25f, false));
		rlist.add(new HorizDial.Detent("5", "5", 0.19842514f, false));
		rlist.add(new HorizDial.Detent("6", "6.3", 0.15749013f, false));
		rlist.add(new HorizDial.Detent("8", "8", 0.125f, false));
		rlist.add(new HorizDial.Detent("10", "10", 0.09921257f, false));
		rlist.add(new HorizDial.Detent("13", "13", 0.07874507f, false));
		rlist.add(new HorizDial.Detent("15", "16", 0.0625f, false));
		rlist.add(new HorizDial.Detent("20", "20", 0.049606282f, false));
		rlist.add(new HorizDial.Detent("25", "25", 0.039372534f, false));
		rlist.add(new HorizDial.Detent("30", "32", 0.03125f, false));
		rlist.add(new HorizDial.Detent("40", "40", 0.024803141f, false));
		rlist.add(new HorizDial.Detent("50", "51", 0.019686267f, false));
		// The entry flagged true is 1/64 s, equal to DefShutterVal.
		rlist.add(new HorizDial.Detent("60", "64", 0.015625f, true));
		rlist.add(new HorizDial.Detent("80", "80", 0.012401571f, false));
		rlist.add(new HorizDial.Detent("100", "102", 0.009843133f, false));
		rlist.add(new HorizDial.Detent("125", "128", 0.0078125f, false));
		rlist.add(new HorizDial.Detent("160", "161", 0.0062007853f, false));
		rlist.add(new HorizDial.Detent("200", "203", 0.0049215667f, false));
		rlist.add(new HorizDial.Detent("250", "256", 0.00390625f, false));
		rlist.add(new HorizDial.Detent("320", "323", 0.0031003926f, false));
		rlist.add(new HorizDial.Detent("400", "406", 0.0024607833f, false));
		rlist.add(new HorizDial.Detent("500", "512", 0.001953125f, false));
		rlist.add(new HorizDial.Detent("640", "645", 0.0015501963f, false));
		rlist.add(new HorizDial.Detent("800", "813", 0.0012303917f, false));
		rlist.add(new HorizDial.Detent("1000", "1024", 0.0009765625f, false));
		rlist.add(new HorizDial.Detent("1250", "1290", 0.00077509816f, false));
		rlist.add(new HorizDial.Detent("1600", "1625", 0.00061519584f, false));
		rlist.add(new HorizDial.Detent("2000", "2048", 0.00048828125f, false));
		rlist.add(new HorizDial.Detent("2500", "2580", 0.00038754908f, false));
		rlist.add(new HorizDial.Detent("3200", "3251", 0.00030759792f, false));
		rlist.add(new HorizDial.Detent("4000", "4096", 0.00024414062f, false));
		rlist.add(new HorizDial.Detent("5000", "5161", 0.00019377454f, false));
		rlist.add(new HorizDial.Detent("6400", "6502", 0.00015379896f, false));
		rlist.add(new HorizDial.Detent("8000", "8192", 0.00012207031f, false));
		rlist.add(new HorizDial.Detent("10000", "10321", 9.688727e-05f, false));
		rlist.add(new HorizDial.Detent("12500", "13003", 7.689948e-05f, false));
		rlist.add(new HorizDial.Detent("16000", "16384", 6.1035156e-05f, false));
		rlist.add(new HorizDial.Detent("20000", "20643", 4.8443635e-05f, false));

		return rlist;
	}

	/* Apperture list for dial */
	private ArrayList<HorizDial.Detent> makeAppertureList() {
		ArrayList<HorizDial.Detent> rlist = new ArrayList<HorizDial.Detent>();

		// f-numbers grow by 2^(1/6) per entry, a third of a stop, since light goes with N²: 1.0 ×
		// 1.122462 = 1.122462 and 1.414214² = 2.
		rlist.add(new HorizDial.Detent("f/0.7", "f/0.707", 0.707107f, false));
		rlist.add(new HorizDial.Detent("f/0.8", "f/0.794", 0.793701f, false));
		rlist.add(new HorizDial.Detent("f/0.9", "f/0.891", 0.890899f, false));
		rlist.add(new HorizDial.Detent("f/1.0", "f/1.0", 1.000000f, false));
		rlist.add(new HorizDial.Detent("f/1.1", "f/1.12", 1.122462f, false));
		rlist.add(new HorizDial.Detent("f/1.2", "f/1.26", 1.259921f, false));
		rlist.add(new HorizDial.Detent("f/1.4", "f/1.41", 1.414214f, false));
		rlist.add(new HorizDial.Detent("f/1.6", "f/1.59", 1.587401f, false));
		rlist.add(new HorizDial.Detent("f/1.8", "f/1.78", 1.781797f, false));
		rlist.add(new HorizDial.Detent("f/2", "f/2", 2.000000f, false));
		rlist.add(new HorizDial.Detent("f/2.2", "f/2.24", 2.244924f, false));
		rlist.add(new HorizDial.Detent("f/2.5", "f/2.52", 2.519842f, false));
		rlist.add(new HorizDial.Detent("f/2.8", "f/2.83", 2.828427f, false));
		rlist.add(new HorizDial.Detent("f/3.2", "f/3.17", 3.174802f, false));
		rlist.add(new HorizDial.Detent("f/3.5", "f/3.56", 3.563595f, false));
		// The flagged entry is f/4, equal to DefApertureVal.
		rlist.add(new HorizDial.Detent("f/4", "f/4", 4.000000f, true));
		rlist.add(new HorizDial.Detent("f/4.5", "f/4.49", 4.489848f, false));
		rlist.add(new HorizDial.Detent("f/5.0", "f/5.04", 5.039684f, false));
		rlist.add(new HorizDial.Detent("f/5.6", "f/5.66", 5.656854f, false));
		rlist.add(new HorizDial.Detent("f/6.3", "f/6.35", 6.349604f, false));
		rlist.add(new HorizDial.Detent("f/7.1", "f/7.13", 7.127190f, false));
		rlist.add(new HorizDial.Detent("f/8", "f/8", 8.000000f, false));
		rlist.add(new HorizDial.Detent("f/9", "f/8.98", 8.979696f, false));
		rlist.add(new HorizDial.Detent("f/10", "f/10.1", 10.079368f, false));
		rlist.add(new HorizDial.Detent("f/11", "f/11.3", 11.313708f, false));
		rlist.add(new HorizDial.Detent("f/13", "f/12.7", 12.699208f, false));
		rlist.add(new HorizDial.Detent("f/14", "f/14.3", 14.254379f, false));
		rlist.add(new HorizDial.Detent("f/16", "f/16", 16.000000f, false));
		rlist.add(new HorizDial.Detent("f/18", "f/18.0", 17.959393f, false));
		rlist.add(new HorizDial.Detent("f/20", "f/20.2", 20.158737f, false));
		rlist.add(new HorizDial.Detent("f/22", "f/22.6", 22.627417f, false));
		rlist.add(new HorizDial.Detent("f/25", "f/25.4", 25.398417f, false));
		rlist.add(new HorizDial.Detent("f/28", "f/28.5", 28.508759f, false));
		rlist.add(new HorizDial.Detent("f/32", "f/32", 32.000000f, false));

		return rlist;
	}

	/* ISO values for dial */
	private ArrayList<HorizDial.Detent> makeISOList() {
		ArrayList<HorizDial.Detent> rlist = new ArrayList<HorizDial.Detent>();

		// ISO doubles with each entry, and the flagged 100 equals DefISOVal.
		rlist.add(new HorizDial.Detent("50", "50", 50.0f, false));
		rlist.add(new HorizDial.Detent("100", "100", 100.0f, true));
		rlist.add(new HorizDial.Detent("200", "200", 200.0f, false));
		rlist.add(new HorizDial.Detent("400", "400", 400.0f, false));
		rlist.add(new HorizDial.Detent("800", "800", 800.0f, false));
		rlist.add(new HorizDial.Detent("1600", "1600", 1600.0f, false));
		rlist.add(new HorizDial.Detent("3200", "3200", 3200.0f, false));
		rlist.add(new HorizDial.Detent("6400", "6400", 6400.0f, false));

		return rlist;
	}

	/* Exposure values for dial */
	private ArrayList<HorizDial.Detent> makeExposureList() {
		ArrayList<HorizDial.Detent> rlist = new ArrayList<HorizDial.Detent>();

		// Thirds of a stop from -2 to +2, with the flagged 0.0 equal to DefExposureVal.
		rlist.add(new HorizDial.Detent("-2.0", "-2.00", -2.0f, false));
		rlist.add(new HorizDial.Detent("-1.7", "-1.67", -1.666667f, false));
		rlist.add(new HorizDial.Detent("-1.3", "-1.33", -1.333333f, false));
		rlist.add(new HorizDial.Detent("-1.0", "-1.00", -1.0f, false));
		rlist.add(new HorizDial.Detent("-0.7", "-0.67", -0.666667f, false));
		rlist.add(new HorizDial.Detent("-0.3", "-0.33", -0.333333f, false));
		rlist.add(new HorizDial.Detent("0.0", "0.00", 0.0f, true));
		rlist.add(new HorizDial.Detent("+0.3", "+0.33", 0.333333f, false));
		rlist.add(new HorizDial.Detent("+0.7", "+0.67", 0.666667f, false));
		rlist.add(new HorizDial.Detent("+1.0", "+1.00", 1.0f, false));
		rlist.add(new HorizDial.Detent("+1.3", "+1.33", 1.333333f, false));
		rlist.add(new HorizDial.Detent("+1.7", "+1.67", 1.666667f, false));
		rlist.add(new HorizDial.Detent("+2.0", "+2.00", 2.0f, false));

		return rlist;
	}

	/* ================================================ */
	/*
	 * A Readout configuration dialog fragment
 	*/
    public static class RODialog extends DialogFragment
						   implements 
								SplitFragIf,
								RDG.RDGDialogDone, 
								View.OnClickListener 
	{

		private static final String TAG = "RODialog";
		private static final int loglev = 0;
	    private static final void Logd(int lev, String msgFormat, Object... args)
			{ if (lev <= loglev) Log.d(TAG, String.format(msgFormat, args)); }
	
		private View mView;
		private Button mDone;
		private Button mHelp;
		private ImageButton mAdd;
		private ImageButton mDown;
		private ImageButton mUp;
		private ImageButton mDel;

		private boolean mInited = false;

		private MergeViews mMergeViews = null;
		
		private int mIndex;					// Index of this Readout in the list
		private RDG.RDGDialog mRDGDialog;	// Associated RDGDialog
		private Readout mOuter;
		private Dialog mDialog;
	
		private SplitFrag mSFImp = new SplitFrag(this);
	
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
			Logd(1, "  RODialog onCreate called");
			super.onCreate(savedInstanceState);
			// Only the index survives recreation. mOuter is supplied again by
			// restartReadoutDialogs through setOuter.
			if (savedInstanceState != null) {
				mIndex = savedInstanceState.getInt("mIndex", 0);
			}
	    }

		/* Retain member state around deallocation */
		public void onSaveInstanceState (Bundle savedInstanceState) {
			super.onSaveInstanceState(savedInstanceState);
			savedInstanceState.putInt("mIndex", mIndex);
		}

		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
			mDialog = super.onCreateDialog(savedInstanceState);
			mDialog.setCanceledOnTouchOutside(true);
			return mDialog;
		}
	
		/* Adjust button state that depends on outer state */
		private void updateButtons() {
			// Both are needed, because the counts come from the outer list and the buttons from
			// the view. Whichever of onCreateView and setOuter runs second fills them in. funcs
			// bits: 1 add, 2 move down, 4 move up, 8 delete.
			if (mOuter != null && mView != null) {
				int no[] = new int[2];
				int funcs = mOuter.mList.getMeasFuncsAvail(mOuter, no);
				// For example "Readout 2 of 3 Configuration" when no is {2, 3}.
				mDialog.setTitle("Readout " + no[0] 
				   + " of " + no[1] + " Configuration");
				mAdd.setEnabled((funcs & 1) != 0);		// Add
				mDown.setEnabled((funcs & 2) != 0);		// Move down
				mUp.setEnabled((funcs & 4) != 0);		// Move up
				mDel.setEnabled((funcs & 8) != 0);		// Delete
			}
		}

	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                             Bundle savedInstanceState) {
	        Logd(1, "  OnCreateView called");
			inflater = AutoScaleFactory.getLayoutInflater(inflater, this);
	
	        // Inflate the layout to use as dialog or embedded fragment
	        mView = inflater.inflate(R.layout.readout_dialog_lo, container, false);

			AutoScaleFactory.doneLayoutInflator(inflater);
			mMergeViews = new MergeViews(mView, R.id.rdg_dialog);

			mAdd = (ImageButton)mView.findViewById(R.id.add_bu);
			mAdd.setOnClickListener(this);
			mDown = (ImageButton)mView.findViewById(R.id.down_bu);
			mDown.setOnClickListener(this);
			mUp = (ImageButton)mView.findViewById(R.id.up_bu);
			mUp.setOnClickListener(this);
			mDel = (ImageButton)mView.findViewById(R.id.delete_bu);
			mDel.setOnClickListener(this);
			mDone = (Button)mView.findViewById(R.id.done_bu);
			mDone.setOnClickListener(this);
			mHelp = (Button)mView.findViewById(R.id.help_bu);
			mHelp.setOnClickListener(this);

			intInit();
			updateButtons();
			
			return mView;
	    }

		/* Setup our reference to the outer, and the RDGDialog */
		private void intInit() {
			// Runs once, on whichever of onCreateView and setOuter supplies the second
			// prerequisite.
			if (mOuter != null && mView != null && !mInited) {
				// Make a help dialog for possible use
				HelpDialog.renewHelpDialog(mOuter.mAct, mOuter.mFragment);

				/* get the LinearLayout container and */
				/* add instance associated with the reading instance. */
				LinearLayout parent = (LinearLayout)mView.findViewById(R.id.rdg_parent);
		
				/* Make a Dialog that is Associated with the Reading instance. */
				mRDGDialog = mOuter.mReading.newRDGDialog(mOuter.mApp, this, mOuter, this);
				mMergeViews.merge(parent, mRDGDialog);
				mInited = true;
			}
		}			

		/* Connect the callback object to the RDGDialog */
		public void setCallback(RDG.RDGUpdate update_cb) {
			// Has effect only after intInit has created the RDGDialog.
			if (mRDGDialog != null) {
				mRDGDialog.setCallback(update_cb, this); 
			}
		}

	    @Override
	    public void onResume() {
	        super.onResume();
	    }
	
		/* Deal with dismissal of the dialog fragment */
	    @Override
	    public void onDismiss(DialogInterface dialog) {
	        super.onDismiss(dialog);

	        Logd(1, "  onDismiss()");
	    }

		@Override
		public void onDestroyView() {
			super.onDestroyView();

			Logd(1, "  onDestroyView()");
		}
	
		/* Close the RDGDialog */
		@Override
		public void RDGDialogDone() {

			Logd(2, "%d: RDGDialogDone", mIndex);
			if (mRDGDialog != null) {
				mRDGDialog.done();
			}
			// The outer drops its reference first, so changeIndex and cloneReadout stop forwarding
			// to this dialog.
			mOuter.mDialog = null;
        	dismiss();
		}

		/* Set the reference */
		public void setOuter(Readout pouter, int ix) { 
			mOuter = pouter; 
			mIndex = ix;
			intInit();
			updateButtons();
			Logd(1, "  setOuter ix %d", ix);
		}

		/* Set this Readout's configuration index */
		public void setIndeX(int ix) {
			Logd(1, "  setIndeX %d", ix);
			mIndex = ix;
		}

		/* Get this Readout's configuration index */
		public int getIndeX() {
			Logd(1, "  getIndeX %d", mIndex);
			return mIndex;
		}
	
		/* button callback methods */
		@Override
	    public void onClick(View v) {
	        if (v == mAdd) {
				Logd(1, "  Readout Add button clicked");
				// Make a clone of this readout, (including it's config)
				// and insert it in the list after this readout.
				// Any dialog is transfered to the clone.
				Readout oro = mOuter;
				Readout ro = mOuter.cloneReadout();

				mOuter.mList.addMeasAfter(oro, ro);
				updateButtons();
	
	        } else if (v == mDown) {
				Logd(1, "  Readout Down button clicked");

				mOuter.mList.moveMeasDown(mOuter);
				updateButtons();

	        } else if (v == mUp) {
				Logd(1, "  Readout Up button clicked");

				mOuter.mList.moveMeasUp(mOuter);
				updateButtons();

	        } else if (v == mDel) {
				Logd(1, "  Readout Delete button clicked");
				updateButtons();

				// A true result from delMeas closes the dialog; otherwise it stays for the
				// remaining list.
				if (mOuter.mList.delMeas(mOuter)) {
					// Close the dialog if the delete says so
					dismiss();
					return;
				}
			
	        } else if (v == mDone) {
				Logd(1, "  Readout Done button clicked");
				if (mRDGDialog != null) {
					mRDGDialog.done();
				}
				mOuter.mDialog = null;
	        	dismiss();

	        } else if (v == mHelp) {
				Logd(1, "  Readout Help button clicked");

				RDG.Space space= mOuter.mReading.getSpace();
				// The help page name is the space id in four hex digits, e.g. 0x1A gives
				// "001A_config.html". The base id is used when it is nonzero.
				int cspaceid = space.getId();
				/* Use the base space id if there is one */
				if (space.getBid() != 0)
					cspaceid = space.getBid();

				// Make a help dialog for use, and start it
				HelpDialog.newHelpDialog(String.format("%04X_config.html",
									   cspaceid),
				                        mOuter.mAct, mOuter.mFragment);
			}
		}

		@Override
		public SplitFrag getSplitFrag() {
			return mSFImp;
		}
    }
	
	/* ================================================ */
	/*
	 * A Readout reading set dialog fragment
 	*/
    public static class ROSetDialog extends DialogFragment
						   implements
						   SplitFragIf,
						   View.OnClickListener 
	{
		private static final String TAG = "ROSetDialog";
		private static final int loglev = 0;
	    private static final void Logd(int lev, String msgFormat, Object... args)
			{ if (lev <= loglev) Log.d(TAG, String.format(msgFormat, args)); }
	
		private View mView;
		private Button mDone;
		private Button mHelp1;
		private Button mHelp2;

		private boolean mInited = false;
		
		private int mIndex;					// Index of this Readout in the list
		private int mFocusIx;				// Focus index
		private RDG.RDGSetDialog mRDGSetDialog;	// Associated RDGSetDialog
		private Readout mOuter;
		private Dialog mSetDialog;

		private LinearLayout mDoneGroup = null;
		private boolean mErrored = false;
	
		private SplitFrag mSFImp = new SplitFrag(this);
	
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
			Logd(1, "  ROSetDialog onCreate called");
			super.onCreate(savedInstanceState);
			if (savedInstanceState != null) {
				mIndex = savedInstanceState.getInt("mIndex", 0);
				// The focus index is passed on when intInit creates the RDG set dialog.
				mFocusIx = savedInstanceState.getInt("mFocusIx", 0);
			}
	    }

		/* Retain member state around deallocation */
		public void onSaveInstanceState (Bundle savedInstanceState) {
			super.onSaveInstanceState(savedInstanceState);
			savedInstanceState.putInt("mIndex", mIndex);
			// The live focus comes from the RDG set dialog when one exists, otherwise 0.
			if (mRDGSetDialog != null)
				mFocusIx = mRDGSetDialog.getFocusIx();
			else
				mFocusIx = 0;
			savedInstanceState.putInt("mFocusIx", mFocusIx);
		}

		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
			mSetDialog = super.onCreateDialog(savedInstanceState);
			mSetDialog.setCanceledOnTouchOutside(true);
			return mSetDialog;
		}
	
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                             Bundle savedInstanceState) {
	        Logd(1, "  OnCreateView called");
			inflater = AutoScaleFactory.getLayoutInflater(inflater, this);
	
	        // Inflate the layout to use as dialog or embedded fragment
	        mView = inflater.inflate(R.layout.readout_setdialog_lo, container, false);

			AutoScaleFactory.doneLayoutInflator(inflater);

			mDoneGroup = (LinearLayout)mView.findViewById(R.id.done_group);

			mDone = (Button)mView.findViewById(R.id.done_bu);
			mDone.setOnClickListener(this);
			// The Done group shows only after a failed set. mErrored covers a view created after
			// that failure.
			if (mErrored) {
				mDoneGroup.setVisibility(View.VISIBLE);
			} else {
				mDoneGroup.setVisibility(View.GONE);
			}
			
			intInit();
			return mView;
	    }

		/* Setup our refrence to the outer, */
		/* and create the RDGSetDialog */
		private void intInit() {
			if (mOuter != null && mView != null && !mInited) {
				/* find the place holder in our view. */
				View placeholder = mView.findViewById(R.id.rdg_setdialog);
				LinearLayout.LayoutParams lp = 
					(LinearLayout.LayoutParams)placeholder.getLayoutParams();
				ViewGroup parent = (ViewGroup)placeholder.getParent();
				// The new view takes the placeholder's position and its layout params.
				int ix = parent.indexOfChild(placeholder);
				parent.removeViewAt(ix);
		
				mRDGSetDialog = mOuter.mReading.newRDGSetDialog(mOuter.mApp, this, this, mFocusIx);
				parent.addView(mRDGSetDialog, ix, lp);
				mSetDialog.setTitle("Set " + mOuter.mReading.getSpace().getLDesc() + " Value");

				mHelp1 = (Button)mView.findViewById(R.id.help1_bu);
				mHelp1.setOnClickListener(this);
				mHelp2 = (Button)mView.findViewById(R.id.help2_bu);
				mHelp2.setOnClickListener(this);
			
				HelpDialog.renewHelpDialog(mOuter.mAct, mOuter.mFragment);
				mInited = true;
			}
		}			

		/* Deal with set result */
		public void setRDGresult(int res) {

			Logd(3, "#########  setRDGresult %d", res);

			// A nonzero result keeps the dialog open and shows Done; zero dismisses it.
			if (res != 0) {
				// The setting failed, so leave the dialog in place.
				mErrored = true;
				if (mDoneGroup != null)
					mDoneGroup.setVisibility(View.VISIBLE);
			} else {
				dismiss();
			}
		}

	    @Override
	    public void onResume() {
	        super.onResume();
	    }
	
		/* Set the reference */
		public void setOuter(Readout pouter, int ix) { 
			mOuter = pouter; 
			mIndex = ix; 
			intInit();
			}

		/* Set this Readout's configuration index */
		public void setIndeX(int ix) {
			mIndex = ix;
		}

		/* Get this Readout's configuration index */
		public int getIndeX() {
			return mIndex;
		}
	
		/* button callback methods */
		@Override
	    public void onClick(View v) {
	        if (v == mDone) {
				Logd(1, "  Readout SetVal Done button clicked");
				// The outer's reference is cleared before dismissal so it stops forwarding index
				// changes to this dialog.
				mOuter.mSetDialog = null;
	        	dismiss();

	        } else if (v == mHelp1 || v == mHelp2) {

				Logd(1, "  Readout SetVal Help button clicked");
				// Make a help dialog for use, and start it
				HelpDialog.newHelpDialog("readout_setval.html",
				                              mOuter.mAct, mOuter.mFragment);
			}
		}

		@Override
		public SplitFrag getSplitFrag() {
			return mSFImp;
		}
    }
}
