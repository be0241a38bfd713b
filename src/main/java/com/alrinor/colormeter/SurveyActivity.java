package com.alrinor.colormeter;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SurveyActivity extends Activity {
	private static final String TAG = "SurveyActivity"; 

    private static final int       loglev = 0;


	/**
	 * Formatting runs whenever args is non-null, and an empty varargs array is non-null. So every
	 * message goes through String.format and must not hold a bare %. Only calls with lev at or
	 * below loglev are logged.
	 */
	private static final void Logd(int lev, String msgFormat, Object... args) {
		if (lev <= loglev) {
			if (args != null)
				msgFormat = String.format(msgFormat, args);

			Log.d(TAG, msgFormat);
		}
	}

	String mAction = null;
	Bundle mSIS = null;
	SharedPreferences mPrefs;
	CMA mApp;


	/**
	 * Evaluated in int arithmetic before widening to long: 1000 * 60 * 60 * 24 * 3 = 259,200,000
	 * ms. Any day count above 24 overflows int, so add an L suffix before raising it.
	 */
	public static final long reminder_delay_ms = 1000 * 60 * 60 * 24 * 3;	// 3 days


	/* Called when this activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logd(1, "onCreate(), SIS = %s",
			savedInstanceState == null ? "null" : "valid");
		mSIS = savedInstanceState;

		if (savedInstanceState != null) {
			// If restarting, retrieve the instance variable values
			mSurveySent = savedInstanceState.getBoolean("mSurveySent", false);
		}

		// A second instance on top of an existing task closes at once. mApp and mPrefs then stay
		// null, so nothing past onCreate may rely on them on that path.
		if (!isTaskRoot()) {
			finish();
		} else {
			mApp = (CMA) this.getApplication();
			mPrefs = this.getSharedPreferences(mApp.mConfig.aoPrefRoot, MODE_PRIVATE);
		}
	}

	/* Called when this activity is at the top of the activity stack */
	@Override
    public void onStart() {
		super.onStart();
		Logd(1, "onStart()");
	}


	private ReminderDialog mReminderDialog = null;
	private SurveyDialog mSurveyDialog = null;
	private boolean mSurveySent = false;

	/* Called when this activity returns from a Paused state */
	public void onResume() {
		super.onResume();

		Intent intent = getIntent();
		mAction = intent.getAction();			// What we were invoked for, if any
		Logd(1, "onResume() intent = " + intent + "action: " + mAction);

		if (mSurveySent) {
			Logd(1, "onResume() aborting because survey has been sent");
			finish();	// All done.
			return;
		}

		// Remove any pending reminder alarms:

		/* If we were started by an Alarm, unschedule it in case we were
		 * started for some other reason, or via the Alarm.
		 */
		Intent sintent = new Intent(mApp, SurveyActivity.class);
		sintent.setAction("Reminder2");
		PendingIntent pintent
			= PendingIntent.getActivity(mApp, 0, sintent,
				PendingIntent.FLAG_NO_CREATE);
		// If it exists, cancel it.
		if (pintent != null) {
			Logd(1, "Cancelling pending Demo Survey reminder Alarm");
			AlarmManager am = (AlarmManager)
				getSystemService(Context.ALARM_SERVICE);
			pintent.cancel();	// Probably not needed
			am.cancel(pintent);
		}

		// If the mSurveyDialog existed before because of a configuration change:
		if (mSIS != null && mSIS.getBoolean("mReminderDialog", false)) {
			startSurveyDialog(this, mSIS);
		} else if (mAction.equals("Reminder1")) {
			startReminderDialog(this, false);
		} else if (mAction.equals("Reminder2")) {
			startReminderDialog(this, true);
		} else if (mAction.equals("Feedback") || mAction.equals("Feedback2")) {
			/* The dialog finishes the activity when dismissed. */
			startSurveyDialog(this, null);
		}

		Logd(1, "onResume() done");
	}


	/* Called to save the activity state before it may be killed */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Logd(1, "onSaveInstanceState");

		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		savedInstanceState.putBoolean("mSurveySent", mSurveySent);

		// Answers are kept only across configuration changes. After the process is killed, the
		// survey comes back empty or not at all.
		if (isChangingConfigurations() && mSurveyDialog != null) {
			savedInstanceState.putBoolean("mReminderDialog", true);
			// Make a call into the dialog to save it's current state:
			mSurveyDialog.saveInstanceState(savedInstanceState);
		}
	}

	void dialogDone() {
		// Make the activity finish.
		Logd(1, "dialogDone() - calling finish()");
		finish();
		Logd(1, "dialogDone() done");
	}

	/* Called to when another activity is resuming */
	public void onPause() {
		super.onPause();
		Logd(1, "onPause");

		FragmentManager fmanager = getFragmentManager();
		FragmentTransaction transaction = null;

		// The dialogs are torn down on every pause and rebuilt from the intent action in onResume.
		// setOuter(null, ...) must come before the removal. Removing the fragment dismisses its
		// dialog, and onDismiss would otherwise call dialogDone() and finish the activity.
		mReminderDialog = (ReminderDialog)
	 			fmanager.findFragmentByTag("Reminder_dialog");
		if (mReminderDialog != null) {
			Logd(1, "  removing ReminderDialog()");
			mReminderDialog.setOuter(null, false);
			if (transaction == null) {
				transaction = fmanager.beginTransaction();
			}
			transaction.remove(mReminderDialog);
		}

		// The field keeps the looked-up dialog after removal. onSaveInstanceState relies on it to
		// copy the answers into the bundle.
		mSurveyDialog = (SurveyDialog) 
	 			fmanager.findFragmentByTag("Survey_dialog");
		if (mSurveyDialog != null) {
			Logd(1, "  removing SurveyDialog()");
			mSurveyDialog.setOuter(null, null);
			if (transaction == null) {
				transaction = fmanager.beginTransaction();
			}
			transaction.remove(mSurveyDialog);
		}


		// Both removals go into one transaction, which is created only if a dialog was found.
		if (transaction != null) {
			transaction.commit();
		}

		// If the survey has not been sent...
		// Start an Alarm for our reminder.

		if (!mPrefs.getBoolean("SurveySent", false)) {
			Logd(1, "Setting a Demo Survey reminder Alarm");
			Intent sintent = new Intent(mApp, SurveyActivity.class);
			sintent.setAction("Reminder2");
			PendingIntent pintent
				= PendingIntent.getActivity(mApp, 0, sintent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + reminder_delay_ms,
				pintent);
		}
	}

	/* Called when another activity is taking the focus */
	public void onStop() {
		super.onStop();
		Logd(1, "onStop");
	}

	/* Called just before the activity is completely destroyed */
	@Override
    public void onDestroy() {
		super.onDestroy();
		Logd(1, "onDestroy");
	}

	/* Display the Reminder Dialog */
	public void startReminderDialog(SurveyActivity act, boolean rem2) {
		Logd(1, "  startReminderDialog()");

		/* A DialogFragment will bring up a dialog entirely up to it. */
		FragmentManager fmanager = act.getFragmentManager();
		FragmentTransaction transaction = fmanager.beginTransaction();

		// If one already exists, unlink it and delete it.
		mReminderDialog = (ReminderDialog) fmanager.findFragmentByTag("Reminder_dialog");
		if (mReminderDialog != null) {
			Logd(1, "  removing existing ReminderDialog()");
			transaction.remove(mReminderDialog);
		}
		// Create a new one.
		Logd(1, "  creating new ReminderDialog()");
		mReminderDialog = new ReminderDialog();

		mReminderDialog.setShowsDialog(true);
		mReminderDialog.setOuter(act, rem2);

		/* Show it */
		mReminderDialog.show(transaction, "Reminder_dialog");
	}


	/* Display the Survey Dialog */
	public void startSurveyDialog(SurveyActivity act, Bundle sis) {
		Logd(1, "  startSurveyDialog()");

		/* A DialogFragment will bring up a dialog entirely up to it. */
		FragmentManager fmanager = act.getFragmentManager();
		FragmentTransaction transaction = fmanager.beginTransaction();

		// If one already exists, unlink it and delete it.
		mSurveyDialog = (SurveyDialog) fmanager.findFragmentByTag("Survey_dialog");
		if (mSurveyDialog != null) {
			Logd(1, "  removing existing SurveyDialog()");
			transaction.remove(mSurveyDialog);
		}
		// Create a new one.
		mSurveyDialog = new SurveyDialog();

		mSurveyDialog.setShowsDialog(true);
		mSurveyDialog.setOuter(act, sis);

		/* Show it */
		mSurveyDialog.show(transaction, "Survey_dialog");
	}

	public static interface ButtonChange {
		/* Callback on change to button status. */
		public void buttonChange();
	}

	/* This manages a group of buttons, providing
	 * a method to determine the values of the
	 * buttons that are selected.
	 */
	public static class OptionGroup {
		private static final String TAG = "OptionGroup"; 

	    private static final int       loglev = 0;

		static final void Logd(int lev, String msgFormat, Object... args) {
			if (lev <= loglev) {
				if (args != null)
					msgFormat = String.format(msgFormat, args);

				Log.d(TAG, msgFormat);
			}
		}

		List<View> views = new ArrayList<View>();
		RadioButton current = null;
		ButtonChange callback = null;

		View.OnClickListener onClick = new View.OnClickListener() {
			public void onClick(View v) {
				Logd(3, "OptionGroup: onClick() called");

				// For radio buttons, clear the previous
				// option.
				if (v.getClass().equals(RadioButton.class)) {
					Logd(3, "OptionGroup: is RadioButton");
					if (current != null) {
						current.setChecked(false);
						Logd(3, "OptionGroup: clearing previous");
					}
					current = (RadioButton)v;
					current.setChecked(true);
				}
				if (callback != null) {
					callback.buttonChange();
				}
			};
		};

		/* Contruct a new Option group, given an array of
		 * view ID's to handle.
		 */
		public OptionGroup(View view, ButtonChange cbk, int ... ids ) {
			callback = cbk;
			for (int id: ids) {
				View v = view.findViewById(id);
				if (v != null) {
					if (CompoundButton.class.isInstance(v)) {
						CompoundButton cb = (CompoundButton) v;
						Logd(2, "Added '%s' to OnClickListener",
							cb.getResources().getResourceName(id));
						cb.setOnClickListener(onClick);
					}
					views.add(v);
				}
			}
		}
	
		/* Set all the views visibility */
		public void setVisibility(int vis) {
			for (View v: views) {
				v.setVisibility(vis);
			}
		}

		/* Return true if any sub-buttons are checked */
		public boolean isChecked() {
			for (View v: views) {
				if (CompoundButton.class.isInstance(v)) {
					CompoundButton cb = (CompoundButton) v;
					if (cb.isChecked())
						return true;
				}
			}
			return false;
		}

		/* Return a ' ' separated list of checked buttons
		 * ids. Returns null if there are no selected
		 * buttons.
		 */
		public String getValues() {
			String rv = null;
			for (View v: views) {
				if (CompoundButton.class.isInstance(v)) {
					CompoundButton cb = (CompoundButton) v;
					if (!cb.isChecked())
						continue;
					if (cb.getVisibility() != View.VISIBLE)
						continue;
					String val = cb.getResources().getResourceEntryName(cb.getId());
					if (rv != null) {
						rv = rv + " " + val;
					} else {
						rv = val;
					}
				}
			}
			return rv;
		}
	}

	public static class ReminderDialog extends DialogFragment
	implements SplitFragIf, View.OnClickListener {
		private static final String TAG = "ReminderDialog";

	    private static final int       loglev = 0;

		private static final void Logd(int lev, String msgFormat, Object... args) {
			if (lev <= loglev) {
				if (args != null)
					msgFormat = String.format(msgFormat, args);

				Log.d(TAG, msgFormat);
			}
		}

		private Dialog mDialog;

		private SurveyActivity mAct;
		private boolean mSecond = false;
		private boolean mFinishAct = true;

		private Button mNow;
		private Button mLater;
		private Button mNever;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Logd(1, "ReminderDialog onCreate called");
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			mDialog = super.onCreateDialog(savedInstanceState);
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.setTitle("ColorMeterDemo Survey Reminder");
			return mDialog;
		}


		/* Create our custom dialog window */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
		                         Bundle savedInstanceState) {
			Logd(1, "ReminderDialog OnCreateView called");

			/* Invoke the layout via the AutoScaleFactory in order to
			 * correct the scale for the inflated layout.
			 */
			LayoutInflater custInflater = AutoScaleFactory.getLayoutInflater(inflater, this);
			View view = custInflater.inflate(R.layout.survey_reminder_lo, container, false);
			AutoScaleFactory.doneLayoutInflator(custInflater);

			mNow = (Button)view.findViewById(R.id.now_bu);
			mNow.setOnClickListener(this);

			mLater = (Button)view.findViewById(R.id.later_bu);
			mLater.setOnClickListener(this);

			mNever = (Button)view.findViewById(R.id.never_bu);
			mNever.setOnClickListener(this);

			// FirstPause is recorded the first time a first-reminder view is built. mAct must
			// already be set by setOuter.
			if (!mSecond) {
				/* First reminder, so no "never" option. */
				mNever.setVisibility(View.GONE);

				/* Note that the 1st pause dialog was created. */
				SharedPreferences.Editor ed = mAct.mPrefs.edit();
				ed.putBoolean("FirstPause", true);
				ed.commit();
			}

			return view;
		}

		@Override
		public void onResume() {
			super.onResume();
		}

		/* Set the outer context info */
		public void setOuter(SurveyActivity act, boolean rem2) {
			mAct = act;
			mSecond = rem2;
		}

		/* Handle button presses */
		public void onClick(View v) {
			// The survey is started before dismissing. mFinishAct = false stops onDismiss from
			// finishing the activity that now hosts the survey.
			if (v == mNow) {
				Logd(1, "Now button pressed");
				mAct.startSurveyDialog(mAct, null);
				mFinishAct = false;
				dismiss();
			} else if (v == mLater) {
				Logd(1, "Later button pressed");
				dismiss();
			} else if (v == mNever) {
				Logd(1, "Never button pressed");
				/* Note that the survey has been sent, so no more
				 * reminders
				 */
				SharedPreferences.Editor ed = mAct.mPrefs.edit();
				ed.putBoolean("SurveySent", true);
				ed.commit();
				dismiss();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			Logd(1, "onCancel called");
		}
	
		@Override
		public void onDismiss(DialogInterface dialog) {
			Logd(1, "onDismiss called, mAct = %s",
				mAct == null ? "null" : "valid");
			super.onDismiss(dialog);
			/* Inform caller that we're done, */

			/* Note that if we are canceled, we will
			 * be handled by the case where the activity is re-launched.
			 */
			if (mFinishAct && mAct != null) {
				Logd(1, "calling mAct.dialogDone()");
				mAct.dialogDone();
			}
		}

		/* - - - - - 
		 * Implement the SplitFragIf interface 
		 */

		private SplitFrag mSFImp = new SplitFrag(this);

		@Override
		public SplitFrag getSplitFrag() {
			return mSFImp;
		}
	}

	public static class SurveyDialog extends DialogFragment 
	implements SplitFragIf, ButtonChange, View.OnClickListener {
		private static final String TAG = "SurveyDialog";

	    private static final int       loglev = 0;

		private static final void Logd(int lev, String msgFormat, Object... args) {
			if (lev <= loglev) {
				if (args != null)
					msgFormat = String.format(msgFormat, args);

				Log.d(TAG, msgFormat);
			}
		}

		private Dialog mDialog;

		private SurveyActivity mAct;
		private CMA mApp;
		private LinearLayout mCont;

		private Bundle mSIS;		// saved instance
		/**
		 * Guards clicks and callbacks that arrive before onCreateView has assigned every field
		 * that updateSend and updateVisible read.
		 */
		private boolean mInited = false;			// Used avoid spurious calls

		private Button mSend;
		private Button mDone;

		private SharedPreferences mPrefs;

		/* buttons on dialog */
		private TextView meter_use_tx;
		private RadioButton mt_yes;
		private RadioButton mt_no;
		private OptionGroup area;
		private OptionGroup meter_type;
		private OptionGroup meter_work;
		private OptionGroup meter_not_test;
		private TextView meter_type_tx;
		private RadioButton buy_yes;
		private RadioButton buy_no;
		private OptionGroup no_buy_reason;
		private OptionGroup hear_about;
		private OptionGroup contact;
		private MyEditText comment;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Logd(1, "SurveyDialog onCreate called");
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			mDialog = super.onCreateDialog(savedInstanceState);
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.setTitle("ColorMeterDemo Survey");

			return mDialog;
		}


		/* Create our custom dialog window */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
		                         Bundle savedInstanceState) {
			Logd(1, "SurveyDialog OnCreateView called");
			mApp = (CMA) mAct.getApplication();
			mPrefs = mAct.getSharedPreferences(mApp.mConfig.aoPrefRoot, MODE_PRIVATE);

			/* Invoke the layout via the AutoScaleFactory in order to
			 * correct the scale for the inflated layout.
			 */
			LayoutInflater custInflater = AutoScaleFactory.getLayoutInflater(inflater, this);
			View view = custInflater.inflate(R.layout.survey_dialog_lo, container, false);
			AutoScaleFactory.doneLayoutInflator(custInflater);

			/* Get references to the buttons */

			mCont = (LinearLayout)view.findViewById(R.id.container_ll);

			// -------------
			meter_use_tx = (TextView) view.findViewById(R.id.meter_use_tx);

			mt_yes = (RadioButton)view.findViewById(R.id.meter_test_yes);
			mt_yes.setOnClickListener(this);

			mt_no = (RadioButton)view.findViewById(R.id.meter_test_no);
			mt_no.setOnClickListener(this);

			// -------------
			area = new OptionGroup(view, this,
				R.id.area_tx, R.id.graphic_design, R.id.lighting, R.id.photography,
				R.id.printing, R.id.film_tv_video, R.id.area_other
			);

			// -------------
			meter_type = new OptionGroup(view, this,
				R.id.meter_type_tx,
				R.id.jeti_1211_1201, R.id.image_eng_ex1, R.id.klein_k10,
				R.id.dtp20, R.id.dtp94, R.id.munki_spectro,
				R.id.munki_create_smile, R.id.i1_disp3, R.id.i1_pro2,
				R.id.i1_pro, R.id.i1_mon, R.id.i1_disp2,
				R.id.huey, R.id.spyd4, R.id.spyd3,
				R.id.spyd2, R.id.smcube
			);

			// -------------
			meter_work = new OptionGroup(view, this,
				R.id.meter_work_tx, R.id.meter_work_yes, R.id.meter_work_no, R.id.meter_work_not_all
			);

			// -------------
			meter_not_test = new OptionGroup(view, this,
				R.id.meter_not_test_tx,
				R.id.no_instruments, R.id.no_otg_lead, R.id.no_otg_device,
				R.id.not_measuring, R.id.no_meter_other
			);

			// -------------
			meter_type_tx = (TextView) view.findViewById(R.id.meter_type_tx);

			buy_yes = (RadioButton)view.findViewById(R.id.buy_yes);
			buy_yes.setOnClickListener(this);

			buy_no = (RadioButton)view.findViewById(R.id.buy_no);
			buy_no.setOnClickListener(this);

			// -------------
			no_buy_reason = new OptionGroup(view, this,
				R.id.no_buy_reason_tx, R.id.undecided, R.id.trialing,
				R.id.misunderstood, R.id.device_puzzle, R.id.no_android,
				R.id.not_work, R.id.instrument_unsupported, R.id.too_complex,
				R.id.not_need_mobile, R.id.too_expensive, R.id.lacking_measurements,
				R.id.lacking_analysis, R.id.bugs, R.id.language,
				R.id.not_buy_other
			);

			// -------------
			hear_about = new OptionGroup(view, this,
				R.id.argyllcms, R.id.search, R.id.webpage, R.id.googleplay, R.id.recommendation,
				R.id.inthewild, R.id.refer_other
			);

			// -------------
			contact = new OptionGroup(view, this,
				R.id.more_detail
			);

			// -------------
			comment = (MyEditText) view.findViewById(R.id.comment_tx);

			// -------------
			mSend = (Button)view.findViewById(R.id.mail_bu);
			mSend.setOnClickListener(this);
			mSend.setEnabled(false);

			// -------------
			mDone = (Button)view.findViewById(R.id.done_bu);
			mDone.setOnClickListener(this);

			mt_yes.requestFocus();

			// mSIS is applied once and cleared, so a later view rebuild does not reapply stale
			// answers.
			if (mSIS != null) {
				restoreInstanceState(mSIS);
				updateVisible();
				updateSend();
				mSIS = null;
			}
			mInited = true;

			return view;
		}

		@Override
		public void onResume() {
			super.onResume();
		
		}

		/* Set the outer context info */
		public void setOuter(SurveyActivity act, Bundle sis) {
			mAct = act;
			mSIS = sis;
		}

		/* Update visibility of the detail options
		 * based on the meter test and buying answers.
		 */
		private void updateVisible() {
			/* Manage detail for Meter uses */
			if (mt_yes.isChecked()) {
				meter_type.setVisibility(View.VISIBLE);
				meter_work.setVisibility(View.VISIBLE);
				meter_not_test.setVisibility(View.GONE);
			} else if (mt_no.isChecked()) {
				meter_type.setVisibility(View.GONE);
				meter_work.setVisibility(View.GONE);
				meter_not_test.setVisibility(View.VISIBLE);
			} else if (!mt_yes.isChecked() && !mt_no.isChecked()) {
				meter_type.setVisibility(View.GONE);
				meter_work.setVisibility(View.GONE);
				meter_not_test.setVisibility(View.GONE);
			}

			/* Manage detail for buying */
			if (buy_yes.isChecked()) {
				no_buy_reason.setVisibility(View.GONE);
			} else if (buy_no.isChecked()) {
				no_buy_reason.setVisibility(View.VISIBLE);
			} else if (!buy_yes.isChecked() && !buy_no.isChecked()) {
				no_buy_reason.setVisibility(View.GONE);
			}
		}

		/* Enable Send button if all the required answers have been filled in */
		private void updateSend() {
			Logd(1, "updateSend called");
			Logd(5, " meter_type = %b", meter_type.isChecked());
			Logd(5, " meter_work = %b", meter_work.isChecked());
			Logd(5, " meter_not_test = %b", meter_not_test.isChecked());
			Logd(5, " no_buy_reason = %b", no_buy_reason.isChecked());
			Logd(5, " hear_about = %b", hear_about.isChecked());

			if (area.isChecked()
			 && ((   mt_yes.isChecked()
					 && meter_type.isChecked()
					 && meter_work.isChecked()
				)
				|| (mt_no.isChecked()
					 && meter_not_test.isChecked()
				)
			 )
			 && (buy_yes.isChecked()
				|| (   buy_no.isChecked()
					&& no_buy_reason.isChecked()
				)
			 )
			 && hear_about.isChecked()
			 ) {
				mSend.setEnabled(true);
			} else {
				mSend.setEnabled(false);
			}
		}

		/* Invoke from the parent to save this dialog instance state, to
		 * be later restored in onCreateView().
		 */
		public void saveInstanceState(Bundle savedInstanceState) {
			for (int i = 0; i < mCont.getChildCount(); i++) {
				View v = mCont.getChildAt(i);
				if (CompoundButton.class.isInstance(v)) {
					CompoundButton cb = (CompoundButton) v;
					String val = cb.getResources().getResourceEntryName(cb.getId());
					savedInstanceState.putBoolean(val, cb.isChecked());
				}
			}
		}

		/* Used to restore this dialogs state from
		 * the have been created state bundle.
		 */
		public void restoreInstanceState(Bundle savedInstanceState) {
			for (int i = 0; i < mCont.getChildCount(); i++) {
				View v = mCont.getChildAt(i);
				if (CompoundButton.class.isInstance(v)) {
					CompoundButton cb = (CompoundButton) v;
					String val = cb.getResources().getResourceEntryName(cb.getId());
					cb.setChecked(savedInstanceState.getBoolean(val, false));
				}
			}
		}

		/* Called by an option group when it's buttons change */
		public void buttonChange() {
			Logd(1, "buttonChange called");
			if (mInited)
				updateSend();
		}

		/* Handle button presses */
		public void onClick(View v) {
			if (mInited) {
				if (v == mt_yes) {
					Logd(1, "Tested meter clicked");
					// A click on a RadioButton has already checked it; clearing the other answer
					// is what keeps the pair exclusive.
					mt_yes.setChecked(true);
					mt_no.setChecked(false);
					updateVisible();
					meter_use_tx.requestFocus();
					updateSend();
				} else if (v == mt_no) {
					Logd(1, "Not tested meter clicked");
					mt_yes.setChecked(false);
					mt_no.setChecked(true);
					updateVisible();
					meter_use_tx.requestFocus();
					updateSend();
				} else if (v == buy_yes) {
					Logd(1, "Will buy clicked");
					// buy_yes is checked by the click itself.
					buy_no.setChecked(false);
					updateVisible();
					updateSend();

				} else if (v == buy_no) {
					Logd(1, "Won't buy clicked");
					buy_yes.setChecked(false);
					buy_no.setChecked(true);
					updateVisible();
					meter_type_tx.requestFocus();
					updateSend();
				} else if (v == mSend) {
					Logd(1, "send survey button clicked");

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("message/rfc822");
					intent.putExtra(Intent.EXTRA_EMAIL,
						new String[]{ "surveys@survey-app.example" } );

					String manufacturer = Build.MANUFACTURER;
					String model = Build.MODEL;
					// If MANUFACTURER is "Maker" and MODEL is "M1", the line reads "Maker M1". A
					// MODEL already starting with "Maker" is used as is.
					if (!model.startsWith(manufacturer)) {
						model = manufacturer + " " + model;
					}

					PackageManager packageManager = mAct.getPackageManager();
					String packageName = mAct.getPackageName();

					String versionName = "not available";
					try {
						versionName = packageManager.getPackageInfo(packageName, 0).versionName;
					} catch (PackageManager.NameNotFoundException e) {
						Logd(1, "failed to get versionName");
					}

					long time = System.currentTimeMillis(); 
					String date = DateFormat.getDateTimeInstance().format(new Date(time));

					String body = "";
					body += "Device: " + model + "\n";
					body += "Android Version: " + Build.VERSION.RELEASE + "\n";
					body += "Package: " + packageName + "\n";
					body += "Version: " + versionName + "\n";
					body += "Date: " + date + "\n\n";

					String survey = "";
					survey += "Interest Area: " + area.getValues() + "\n";
					// Send is enabled only when one answer of each pair is checked. So an
					// unchecked mt_yes here means mt_no, and likewise for buy_yes.
					survey += "Meter Tested: " + (mt_yes.isChecked() ? "test_yes" : "test_no") + "\n";
					if (mt_yes.isChecked()) {
						survey += "Meter Types: " + meter_type.getValues() + "\n";
						survey += "Meter Works: " + meter_work.getValues() + "\n";
					} else {
						survey += "Meter Not Tested: " + meter_not_test.getValues() + "\n";
					}
					survey += "Intend to buy: " + (buy_yes.isChecked() ? "buy_yes" : "buy_no") + "\n";
					if (!buy_yes.isChecked()) {
						survey += "Not Buy Because: " + no_buy_reason.getValues() + "\n";
					}
					survey += "Aware Via: " + hear_about.getValues() + "\n";

					if (contact.isChecked()) {
						survey += "Contact Me: " + contact.getValues() + "\n";
					}
					if (!comment.getText().toString().equals("")) {
						survey += "Comment: " + comment.getText().toString() + "\n";
					}
					intent.putExtra(Intent.EXTRA_SUBJECT, "ColorMeterDemo Survey");
					intent.putExtra(Intent.EXTRA_TEXT, body + survey);
					mAct.startActivity(Intent.createChooser(intent, "Send mail..."));

					/* Note that the survey has been sent.
					 * This will prevent further reminders.
					 */
					mAct.mSurveySent = true;
					SharedPreferences.Editor ed = mPrefs.edit();
					ed.putBoolean("SurveySent", true);
					ed.commit();

					dismiss();
				} else if (v == mDone) {
					Logd(1, "Done button clicked");
					dismiss();
				}
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			Logd(1, "onCancel called");

			/* Note that we will
			 * be handled by the case where the activity is re-launched.
			 */
		}
	
		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			Logd(1, "onDismiss called, mAct = %s",
			    mAct == null ? "null" : "valid");
			/* Inform caller that we have been dismissed, our outer activity
			 * may wish to finish.
			 */
			if (mAct != null) {
				Logd(1, "calling mAct.dialogDone()");
				mAct.dialogDone();
			}
		}

		/* - - - - - 
		 * Implement the SplitFragIf interface 
		 */

		private SplitFrag mSFImp = new SplitFrag(this);

		@Override
		public SplitFrag getSplitFrag() {
			return mSFImp;
		}
	}
}
