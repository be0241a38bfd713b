/*
 * Shows one modal dialog for the EULA, the demo intro and end, and license or install errors,
 * choosing its text and buttons from `mode` in onCreateView. newAcpDialog replaces any fragment
 * tagged "AcpDialog" with a fresh one; renewAcpDialog re-attaches app objects to a retained one.
 * setOuter must run before the view is built, since onCreateView reads mConf and mDialog. Clicks
 * either hand a result to the LicenseCheckContinue callback or start an AcpLicense check, whose
 * answer comes back in lchresult. The EULA text and version are cached in static fields shared by
 * every instance and read lazily from the app assets.
 */
package com.alrinor.colormeter;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Acts as its own click listener for all four controls and as the receiver of AcpLicense results,
 * so `this` is passed to both.
 */
public class AcpDialog extends DialogFragment implements SplitFragIf, View.OnClickListener, AcpLicense.LicenseCheckResult {
    private static final String TAG = "AcpDialog";
    // Messages at or below this level are logged
    private final static int loglev = 0;
    /**
     * These three statics form one cache; doneEula clears all of them together so the next getter
     * call reads the asset again.
     */
    private static boolean eula_read = false;      // Was the EULA read ?
    private static String eula = null;         // Text of EULA
    private static String eula_v = null;       // EULA Version string

    private CMA  mApp;
    private AppConfig mConf;
    private Activity mAct;
    private Dialog mDialog;
    private TextView mText;
    private TextView mEULA;
    private Button mExpand;
    private CheckBox mAgree;
    private Button mContinue;
    private Button mQuit;

    /**
     * May be null; every use in onClick and lchresult checks for null first.
     */
    private LicenseCheckContinue callback;

    /**
     * Any mode value other than these known ones, including ASSERT, falls into the final "Internal
     * Error" branch of onCreateView.
     */
    public static final int    FIRSTRUN = 0;  // EULA not agreed/ Lc fail
    public static final int    SHOWEULA = 1;  // Just redisplay EULA
    public static final int       DEMOTO = 2;  // Demo timeout Feedback
    public static final int   DEMOTOSVY = 3;   // Demo timeout use Survey
    public static final int     INVALID = 4;   // License not confirmed
    public static final int     TIMEOUT = 5;   // License req. but not connected
    public static final int      TAMPER = 6;   // Signature is bad
    public static final int      ASSERT = 7;   // Internal error
    private int mode = FIRSTRUN;
    // License check state: 0 = no connection, 1 = valid, 2 = invalid, 3 = unknown
    private int lstate = 3;

    /* Implement SplitFragIf */
    private SplitFrag mSFImp = new SplitFrag(this);
    /**
     * Returns the helper that implements SplitFragIf; it is created once per instance with this
     * fragment as owner.
     */
    public SplitFrag getSplitFrag() { return mSFImp; }

    /**
     * The message is formatted only when lev is at most loglev; with loglev at 0, the level-1
     * calls in this class build and log nothing.
     */
    private static final void Logd(int lev, String msgFormat, Object... args) {
        if (lev <= loglev) {
            String message = String.format(msgFormat, args);
            Log.d(TAG, message);
        }
    }

    /**
     * Both flags are saved in onSaveInstanceState so a recreated dialog keeps the expanded EULA
     * and the tick box state.
     */
    private Boolean expanded = false;
    private Boolean agreed = false;

    // Ignore clicks until the views have been created
    private Boolean mInited = false;

    /**
     * The fragment framework needs a public no-argument constructor to recreate the dialog; setup
     * is done afterwards through setOuter.
     */
    public AcpDialog () {
        super();
    }

    /* Create a new dialog in the requested mode. Ensure there isn't one already */
    static AcpDialog newAcpDialog(
	CMA app, 
	Activity activity, 
	Fragment fragment, 
	LicenseCheckContinue callback,
	int mode
    ) {
        // The old instance is removed in the same transaction that shows the new one, so at most
        // one fragment carries the "AcpDialog" tag. The target fragment is recorded with request
        // code 0.
        Logd(1, "newAcpDialog - mode %d", mode);
        FragmentManager fmanager = activity.getFragmentManager();
        FragmentTransaction transaction = fmanager.beginTransaction();

        // Remove any previous instance of AcpDialog
        AcpDialog prev =
                (AcpDialog)fmanager.findFragmentByTag("AcpDialog");
        if (prev != null) {
	    Logd(1, "  removing previous AcpDialog fragment");
            transaction.remove(prev);
        }

        AcpDialog x = new AcpDialog();
        x.setShowsDialog(true);      // Display as a dialog fragment
        x.setOuter(app, app.mConfig, activity, callback, mode);
        x.setTargetFragment(fragment, 0);

        // show adds the fragment under the tag and commits the transaction, which is why no
        // separate commit is made here.
        x.show(transaction, "AcpDialog");

        return x;
    }

    /* Return an existing dialog that has been retained. */
    static AcpDialog renewAcpDialog(
	CMA app, 
	Activity activity, 
	Fragment fragment, 
	LicenseCheckContinue callback) {

        // Returns null when no fragment with the tag exists. Passing -1 as mode keeps whatever
        // mode onCreate restored from the saved bundle.
        Logd(1, "renewAcpDialog");
        FragmentManager fmanager = activity.getFragmentManager();
        AcpDialog x = (AcpDialog) fmanager.findFragmentByTag("AcpDialog");

        if (x != null) {
            x.setShowsDialog(true);
            x.setOuter(app, app.mConfig, activity, callback, -1);
            x.setTargetFragment(fragment, 0);
        }

        return x;
    }

    /* Return the EULA version string, reading the EULA if needed */
    public static String getEula_v(CMA app) {
        // The first call of either getter triggers the asset read; later calls use the cached
        // values.
        if (!eula_read) {
            readEula(app);
        }
        // Gives "" when no version line was found or the read failed, so callers can compare it
        // without a null check.
        return eula_v != null ? eula_v :  "";
    }

    /* Return the EULA text, reading the EULA if needed */
    public static String getEula(CMA app) {
        if (!eula_read) {
            readEula(app);
        }
        // Can return null if the asset could not be read.
        return eula;
    }

    /* Read the whole EULA into a string. */
    private static void readEula(CMA app) {
        InputStream ins = null;
        int line;
        String text;

        try {
            AssetManager am = app.getAssets();
            StringBuilder buf = new StringBuilder();

            ins = am.open("legal/eula.txt");
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(ins, "UTF-8"));
            // `line` counts from 1. Only the first four lines are checked for a version. For
            // "Version 2.1", substring(8) drops the eight-character prefix and leaves "2.1". If
            // several of those lines match, the last one wins.
            for (line = 1; ; line++) {
                text = in.readLine();
                if (text == null)
                    break;

                if (line <= 4) {
                    if (text.startsWith("Version ", 0))
                        eula_v = text.substring(8);
                }
                // A newline goes before every line except the first, so the text has no trailing
                // newline.
                if (line > 1)
                    buf.append('\n');
                buf.append(text);
            }

            eula = buf.toString();

        } catch (IOException e) {
            // On failure `eula` is not assigned, so it keeps its previous value, which is null
            // after doneEula.
            Logd(1, "Failed to read asset file 'legal/eula.txt', '%s'", e.toString());
        }

        try {
            if (ins != null)
                ins.close();
            // The cache is marked as read even after a failed read, so no retry happens until
            // doneEula. If close throws, the flag stays false and the next getter reads again.
            eula_read = true;
        } catch (IOException e) { }
    }

    /* Discard the cached EULA so that it is read again when next needed */
    public static void doneEula() {
        eula_read = false;
        eula = null;
        eula_v = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logd(1, "AcpDialog onCreate called");

        // The keys and defaults here must match those written in onSaveInstanceState. lstate falls
        // back to 3 (unknown), so a recreated dialog behaves as if no check had run.
        if (savedInstanceState != null) {
            mode = savedInstanceState.getInt("mode", FIRSTRUN);
            lstate = savedInstanceState.getInt("lstate", 3);
            expanded = savedInstanceState.getBoolean("expanded", false);
            agreed = savedInstanceState.getBoolean("agreed", false);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept so titles can be changed later from onCreateView, onClick and lchresult.
        mDialog = super.onCreateDialog(savedInstanceState);
        // Though onCanceledOnTouchOutside(false) the user can still press the Back button to cancel us
        mDialog.setCanceledOnTouchOutside(false);
        return mDialog;
    }

    /**
     * Saves the state that onCreate restores. Callback and app references are not saved, so
     * renewAcpDialog must supply them again.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("mode", mode);
        savedInstanceState.putInt("lstate", lstate);
        savedInstanceState.putBoolean("expanded", expanded);
        savedInstanceState.putBoolean("agreed", agreed);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Logd(1, "AcpDialog OnCreateView called, mode = %d", mode);

        /* Use our Layout Inflater, to implement autoscaling */
        LayoutInflater custInflater = AutoScaleFactory.getLayoutInflater(inflater, this);
        View view = custInflater.inflate(R.layout.disclaimer_dialog_lo, container, false);
        // Paired with the getLayoutInflater call above; it runs once inflation of this layout is
        // finished.
        AutoScaleFactory.doneLayoutInflator(custInflater);

        mText = (TextView) view.findViewById(R.id.discl_tx);
        mExpand = (Button) view.findViewById(R.id.expand_bu);
        mExpand.setOnClickListener(this);
        mEULA = (TextView) view.findViewById(R.id.eula_tx);
        mAgree = (CheckBox) view.findViewById(R.id.i_agree_cb);
        mAgree.setOnClickListener(this);
        mQuit = (Button) view.findViewById(R.id.retryquit_bu);
        mQuit.setOnClickListener(this);
        mContinue = (Button) view.findViewById(R.id.continue_bu);
        mContinue.setOnClickListener(this);

        if (mode == FIRSTRUN || mode == SHOWEULA
     || mode == DEMOTO || mode == DEMOTOSVY) {
            // Outside demo builds, all four of these modes show the EULA. Any mode but FIRSTRUN,
            // including DEMOTO, gets the "EULA has changed" title.
            if (!mConf.aoIsDemo) {
                if (mode == FIRSTRUN) {
                    mDialog.setTitle("Welcome");
                } else {
                    mDialog.setTitle("EULA has changed");
                }

                mText.setText(R.string.disclaimer);
                mExpand.setVisibility(View.VISIBLE);
                mEULA.setText(getEula(mApp));
                mAgree.setVisibility(View.VISIBLE);

                mQuit.setText("Exit");
                if (mode == FIRSTRUN) {
                    mContinue.setText("Check License");
                } else {
                    mContinue.setText("Continue");
                }

                // Reapplies an expansion made before the view was rebuilt, matching what a click
                // on mExpand does.
                if (expanded) {
                    mText.setVisibility(View.GONE);
                    mExpand.setVisibility(View.GONE);
                    mEULA.setVisibility(View.VISIBLE);
                }
                // Continue and Exit are enabled in opposite states, so exactly one is usable:
                // agreeing enables Continue and disables Exit.
                mAgree.setChecked(agreed);
                mContinue.setEnabled(mAgree.isChecked());
                mQuit.setEnabled(!mAgree.isChecked());
            } else {
                // The demo intro only offers Continue; Exit is hidden.
                if (mode == FIRSTRUN) {
                    mDialog.setTitle("Welcome");
                    mText.setText(R.string.demointro);

                    mContinue.setText("Continue");
                    mQuit.setVisibility(View.GONE);
                    mContinue.setText("Continue");
                    mQuit.setVisibility(View.GONE);
                } else {
                    mDialog.setTitle("Demo has finished");

                    mQuit.setText("Exit");
                    // Only DEMOTOSVY keeps Continue, relabelled for feedback; plain DEMOTO leaves
                    // Exit as the only button.
                    if (mode == DEMOTOSVY) {
                        mText.setText(R.string.demodonesurvey);
                        mContinue.setText("Provide Feedback");
                    } else {
                        mText.setText(R.string.demodone);
                        mContinue.setVisibility(View.GONE);
                    }
                }
            }
        } else if (mode == INVALID) {
            mDialog.setTitle("License Confirmation");
            mText.setText(R.string.runlicense);

            mQuit.setText("Exit");
            mContinue.setVisibility(View.GONE);
        } else if (mode == TIMEOUT) {
            mDialog.setTitle("License Confirmation");
            mText.setText(R.string.runlicensenc);

            mQuit.setText("Exit");
            mContinue.setVisibility(View.GONE);
        } else if (mode == TAMPER) {
            mDialog.setTitle("Installation Problem");
            mText.setText(R.string.installerr);

            mQuit.setText("Exit");
            mContinue.setVisibility(View.GONE);
        } else  {
            mDialog.setTitle("Internal Error");
            mText.setText(R.string.asserterr);

            mQuit.setText("Exit");
            mContinue.setVisibility(View.GONE);
        }

        // Set only after every view field is assigned, so onClick never touches a null view.
        mInited = true;

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /* Set the objects this Dialog uses. A negative mode keeps the current mode. */
    public void setOuter(
	CMA app, 
	AppConfig conf,
	Activity a, 
	LicenseCheckContinue callback,
	int mode
    ) {
        this.mApp = app;
        this.mConf = conf;
        this.mAct = a;
        this.callback = callback;
        // renewAcpDialog passes -1 here so a mode restored from the bundle is not overwritten.
        if (mode >= 0) {
            this.mode = mode;
        }
    }

    /* Our OnClickListener method. */
    public void onClick(View view) {
        // Clicks arriving before onCreateView has finished are ignored.
        if (mInited) {
            if (view == mExpand) {
                expanded = true;
                mText.setVisibility(View.GONE);
                mExpand.setVisibility(View.GONE);
                mEULA.setVisibility(View.VISIBLE);
            } else if (view == mAgree) {
                agreed = mAgree.isChecked();
                mContinue.setEnabled(agreed);
                mQuit.setEnabled(!agreed);

            } else if (view == mQuit) {
                Logd(1, "Quit button clicked - mode %d, lstate %d", mode, lstate);
                Logd(1, "Exit");
                // mAct must be a ColorMeterActivity here, or the cast throws.
                dismiss();
                ((ColorMeterActivity)mAct).doExit();

            } else if (view == mContinue) {
                Logd(1, "Continue button clicked - mode %d, lstate %d", mode, lstate);

                // The branches are tested in order: survey feedback, then demo or SHOWEULA (result
                // 0), then any other non-FIRSTRUN mode or a settled lstate (result 1). Only
                // FIRSTRUN with lstate 0 or 3 reaches a new license check.
                if (mode == DEMOTOSVY && mApp.hasSurvey) {
                    // Launch SurveyActivity in demo mode
                    Intent Si = new Intent(mAct, SurveyActivity.class);
                    Si.setAction("Feedback2");
                    Si.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_NO_HISTORY
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the survey out of the back stack
                    // and recents list; this activity then finishes.
                    startActivity(Si);
                    dismiss();
                    mAct.finish();
                } else if (mConf.aoIsDemo || mode == SHOWEULA) {
                    if (callback != null) {
                        callback.continueLCheck(0);
                    }
                    dismiss();
                } else if (mode != FIRSTRUN
                         || (lstate != 0 && lstate != 3)) {
                    Logd(1, "Exit");
                    if (callback != null) {
                        callback.continueLCheck(1);
                    } else {
                        ((ColorMeterActivity)mAct).doExit();
                    }
                    dismiss();
                } else {
                    // Every control is hidden while the check runs, so the user cannot click
                    // again. The dialog waits for lchresult to set the next state.
                    mDialog.setTitle("License Check");
                    mText.setText(R.string.licensecheck);
                    mText.setVisibility(View.VISIBLE);
                    mExpand.setVisibility(View.GONE);
                    mEULA.setVisibility(View.GONE);
                    mAgree.setVisibility(View.GONE);
                    mQuit.setVisibility(View.GONE);
                    mContinue.setVisibility(View.GONE);

                    // The dialog passes itself as the result receiver; the answer arrives through
                    // lchresult.
                    AcpLicense lc = new AcpLicense(mApp, this);
                    lc.check();
                }
            }
        }
    }

    /* This is the Callback used by AcpLicense. */
    public void lchresult(int state) {
        // Called by AcpLicense with 0 (no connection), 1 (valid), 2 (invalid) or 3 (unknown). The
        // value is stored so a later Continue click can tell whether to re-check.
        Logd(1, "Got license check callback, result %d", state);

        lstate = state;

        if (lstate == 1) {
            // 4 × 24 × 3600 × 1000 = 345,600,000 ms, which is four days.
            mApp.next_expire = 4L * 24L * 3600L * 1000L;
            if (callback != null) {
                callback.continueLCheck(0);
            }
            dismiss();

        } else if (lstate == 2) {
            mDialog.setTitle("Not Licensed");
            mText.setText(R.string.licensefail);

            mQuit.setText("Exit");
            mQuit.setEnabled(true);
            mQuit.setVisibility(View.VISIBLE);
            mContinue.setVisibility(View.GONE);
        } else {
            // For 0 or 3, Continue becomes Retry. Since mode is still FIRSTRUN and lstate is 0 or
            // 3, a click starts another check.
            mDialog.setTitle("Check of License failed");
            mText.setText(R.string.licenseretry);

            mQuit.setText("Exit");
            mQuit.setEnabled(true);
            mQuit.setVisibility(View.VISIBLE);
            mContinue.setText("Retry");
            mContinue.setEnabled(true);
            mContinue.setVisibility(View.VISIBLE);
        }
    }

    /* Pass the result of the license check on to the caller */
    public interface LicenseCheckContinue {
        /**
         * 0 is passed after a demo, a SHOWEULA confirmation or a valid license; 1 is passed from
         * the remaining Continue path.
         */
        void continueLCheck(int results);
    }
}
