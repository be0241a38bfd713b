/*
 * A started service that does no work of its own: onBind returns null so nothing can bind to it,
 * and onCreate and onDestroy only pass level-1 messages to Logd, which loglev 0 suppresses.
 */
package com.alrinor.colormeter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DummyService extends Service {
	private static final String TAG = "DummyService";
    private static final int loglev = 0;	/* 0..5 */
    private static final void Logd(int lev, String msgFormat, Object... args) {
        if (lev <= loglev) {
            Log.d(TAG, String.format(msgFormat, args));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logd(1, "onCreate");
    }

	@Override
    public IBinder onBind(Intent intent) {
		return null;	// Not binding to service
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
        Logd(1, "onDestroy");
	}
}
