package com.alrinor.colormeter;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Hosts the Measure, Calibrate and plot fragments in two frames: plots on the left (left_vi),
 * Measure and Calibrate on the right (right_vi). mPlotType and mMeasHide are kept in prefs through
 * PrefSync.
 */
public class ColorMeterActivity extends Activity implements PrefSync {
	private static final String TAG = "ColorMeterActivity";
    private static final int loglev = 0;	/* 0..5 */
    /**
     * String.format only runs when lev passes loglev, so the formatting cost is skipped at loglev
     * 0.
     */
    private static final void Logd(int lev, String msgFormat, Object... args) {
        if (lev <= loglev) {
            Log.d(TAG, String.format(msgFormat, args));
        }
    }

    // Intent request codes
    public static final int REQUEST_ENABLE_BT = 1;

	// Stored configuration items
	private static final String PK_MEASHIDE = "ActMeasHide";
	private static final String PK_PLOTTYPE = "ActPlotType";
	public static final String PK_SURVEYSENT = "SurveySent";
	public static final String PK_FIRSTPAUSE = "FirstPause";

	private CMA mApp;
	private SharedPreferences mPrefs;
	private boolean dirty = false;

	// Display layout
    private FrameLayout mLeft;		// Frame for Plots or Calibrate
   	private FrameLayout mRight;		// Frame for Measure or Calibrate
    private boolean mSplit = false;		// Split screen config valid. mLeft and mRight are set correctly
    private boolean mMeasHide = false;	// Current Measure and CalibrateActivity state.
    									// If set, we have Plot showing.
    private boolean mMeasLand = false;		// Landscape orientation
    private LinearLayout mLayout;

   	// Fragment references - for measure, calibrate or ongoing plots
   	private MeasureFrag mMeasure = null;
   	private CalibrateFrag mCalibrate = null;
   	private SpecPlotFrag mSpecPlot = null;
   	private ChromPlotFrag mChromPlot = null;

    // Plot mode, NONE is Measure or Calibrate display
    private static final int PLOT_NONE = 0;
    private static final int PLOT_CHROM = 1;
    private static final int PLOT_SPEC = 2;
    /**
     * One of the PLOT_* values. It is saved under PK_PLOTTYPE and drives the re-creation of plots
     * in setupSplit().
     */
    private int mPlotType = PLOT_NONE;

    // accessor for instance state
    public boolean isSplit() {
    	return mSplit;
    }

    // setup the spit state based on instance and current orientation.
    // (Used during onResume())
    // Needs to be called after onCreate(), since it may
    // create a measure or restore other state.
	public void setupSplit() {


		FragmentManager fm = getFragmentManager();
        Logd(1, "setupSplit()");

		/* Find current fragments - if any */
		mMeasure = (MeasureFrag) fm.findFragmentByTag("measure");
		if (mMeasure != null) {
			mMeasLand = mMeasure.isLand();
		}
		mCalibrate = (CalibrateFrag) fm.findFragmentByTag("cal");
		mChromPlot = (ChromPlotFrag) fm.findFragmentByTag("chrom");
		mSpecPlot = (SpecPlotFrag) fm.findFragmentByTag("spec");
		// A surviving plot fragment overrides the restored mPlotType. If both exist, chrom wins.
		if (mChromPlot != null) {
			mPlotType = PLOT_CHROM;
		} else if (mSpecPlot != null) {
			mPlotType = PLOT_SPEC;
		}

		/* Re-create missing plots */
		if (mPlotType == PLOT_CHROM && mChromPlot == null) {
        		Logd(2, "Creating a ChromPlot and adding it");
        		mChromPlot = new ChromPlotFrag();
        		mChromPlot.getSplitFrag().setFragSplit(mSplit ? 0.5F : 1.0F, 1.0F);
        		fm.beginTransaction().add(R.id.left_vi, mChromPlot, "chrom").commit();
		} else if (mPlotType == PLOT_SPEC && mSpecPlot == null) {
        		Logd(2, "Creating a SpecPlot and adding it");
        		mSpecPlot = new SpecPlotFrag();
        		mSpecPlot.getSplitFrag().setFragSplit(mSplit ? 0.5F : 1.0F, 1.0F);
        		fm.beginTransaction().add(R.id.left_vi, mSpecPlot, "spec").commit();
		}
		// (Measure will be added below if necessary)

		/* If Measure is hidden, but not plot or cal,
		   then we just un-hide (Not hide shouldn't occur).
		   We always need at least one on view. */
		if (mMeasHide && mCalibrate == null
		 && mChromPlot == null
		 && mSpecPlot == null) {
        		// At least one fragment must stay visible. Setting dirty makes syncConfig()
        		// persist the un-hidden state.
        		Logd(2, "Unhinding Measure since there are no plots to show");
			mMeasHide = false;
			dirty = true;
		}

		// Do we set split screen or not ?
        if (getResources().getConfiguration().orientation ==
				android.content.res.Configuration.ORIENTATION_LANDSCAPE
		 && mApp.mConfig.aoSplitScreen
		 && (mCalibrate != null
		  || mMeasure == null || !mMeasHide)
		   ) {

            	// Reached in landscape with split enabled when Calibrate is up, no Measure exists
            	// yet, or Measure is visible. A plot over a hidden Measure stays full frame.
            	FragmentTransaction trans = fm.beginTransaction();
			// Must come before createMeasure() so that it sees mSplit and builds the half-width,
			// non-landscape Measure.
			setSplit(true);
	        	mRight.setVisibility(View.VISIBLE);
	        	mLeft.setVisibility(View.VISIBLE);

			createMeasure(trans);
			if (mCalibrate != null) {
				// Runs after createMeasure() because it hides mMeasure and copies its split width
				// into the new Calibrate.
				impSwitchToCalibrate(trans);
			}
        		Logd(2, "About to commit split screen changes");
			trans.commit();

		} else {
            	// Restore full frame display
        		FragmentTransaction trans = fm.beginTransaction();
			setSplit(false);
			// A hidden Measure with no Calibrate means a plot is up. The plot fills the screen,
			// while Measure is still built (hidden) in the right frame.
			if (mCalibrate == null && mMeasHide) {
	        		mLeft.setVisibility(View.VISIBLE);
	        		mRight.setVisibility(View.GONE);
				createMeasure(trans);
			} else {
				// Measure or Calibrate fills the screen, so any plot is dropped.
				if (mChromPlot != null) {
					Logd(2, "Removing mChromPlot from left container");
					if (trans == null)
						 trans = fm.beginTransaction();
					trans.remove(mChromPlot);
					mChromPlot = null;
				}
				if (mSpecPlot != null) {
					Logd(2, "Removing mSpecPlot from left container");
					if (trans == null)
						 trans = fm.beginTransaction();
					trans.remove(mSpecPlot);
					mSpecPlot = null;
				}
	        		mLeft.setVisibility(View.GONE);
	        		mRight.setVisibility(View.VISIBLE);

				createMeasure(trans);
				if (mCalibrate != null) {
					impSwitchToCalibrate(trans);
				}
			}
        		Logd(2, "About to commit single screen changes");
			trans.commit();
        }
	}

	/* Create an appropriate Landscape or Portrait Measure frag */
	private void createMeasure(FragmentTransaction trans) {
		/* Replace measure with one */
		boolean newMeasLand = false;
    		// The landscape Measure is only used full frame and not in portrait. In split mode the
    		// portrait kind is always built.
    		if (!mSplit && (getResources().getConfiguration().orientation !=
					android.content.res.Configuration.ORIENTATION_PORTRAIT))
			newMeasLand = true;

		/* If in split mode mLeft is much wider then mRight,
		need to decide how it's being used */
		if (mSplit) {
		}

        	Logd(2, "createMeasure, newMeasLand = %b, currentMeasLand = %b",
					newMeasLand, mMeasLand);
		// The Measure is rebuilt when it is missing or its landscape kind changed. The old one's
		// state moves to the new one, and the old one is marked removed.
		if (mMeasure == null || newMeasLand != mMeasLand) {
        		Logd(2, "Creating/Replacing Measure with new other orientation or sized one, hide = %b", mMeasHide);
			mMeasLand = newMeasLand;
			MeasureFrag newMeasure = new MeasureFrag();
    			// Set if appropriate width
			newMeasure.getSplitFrag().setFragSplit(mSplit ? 0.5F : 1.0F, 1.0F);
			// The new Measure gets the activity's launch extras as its arguments.
			newMeasure.setArguments(getIntent().getExtras());
			if (mMeasure != null) {
				trans.remove(mMeasure);
				mMeasure.setRemoved();		// Mark the old one as removed
				newMeasure.transferState(mMeasure);
			}
			mMeasure = newMeasure;
	            trans.add(R.id.right_vi, mMeasure, "measure");
			// Need to hide the new fragment after adding.
			if (mMeasHide) {
        			Logd(2, "Hiding new mMeasure");
				trans.hide(mMeasure);
			}
		} else {
			// Just re-hide it
			if (mMeasHide && !mMeasure.isHidden()) {
        			Logd(2, "Re-hiding mMeasure");
				trans.hide(mMeasure);
			}
		}
	}

	// Set the split state, and adjust the weight of our fragments accordingly.
    private void setSplit(boolean nsplit) {
		mSplit = nsplit;
		float spf = mSplit ? 0.5F : 1.0F;
        Logd(2, "setting split = %b, width = %f", mSplit, spf);
		if (mCalibrate != null) {
			mCalibrate.getSplitFrag().setFragSplit(spf, 1.0F);
		}
		if (mMeasure != null) {
			mMeasure.getSplitFrag().setFragSplit(spf, 1.0F);
		}
		if (mChromPlot != null) {
			mChromPlot.getSplitFrag().setFragSplit(spf, 1.0F);
		}
		if (mSpecPlot != null) {
			mSpecPlot.getSplitFrag().setFragSplit(spf, 1.0F);
		}
    }

	public boolean isMeasLand() {
		return mMeasLand;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logd(1, "onCreate()");

        // A second instance launched into an existing task finishes before any setup.
        if (!isTaskRoot()) {
            Logd(1, " workaround bug 2373, 26658");
            finish();
            return;
        }

        mApp = (CMA) getApplication();
		mPrefs = getSharedPreferences(mApp.mConfig.aoPrefRoot, Context.MODE_PRIVATE);

        setContentView(R.layout.main_lo);

		mLayout = (LinearLayout)findViewById(R.id.top_ll);
        mRight = (FrameLayout) findViewById(R.id.right_vi);
        mLeft = (FrameLayout) findViewById(R.id.left_vi);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logd(1, "onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = getIntent();
		String action = intent.getAction();
        Logd(1, "onResume() intent = "+intent+"action: "+action);

		// In demo mode, coming back cancels the reminder alarm set in onPause(). FLAG_NO_CREATE
		// gives null when none is pending. The intent must match onPause()'s (component, action,
		// request code 0) to find it.
		if (mApp.mConfig.aoIsDemo
		 && mApp.hasSurvey) {
            Intent sintent = new Intent(mApp, SurveyActivity.class);
            sintent.setAction("Reminder2");
			sintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			               | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            PendingIntent pintent = PendingIntent.getActivity(mApp, 0, sintent, PendingIntent.FLAG_NO_CREATE);
			if (pintent != null) {
            		Logd(1, "Cancelling pending Demo Survey reminder Alarm");
        			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            		pintent.cancel();
            		am.cancel(pintent);
			}
		}

		// Registered here and deregistered in onPause(), so pref syncing happens only while
		// resumed.
		mApp.mConfig.registerPrefSync(this);

        // Relies on mPlotType and mMeasHide, which activateConfig() restores from prefs.
        setupSplit();

		if (mApp.mBle != null) {
			mApp.mBle.initBLEscans(this);
		}
		mApp.mInst.scanUSB();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Logd(1, "onSaveInstanceState");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logd(1, "onPause");
        // Force a copy to app config if it's dirty.
        if (mApp.mConfig != null) {
			Logd(1, "syncAppConfig called on Activity onPause");
			mApp.mConfig.syncAppConfig();
			mApp.mConfig.deregisterPrefSync(this);
        }

		// Only on a real pause (not a rotation), before demo timeout, and while the survey is
		// unsent. PK_FIRSTPAUSE is not set here, so Reminder1 shows on every such pause until it
		// is set.
		if (mApp.mConfig.aoIsDemo
		 && mApp.hasSurvey
         && !isChangingConfigurations()
         && (mApp.mConfig == null || !mApp.mConfig.aoDemoTimeout)
         && !mPrefs.getBoolean(PK_SURVEYSENT, false)
		   ) {
			// If this is the first time, then show a commit to doing the survey
			// before leaving the app.
			if (!mPrefs.getBoolean(PK_FIRSTPAUSE, false)) {
            		Logd(1, "Demo first pause");
				Intent intent = new Intent(this, SurveyActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.setAction("Reminder1");
				startActivity(intent);
			}

            Logd(1, "Setting a Demo Survey reminder Alarm");
            Intent sintent = new Intent(mApp, SurveyActivity.class);
            sintent.setAction("Reminder2");
			sintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			               | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            // FLAG_CANCEL_CURRENT replaces any earlier reminder, so at most one is pending. The
            // delay is 3 days = 259,200,000 ms.
            PendingIntent pintent = PendingIntent.getActivity(mApp, 0, sintent, PendingIntent.FLAG_CANCEL_CURRENT);
        	AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3L * 24 * 60 * 60 * 1000, pintent);
		}
    }

    @Override
    public void onStop() {
        super.onStop();
		int ch = getChangingConfigurations();
        Logd(1, "onStop with ch 0x%x", ch);
		// Zero changing configurations means a real stop rather than a rotation. Only then is
		// shutdown requested.
		if (ch == 0) {
			mApp.request_shutdownTPG();
		}
    }

	// Erase our saved preferences and config
	public static void clearConfig(SharedPreferences prefs) {
		// Nothing here at the moment.
	}

	// Copy our preferences and config
	public static void copyConfig(SharedPreferences prefs, String dst, String src) {
        Logd(1, "saveConfig");

		// Nothing here at the moment.
	}

	@Override
	public void syncConfig() {
        Logd(1, "syncConfig dirty = %b", dirty);
		/* Copy local state to preferences */
		if (dirty) {
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putInt(PK_PLOTTYPE, mPlotType);
			ed.putBoolean(PK_MEASHIDE, mMeasHide);
			ed.commit();
			dirty = false;
		}
	}

	// This is called when we are restarted and the
	// mConfig has been restored from saved state.
	@Override
	public void activateConfig() {
		// Missing keys give PLOT_NONE and a shown Measure. dirty is cleared because the fields now
		// match prefs.
		mPlotType = mPrefs.getInt(PK_PLOTTYPE, PLOT_NONE);
		mMeasHide = mPrefs.getBoolean(PK_MEASHIDE, false);
		dirty = false;
        Logd(1, "activateConfig, restored mPlotType = %d, mMeasHide = %b", mPlotType, mMeasHide);
	}

    /* To switch to calibrate mode, we hide the measure fragment and add
	   a Calibrate Fragment.  */
    public void switchToCalibrate() {
        Logd(1, "switchToCalibrate()");
        FragmentManager fm = getFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
		impSwitchToCalibrate(trans);
		trans.commit();
	}

	/**
	 * Needs mMeasure non-null, since it is hidden here. Any existing Calibrate is replaced by a
	 * new one that takes over its state, and the width is copied from Measure.
	 */
	private void impSwitchToCalibrate(FragmentTransaction trans) {
        Logd(1, "impSwitchToCalibrate()");
        CalibrateFrag newCalibrate = new CalibrateFrag();
        if (mCalibrate != null) {
            Logd(1, " removing existing CalibrateFrag()");
        	    trans.remove(mCalibrate);
			// Transfer temporary state in the fragment
			// to the new fragment.
			newCalibrate.transferState(mCalibrate);
		}
		mCalibrate = newCalibrate;
        SplitFrag.copyFragSplit(mCalibrate, mMeasure);
		trans.hide(mMeasure);
		mMeasHide = true;
		dirty = true;
        trans.add(R.id.right_vi, mCalibrate, "cal");
	}

	// Switch the left frame to a chromatiticty plot
    public void switchToChromPlot() {
		// Taken before creation: a second call while the chrom plot already shows in split mode
		// switches it to full screen.
		boolean isPlot = mChromPlot != null;
    	    FragmentManager fm = getFragmentManager();
    	    FragmentTransaction trans = fm.beginTransaction();

        Logd(1, "switchToChromPlot()");
	    // Make sure we have the right one, and only the right one.
		if (mSpecPlot != null) {
			Logd(2, "switchToChromPlot: removing existing mSpecPlot");
			trans.remove(mSpecPlot);
			mSpecPlot = null;
		}
		if (mChromPlot == null) {
			Logd(2, "switchToChromPlot: creating mChromPlot");
	    		mChromPlot = new ChromPlotFrag();
			mChromPlot.getSplitFrag().setFragSplit(mSplit ? 0.5F : 1.0F, 1.0F);
	        	trans.add(R.id.left_vi, mChromPlot, "chrom");
		}
		// Only switch to showing the plot full screen if we are
		// not in split screen mode.
		// If we were already showing a plot, then plot to full screen..
		if (!mSplit || isPlot) {
			Logd(2, "switchToChromPlot: switching to single plot display");
    			mRight.setVisibility(View.GONE);
    			mLeft.setVisibility(View.VISIBLE);
			// Hide (but not remove because we will want it back) the Measure frag
			trans.hide(mMeasure);
			mMeasHide = true;
			dirty = true;
			// Resizes every fragment to full width once the right frame is gone.
			if (mSplit) {	// wasn't full screen
				setSplit(false);
			}
		}
    	    trans.commit();
    	    if (mPlotType != PLOT_CHROM)
			dirty = true;
		mPlotType = PLOT_CHROM;
	}

	// Switch the left frame to displaying a spectrum
    public void switchToSpecPlot() {
		// Mirror of switchToChromPlot(), for the spectrum plot.
		boolean isPlot = mSpecPlot != null;
        	FragmentManager fm = getFragmentManager();
        	FragmentTransaction trans = fm.beginTransaction();

        Logd(1, "switchToSpecPlot()");
	    // Make sure we have the right one, and only the right one.
		if (mChromPlot != null) {
			Logd(2, "switchToSpecPlot: removing existing mChromPlot");
			trans.remove(mChromPlot);
			mChromPlot = null;
		}
		if (mSpecPlot == null) {
			Logd(2, "switchToSpecPlot: creating mSpecPlot");
			mSpecPlot = new SpecPlotFrag();
			mSpecPlot.getSplitFrag().setFragSplit(mSplit ? 0.5F : 1.0F, 1.0F);
			trans.add(R.id.left_vi, mSpecPlot, "spec");
		}
		// Only switch to showing the spectrum full screen if we are
		// not in split screen mode.
		// If we were already showing a plot, the plot to full screen..
		if (!mSplit || isPlot) {
			Logd(2, "switchToSpecPlot: switching to single plot display");
			mRight.setVisibility(View.GONE);
			mLeft.setVisibility(View.VISIBLE);
			// Hide (but not remove because we will want it back) the Measure frag
			trans.hide(mMeasure);
			mMeasHide = true;
			dirty = true;
			if (mSplit) {
				setSplit(false);
			}
		}
        	trans.commit();
		if (mPlotType != PLOT_SPEC)
			dirty = true;
		mPlotType = PLOT_SPEC;
	}

    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();

        Logd(1, "onBackPressed");

		// If we are not showing measure fragment
		// replace with that.
		if (mMeasure != null && mMeasHide) {
            FragmentTransaction trans = fm.beginTransaction();
        	Logd(2, "measure is hidden - must be cal or plot");
		    // Remove any extant calibrate frag
			if (mCalibrate != null) {
        		Logd(2, "onBackPressed: removing calibrate");
				mApp.mInst.abort_cal_sequence();
				trans.remove(mCalibrate);
				mCalibrate = null;
			} else if (mApp.mConfig.aoSplitScreen
	 			&& getResources().getConfiguration().orientation ==
					android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
				// Plotting, but split screen is active and we are landscape.
				// Switch back to split screen 
				Logd(2, "Restoring split screen");
				// Before createMeasure() so that Measure is rebuilt at half width in its
				// non-landscape kind.
				setSplit(true);
        			mLeft.setVisibility(View.VISIBLE);
	        		mRight.setVisibility(View.VISIBLE);
				createMeasure(trans);
			} else {
		    	// Remove any extant Chromatiticty plot frag
				if (mChromPlot != null) {
					Logd(2, "Removing mChromPlot from left container");
					trans.remove(mChromPlot);
					mChromPlot = null;
				}
		    	// Remove any extant Spectrum frag
				if (mSpecPlot != null) {
					Logd(2, "Removing mSpecPlot from left container");
					trans.remove(mSpecPlot);
					mSpecPlot = null;
				}
        			mLeft.setVisibility(View.GONE);
	        		mRight.setVisibility(View.VISIBLE);
				if (mPlotType != PLOT_NONE)
					dirty = true;
				mPlotType = PLOT_NONE;
			}
        	Logd(2, "Showing mMeasure");
			if (mMeasHide) {
				trans.show(mMeasure);
				mMeasHide = false;
				dirty = true;
			}
			trans.commit();
			// Workaround to get an initial Layout to happen ?
			mLayout.invalidate();
		} else {
        		Logd(1, "doing super.onBackPressed");
			super.onBackPressed();
		}
	}

	void returnToMeasure() {
		Logd(1, "returnToMeasure");
		onBackPressed();
	}

	/* Return from fragments to main activity */

	// Accessor for returning Measure state
	public boolean isMeasHidden() {
		return mMeasHide;
	}

	/* Update measure values display */
	public void updateMeasurements() {
		if (mMeasure != null) {
			mMeasure.updateMeasurements();
		}
	}

	private void doCleanup() {
        	Logd(1, "doCleanup");
		mApp.doExitCleanup();
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
		int ch = getChangingConfigurations();
		// Zero means a real destroy, not a configuration restart. A second instance that finished
		// in onCreate set nothing up, so has nothing to clean up.
		if (ch == 0 && mApp != null) {
			// Don't clean up if we are being restarted
			doCleanup();
		}
        Logd(1, "onDestroy with change 0x%x", ch);
    }

	// Separate activity for exiting, which kills the process.
	public void doExit() {
        	Logd(1, "doExit");
		doCleanup();
		// Suppress the transition animation so that the exit shows no animation.
		overridePendingTransition(0, 0);
		Intent intent = new Intent(this, ExitActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();	// Probably already done
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the Bluetooth-enable request is handled. The BLE code gets told whether the user
		// agreed.
		if (requestCode == REQUEST_ENABLE_BT) {
        		Logd(1, "onActivityResult got REQUEST_ENABLE_BT with result '%s",
					(resultCode == Activity.RESULT_OK) ? "OK" : "No");
			if (mApp.mBle != null) {
				mApp.mBle.userResponded(resultCode == Activity.RESULT_OK);
			}
		}
	}
}
