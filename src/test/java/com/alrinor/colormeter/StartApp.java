/*
 * Starts ColorMeterActivity under Robolectric, lets the main looper settle, prints every visible
 * non-empty text in the window and in any showing dialog, and saves one PNG of the screen. Each
 * showing dialog is drawn centred over the screen after a dark wash, so later dialogs sit over
 * earlier ones.
 */
package com.alrinor.colormeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/* The start. Robolectric is the host that runs the app here: this starts */
/* ColorMeterActivity, prints the texts on screen and writes a picture of */
/* the window to target/colormeter.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class StartApp {

	/**
	 * Walks the view tree depth first; an invisible or gone view cuts off its whole subtree, and
	 * buttons and edit fields print too because they are TextViews.
	 */
	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView)v).getText().length() > 0)
			System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView)v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				printTexts(((ViewGroup)v).getChildAt(i));
	}

	@Test
	public void start() throws Exception {
		ColorMeterActivity act = Robolectric.buildActivity(ColorMeterActivity.class).setup().get();
		// Idling runs what is queued, and the 20 ms sleeps give other threads time to post more
		// work for the next idle, about 200 ms in all.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		View decor = act.getWindow().getDecorView();
		System.out.println("Screen:");
		printTexts(decor);
		// With the qualifiers above, 400dp at xhdpi (2 px per dp) makes a window 800 px wide.
		Bitmap bm = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		decor.draw(canvas);
		// The dialogs stand over the screen, dimming it, each in the middle
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				View dv = d.getWindow().getDecorView();
				System.out.println("Dialog:");
				printTexts(dv);
				// Alpha 0x99 is 153/255, about 60% black, blended over the whole bitmap, so each
				// further dialog dims everything drawn before it.
				canvas.drawColor(0x99000000);
				canvas.save();
				// For example, an 800 px bitmap and a 600 px dialog give an offset of 100;
				// restore() undoes the shift for the next dialog.
				canvas.translate((bm.getWidth() - dv.getWidth()) / 2, (bm.getHeight() - dv.getHeight()) / 2);
				dv.draw(canvas);
				canvas.restore();
			}
		}
		// The path is relative to the working directory, and the target folder must already exist
		// or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/colormeter.png")) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/colormeter.png");
	}
}
