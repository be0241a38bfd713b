/*
 * A HorizontalScrollView that tells an optional SortMeasList about every change of its scroll
 * offset.
 */
package com.alrinor.colormeter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/* Scrolls a readout value that overflows its box. A scroll of the value */
/* is no gesture of its readout, so the SortMeasList is told to drop it. */
public class OflowHorzScrollView extends HorizontalScrollView {
	private SortMeasList mList;

	public OflowHorzScrollView(Context context) {
		super(context);
	}

	public OflowHorzScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OflowHorzScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSMList(SortMeasList list) {
		mList = list;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Until setSMList is called, this only scrolls. After that, every offset change cancels
		// the list's gesture, whether it comes from a drag or from code.
		if (mList != null)
			mList.cancelGesture();
	}
}
