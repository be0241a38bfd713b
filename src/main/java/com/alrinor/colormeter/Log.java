/*
 * Forwards each call unchanged to android.util.Log.d.
 */
package com.alrinor.colormeter;

/* The app's debug log. Every Logd() helper ends here. */
public class Log {
	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}
}
