package com.alrinor.colormeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

// Plot the spectral readings
public class SpecPlot extends View implements PrefSync, GraphMan.ViewReset {
	private final static String TAG = "SpecPlot";
    private static final int loglev = 0;

	private ColorMeterActivity mAct = null;
	private SplitFragment mFrag = null;
	private CMA mApp = null;
	private AppConfig mConf = null;
	private SharedPreferences mPrefs = null;
	CMA.MeasRefs mVal = null;
	private GraphMan gman;				// Graph manager
	private boolean[] mValEn;			// Flags to indicate which nval si enabled
	private float[][] mValPList;		// The plot lists for each nval
	private boolean zoomed = false;		// A zoom has been set by interaction
	private boolean scrolled = false;   // A scroll has been set by interaction
	
	// Data limits for entire spectrum collected (white + current data readings)
	private float min_x, min_y, max_x, max_y;
	// Data limits for current data readings
	private float gmin_x, gmin_y, gmax_x, gmax_y;

	private final static String PK_PREFIX = "SpecPlot_";
	private final static String PK_ENABLE = "_enable";

	private final static void Logd(int lev, String msgFormat, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	public SpecPlot(Context context) {
        super(context);
        construct(context);
    }

    public SpecPlot(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct(context);
    }

    public SpecPlot(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        construct(context);
    }

	private void construct(Context context) {
		Logd(2, "SpecPlot()");
		
		// Disable our drawing cache
		setDrawingCacheEnabled(false);

		mAct = (ColorMeterActivity)context;
	    mApp = (CMA)mAct.getApplication();
		mConf = mApp.mConfig;
	    mPrefs = mAct.getSharedPreferences(mApp.mConfig.aoPrefRoot, Context.MODE_PRIVATE);
		
		mValPList = new float[CMA.ValSrc.length][];
		mValEn = new boolean[CMA.ValSrc.length];
		
		// The measurement plot is on by default. getConfig overrides only the MREF entry and the
		// pstart..pend range.
		mValEn[CMA.ValSrc.MEAS.o()] = true;		// Default on

		getConfig();
	}

	// Tell gman to reset her layout sizes after the
	// view size may have changed.
	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Graph layout sizes depend on the view size, so gman recomputes them after every layout.
		gman.reset_layout();
	}

	@Override
	public void onAttachedToWindow() {
		mApp.mConfig.registerPrefSync(this);
	}

	@Override
	public void onDetachedFromWindow() {
		mApp.mConfig.deregisterPrefSync(this);
	}

	public void saveInstanceState(Bundle savedInstanceState) {
		float[] xy_off = new float[2], xy_scale = new float[2];
	    Logd(2, "saveInstanceState scrolled %b, zoomed %b",scrolled, zoomed);
		savedInstanceState.putBoolean("scrolled", scrolled);
		savedInstanceState.putBoolean("zoomed", zoomed);
		savedInstanceState.putFloat("min_x", min_x);
		savedInstanceState.putFloat("min_y", min_y);
		savedInstanceState.putFloat("max_x", max_x);
		savedInstanceState.putFloat("max_y", max_y);
		// Offsets are saved only for a user-set view that gman reports as valid. "offscalevalid"
		// tells restore whether they exist. Zoom saves ABSSIZE and scroll only saves RELSIZE.
		if (gman != null
        && (zoomed || scrolled) 
        &&  gman.get_view(zoomed ? GraphMan.view_t.ABSSIZE : GraphMan.view_t.RELSIZE, 
		                  xy_off, xy_scale)) {
			savedInstanceState.putBoolean("offscalevalid", true);
			savedInstanceState.putFloat("x_off", xy_off[0]);
			savedInstanceState.putFloat("y_off", xy_off[1]);
			savedInstanceState.putFloat("x_scale", xy_scale[0]);
			savedInstanceState.putFloat("y_scale", xy_scale[1]);
	        Logd(2, "saveInstanceState off %f %f, scale %f %f",xy_off[0], xy_off[1],xy_scale[0], xy_scale[1]);
		}
	}
	
	public void restoreInstanceState(Bundle savedInstanceState) {
		float[] xy_off = new float[2], xy_scale = new float[2];
		if (savedInstanceState != null) {
			scrolled = savedInstanceState.getBoolean("scrolled", false);
			zoomed = savedInstanceState.getBoolean("zoomed", false);
	        Logd(2, "restoreInstanceState scrolled %b, zoomed %b",scrolled, zoomed);
			// Keys that are absent keep the current values.
			min_x = savedInstanceState.getFloat("min_x", min_x);
			min_y = savedInstanceState.getFloat("min_y", min_y);
			max_x = savedInstanceState.getFloat("max_x", max_x);
			max_y = savedInstanceState.getFloat("max_y", max_y);
			// Offsets are applied only once gman exists, i.e. after init(). Before that, only
			// flags and ranges are restored.
			if (gman != null
            && (zoomed || scrolled) 
            && savedInstanceState.getBoolean("offscalevalid", false)) {
				xy_off[0] = savedInstanceState.getFloat("x_off", 0.0f);
				xy_off[1] = savedInstanceState.getFloat("y_off", 0.0f);
				xy_scale[0] = savedInstanceState.getFloat("x_scale", 100.0f);
				xy_scale[1] = savedInstanceState.getFloat("y_scale", 100.0f);
		        Logd(2, "restoreInstanceState off %f %f, scale %f %f",xy_off[0], xy_off[1],xy_scale[0], xy_scale[1]);
				gman.set_view(zoomed ? GraphMan.view_t.ABSSIZE : GraphMan.view_t.RELSIZE,
			                  xy_off, xy_scale);
			}
		}
	}
	
	// Static function to clear all our configuration settings
	public static void clearConfig(SharedPreferences prefs) {
        SharedPreferences.Editor ed = prefs.edit();
    	// Removes the same keys that getConfig reads.
    	ed.remove(PK_PREFIX + CMA.ValSrc.MREF.getId() + PK_ENABLE);
		for (int j = CMA.ValSrc.pstart; j < CMA.ValSrc.pend; j++) {
        	ed.remove(PK_PREFIX + CMA.ValSrc.get(j).getId() + PK_ENABLE );
		}
        ed.commit();
	}

	// Static function to copy all our configuration settings
	public static void copyConfig(SharedPreferences prefs, String dst, String src) {
		AppConfig.copyBoolean(prefs, dst, src, PK_PREFIX + CMA.ValSrc.MREF.getId() + PK_ENABLE );
		for (int j = CMA.ValSrc.pstart; j < CMA.ValSrc.pend; j++) {
			AppConfig.copyBoolean(prefs, dst, src, PK_PREFIX + CMA.ValSrc.get(j).getId() + PK_ENABLE);
		}
	}

	// Write the current configuration to the preferences
	public void syncConfig() {
	}

	// Get the configuration from the preferences,
	// and make the necessary changes.
	public void activateConfig() {
		getConfig();
		updateVal();
		invalidate();
	}

	// Get the configuration from the preferences,
	// but don't change anything
	private void getConfig() {
		// MREF defaults to shown and the other sources default to hidden. Keys take the form
		// PK_PREFIX + id + PK_ENABLE.
		mValEn[CMA.ValSrc.MREF.o()] = mPrefs.getBoolean(PK_PREFIX + CMA.ValSrc.MREF.getId() + PK_ENABLE, true);
		for (int j = CMA.ValSrc.pstart; j < CMA.ValSrc.pend; j++) {
            mValEn[j] = mPrefs.getBoolean(PK_PREFIX + CMA.ValSrc.get(j).getId() + PK_ENABLE, false);
		}
	}

	// Initialise our parameters.
	public void init(SplitFragment frag, CMA.MeasRefs pval) {
		Logd(2, "init()");
		mFrag = frag;
		mVal = pval;
		gman = new GraphMan(mFrag, this, mAct, this);
		// Inverted limits, so the first setVal takes the data range as the full range.
		min_y = 1e38f;
		min_x = 1e38f;
		max_y = -1e38f;
		max_x = -1e38f;
		gman.setup_screen_params(18.0f);  // Set font height
		setVal();
		gman.set_view(GraphMan.view_t.RESET, null, null);
		invalidate();
	}

	// Set the enable state for an nval entry,
	// updating everything needed as a result.
    public void setPlotEn(int ord, boolean en) {
		Logd(2, "setPlotEn(ord %d eb %b)",ord, en);
		mValEn[ord] = en;
	    SharedPreferences.Editor ed = mPrefs.edit();
    	// Persist straight away, then tell the config that preferences changed.
    	ed.putBoolean(PK_PREFIX + CMA.ValSrc.get(ord).getId() + PK_ENABLE, mValEn[ord]);
	    ed.commit();
	    mConf.prefChanged();
    
		updateVal();
		invalidate();
    }

    // Return the enable state for an nval entry
    public boolean getPlotEn(int ord) { 
    	return mValEn[ord]; 
    }

	// Update the measurement data.
	// Try and maintain the scroll and zoom view,
	// if it was user initiatrd.
	public void updateVal() {
		Logd(2, "updateVal, scolled %b, zoomed %b", scrolled, zoomed);
		float[] xy_off = new float[2], xy_scale = new float[2];
		boolean vvalid = false;
		// Capture the user's view before setVal replaces the graph parameters, so the update can
		// reapply it instead of resetting zoom or scroll.
		if (zoomed || scrolled) {
			vvalid = gman.get_view(zoomed ? GraphMan.view_t.ABSSIZE : GraphMan.view_t.RELSIZE,
					xy_off, xy_scale);
			Logd(2, "updateVal: off %f %f, scale %f %f",xy_off[0], xy_off[1],xy_scale[0], xy_scale[1]);
		}
		setVal();
		
		if ((zoomed || scrolled) && vvalid) {
			if (zoomed) {
				Logd(2, "updateVal: seting off %f %f, scale %f %f",xy_off[0], xy_off[1],xy_scale[0], xy_scale[1]);
				gman.set_view(GraphMan.view_t.ABSSIZE, xy_off, xy_scale);
			} else {
				// get_view() doesn't support scroll only, so construct it
				gman.get_view(GraphMan.view_t.RELSIZE, null, xy_scale);
				Logd(2, "updateVal: got rel scale %f %f",xy_scale[0], xy_scale[1]);
				Logd(2, "updateVal: seting off %f %f, scale %f %f",xy_off[0], xy_off[1],xy_scale[0], xy_scale[1]);
				gman.set_view(GraphMan.view_t.RELSIZE, xy_off, xy_scale);
			}
		}

		invalidate();
    }

	// Update the measurement data lists for drawing.
	private void setVal() {
		Logd(2, "setVal()");
		// Start inverted so the first data point replaces each limit.
		gmin_y = 1e38f;
		gmin_x = 1e38f;
		gmax_y = -1e38f;
		gmax_x = -1e38f;

		if (mVal != null) {
			for (int j = 0; j < CMA.ValSrc.length; j++) {
				mValPList[j] = null;
				// A source that is disabled or has no spectrum keeps a null plot list, and onDraw
				// skips it.
				if (mValEn[j] == false || mVal.clnts[j] == null || mVal.clnts[j].sp == null
					|| mVal.clnts[j].sp.spec == null ||  mVal.clnts[j].sp.spec_n <= 0)
					continue;
			
				CIL.Ispect sp = mVal.clnts[j].sp;		// Measurement
				// x and y are interleaved, so 3 samples give 6 floats.
				float[] plist = new float[sp.spec_n*2]; // Spectrum line plot list
				for (int i = 0; i < sp.spec_n; i++) {
					float x = (float)sp.wl(i);
					float y = (float)sp.spec[i];
					if (x > gmax_x)
						gmax_x = x;
					if (y > gmax_y)
						gmax_y = y;
					if (x < gmin_x)
						gmin_x = x;
					if (y < gmin_y)
						gmin_y = y;
					plist[i * 2 + 0] = x;
					plist[i * 2 + 1] = y;
				}
				mValPList[j] = plist;
			}
		}

		// min still above max means no enabled spectrum gave a point.
		if (gmin_x > gmax_x) {
			gmin_x = 380.0f;		// Defaults if no valid data
			gmax_x = 720.0f;
		}
		if (gmin_y > gmax_y) {
			gmin_y = 0.0f;
			gmax_y = 100.0f;
		}

		// Always start Y at zero
		if (gmin_y > 0.0f)
			gmin_y = 0.0f;
	
		// Always make Y go to at least 100%
		if (mVal != null
		 && (mVal.meas.mtype == CIL.MeasType.Reflective
		  || mVal.meas.mtype == CIL.MeasType.Transmissive)
		 && gmax_y < 100.0f)
			gmax_y = 100.0f;

		// Adjust min/max to track data sub-range reasonably well
		if (min_x > gmin_x)
			min_x = gmin_x;
		if (max_x < gmax_x)
			max_x = gmax_x;
		if (min_y > gmin_y)
			min_y = gmin_y;
		if (max_y < gmax_y)
			max_y = gmax_y;
		// The full range snaps to the data when the data covers less than 60% of it. With x
		// 300..800 (500 wide), data at 380..720 (340 wide) keeps it, since 500*0.6=300 < 340. Data
		// at 400..500 (100 wide) snaps it to 400..500.
		if ((max_x - min_x) * 0.6f > gmax_x - gmin_x) {
			min_x = gmin_x;
			max_x = gmax_x;
		}
		if ((max_y - min_y) * 0.6f > gmax_y - gmin_y) {
			min_y = gmin_y;
			max_y = gmax_y;
		}

		gman.setup_graph_params(min_x, max_x,
		                        min_y, max_y,
		                        0.66667f,		// Footprint of labels area
		                        true, false);	// label x axis, don't label y axis
	}

	// GraphMan.ViewReset interface, reset the view
	public void viewReset() {
		// Drops the user zoom and scroll, and fits the full range to the current data only.
		Logd(1, "viewReset()");
		zoomed = false;
		scrolled = false;
		min_x = gmin_x;
		max_x = gmax_x;
		min_y = gmin_y;
		max_y = gmax_y;
		gman.setup_graph_params(min_x, max_x,
		                        min_y, max_y,
		                        0.66667f,		// Footprint of labels area
		                        true, false);	// label x axis, don't label y axis
	}
	
	// GraphMan.ViewReset interface, a zoom has been set
	public void viewZoom() {
		Logd(1, "viewZoom()");
		zoomed = true;
	}

	// GraphMan.ViewReset interface, a scroll has been set
	public void viewScroll() {
		Logd(1, "viewScroll()");
		scrolled = true;
	}

	// To the graph manager
    @Override
    protected void onDraw(Canvas canvas) {
		Logd(6, "onDraw()");
		gman.onDraw(canvas);

		GraphMan.Feature feat = new GraphMan.Feature();
	
		/* Draw the lines */
		/* Draw the measurement as pen line last */
		for (int j = CMA.ValSrc.length-1; j >= 0; j--) {
			if (mValEn[j] == false || mValPList[j] == null || mValPList[j].length == 0)
				continue;

			float[] plist = mValPList[j];
			feat.line_points = plist;
			// line_no is the float count, two per point, not the point count.
			feat.line_no = plist.length;

			int color;
			// Reference white and black get fixed greys. Other sources use their own color.
			if (CMA.ValSrc.get(j) == CMA.ValSrc.WPREF)
				color = 0xFFA0A0A0;		// Light grey
			else if (CMA.ValSrc.get(j) == CMA.ValSrc.KPREF)
				color = 0xFF808080;		// Grey
			else
				color = CMA.ValSrc.get(j).getColor();
			feat.line_color = color;
			// MEAS and MREF are drawn thicker than the other sources.
			if (CMA.ValSrc.get(j) == CMA.ValSrc.MEAS
			 || CMA.ValSrc.get(j) == CMA.ValSrc.MREF)
				feat.line_width = 1.5f;
			else
				feat.line_width = 1.0f;
			feat.line_type = GraphMan.lineType.SOLID;
			gman.drawFeature(canvas, feat);
		}
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gman.onTouchEvent(event);
	}
}
