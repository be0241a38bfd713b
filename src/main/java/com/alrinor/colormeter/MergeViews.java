/*
 * Swaps a placeholder in a dialog layout for another view, keeping its index and layout params so
 * the new view takes its slot.
 */
package com.alrinor.colormeter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/* Puts a sub-dialog's view in the place of a placeholder view of a dialog layout. */
public class MergeViews {
	private View mRoot;		// The dialog's view
	private int mId;		// Id of the placeholder in it

	public MergeViews(View root, int id) {
		mRoot = root;
		mId = id;
	}

	/* Replace the placeholder in parent by the RDG dialog, with its position and layout params */
	public void merge(LinearLayout parent, RDG.RDGDialog d) {
		View placeholder = mRoot.findViewById(mId);
		ViewGroup.LayoutParams lp = placeholder.getLayoutParams();
		// The placeholder must be a direct child of parent; otherwise the index is -1.
		int ix = parent.indexOfChild(placeholder);
		parent.removeViewAt(ix);
		parent.addView(d, ix, lp);
	}
}
