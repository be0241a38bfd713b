/*
 * Shows a full-screen Dialog of one solid colour over an activity, set from the RGB fields of
 * TPGDialog. mWanted records that the patch should be up, so closeTPG can take it down for a while
 * and resetupTPG can show it again in mColor, while release ends it for good. Tapping the patch or
 * pressing Back releases it; set_color changes the colour only while a patch shows.
 */
package com.alrinor.colormeter;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/* The test patch generator: this device's own screen shows a patch of a */
/* colour over everything, for an instrument to measure. */
public class TPGMan {
	private static final String TAG = "TPGMan";
	private static final int loglev = 0;
	private static final void Logd(int lev, String msgFormat, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	private CMA mApp;
	/**
	 * Bound to the main looper, so request_closeTPG can be called from any thread while the
	 * dismissal runs on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private Activity mAct;				// The activity the patch shows over
	private Dialog mPatch;				// The patch while it shows
	private View mPatchView;
	private int mColor = Color.WHITE;	// The last colour shown
	private boolean mWanted = false;	// A patch is up, or taken down only for a while

	public TPGMan(CMA app) {
		mApp = app;
	}

	public void startDialog(Activity act, Fragment frag) {
		FragmentManager fm = act.getFragmentManager();
		// An earlier dialog is removed in the same transaction that shows the new one, so at most
		// one dialog has this tag.
		TPGDialog prev = (TPGDialog)fm.findFragmentByTag("TPG_dialog");
		FragmentTransaction trans = fm.beginTransaction();
		if (prev != null)
			trans.remove(prev);
		TPGDialog d = new TPGDialog();
		d.setOuter(this, act);
		d.show(trans, "TPG_dialog");
	}

	/* Re-attach a dialog that was up when the screen was re-created */
	public void restartDialog(Activity act, Fragment frag) {
		mAct = act;		// A patch to show again shows over the new activity
		// A dialog re-created by the FragmentManager has no outer or activity until setOuter;
		// without this, its onResume dismisses it.
		TPGDialog d = (TPGDialog)act.getFragmentManager().findFragmentByTag("TPG_dialog");
		if (d != null)
			d.setOuter(this, act);
	}

	/* The reading that sets the colour. No reading space here sets one, */
	/* so the dialog's RGB values stay the patch's only source. */
	public void colorSetter(RDG rdg, boolean isVertDial) {
	}

	/* Change the colour of the patch, r, g, b 0 to 1. Non-zero if no patch shows. */
	public int set_color(double r, double g, double b) {
		if (mPatch == null)
			return 1;
		// Example: r = 1, g = 0.5, b = 0 gives 255, 128 (127.5 rounds up) and 0.
		showColor(Color.rgb((int)Math.round(r * 255.0), (int)Math.round(g * 255.0), (int)Math.round(b * 255.0)));
		return 0;
	}

	/* Take the patch down soon, to show it again at restart */
	public void request_closeTPG() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				closeTPG();
			}
		});
	}

	/* Take the patch down now, to show it again at restart */
	public void closeTPG() {
		// mWanted is left as it is, so resetupTPG can bring the patch back.
		if (mPatch != null) {
			Logd(1, "closeTPG");
			mPatch.dismiss();
			mPatch = null;
		}
	}

	/* Show the last patch again */
	public void resetupTPG() {
		// Shows again only a wanted patch that is not up, over an activity that is not finishing.
		if (mWanted && mPatch == null && mAct != null && !mAct.isFinishing())
			showPatch(mAct, mColor);
	}

	void showPatch(Activity act, int color) {
		// Any patch already up is closed first, so only one patch dialog exists.
		closeTPG();
		mAct = act;
		mWanted = true;
		mPatch = new Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		mPatchView = new View(act);
		mPatchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				release();
			}
		});
		mPatch.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				release();		// Back takes the patch away
			}
		});
		mPatch.setContentView(mPatchView);
		showColor(color);
		mPatch.show();
	}

	private void showColor(int color) {
		Logd(1, "color 0x%x", color);
		// Kept so resetupTPG and a new dialog's fields reuse the last colour.
		mColor = color;
		mPatchView.setBackgroundColor(color);
	}

	/* Take the patch away */
	void release() {
		// mWanted is cleared before closing, so resetupTPG will not bring the patch back.
		mWanted = false;
		closeTPG();
	}

	/* The dialog: an RGB colour, 0 to 255 each, to show as a patch */
	public static class TPGDialog extends DialogFragment implements SplitFragIf, View.OnClickListener {
		/**
		 * Set only by setOuter and not saved, so both are null in a dialog re-created by the
		 * system until restartDialog runs.
		 */
		private TPGMan mOuter;
		private Activity mAct;
		private EditText[] mComp = new EditText[3];
		private TextView mError;
		private SplitFrag mSFImp = new SplitFrag(this);

		void setOuter(TPGMan outer, Activity act) {
			mOuter = outer;
			mAct = act;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			getDialog().setTitle("Test Patch");
			LayoutInflater infl = AutoScaleFactory.getLayoutInflater(inflater, this);
			View view = infl.inflate(R.layout.tpg_dialog_lo, container, false);
			AutoScaleFactory.doneLayoutInflator(infl);
			mComp[0] = (EditText)view.findViewById(R.id.comp0);
			mComp[1] = (EditText)view.findViewById(R.id.comp1);
			mComp[2] = (EditText)view.findViewById(R.id.comp2);
			mError = (TextView)view.findViewById(R.id.errorText);
			view.findViewById(R.id.showpatch_bu).setOnClickListener(this);
			view.findViewById(R.id.release_bu).setOnClickListener(this);
			view.findViewById(R.id.done_bu).setOnClickListener(this);
			// The fields are filled from the last colour only on first creation; after re-creation
			// the EditTexts keep the text they had.
			if (savedInstanceState == null && mOuter != null) {
				mComp[0].setText("" + Color.red(mOuter.mColor));
				mComp[1].setText("" + Color.green(mOuter.mColor));
				mComp[2].setText("" + Color.blue(mOuter.mColor));
			}
			return view;
		}

		@Override
		public void onResume() {
			super.onResume();
			// No outer means the dialog was re-created and never re-attached.
			if (mOuter == null)
				dismiss();
			else
				mOuter.mApp.restartTPG();		// Back from elsewhere: the patch again
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// A rotation takes the patch down with its window; the new dialog shows it again
			if (mOuter != null && mAct.isChangingConfigurations())
				mOuter.closeTPG();
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.showpatch_bu) {
				int[] c = new int[3];
				// Input is trimmed and parsed: " 12 " gives 12, while "abc" (taken as -1) or "300"
				// shows the error and returns at the first bad field, leaving the patch as it was.
				for (int i = 0; i < 3; i++) {
					try {
						c[i] = Integer.parseInt(mComp[i].getText().toString().trim());
					} catch (NumberFormatException e) {
						c[i] = -1;
					}
					if (c[i] < 0 || c[i] > 255) {
						mError.setText("R, G and B are each a whole number from 0 to 255");
						return;
					}
				}
				mError.setText("");
				mOuter.showPatch(mAct, Color.rgb(c[0], c[1], c[2]));
			} else if (v.getId() == R.id.release_bu) {
				mOuter.release();
			} else {
				// The done button closes only the dialog; a patch that shows stays up.
				dismiss();
			}
		}

		@Override
		public SplitFrag getSplitFrag() {
			return mSFImp;
		}
	}
}
