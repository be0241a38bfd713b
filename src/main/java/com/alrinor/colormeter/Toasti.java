/*
 * Builds a Toast whose view is the toasti_lo layout with its toasti_tx text set, using the given
 * view's context; the Toast is returned unshown, so the caller must call show().
 */
package com.alrinor.colormeter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/* A Toast in the app's own look (toasti_lo), made from a view of the screen it is about. */
public class Toasti {

	/* duration: Toast.LENGTH_SHORT or Toast.LENGTH_LONG */
	public static Toast makeText(View v, String text, int duration) {
		// No parent is passed, so the inflated root is handed to the Toast as it is.
		View tv = LayoutInflater.from(v.getContext()).inflate(R.layout.toasti_lo, null);
		((TextView)tv.findViewById(R.id.toasti_tx)).setText(text);
		Toast toast = new Toast(v.getContext());
		toast.setView(tv);
		toast.setDuration(duration);
		return toast;
	}
}
