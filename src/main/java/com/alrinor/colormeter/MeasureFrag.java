/*
 * Drives the instrument measurement screen: it builds the measurement-mode and display-type
 * spinners, three readouts tied to a SortMeasList, and buttons for plots, reference and client
 * copies, saved-state toggling and measuring. On resume or show it first lets any license or EULA
 * dialog finish. Then continueLCheck registers this fragment with the instrument (CIL), the
 * application (CMA) and the config sync. Hiding or pausing removes those registrations again.
 * Instrument events pass through inst_event to event2, which chooses between switching to
 * calibration, refreshing the display and reporting measurement errors. Nested classes provide the
 * single/continuous action dialog, the stored-configuration popup, and the enum whose mutable
 * texts fill the review (Tag) spinner.
 */
package com.alrinor.colormeter;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alrinor.colormeter.CMA.ValSrc;

import java.util.ArrayList;

public class MeasureFrag extends SplitFragment implements
                        OnClickListener, OnLongClickListener,
                        CMA.MeasRefsChange, CIL.InstStateChange,
                        AdapterView.OnItemSelectedListener,
						PulldownButton.OnItemSelectedListener,
				        PrefSync,
				        AcpDialog.LicenseCheckContinue
{
		private final static String TAG = "MeasureFrag";
		public static final boolean debugbut = false;
		private static final int loglev = 0;

		/**
		 * Formats and logs only when lev is at or below loglev; with loglev 0, the level 1 and 2
		 * calls used throughout are skipped and their format strings are never built.
		 */
		private static final void Logd(int lev, String msgFormat, Object... args) {
			if (lev <= loglev)
	            Log.d(TAG, String.format(msgFormat, args));
		}
		
 		/* ----------------------------------------------------------- */
		/* Persistent config support */

		private final static String PK_REVIEW = "Meas_review";

		/**
		 * Opened in onCreateView under the config's aoPrefRoot name; getConfig and syncConfig read
		 * and write the review key through it.
		 */
		private SharedPreferences mPrefs;
		/**
		 * Review-controls enable flag: getConfig loads it with a default of false, and
		 * onCreateView uses it to show or collapse the review layout.
		 */
		private Boolean mRevContEn = false;
		/**
		 * syncConfig writes mRevContEn back only while this is true, then clears it, so repeated
		 * syncs cost nothing.
		 */
		private boolean dirty = false;

		/**
		 * Once set, onCreateView returns no view and onResume, onShow and continueLCheck return at
		 * once. It is saved in the instance state, so a recreated instance stays inactive.
		 */
		private boolean mRemoved = false;

		/**
		 * Removes only the review key; commit() writes synchronously before returning.
		 */
		static public void clearConfig(SharedPreferences prefs) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.remove(PK_REVIEW);
			ed.commit();
		}

		/**
		 * Hands the review key to AppConfig.copyBoolean, so copying between the named
		 * configurations dst and src includes this fragment's setting.
		 */
		static public void copyConfig(SharedPreferences prefs, String dst, String src) {
			AppConfig.copyBoolean(prefs, dst, src, PK_REVIEW);
		}

		/**
		 * Part of PrefSync; continueLCheck registers this fragment for it and onHideOrPause
		 * deregisters it.
		 */
		@Override
		public void syncConfig() {
			if (dirty == true) {
				SharedPreferences.Editor ed = mPrefs.edit();
				ed.putBoolean(PK_REVIEW, mRevContEn);
				ed.commit();
				dirty = false;
			}
		}

		/**
		 * Requires onCreateView to have run, because updateSpinners uses the adapters and spinners
		 * created there; registration for this callback only happens afterwards, in
		 * continueLCheck.
		 */
		@Override
		public void activateConfig() {
			Logd(1,"activateConfig()");
	        getConfig();				/* Fetch configuration settings */
			updateSpinners();			/* Display the active (selected) state */
		}

	    private void getConfig() {
	        Logd(1,"getConfig()");
			// An absent key gives false, so the review controls stay hidden by default.
			mRevContEn = mPrefs.getBoolean(PK_REVIEW, false);
	    }
	    

	    /* Take over the dialog state of another instance */

	    public void transferState(MeasureFrag src) {
	    		// Copies only the two dialog-active flags, so the receiving instance's
	    		// onCreateView re-deploys the config popup and reopens the client pulldown where
	    		// the source left them.
	    		mConfDialogActive = src.mConfDialogActive;
	    		mSetClntActive = src.mSetClntActive;
	    		Logd(2," transferState mConfDialogActive = %b, mSetClntActive = %b",mConfDialogActive, mSetClntActive);
	    }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            // Call super first, then add three keys that onCreateView reads back with false
            // defaults.
            super.onSaveInstanceState(savedInstanceState);

            // The pulldown's live open state is read here because it can change without passing
            // through mSetClntActive; mSetClnt is null when no view was built.
            if (mSetClnt != null)
            	mSetClntActive = mSetClnt.isPdShowing();
    		Logd(1,"onSaveInstanceState called, saving mConfDialogActive %b, mSetClntActive %b, removed = %b",mConfDialogActive, mSetClntActive, mRemoved);
            savedInstanceState.putBoolean("mConfDialogActive", mConfDialogActive);
            savedInstanceState.putBoolean("mSetClntActive", mSetClntActive);
            savedInstanceState.putBoolean("mRemoved", mRemoved);
        }

   
	    public void setRemoved() {
    			// Permanent for this instance: nothing in the class sets mRemoved back to false
    			// except a restored Bundle.
    			mRemoved = true;
	    }

	    /**
	     * Id of the container passed to onCreateView, kept so callers can find where this fragment
	     * was placed.
	     */
	    private int mContainerId;
	    
   	public int getContainerId() {
   		return mContainerId;
   	}
	    
   	/**
   	 * Records which of the two layouts onCreateView inflated.
   	 */
   	private boolean mLand = false;

   	public boolean isLand() {
   		return mLand;
   	}
   	
		/**
		 * Three icons for the save button: disabled when there is no measurement, and yes or no by
		 * the measurement's visible flag.
		 */
		private Drawable mSSDis, mSSYes, mSSNo;		/* Save state images */
		private ViewGroup mContainer;
		private View mView;

		/**
		 * Non-null while a license dialog is pending; onShow and onResume skip their checks until
		 * continueLCheck clears it.
		 */
		private AcpDialog ddialog = null;		/* License dialog, if one is active */
		private HelpDialog dialog = null;

		
	 	@Override 
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        Logd(1,"onCreateView() called, savedInstanceState = %s",
	        		savedInstanceState == null ? "null" : "valid");

	        // These references must be set before anything else, because every later step and
	        // every callback uses mApp, mConf and mInst; the cast requires the host activity to be
	        // a ColorMeterActivity.
	        mAct = (ColorMeterActivity) getActivity();
	        mApp = (CMA)mAct.getApplication();
	        mConf = mApp.mConfig;
	        mInst = mApp.mInst;
	        mPrefs = mAct.getSharedPreferences(mApp.mConfig.aoPrefRoot, Context.MODE_PRIVATE);

        	mContainer = container;
        	mContainerId = container.getId();
        	
        	// Restores the flags written by onSaveInstanceState; on a first creation the field
        	// initialisers (all false) stay.
        	if (savedInstanceState != null) {
	        	mConfDialogActive = savedInstanceState.getBoolean("mConfDialogActive", false);
	        	mSetClntActive = savedInstanceState.getBoolean("mSetClntActive", false);
	        	mRemoved = savedInstanceState.getBoolean("mRemoved", false);
        	}
        	
    		Logd(1,"mConfDialogActive = %b, mSetClntActive = %b, removed = %b",
    				mConfDialogActive, mSetClntActive, mRemoved);

        	// A removed instance builds no view, so none of the widgets below exist for it.
        	if (mRemoved == true) {
        		return null;
        	}

			// The scaling inflater must be handed back with doneLayoutInflator once inflation is
			// done, which happens right after the layout choice.
			LayoutInflater infl = AutoScaleFactory.getLayoutInflater(inflater, this);

			/* Inflate appropriate layout */
        	if (mAct.isMeasLand()) {
				// isMeasLand chooses between the two layouts, and mLand records the choice for
				// isLand().
				mView = infl.inflate(R.layout.measure_land_lo, container, false);
				mLand = true;
        	} else {
				mView = infl.inflate(R.layout.measure_lo, container, false);
				mLand = false;
        	}

			AutoScaleFactory.doneLayoutInflator(infl);		/* Restore original inflator */

			mStatus = (TextView) mView.findViewById(R.id.status_tx);
	        Logd(2,"mStatus is '%s'",mStatus.getClass().getName());

			/* Set up the measurement mode spinner */
			mMeasModeAA = new MyArrayAdapter<CIL.Immode>(mAct, R.layout.dialog_spinner_item, mInst.mModelist);
			// The adapter shows the instrument's mode list directly, so updateSpinners calls
			// notifyDataSetChanged when that list changes.
			mMeasModeAA.setDropDownViewResource(R.layout.dialog_spinner_dropdown_item);
			mMeasMode = (MySpinner) mView.findViewById(R.id.mmodesel_sp);
			mMeasMode.setAdapter(mMeasModeAA);
			// Re-picking the current item still reaches onItemSelected, which reapplies the mode
			// and can start a calibration.
			mMeasMode.setOnItemSelectedEvenIfUnchangedListener(this);	/* So push button always works */

			/* Set up the display type spinner */
			mDispTypeAA = new MyArrayAdapter<CIL.Idisptype>(mAct, R.layout.dialog_spinner_item, mInst.mDispTypelist);
			mDispTypeAA.setDropDownViewResource(R.layout.dialog_spinner_dropdown_item);
			mDispType = (MySpinner) mView.findViewById(R.id.disptype_sp);
			mDispType.setAdapter(mDispTypeAA);
			mDispType.setOnItemSelectedEvenIfUnchangedListener(this);	/* So push button always works */

			/* Measurement list */
			mMeasList = (SortMeasList)mView.findViewById(R.id.SortMeasList1);

	        /* Set up the three readouts */
			mRO0 = (Readout)mView.findViewById(R.id.mresult0_ro);
			// Each readout gets this fragment, the shared measurement list, the app's value set
			// and its slot index 0, 1 or 2.
			mRO0.init(this, mMeasList, mApp.val, 0);
			mRO1 = (Readout)mView.findViewById(R.id.mresult1_ro);
			mRO1.init(this, mMeasList, mApp.val, 1);
			mRO2 = (Readout)mView.findViewById(R.id.mresult2_ro);
			mRO2.init(this, mMeasList, mApp.val, 2);

			/* Add callback to the graph buttons */
			mCPlot = (ImageButton)mView.findViewById(R.id.chrom_bu);
			// The plot buttons stay disabled until updateReadouts sees measValid bit 4
			// (chromaticity) or bit 8 (spectral).
			mCPlot.setOnClickListener(this); mCPlot.setEnabled(false);
			mSPlot = (ImageButton)mView.findViewById(R.id.graph_bu);
			mSPlot.setOnClickListener(this); mSPlot.setEnabled(false);
			mTPGbut = (ImageButton)mView.findViewById(R.id.tpg_bu);
			// The TPG button is the only graph button enabled from the start; updateReadouts never
			// touches it.
			mTPGbut.setOnClickListener(this); mTPGbut.setEnabled(true);	/* Always available */

			/* Review control group */
			mRevContLayout = (LinearLayout)mView.findViewById(R.id.review_lo);
			// Uses mRevContEn as it stands at creation; getConfig only loads it in activateConfig.
			mRevContLayout.setVisibility(mRevContEn ? View.VISIBLE : View.GONE);

			mLocBut = (ImageButton)mView.findViewById(R.id.location_bu);
			mLocBut.setOnClickListener(this);
			mDate = (TextView) mView.findViewById(R.id.date_tx);
			mDate.setText("Date Placeholder");

			/* Set up the Tag menu */
			mReviewMenuLi = new ArrayList<ReviewMItm>();
			// Copies every ReviewMItm in ordinal order, so spinner position equals ordinal.
			for (int i = 0; i < ReviewMItm.length; i++)
				mReviewMenuLi.add(ReviewMItm.get(i));
			// setTag changes the text of the shared TAG enum constant, so every list holding TAG
			// shows the new text.
			ReviewMItm.setTag("Tag Placeholder");

			mRevContMuAA = new MyArrayAdapter<ReviewMItm>(mAct, R.layout.dialog_spinner_item, mReviewMenuLi);
			mRevContMuAA.setDropDownViewResource(R.layout.dialog_spinner_dropdown_item);
			mRevContMu = (MySpinner) mView.findViewById(R.id.tag_sp);
			mRevContMu.setAdapter(mRevContMuAA);
			mRevContMu.setOnItemSelectedEvenIfUnchangedListener(this);	/* So push button always works */

			mTag = (MyEditText)mView.findViewById(R.id.tag_et);
			mTag.setText("Tag Placeholder");

			/* Add callback to the step buttons */
			mFBwd = (Button)mView.findViewById(R.id.fbwd_bu);
			mFBwd.setOnClickListener(this); mFBwd.setEnabled(false);
			mBwd = (Button)mView.findViewById(R.id.bwd_bu);
			mBwd.setOnClickListener(this); mBwd.setEnabled(false);
			mFwd = (Button)mView.findViewById(R.id.fwd_bu);
			mFwd.setOnClickListener(this); mFwd.setEnabled(false);
			mFFwd = (Button)mView.findViewById(R.id.ffwd_bu);
			mFFwd.setOnClickListener(this); mFFwd.setEnabled(false);


			/* Set up the set client values button */
			mSetClnt = (PulldownButton)mView.findViewById(R.id.setclnt_bu);
			// Enabled later by updateReadouts only when measValid bit 1 is set, i.e. a measurement
			// exists.
			mSetClnt.setEnabled(false);

			/* Generate the list for callback */
			mClntEnum = new ArrayList<ValSrc>();
			// Three parallel lists: the same index gives the ValSrc, its short label and its
			// colour.
			mClntList = new ArrayList<String>();
			mClntCols = new ArrayList<Integer>();
			// Fills in descending order, so list position pos holds ValSrc.get(pend-1-pos). For
			// example, if pstart were 2 and pend 5, the entries are get(4), get(3), get(2), and
			// position 1 is get(3).
			for (int i = ValSrc.pend-1; i >= ValSrc.pstart; i--) {
				ValSrc vs = ValSrc.get(i);
				mClntEnum.add(vs);
				mClntList.add(vs.toShortString());
				mClntCols.add(vs.getColor());
			}
			// Hands the button its label string together with the entry names and matching colours
			// built above.
			mSetClnt.setList("\u27a7", mClntList, mClntCols);
			mSetClnt.setOnItemSelectedListener(this);
			// Reopens the pulldown if it was open when the state was saved or transferred.
			mSetClnt.setPdShowing(mSetClntActive);

			/* Add callback to the SetRef button */
			mSetRef = (Button)mView.findViewById(R.id.setref_bu);
			// Stays disabled until updateReadouts finds a measurement (bit 1).
			mSetRef.setOnClickListener(this); mSetRef.setEnabled(false);

			/* Add callback to the measure button */
			mMeasure = (Button)mView.findViewById(R.id.measure_bu);
	        mMeasure.setOnClickListener(this);
	        // A long press opens the measurement action dialog in onLongClick; a short press is
	        // handled in onClick.
	        mMeasure.setOnLongClickListener(this);

	        /* Add callback to the save state button */
			mSaveState = (MyImageButton)mView.findViewById(R.id.save_bu);
	        mSaveState.setOnClickListener(this);
	        mSaveState.setOnLongClickListener(this);
			// The three icons are loaded once here and then only swapped by updateReadouts and
			// onClick.
			mSSDis = mAct.getResources().getDrawable(R.drawable.ic_savebutton_dis);
	        mSSYes = mAct.getResources().getDrawable(R.drawable.ic_savebutton_yes);
	        mSSNo = mAct.getResources().getDrawable(R.drawable.ic_savebutton_no);
	        mSaveState.setImageDrawable(mSSDis);

			/* App menu code */
			setHasOptionsMenu(true);

			// Only re-deploys when a popup was active and none exists yet; defer=true posts the
			// show until the view is attached.
			if (mConfDialogActive && mConfDialog == null) {
				startDialog(true);		/* If it was active, re-deploy it. Deferred to allow onResume() */
			}

			// Re-attaches a measurement action dialog that the fragment manager restored, because
			// its outer references do not survive recreation.
			restartMeasActionDialog();

			/* If subdialogs were active on save, deploy them: */
            mConf.restartDialogs(mAct, this);
			// A restored license dialog becomes ddialog, which holds back onShow's continueLCheck
			// until that dialog continues.
			ddialog = AcpDialog.renewAcpDialog(mApp, mAct, this, this);
        	mApp.restartTPGDialog(mAct, this);

			/* Check consistency between compiled in build type and license file: */
			if (mConf.aoIsDemo != AcpLicense.isDemo
			 && (mConf.aoIsDemo == false || mApp.hasSurvey == true)
			 || mConf.aoIsLC != AcpLicense.isLC) {
				// Reached when the demo flags differ and the config is not demo or a survey
				// exists, or when the LC flags differ. Example: config demo true, license demo
				// false and no survey gives true && (false || false), which is false, so with
				// equal LC flags this block is skipped.
				Logd(1,"onCreateView() got product type assert:");
				Logd(1,"mConf.aoIsDemo %b AcpLicense.isDemo %b",mConf.aoIsDemo, AcpLicense.isDemo);
				Logd(1,"mConf.aoIsLC %b AcpLicense.isLC %b",mConf.aoIsLC, AcpLicense.isLC);
				// Mode 7 gets a null continuation, and the early return leaves no view; ddialog is
				// not set here.
				AcpDialog.newAcpDialog(mApp, mAct, this, null, 7);
				return null;
			}

            /* If one isn't already running, check for eula or installation change */
			if (ddialog == null && mConf.aoDemoTimeout == false) {
				Logd(1,"no ddialog or DemoTimeout");
				if (mConf.aoFreshInstall) {
					Logd(1,"freshInstall");
					// Passing this as the continuation means the outcome comes back through
					// continueLCheck, which also acknowledges the install or EULA change.
					ddialog = AcpDialog.newAcpDialog(mApp, mAct, this, this, 0);
				} else if (mConf.aoEULAchange) {
					Logd(1,"EULAchange");
					ddialog = AcpDialog.newAcpDialog(mApp, mAct, this, this, 1);
				}
			}

			/* If dialogs were active on save, deploy them: */
			HelpDialog.renewHelpDialog(mAct, this);

	        /* Displayed state activation & callback registration is done on resume/show */

			Logd(1,"onCreateView() done");
	        // Callback registration waits for onResume or onShow, and then only after the license
	        // check.
	        return mView;
	 	}

	    /* When shown, make sure all callbacks are registered.
	       When hidden or paused, remove them */

		@Override
		public void onHiddenChanged(boolean hidden) {

			Logd(1,"onHiddenChanged: hidden changed to %b", hidden);
			// Recorded even before the view exists, so onResume can reapply a hidden state.
			mHidden = hidden;

			/* So to avoid triggering too early, guard it */
			if (mAct != null && mApp != null && mConf != null) {
				if (hidden == true) {
					onHideOrPause();
				} else {
					onShow();
				}
			}
		}

        @Override
		public void onResume() {
			super.onResume();

			Logd(1,"onResume() hidden = %b, removed = %b",mHidden, mRemoved);
			// A removed instance skips both the demo-timeout check and callback registration.
			if (mRemoved == true) {
				return;		/* Not active */
			}

			/* Re-check the demo timeout state */
			if (ddialog == null) {
				Logd(1,"no ddialog");
				// The timeout is re-evaluated on every resume, so one that expires while paused is
				// caught here.
				mConf.checkDemoTimeout();
				if (mConf.aoDemoTimeout) {
					SharedPreferences prefs = mApp.getSharedPreferences(mApp.mConfig.aoPrefRoot, Context.MODE_PRIVATE);
					// A survey already sent picks dialog mode 2; otherwise mode 3 is used. Both
					// pass this fragment as the continuation.
					if (prefs.getBoolean("SurveySent", false) == true) {
						ddialog = AcpDialog.newAcpDialog(mApp, mAct, this, this, 2);
					} else {
						ddialog = AcpDialog.newAcpDialog(mApp, mAct, this, this, 3);
					}
				}
			}

			// When visible, registration goes through onShow. A hidden fragment instead commits a
			// hide transaction and stays unregistered.
			if (mHidden == false) {
				Logd(1,"Not hidden, so calling onShow()");
				onShow();
			} else {
				Logd(1,"Was hidden, so hide again");
				getFragmentManager().beginTransaction().hide(this).commit();
			}

			// Refreshes the cached menu items; updateOptionMenue does nothing until
			// onCreateOptionsMenu has run.
			updateOptionMenue();
		}


		/* Called when the fragment becomes visible */
		public void onShow() {
			Logd(1,"onShow() must not be hidden");
			// With a license dialog pending, continueLCheck is left to that dialog's callback;
			// result 0 is the normal path.
			if (mRemoved == false && ddialog == null) {
				continueLCheck(0);		/* Hand normal continue */
			}
		}


		/* Continue after checking the license. */
		@Override
		public void continueLCheck(int result) {
			Logd(1,"continueLCheck()");
			if (mRemoved == true) {
				return;		/* Not active */
			}
			// Cleared first so later onShow and onResume calls are no longer held back.
			ddialog = null;
			if (result != 0) {
				// Any non-zero result closes the whole activity.
				mAct.finish();		/* Quit due to license problem */ 
			} else {
				// Acknowledges the install or EULA change only after a successful check, so a
				// failed check shows the dialog again next time.
				if (mConf.aoFreshInstall)
					mConf.installedOK();
				if (mConf.aoEULAchange)
					mConf.eulaOK();

				/* Only if everything is OK, are callbacks registered */
				mConf.registerPrefSync(this);

				// Registration is needed before the refresh, so changes raised during the refresh
				// are also delivered.
				mInst.registerCallback(this);
				mApp.registerCallback(this);
				// Pulls the current instrument state into the spinners, status, menu and measure
				// button.
				inst_event();		/* Refresh state */
				// AllCh includes MeasCh, so this refreshes the measurement as if it were new.
				measRefsChanged(mApp, AllCh);
			}
		}


		/* De-register callbacks when hidden or paused */
	 	public void onHideOrPause() {

			// Each step is null-guarded because onPause can run for a removed instance whose
			// references were never set.
			Logd(1,"onHideOrPause() - de-registering & hiding");
			
			if (mApp != null)
				mApp.unregisterCallback(this);		/* Remove callback */
			if (mInst != null)
				mInst.unregisterCallback(this);		/* Remove callback */

 			if (mApp != null)
 				mApp.mConfig.deregisterPrefSync(this);

	 	}


		@Override
		public void onPause() {
	        super.onPause();
			Logd(1,"onPause() - saving state");
			// dismiss() on the popup clears mConfDialogActive, so the flag is saved and restored
			// around it. onSaveInstanceState then still records the popup as active, and a
			// recreated view shows it again.
			if (mConfDialog != null) {
				boolean temp = mConfDialogActive;		/* dismiss() clears it */
				mConfDialog.dismiss();			/* Close the dialog, but retain dialog marked active */
				mConfDialogActive = temp;
				Logd(2," onPause retainin mConfDialogActive = %b", mConfDialogActive);
			}
			
			/* Update config if SortMeasList is deployed */
			if (mMeasList != null)
				mMeasList.syncConfig();
				
	    	onHideOrPause();
		}


		/* ----------------------- */
		/* Call back when state and context change */

		@Override
		public void instChange(CIL inst, CIL.InstChange chtype) {
			Logd(1,"instChange callback, change " + chtype.name() + " state " + mInst.mIState.toString());

			if (mInst.mStepRes != 0) {
				Logd(1,"instChange: ignoring event when calibration in progress");
			}

			// A state change and a new set of config choices are handled the same way, by a full
			// inst_event pass.
			if (chtype == CIL.InstChange.ISTATE) {		/* Change of state */
				Logd(1,"instChange: handling ISTATE");
				inst_event();
			} else if (chtype == CIL.InstChange.ICONFIG) {	/* New set of inst config choices */
				Logd(1,"instChange: handling ICONFIG");
				inst_event();
			} else if (chtype == CIL.InstChange.ISWITCH) {	/* Instrument switch pushed */
				Logd(1,"instChange: handling ISWITCH");
				// The hardware switch goes through the same single or continuous start and stop
				// logic as the on-screen button.
				this.onClick(mMeasure);		/* Simulate clicking measure button */
			} else {
				Logd(1,"instChange: handling OTHER");
			}
		}

		@Override
		public void measRefsChanged(CMA app, int flags) {
			Logd(1,"measRefsChanged callback flags 0x%x", flags);

			// Runs for every flag value, 0 included, before the branches below.
			re_setReadouts();			/* Set spectral graphs to new reference flags, rescan buttons */

			// MeasCh means a new measurement and runs the full update. Any other non-zero flags
			// refresh the readouts only, and 0 just re-sets them. AllCh from continueLCheck takes
			// the full path.
			if ((flags & MeasCh) != 0) {		/* New measurement */
				updateMeasurements();
			} else if (flags != 0) {
				updateReadouts(true);
			}
		}

		private void updateStatus() {

			if (mStatus != null) {
				// Prefixes the instrument name when known, giving e.g. "Name - STATE"; otherwise
				// only the state is shown.
				if (!mInst.mInstName.isEmpty()) {
					mStatus.setText(mInst.mInstName+" - "+mInst.mIState.toString());
				} else {
					mStatus.setText(mInst.mIState.toString());
				}
			}
		}


		public void updateOptionMenue() {
			Logd(1,"updateOptionMenue() called");
			// mCalRefRate is set only in onCreateOptionsMenu, so this test skips the update until
			// the menu items exist.
			if (mInst != null && mCalRefRate != null) {
				int availCals = mInst.availableCalibrations();

				// Shows only the action that would change the aim target; both are hidden if the
				// instrument has none.
				if (mInst.hasAimTarget()) {
					if (mInst.isAimTargetOn()) {
						mAimTargetOn.setVisible(false);
						mAimTargetOff.setVisible(true);
					} else {
						mAimTargetOn.setVisible(true);
						mAimTargetOff.setVisible(false);
					}
				} else {
					mAimTargetOn.setVisible(false);
					mAimTargetOff.setVisible(false);
				}

				/* Enable the recalibrate entry if there are calibrations that are *not* the optional ones */
				mRecalibrate.setEnabled((~(
				                        CIL.inst_calt_ref_freq |
				                        CIL.inst_calt_trans_vwhite |
				                        CIL.inst_calt_emis_int_time) & availCals) != 0);
				// The recalibrate entry above needs some available calibration bit outside the
				// three optional ones. For example, if availCals held only inst_calt_ref_freq, the
				// masked value is 0, so recalibrate is disabled while this entry is shown.
				mCalRefRate.setVisible((CIL.inst_calt_ref_freq & availCals) != 0);
				mCalTransWhite.setVisible((CIL.inst_calt_trans_vwhite & availCals) != 0);
				mCalEmisRange.setVisible((CIL.inst_calt_emis_int_time & availCals) != 0);
				mMeasRefRate.setVisible((mInst.getCap2() & CIL.inst2_emis_refr_meas) != 0);

				mClearOptCalibs.setVisible(mInst.areOptCalibsValid());
				
				// measValid returns a bit set, and any non-zero value counts as having something
				// to clear.
				mClearMeas.setVisible(mApp.measValid() != 0);
				
				// The feedback entry is shown in demo mode; onOptionsItemSelected also requires a
				// survey before acting on it.
				mFeedback.setVisible(mConf.aoIsDemo);	/* Only in demo mode */
			}
		}


		private void updateSpinners() {
			/* Update the measurement mode spinner */
			mMeasModeAA.notifyDataSetChanged();
			int msel = mInst.getMeasSel();
			Logd(1,"updateSpinners: got msel %d",msel);
			// Negative or out-of-range indices leave the spinner selection unchanged.
			if (msel >= 0 && msel < mMeasMode.getCount()) {
				mMeasMode.setSelection(msel,true);
				Logd(2,"updateSpinners: done setSelection %d",msel);
			}

			/* Update the display type spinner */
			mDispTypeAA.notifyDataSetChanged();
			int dsel = mInst.getDispSel();
			if (dsel >= 0 && dsel < mDispType.getCount()) {
				mDispType.setSelection(dsel,true);
			}
		}


		/**
		 * valch is passed on to the measurement list, which does the readout update itself.
		 */
		private void updateReadouts(boolean valch) {
			Logd(2,"Update Readouts: valch = %b",valch);

			int stat;

			mMeasList.updateReadouts(valch);
			stat = mApp.measValid();
			// measValid bits as used here: 1 means a measurement exists, 4 a chromaticity plot, 8
			// a spectral plot. For example, stat 5 enables the chromaticity plot, set-ref and
			// client buttons but not the spectral plot.
			mCPlot.setEnabled((stat & 4) != 0);
			mSPlot.setEnabled((stat & 8) != 0);
			mSetRef.setEnabled((stat & 1) != 0);
			mSetClnt.setEnabled((stat & 1) != 0);

			/* If we have a measurement, Enable Save icon and set it to reflect visible flag */
			if ((stat & 1) != 0) {
	        	// The icon shows the current measurement's visible flag; onClick toggles that
	        	// flag.
	        	if (mApp.val.meas.visible)
	        		mSaveState.setImageDrawable(mSSYes);
	        	else
	        		mSaveState.setImageDrawable(mSSNo);
			} else {
	        	mSaveState.setImageDrawable(mSSDis);
			}
		}


		private void updateReviewCont() {
			Logd(2,"updateReviewCont en %b",mRevContEn);
			// Returns at once while the review controls are disabled.
			if (mRevContEn != true)
				return;
		}


		private void re_setReadouts() {
			Logd(2,"re_set Readouts");
			// Resets the readouts through the measurement list; measRefsChanged calls this before
			// it chooses any further update.
			mMeasList.re_setReadouts();
		}


		private void updateMeasureButton() {
	        Logd(1,"updateMeasureButton()");
	        // In single mode the button always reads Measure and is enabled only when ready, idle
	        // and with no calibration needed.
	        if (mConf.getRepeatMode() == AppConfig.RepeatMode.SINGLE) {
				mMeasure.setText(R.string.measure_butval);
				if (mInst.mReady && !mInst.mBusy && mInst.needsCalibration() == CIL.inst_calt_none) {
					mMeasure.setEnabled(true);
				} else {
					mMeasure.setEnabled(false);		/* not ready, still busy, or will need a calibration */
				}
	        } else {
	        	/* Continuous */
				if (mInst.mReady && mInst.needsCalibration() == CIL.inst_calt_none) {
		        	// In continuous mode a busy instrument shows Stop, enabled only while it keeps
		        	// retriggering. Example: ready, busy, not retriggering gives Stop, disabled.
		        	if (mInst.mBusy == true) {
						mMeasure.setText(R.string.measstop_butval);
						if (mInst.mRetriggering == false)		/* Continuous, but not continuously retriggering */
							mMeasure.setEnabled(false);
						else {
							mMeasure.setEnabled(true);		/* Continuous & continuously retriggering */
						}
		        	} else {
	      				mMeasure.setText(R.string.measstart_butval);
						mMeasure.setEnabled(true);		/* In Continuous & not busy */
		        	}
				} else {
					mMeasure.setText(R.string.measstart_butval);
					mMeasure.setEnabled(false);		/* not ready, or will need a calibration */
				}
	        }
		}


		/* Calibrate indication, ready, finish abort and error. */

		private boolean eventRecurs = false;
		/**
		 * eventRecurs marks an inst_event pass in progress; eventLoop asks that pass to run event2
		 * again.
		 */
		private boolean eventLoop = false;

		/* Re-run event2() if another event arrives while it is being handled */
		private void inst_event() {
			Logd(1,"inst_event: eventLoop = %b", eventLoop);
			// A nested call from a callback raised during event2 only flags another pass, so
			// event2 never runs inside itself.
			if (eventRecurs != false) {
				eventLoop = true;
				return;
			}
			eventRecurs = true;
			do {
				// Cleared before each pass, so only events arriving during this pass cause another
				// loop.
				eventLoop = false;
		
				event2();
				
			} while (eventLoop != false);
					
			eventRecurs = false;
		}		

		void event2() {
	        Logd(1,"inst_event2, mReady %b mBusy %b mStepRes %s",
	        		mInst.mReady, mInst.mBusy, CIL.csr_toString(mInst.mStepRes));	

	        /* See if we are needing to calibrate */
			if (mInst.mStepRes != 0) {
				Logd(1,"starting calibration");
				
				// Deregistered before switching screens, so this fragment ignores instrument
				// events during calibration; continueLCheck registers it again.
				mInst.unregisterCallback(this);		/* Remove callback */

				mAct.switchToCalibrate();
			} else {

				// When not ready, only the spinners, menu, status and button are refreshed, with
				// no calibration or result checks.
				if (mInst.mReady == false) {
					/* Not ready, so just update some fairly obvious details */
					updateSpinners();
					updateOptionMenue();
					updateStatus();
					updateMeasureButton();

				} else {
					/* We are ready, check in particular if we need to calibrate */
		        	Logd(1,"instrument is in a ready state");

					// A single measurement in progress only updates readouts with valch false and
					// waits for the next event.
					if (mConf.getRepeatMode() == AppConfig.RepeatMode.SINGLE && mInst.mBusy == true) {
						/* Measurement in progress, so report and wait */
						updateReadouts(false);
						updateReviewCont();
						updateStatus();
			        	updateMeasureButton();
						
					} else {
						/* Just go off and re-initialise everything: */
						updateSpinners();
						updateOptionMenue();
						updateStatus();
			
						if (mInst.needsCalibration() != CIL.inst_calt_none) {
							Logd(1,"Measure: needs calbration - switching to cal fragment");
			
							// Starts the sequence with the needed flag, where the menu and mode
							// changes use the available flag.
							mInst.start_cal_sequence(CIL.inst_calt_needed);	/* Initiate the calibration sequence */
								
						} else {
			
							// One-element array used as an out parameter for getMeasConf.
							int mmodes[] = new int[1];	  /* Measurement mode */		
							updateMeasureButton();
				
				        	/* Get the measurement configuration */
							if (mAct != null
							 && mInst.getMeasConf(mmodes, null, null) == 0
							 && CIL.imodetst(mmodes[0], CIL.inst_mode_calibration)) {
								/* Sensor is in the calibration position */
								if (mView != null) {
									// Posted so the toast is made on the view's message queue
									// after the current event work.
									mView.post(new Runnable() {
										@Override
										public void run() {
											// Skips the toast if the view has been detached from
											// its window in the meantime.
											if (mView.getWindowToken() != null) {
												Toasti.makeText(mView,
												"Set instrument sensor to measurement position",
											Toast.LENGTH_LONG).show();
											}
										}
									});
								}
							} else {
								int rv;

						        /* See if the measurement has been completed, and deal with errors */
								rv = mInst.async_result();
						        // Only error codes A, B and C have dialog modes (4, 5 and 6); any
						        // other code gets a toast with the instrument's message.
						        if (rv != CIL.inst_ok) {
									Logd(2,"mInst.async_result = 0x%x",rv);
									int mode = -1;			/* Unrecognized error */
				
							        if (rv == CIL.inst_errA)			/* Dialog codes map */
							        	mode = 4;
							        else if (rv == CIL.inst_errB)
							        	mode = 5;
							        else if (rv == CIL.inst_errC)
							        	mode = 6;
				
									if (mode != -1)
										AcpDialog.newAcpDialog(mApp, mAct, this, null, mode);
									else {
							        	// One-element out array that getErrm fills with the
							        	// message for rv.
							        	String [] mesa = new String[1];
							        	mInst.getErrm(mesa, rv);
							        	/* Catch default case */
										Toasti.makeText(mView, "Measurement failed with " + mesa[0], Toast.LENGTH_LONG).show();
						
										// After an unrecognised error, continuous measuring is
										// stopped and the abort state cleared.
										if (mConf.getRepeatMode() == AppConfig.RepeatMode.CONTINUOUS) {
											mInst.stop_measure();
											mInst.clearAbort();
										}
									}
						        }
							}
						}
					}
				}
				Logd(2,"Done event2()");
			}
		}


		
		/* ----------------------- */
		/* Most recent device measurement is available */

		public void updateMeasurements() {
			Logd(2,"updateMeasurements:");

			/* Actually closest ValSrc for this measurement */
			ValSrc vt = ValSrc.closest(mApp.val.meas, mApp.val.white);
			// Converts the closest ValSrc into a pulldown position, the inverse of the reversed
			// list built in onCreateView. For example, with pend 5 and vt.o() 3 the position is 1.
			mSetClnt.setButton(ValSrc.pend-1-vt.o());	/* Dynamic button labelling */

			// Runs the full readout update with valch true.
			updateReadouts(true);
			updateReviewCont();
		}


		/* ----------------------------------------------------------- */
		/* Interface implementations */

        private Button mDebug;
        
		/* ----------------------- */
		/* Onclick handler for buttons */
 
        @Override
        public void onClick(View v) {

            if (v == mMeasure) {

				Logd(1,"Measure button clicked");

				// Each mode only acts when the instrument is ready; otherwise a click does
				// nothing.
				if (mConf.getRepeatMode() == AppConfig.RepeatMode.SINGLE) {
					if (mInst.mReady) {
						// The current measurement is invalidated and the readouts shown empty
						// before a new result is written into it.
						mApp.val.meas.setInvalid();
						updateReadouts(false);
	            		updateReviewCont();
	
		            	// Disabled until event2 calls updateMeasureButton on a later instrument
		            	// event.
		            	mMeasure.setEnabled(false);
						mInst.start_measure(mApp.val.meas);		/* Indicate where to store results */
					}
				} else if (mConf.getRepeatMode() == AppConfig.RepeatMode.CONTINUOUS) {
					if (mInst.mReady) {
	
						// A second press while retriggering stops the run, and the button stays
						// disabled until the next state event.
						if (mInst.mRetriggering == true) {
			            	/* Switch to stopping retriggering */
			            	mInst.stop_measure();
			            	mMeasure.setEnabled(false);
	
						} else {
		            	    /* Switch to continuous measurement */
							mApp.val.meas.setInvalid();
							updateReadouts(false);
		            		updateReviewCont();
		            		
			            	// The label switches to Stop at once rather than waiting for
			            	// updateMeasureButton.
			            	mMeasure.setText(R.string.measstop_butval);
							mInst.start_measure(mApp.val.meas);
			            }
					}
 				}

 			} else if (v == mCPlot) {
				mAct.switchToChromPlot();
 			} else if (v == mSPlot) {
				mAct.switchToSpecPlot();
				
			} else if (v == mTPGbut) {
				mApp.startTPGDialog(mAct, this);

            } else if (v == mSetRef) {
                Logd(1,"Got SetRef clicked");
				// Copies the current measurement into the measurement reference slot through the
				// app.
				mApp.copyMeas(ValSrc.MREF, ValSrc.MEAS);		/* Copy current meas to M:ref */

            } else if (v == mSaveState) {
                Logd(1,"Toggle Saved State, reg ts %d",mApp.val.ts);

				// Toggle the flag
				int stat = mApp.measValid();
				// Only toggles when measValid bit 1 shows a measurement. The change is logged with
				// the measurement's timestamp, and the icon is updated as in updateReadouts.
				if ((stat & 1) != 0) {
					mApp.val.meas.visible = !mApp.val.meas.visible;
					mApp.logSetMeasurementVisibility(mApp.val.meas.ts, mApp.val.meas.visible);
		        	if (mApp.val.meas.visible)
		        		mSaveState.setImageDrawable(mSSYes);
		        	else
		        		mSaveState.setImageDrawable(mSSNo);
				}

	    	} else if (v == mDebug) {
        	}
        }



        /* ----------------------- */
		/* Handler for long button clicks */
		
        @Override
		public boolean onLongClick(View v) {
        		// Only the measure button is handled; returning false for other views lets normal
        		// long-click handling go on.
        		boolean rv = true;

            if (v == mMeasure) {
				Logd(1,"Measure button long pressed");

				FragmentManager fmanager = mAct.getFragmentManager();
				FragmentTransaction transaction = fmanager.beginTransaction();
				// A dialog already shown under the tag is removed in the same transaction, so only
				// one instance exists.
				MeasActDialog prev = (MeasActDialog) fmanager.findFragmentByTag("MeasAction_dialog");
				if (prev != null) {
					Logd(1,"  removing previous MeasAction fragment");
	  				transaction.remove(prev);
				}
				
            	mActDialog = new MeasActDialog();
            	mActDialog.setShowsDialog(true);
            	// Must be called before the dialog builds its view; with a null outer it shows a
            	// bare view and dismisses itself on resume.
            	mActDialog.setOuter(mAct, this);
            	mActDialog.show(transaction, "MeasAction_dialog");
			} else {
				rv = false;
			}
            return rv;
		}

		
		/* ----------------------- */
		/* Handler for restarting the measurement action dialog */

		private MeasActDialog mActDialog;

		/**
		 * A restored dialog is a new object with mOuter null, so this re-attaches the activity and
		 * this fragment. It returns false when no dialog was found.
		 */
		private boolean restartMeasActionDialog() {
			boolean rv = true;
			
			Logd(1," restartMeasActionDialog");
	    	MeasActDialog dialog = (MeasActDialog)mAct.getFragmentManager().findFragmentByTag("MeasAction_dialog");
			if (dialog != null) {
				Logd(1,"  Found existing meas config dialog");
				mActDialog = dialog;
        		mActDialog.setShowsDialog(true);
				mActDialog.setOuter(mAct, this);
			
			} else {
				rv = false;
			}
			return rv;
		}

		
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
       		if (parent == mMeasMode) {
                Logd(1,"Got mMeasMode onItemSelected");
    			// Passes the spinner's selected position to the instrument, then starts a
    			// calibration if the new mode needs one.
    			mInst.setMeasModeSelection(mMeasMode.getSelectedItemPosition());

    			/* Initiate the calibration sequence if the new mode needs it */
    			if (mInst.needsCalibration() != CIL.inst_calt_none) {
					Logd(1,"starting calibration");
	    			mInst.start_cal_sequence(CIL.inst_calt_available);
    			}
            } else if (parent == mDispType)	{
                Logd(1,"Got mDispType onItemSelected");
    			// Display type changes never start a calibration.
    			mInst.setDisplayTypeSelection(mDispType.getSelectedItemPosition());
            }
        }
         
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            Logd(1,"onNothingSelected called");
        }


		 
		/* ----------------------- */
		/* Handler for PullDownButton */
		
		@Override
		public void onItemSelected(View v, int pos) {
            if (v == mSetClnt)	{
				// pos indexes the reversed list, so it is mapped back through mClntEnum rather
				// than ValSrc.get(pos).
				ValSrc dst = mClntEnum.get(pos);
                Logd(1,"Got SetClnt '%s' selected",dst.toShortString());
				mApp.copyMeas(dst, ValSrc.MEAS);		/* Copy current meas to selected Client */
            }
		} 
		
		
		/* ----------------------- */
		/* Configuration Menu support */

		private ColorMeterActivity mAct;				/* Parent activity */

		private boolean mConfDialogActive = false;	// Is there a dialog active (including non-visible/not paused)
		private MeasConfigMenu mConfDialog = null;	// Reference to the currently active dialog
		private int[] mScrLoc = new int[2];			// Screen location of our view
		/**
		 * Creates the popup only once and marks it active before showing it at the top right, at
		 * the view's screen y. With defer, the show is posted until the view is laid out, and the
		 * runnable checks again in case the popup was dismissed first.
		 */
		private void startDialog(boolean defer) {

			if (mConfDialog == null) {
				mConfDialog = new MeasConfigMenu(getActivity());
	    		mConfDialog.setOuter(this, mView, mContainer);
			}

			mConfDialogActive = true;
			Logd(2," mConfDialogActive set to true");
	            
         	// mScrLoc receives the x and y on screen; only y is used to position the popup.
         	mView.getLocationOnScreen(mScrLoc);

	        if (defer) {
	        	mView.post(new Runnable() {
					@Override
					public void run() {
						if (mConfDialog != null && mConfDialogActive == true)		/* Check that it hasn't been nuked or dismissed */	
				          mConfDialog.showAtLocation(mView, Gravity.TOP | Gravity.RIGHT,
				        		  	0, mScrLoc[1]);				 
					}
				});
			} else {
				mConfDialog.showAtLocation(mView, Gravity.TOP | Gravity.RIGHT,
					0, mScrLoc[1]);				 
	
			}
	    }

			 
		/* ----------------------- */
		/* Options menu handler */
		
		private MenuItem mConfigurations;
		private MenuItem mAimTargetOn;
		private MenuItem mAimTargetOff;
		private MenuItem mRecalibrate;
		private MenuItem mCalRefRate;
		private MenuItem mCalTransWhite;
		private MenuItem mCalEmisRange;
		private MenuItem mMeasRefRate;
		private MenuItem mClearOptCalibs;
		private MenuItem mClearMeas;
		private MenuItem mFeedback;
		private MenuItem mHelp;
		
    	/**
    	 * Caches the items so updateOptionMenue can change them later; setting mCalRefRate here
    	 * also opens that method's guard.
    	 */
    	@Override
    	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
	        Logd(1,"onCreateOptionsMenu() called");

    		/* Create the options menu */
			inflater.inflate(R.menu.measure_menu, menu);
 			
 			mConfigurations = menu.findItem(R.id.request_app_config);
 			mAimTargetOn = menu.findItem(R.id.aim_target_on);
 			mAimTargetOff = menu.findItem(R.id.aim_target_off);
			mRecalibrate = menu.findItem(R.id.request_recalibrate);
			mCalRefRate = menu.findItem(R.id.request_calrefrate);
			mCalTransWhite = menu.findItem(R.id.request_caltranswhite);
			mCalEmisRange = menu.findItem(R.id.request_calemisrange);
			mMeasRefRate = menu.findItem(R.id.request_measrefrate);
			mClearOptCalibs = menu.findItem(R.id.request_clearoptcalibs);
			mClearMeas = menu.findItem(R.id.request_clearmeas);
			mFeedback = menu.findItem(R.id.meas_feedback);
 			mHelp = menu.findItem(R.id.meas_request_help);
			
			updateOptionMenue();
    	}

    	/* Update the option menu items if/when they popup */
        @Override
        public void onPrepareOptionsMenu(Menu menu) {
            // Refreshes visibility each time the menu is about to show, then asks the instrument
            // layer to rescan USB devices.
            if (mInst != null && mCalRefRate != null) {
				updateOptionMenue();
			}
			CIL.rescanUSB();  	/* Refresh USB devices if necessary */
        }

	    /* Discover which menu option was selected */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
	        Logd(1,"onOptionsItemSelected called");
	        
			// Returns true when the item was handled here, false otherwise.
			boolean didit = true;		/* Return value - false if not handled */
			int mid = item.getItemId();
			
			if (mid == R.id.request_app_config) {
		        Logd(1,"onOptionsItemSelected got request_app_config");
				// Shows the popup immediately, since the view is already attached when the menu is
				// used.
				startDialog(false); 	/* Deploy configuration dialog */

			} else if (mid == R.id.aim_target_on) {
		        Logd(1,"onOptionsItemSelected got aim_target_on");
				// Menu visibility is flipped here directly rather than waiting for
				// updateOptionMenue.
				mInst.setAimTarget(true);

				mAimTargetOn.setVisible(false);
				mAimTargetOff.setVisible(true);

			} else if (mid == R.id.aim_target_off) {
		        Logd(1,"onOptionsItemSelected got aim_target_off");
				mInst.setAimTarget(false);

				mAimTargetOn.setVisible(true);
				mAimTargetOff.setVisible(false);

			} else if (mid == R.id.request_recalibrate) {
				Logd(1,"onOptionsItemSelected got request_recalibrate");
				// Recalibrate uses every available calibration, while the next three entries each
				// ask for one specific type.
				mInst.start_cal_sequence(CIL.inst_calt_available);

			} else if (mid == R.id.request_calrefrate) {
				Logd(1,"onOptionsItemSelected got request_calrefrate");
				mInst.start_cal_sequence(CIL.inst_calt_ref_freq);

			} else if (mid == R.id.request_caltranswhite) {
				Logd(1,"onOptionsItemSelected got request_caltranswhite");
				mInst.start_cal_sequence(CIL.inst_calt_trans_vwhite);

			} else if (mid == R.id.request_calemisrange) {
				Logd(1,"onOptionsItemSelected got request_calemisrange");
				mInst.start_cal_sequence(CIL.inst_calt_emis_int_time);

			} else if (mid == R.id.request_measrefrate) {
				Logd(1,"onOptionsItemSelected got request_measrefrate");
				// The refresh-rate measurement is stored in the current measurement slot.
				mInst.start_refr_measure(mApp.val.meas);

			} else if (mid == R.id.request_clearoptcalibs) {
				Logd(1,"onOptionsItemSelected got request_clearoptcalibs");
				mInst.clearOptCalibs();
				mClearOptCalibs.setVisible(false);

			} else if (mid == R.id.request_clearmeas) {
				Logd(1,"onOptionsItemSelected got request_clearmeas");
				// Invalidates every stored measurement, then clears the list's readouts so the
				// display matches.
				mApp.invalidateAllMeas();
				mMeasList.clearReadouts();
				
			} else if (mid == R.id.meas_feedback && mConf.aoIsDemo && mApp.hasSurvey) {
				// Only reached in demo mode with a survey; otherwise the selection falls through
				// to the final else.
				Logd(1,"onOptionsItemSelected got meas_feedback");
         		Intent si = new Intent(mAct, SurveyActivity.class);
         		si.setAction("Feedback");
         		startActivity(si);
         		didit = false;

			} else if (mid == R.id.meas_request_help) {
				Logd(1,"onOptionsItemSelected got meas_request_help - quickstart.html");
				// Opens the quickstart help page with this fragment as owner.
				HelpDialog.newHelpDialog("quickstart.html", mAct, this);

			} else {
				didit = false;
			}
			return didit;
		}


		/* ----------------------- */
		/* Measurement action dialog */

		public static class MeasActDialog extends DialogFragment
		implements SplitFragIf, RadioGroup.OnCheckedChangeListener, View.OnClickListener
		{
			private static final String TAG = "MeasActDialog";
			private static final int loglev = 0;

			private static final void Logd(int lev, String msgFormat, Object... args) {
				if (lev <= loglev)
		            Log.d(TAG, String.format(msgFormat, args));
			}

			private Activity mAct;
			private MeasureFrag mOuter;
			private Dialog mDialog;
			private RadioGroup mMeasAction;		/* Single/Continuous group */
			private RadioButton mSingle;
			private RadioButton mContinuous;
			private CheckBox mNonAdaptive;
			private Button mDone;
			private Button mHelp;
			/**
			 * SplitFrag helper created with this dialog and returned by getSplitFrag for the
			 * SplitFragIf interface.
			 */
			private SplitFrag mSFImp = new SplitFrag(this);

			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				Logd(1,"MeasActDialog onCreate called");
			}

			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				// Wraps the base dialog so it can be closed by touching outside and shows a fixed
				// title.
				mDialog = super.onCreateDialog(savedInstanceState);
				mDialog.setCanceledOnTouchOutside(true);
				mDialog.setTitle("Measurement Action");
				return mDialog;
			}

			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				Logd(1,"MeasActDialog OnCreateView called");

				LayoutInflater ifl = AutoScaleFactory.getLayoutInflater(inflater, this);
				View view = ifl.inflate(R.layout.meas_action_dialog_lo, container, false);
				AutoScaleFactory.doneLayoutInflator(ifl);

				// Without an outer fragment the dialog has no config to show, so the view is
				// returned with no listeners; onResume then dismisses it.
				if (mOuter == null) {
					Logd(1,"  OnCreateView, null mOuter - giving up");
					return view;
				}

				mSingle = (RadioButton)view.findViewById(R.id.single_bu);
				mContinuous = (RadioButton)view.findViewById(R.id.continuous_bu);
				// The radio buttons are set from the current repeat mode before the group listener
				// is attached, so this initial check does not write the mode back.
				if (mOuter.mConf.getRepeatMode() == AppConfig.RepeatMode.SINGLE)
					mSingle.setChecked(true);
				else
					mContinuous.setChecked(true);

				mMeasAction = (RadioGroup)view.findViewById(R.id.measAction_grp);
				mMeasAction.setOnCheckedChangeListener(this);

				mNonAdaptive = (CheckBox)view.findViewById(R.id.nonadaptive_ch);
				mNonAdaptive.setOnClickListener(this);
				// The checkbox starts from the config's non-adaptive setting; only user clicks
				// reach onClick.
				mNonAdaptive.setChecked(mOuter.mConf.aoNonAdaptive);

				mDone = (Button)view.findViewById(R.id.done_bu);
				mDone.setOnClickListener(this);
				mHelp = (Button)view.findViewById(R.id.help_bu);
				mHelp.setOnClickListener(this);

				return view;
			}

			@Override
			public void onResume() {
				super.onResume();
				if (mOuter == null) {
					Logd(1,"  onResume(), null mOuter - giving up");
					dismiss();
				}
			}

			/**
			 * Sets the references the dialog needs; used both when it is first shown and by
			 * restartMeasActionDialog after recreation.
			 */
			public void setOuter(Activity activity, MeasureFrag pouter) {
				Logd(1,"  setOuter()");
				mAct = activity;
				mOuter = pouter;
			}

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Writes the new repeat mode to the config, then relabels the outer fragment's
				// measure button.
				if (group == mMeasAction) {
					if (checkedId == R.id.single_bu) {
						Logd(1,"  Set to single");
						mOuter.mConf.setRepeatMode(AppConfig.RepeatMode.SINGLE);
						mOuter.updateMeasureButton();
					} else if (checkedId == R.id.continuous_bu) {
						Logd(1,"  Set to continuous");
						mOuter.mConf.setRepeatMode(AppConfig.RepeatMode.CONTINUOUS);
						mOuter.updateMeasureButton();
					}
				}
			}

			@Override
			public void onClick(View v) {
				if (v == mNonAdaptive) {
					Logd(1,"Non-adapative button clicked");
					// Passes this dialog's view and the new checkbox state to the config.
					mOuter.mConf.changeNonAdaptiveSetting(getView(), mNonAdaptive.isChecked());
				} else if (v == mDone) {
					Logd(1,"Done button clicked");
					dismiss();
				} else if (v == mHelp) {
					Logd(1,"Done button clicked");
					HelpDialog.newHelpDialog("meas_action_dialog.html", mAct, mOuter);
				}
			}

			@Override
			public void onDismiss(DialogInterface dialog) {
				super.onDismiss(dialog);
			}

			@Override
			public SplitFrag getSplitFrag() {
				return mSFImp;
			}
		}


		/* ----------------------- */
		/* Configuration popup menu */
		
		static public class MeasConfigMenu extends PopupWindow
		implements OnClickListener, View.OnLongClickListener
		{
			private static final String TAG = "MeasConfigMenu";
			private static final int loglev = 0;

			private static final void Logd(int lev, String msgFormat, Object... args) {
				if (lev <= loglev)
		            Log.d(TAG, String.format(msgFormat, args));
			}
			
			private MeasureFrag mOuter;
			private Context mContext;			/* dialog context */
			private View mPview;				/* Parent view */
			private View mView;					/* My View */
			
			private ArrayList<AppConfig.Config> mConfigList;

			private CheckBox mRef;				/* Default configuration button */
			private CheckBox mConfigs[];		/* Configurations list */
			private Button mManage;				/* Manage entry */
			private Button mOptions;			/* Options entry */
			/**
			 * Index into mConfigList and mConfigs of the checked entry; 0 is the reference
			 * configuration.
			 */
			private int mCix;						/* Configuration index currently active in list */
			
			public MeasConfigMenu(Context context) {
				super(context);

		        Logd(1,"MeasConfigMenu constructor called");
				mContext = context;
				// A focusable popup takes input focus while it is shown.
				setFocusable(true);

				/* The content is set by setOuter() */
			}
			
			private LinearLayout mLinLayout;
			
			/**
			 * Builds the whole popup content; the popup has no content until this runs.
			 */
			public void setOuter(MeasureFrag pouter, View pview, ViewGroup container) {
				mOuter = pouter;
				mPview = pview;

				LayoutInflater infl = (LayoutInflater) pouter.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LayoutInflater ifl = AutoScaleFactory.getLayoutInflater(infl, mOuter);
               
				mView = ifl.inflate(R.layout.meas_config_menu_lo, container, false);
               
				AutoScaleFactory.doneLayoutInflator(ifl);

				int unchangedColor = pouter.getResources().getColor(R.color.configMenuNotChanged);
				
				/* Get the list of configurations */
				SharedPreferences prefs = mContext.getSharedPreferences(mOuter.mConf.aoPrefRoot, Context.MODE_PRIVATE);
				// The config list is read from the same preferences file the fragment uses.
				mConfigList = AppConfig.createConfigArray(prefs);

				// Finds the position of the last synced id, or keeps 0 if none matches. For
				// example, ids [0, 7, 9] and last id 9 give mCix 2.
				int lConfigId = mOuter.mConf.getLastSyncId();
				mCix = 0;		/* Default to the reference configuration */
				for (int i = 0; i < mConfigList.size(); i++) {
					if (mConfigList.get(i).getId() == lConfigId) {
						mCix = i;
						break;
					}
				}
                
				mLinLayout = (LinearLayout)mView.findViewById(R.id.LinearLayout1);
               
				mRef = (CheckBox)mView.findViewById(R.id.conf_def_bx);
	        	mRef.setOnClickListener(this);
	        	mRef.setOnLongClickListener(this);
				// The layout's checkbox stands for index 0, the reference configuration. It is
				// drawn in the unchanged colour when checked and the current config is unchanged.
				if (mCix == 0) {
					mRef.setChecked(true);
					if (mOuter.mConf.getCurrUnchanged())
						mRef.setTextColor(unchangedColor);
				}
                
				// These layout params are shared by every added row and both buttons; the width
				// change later in this method therefore applies to all of them.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mRef.getLayoutParams();

                int paddingLeft = mRef.getPaddingLeft();
                int paddingRight = mRef.getPaddingRight();
                int paddingTop = mRef.getPaddingTop();
                int paddingBottom = mRef.getPaddingBottom();
                
        		// Sized to the config list; index 0 must exist, so the list is expected to hold at
        		// least the reference entry.
        		mConfigs = new CheckBox[mConfigList.size()];
				mConfigs[0] = mRef;
				mConfigs[0].setText(mConfigList.get(0).toString());			

        		// Rows 1 and up copy the reference box's look and padding. Each is inserted at
        		// index i of the layout, ahead of the views that follow the reference box.
        		for (int i = 1; i < mConfigList.size(); i++) {
					mConfigs[i] = new CheckBox(mContext);
					mConfigs[i].setGravity(mRef.getGravity());
					mConfigs[i].setMaxLines(1);
					mConfigs[i].setTypeface(mRef.getTypeface());
					mConfigs[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,mRef.getTextSize());
				
					mConfigs[i].setText(mConfigList.get(i).toString());			
					if (i == mCix) {
						mConfigs[i].setChecked(true);
						if (mOuter.mConf.getCurrUnchanged())
							mConfigs[i].setTextColor(unchangedColor);
					}

		        	mConfigs[i].setOnClickListener(this);		/* Display config */
		        	// A long press saves into this configuration; onLongClick only acts on the
		        	// checked row.
		        	mConfigs[i].setOnLongClickListener(this);	/* Save new config */
		        
					mConfigs[i].setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					mConfigs[i].setMinimumWidth(0);
					mConfigs[i].setMinimumHeight(0);
					mConfigs[i].setMinWidth(0);
					mConfigs[i].setMinHeight(0);
					mLinLayout.addView(mConfigs[i], i, lp);
				}

        		mManage = (Button) mView.findViewById(R.id.conf_manage_bu);
				mManage.setOnClickListener(this);
        		mManage.setLayoutParams(lp);
                
        		mOptions = (Button) mView.findViewById(R.id.conf_options_bu);
				mOptions.setOnClickListener(this);
				mOptions.setOnLongClickListener(this);
        		mOptions.setLayoutParams(lp);

				/* Find out which item has the widest preferred width */
				View mxv = null;	/* Maximum widest view */
				int mxw = 0;		/* Max width */
				// Walks the configs, then the manage button, then the options button. For example,
				// with 3 configs, i 0 to 2 are configs, 3 is manage and 4 is options.
				for (int i = 0; i < mConfigList.size()+2; i++) {
					View vv;
					if (i < mConfigList.size())
						vv = mConfigs[i];
					else if (i == mConfigList.size())
						vv = mManage;
					else
						vv = mOptions;
					// measure(0, 0) asks for the view's unconstrained preferred size, so the
					// widths can be compared.
					vv.measure(0, 0);
					int w = vv.getMeasuredWidth();
					if (w > mxw) {
						mxw = w;
						mxv = vv;
					}
				}

				/* Let the widest one size to its contents, and the rest fill the width */
				mxv.setLayoutParams(new LinearLayout.LayoutParams(
				        ViewGroup.LayoutParams.WRAP_CONTENT,
				        ViewGroup.LayoutParams.WRAP_CONTENT));

				// After the widest view gets its own wrap-content params, the shared params are
				// set to fill, so the others stretch to its width.
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;				

				// The popup wraps its content, so its width follows the widest entry.
				setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
				setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				
				setContentView(mView);
			}

	        @Override
	        public void onClick(View v) {
				Logd(1,"onClick called");
	            // Manage and options each open their own dialog and close the popup.
	            if (v == mManage) {
					Logd(1,"Manage button pressed");
					mOuter.mConf.startConfigDialog(mOuter.mAct, mOuter);		/* Deploy configuration dialog */
	            	dismiss();
	            	return;

	            } else if (v == mOptions) {
					Logd(1,"Options button pressed");
					CIL.rescanUSB();  	/* Refresh USB devices if necessary */
					mOuter.mConf.startOptionsDialog(mOuter.mAct, mOuter);		/* Deploy options dialog */
	            	dismiss();
	            	return;
            	}

				Logd(1,"onClick checking Configs");
				// A click moves the check mark, loads the configuration by id and records the new
				// index in the config; a click on the current row reloads it.
				for (int i = 0; i < mConfigList.size(); i++) {
		        	if (v == mConfigs[i]) {
		        		/* Action is to change the checked */
		        		mConfigs[mCix].setChecked(false);
		        		mConfigs[i].setChecked(true);
		        		mOuter.mConf.loadConfigById(mConfigList.get(i).getId());
						mCix = i;
						mOuter.mConf.setSelectionIndex(mCix);
		            	dismiss();
		            	return;
		        	}
		        }
			}

	        @Override
	        public boolean onLongClick(View v) {
	            // A long press on options opens the debug dialog instead of the options dialog.
	            if (v == mOptions) {
					Logd(1,"Options button long pressed");
					mOuter.mConf.startDebugDialog(mOuter.mAct, mOuter);		/* Deploy debug dialog */
	            	dismiss();
        			return true;

        		}

				Logd(1,"onLongClick checking Configs");
				// Starts at 1, so the reference configuration can never be overwritten. Only the
				// checked row saves; any other row stops the search and returns false.
				for (int i = 1; i < mConfigList.size(); i++) {
		        	if (v == mConfigs[i]) {
		        		/* Action is to save the config */
		        		if (mCix == i) {
		 					/* Only acts on checked item */
		        			mOuter.mConf.saveConfigById(mConfigList.get(i).getId());
		        	    	Toasti.makeText(mPview, "Saved Configuration", Toast.LENGTH_SHORT).show();
		        	    	dismiss();
							return true;
		        		}
	    				break;			/* Didn't match checked entry - no action */
					}
				}
				return false;
			}

	        @Override
	        public void dismiss() {
	        	// Clears the outer fragment's references so the next startDialog builds a new
	        	// popup; onPause saves and restores the active flag around this.
	        	if (mOuter != null) {
	        		mOuter.mConfDialog = null;
	        		mOuter.mConfDialogActive = false;
	    			Logd(2," dismiss setting mConfDialogActive set to false");
	        	}
	        	super.dismiss();
	        }

		}


		/* ----------------------- */
		/* Review (Tag) menu entries */

		public enum ReviewMItm {
			/**
			 * TAG's text is replaced by setTag and TOGNAVM's by setNavM; the other texts are
			 * fixed.
			 */
			TAG("Tag"),
			TOGNAVM("\u261e\u2008Toggle Navigation Mode"),
			SETMARK("\u261e\u2008Set Mark"),
			JUMP1("\u261e\u2008Jump to First"),
			JUMP2("\u261e\u2008Jump to Second"),
			CHANGE("\u261e\u2008Change Tags");

			/**
			 * Alternative texts for TOGNAVM, chosen by setNavM.
			 */
			private static final String tognavm_meas = "\u261e\u2008Step all changes";
			private static final String tognavm_reg = "\u261e\u2008Step measurements";

			/**
			 * values() returns a new array on each call, so it is taken once and shared by get and
			 * length.
			 */
			public static final ReviewMItm[] vals = values();
			public static final int length = ReviewMItm.vals.length;

			/**
			 * Mutable: enum constants are single shared instances, so a change here shows
			 * everywhere the constant is used.
			 */
			private String desc;		/* Menu text */

			ReviewMItm(String pdesc) {
				desc = pdesc;
			}

			public final int o() {
				return ordinal();
			}

			/**
			 * Indexes vals directly, so i must lie in 0..length-1 or an
			 * ArrayIndexOutOfBoundsException is thrown.
			 */
			public static ReviewMItm get(int i) {
				return vals[i];
			}

			@Override
			public final String toString() {
				// Returns the current menu text, not the constant's name.
				return desc;
			}

			public static void setTag(String tag) {
				TAG.desc = tag;
			}

			public static void setNavM(boolean regm) {
				// regm true selects the "Step measurements" text, false the "Step all changes"
				// text.
				TOGNAVM.desc = regm ? tognavm_reg : tognavm_meas;
			}
		}
			 
		/* ----------------------------------------------------------- */
		/* References to graph icons and readout objects */

		private CMA mApp;
		private CIL mInst;				/* Instrument interface */
		/**
		 * Also reached by the nested dialog and popup through their outer-fragment reference.
		 */
		private AppConfig mConf;

		/**
		 * Owns the readout updates; this fragment passes it valch flags and calls its re-set and
		 * clear methods.
		 */
		private SortMeasList mMeasList;
		private Readout mRO0;				/* 1st readout */
		private Readout mRO1;				/* 2nd readout */
		private Readout mRO2;				/* 3rd readout */

		private Button mBwd;
		private Button mMeasure;			/* Measure button */
		private PulldownButton mSetClnt;	/* Select active client */
		private Button mSetRef;				/* Select ValSrc ref */

		private ImageButton mCPlot;
		
		/**
		 * Set by onHiddenChanged and read by onResume to decide between showing and re-hiding.
		 */
		private boolean mHidden = false;	/* Track hidden state */
		
		private TextView mStatus;			/* Current status */
		private TextView mDate;

		private MyEditText mTag;
		private MyArrayAdapter<ReviewMItm> mRevContMuAA;		/* Spinner array adapter */
		private ArrayList<ReviewMItm> mReviewMenuLi;		
		private MySpinner mRevContMu;

 		/**
 		 * Kept in step with the pulldown in onSaveInstanceState, and applied again in
 		 * onCreateView.
 		 */
 		private boolean mSetClntActive = false;	/* Is SetClnt pulldown active ? */

		private MyArrayAdapter<CIL.Immode> mMeasModeAA;		/* Spinner array adapter */
		private MyArrayAdapter<CIL.Idisptype> mDispTypeAA;	/* Spinner array adapter */

		private MySpinner mMeasMode;						/* Spinner */
		private MySpinner mDispType;						/* Spinner */
		private ImageButton mSPlot;
		private ImageButton mTPGbut;
		private LinearLayout mRevContLayout;					/* Review control layout */
		private ImageButton mLocBut;

		private MyImageButton mSaveState;
		private Button mFBwd;
		private Button mFwd;
		private Button mFFwd;

		/* the valSrc represented by each item */
		private ArrayList<ValSrc> mClntEnum;
		/**
		 * Holds the short labels in the same reversed order as mClntEnum.
		 */
		private ArrayList<String> mClntList;			/* Ordering of entries for pulldown */
		private ArrayList<Integer> mClntCols;		/* With matching colours */

}
