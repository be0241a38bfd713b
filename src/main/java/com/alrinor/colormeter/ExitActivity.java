package com.alrinor.colormeter;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by doExit(). Finishing it kills the whole process.
 */
public class ExitActivity extends Activity {
	private static final String TAG = "ExitActivity";
    private static final int loglev = 0;	/* 0..5 */
    private static final void Logd(int lev, String msgFormat, Object... args) {
        if (lev <= loglev) {
            Log.d(TAG, String.format(msgFormat, args));
        }
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        Logd(1, "onCreate()");
        // Call super before we call finish else onDestroy() doesn't
        // get called.
        super.onCreate(null);
		finish();		// Finish this
		Logd(2, "isChild %b, mFinished = %b", isChild(), isFinishing());
	}

	@Override
	public void finish() {
		// Try and kill the process even sooner
		android.os.Process.killProcess(android.os.Process.myPid());
		super.finish();
	}
}
