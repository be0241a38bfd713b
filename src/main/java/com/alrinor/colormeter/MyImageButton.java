/*
 * An ImageButton subclass with only the three standard constructors, so layouts can inflate it
 * with or without attributes and a style.
 */
package com.alrinor.colormeter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

// The save state button of the Measure screen. The layouts name it as a view of its own.
public class MyImageButton extends ImageButton {

	public MyImageButton(Context context) {
		super(context);
	}

	public MyImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
