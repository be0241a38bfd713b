/*
 * A button that pops up a list of coloured names below itself. The button and every entry share
 * this click listener, and the clicked view tells them apart. A click on an entry takes the
 * entry's index from its tag, closes the popup and reports the index to the listener.
 */
package com.alrinor.colormeter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/* A button whose popup lists names in their colours. */
/* Choosing one tells the listener; setButton() shows an entry on the button. */
public class PulldownButton extends Button implements View.OnClickListener {
	private static final String TAG = "PulldownButton";
	private static final int loglev = 0;
	private static final void Logd(int lev, String msgFormat, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	public interface OnItemSelectedListener {
		void onItemSelected(View v, int pos);
	}

	private String mLabel = "";
	private ArrayList<String> mNames = new ArrayList<String>();
	private ArrayList<Integer> mColors = new ArrayList<Integer>();
	private OnItemSelectedListener mListener;
	private PopupWindow mPopup;

	public PulldownButton(Context context) {
		super(context);
		setOnClickListener(this);
	}

	public PulldownButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public PulldownButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnClickListener(this);
	}

	/* Set the button label and the names and ARGB colours of the entries */
	public void setList(String label, ArrayList<String> names, ArrayList<Integer> colors) {
		// names and colors are parallel lists and must be the same length, because the popup reads
		// a colour for each name.
		mLabel = label;
		mNames = names;
		mColors = colors;
		setText(label);
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mListener = listener;
	}

	/* Show entry ix on the button, in its colour, faded while disabled */
	public void setButton(int ix) {
		if (ix >= 0 && ix < mNames.size()) {
			setText(mNames.get(ix) + " " + mLabel);
			int color = mColors.get(ix);
			// The enabled state shows the colour as given. The disabled state keeps its RGB with
			// alpha 0x50, so 0xFFFF0000 becomes 0x50FF0000. An index out of range leaves the
			// button as it was.
			setTextColor(new ColorStateList(new int[][] { { -android.R.attr.state_enabled }, {} },
			                                 new int[] { (color & 0x00ffffff) | 0x50000000, color }));
		}
	}

	public boolean isPdShowing() {
		return mPopup != null && mPopup.isShowing();
	}

	/* Show or take down the popup. It shows once the button is on screen. */
	public void setPdShowing(boolean show) {
		if (!show) {
			if (mPopup != null)
				mPopup.dismiss();
		} else {
			// Posted so it runs once the button is attached. With no window token it does nothing,
			// and a popup already open isn't shown twice.
			post(new Runnable() {
				@Override
				public void run() {
					if (getWindowToken() != null && !isPdShowing())
						showPopup();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if (v == this) {
			showPopup();
		} else {
			// Entries carry their index as the tag. They exist only inside the popup, so mPopup is
			// already set here.
			int pos = (Integer)v.getTag();
			Logd(1, "selected %d", pos);
			mPopup.dismiss();
			if (mListener != null)
				mListener.onItemSelected(this, pos);
		}
	}

	private void showPopup() {
		Context ctx = getContext();
		LinearLayout list = new LinearLayout(ctx);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(Color.GRAY);		// Black and white entries both read
		for (int i = 0; i < mNames.size(); i++) {
			TextView tv = new TextView(ctx);
			tv.setText(mNames.get(i));
			tv.setTextColor(mColors.get(i));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
			tv.setPadding(20, 12, 20, 12);
			tv.setTag(i);
			tv.setOnClickListener(this);
			list.addView(tv);
		}
		// A new focusable popup is built for each showing, with its text at the button's size in
		// pixels.
		mPopup = new PopupWindow(list, LinearLayout.LayoutParams.WRAP_CONTENT,
		                         LinearLayout.LayoutParams.WRAP_CONTENT, true);
		mPopup.showAsDropDown(this);
	}
}
