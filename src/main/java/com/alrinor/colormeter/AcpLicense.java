package com.alrinor.colormeter;

import android.content.Context;

/*
* License check stub: check() does nothing and reports no result.
*/
public class AcpLicense {
    public static boolean isLC = false;
    public static boolean isDemo = true;

    /**
     * status becomes AcpDialog's lstate: 0 no connection, 1 valid, 2 invalid, 3 unknown.
     */
    public interface LicenseCheckResult {
        public void lchresult(int status);
    }

    public AcpLicense(Context ctx, LicenseCheckResult cb) {
    }

    public synchronized void check() {
    }
}
