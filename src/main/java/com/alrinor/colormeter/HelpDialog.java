/*
 * Shows a help page in a WebView inside a DialogFragment. newHelpDialog removes any fragment
 * tagged "Help_dialog" and shows a new one in the same transaction, passing the page name through
 * setInfo. renewHelpDialog instead keeps the existing fragment, clears its page name and retargets
 * it. With no page name and a saved bundle, onCreateView restores the WebView history; otherwise
 * it loads the named page. The nested HelpWebView shrinks itself to fit the dialog and records the
 * content's scroll ranges on each measure, and the nested client forces a new measure once a page
 * finishes loading.
 */
package com.alrinor.colormeter;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

/**
 * Help display DialogFragment.
 */

public class HelpDialog extends DialogFragment implements SplitFragIf {

	private static final String TAG = "HelpDialog";
	private	static final int loglev = 0;
	/**
	 * Only messages whose level is at or below loglev are formatted and logged, so with loglev 0
	 * the level-1 calls here are skipped.
	 */
	private static final void Logd(int lev, String msgFormat, Object ...args) {
		if (lev <= loglev) Log.d(TAG, String.format(msgFormat, args));
	}

	/**
	 * Kept from onCreateDialog; set only once the framework has built the dialog.
	 */
	private Dialog mDialog;

	private HelpWebViewClient mWVC;
	private HelpWebView 	mWv;
	/**
	 * Null means restore from the saved state if there is one, or otherwise fall back to
	 * index.html.
	 */
	private String 			htmlFile = null;
	private SplitFrag mSFImp = new SplitFrag(this);


	/**
	 *  Create a new instance of HelpDialog, providing "file"
	 *  as an argument.
	 */
	static public void newHelpDialog(String file, Activity pact, Fragment pfrag) {
		// Try and get the FragmentManager
		FragmentManager fmanager = pact.getFragmentManager();
		// The transaction is opened first so that removing the old dialog and showing the new one
		// commit together.
		FragmentTransaction ft = fmanager.beginTransaction();
		// If a previous Help Fragment, remove it
		HelpDialog df = (HelpDialog)fmanager.findFragmentByTag("Help_dialog");
		// Removing the old fragment keeps two dialogs from sharing the "Help_dialog" tag.
		if (df != null) {
			Logd(1, "  removing previous Help fragment");
			ft.remove(df);
		}
		HelpDialog newFragment = new HelpDialog();
		// The page name must be set before show(), because onCreateView reads it when the view is
		// built.
		newFragment.setInfo(file);
		newFragment.setShowsDialog(true);
		if (pfrag != null)
			newFragment.setTargetFragment(pfrag, 0);
		newFragment.show(ft, "Help_dialog");
	}

	/**
	 *  Attach existing instance of HelpDialog to new Activity/Fragment.
	 */
	static public void renewHelpDialog(Activity pact, Fragment pfrag) {
		// Try and get the FragmentManager
		FragmentManager fmanager = pact.getFragmentManager();
		HelpDialog d = (HelpDialog)fmanager.findFragmentByTag("Help_dialog");
		if (d != null) {
			// Clearing the page name makes onCreateView take the restore branch when a saved
			// bundle exists, instead of reloading a page.
			d.setInfo(null);
			d.setShowsDialog(true);
			if (pfrag != null)
				d.setTargetFragment(pfrag, 0);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

 		Logd(1, "HelpDialog onCreate called");

		// A theme value of 0 keeps the default theme and only drops the title bar.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mDialog = super.onCreateDialog(savedInstanceState);

		mDialog.setCanceledOnTouchOutside(true);

		return (mDialog);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){

		super.onSaveInstanceState(savedInstanceState);
		// mWv is null until onCreateView has run; the WebView history goes into the same bundle
		// that onCreateView later receives.
		if (mWv != null)
			mWv.saveState(savedInstanceState);
    }

	/**
	 *  Set the information for this help dialog.
	 *  Call this before the DialogFragment is created.
	 */

	public void setInfo(String file) {
		htmlFile = file;
	}

	@Override
	public View onCreateView(LayoutInflater pinflater, ViewGroup container, Bundle savedInstanceState) {

		Logd(1, "onCreateView called, htmlFile '%s' savedInstanceState %s",
		        htmlFile == null ? "null" : htmlFile,
		        savedInstanceState == null ? "null" : "Valid");

        LayoutInflater inflater = AutoScaleFactory.getLayoutInflater(pinflater, this);

		// attachToRoot is false because the DialogFragment adds the returned view itself.
		View view = inflater.inflate(R.layout.help_dialog_lo, container, false);

        // Tell AutoScaleFactory we've finished the override trickery.
        AutoScaleFactory.doneLayoutInflator(inflater);

        mWv = (HelpWebView)view.findViewById(R.id.webView);

		// Zeroed until the first onMeasure fills them from the scroll ranges.
		mWv.htmlheight = 0;
		mWv.htmlwidth = 0;

		// Enable pinch to zoom on page
		mWv.getSettings().setBuiltInZoomControls(true);

		// Text is drawn at 140 percent, and the page starts at a 90 percent scale.
		mWv.getSettings().setTextZoom(140);			// Default 100
		mWv.setInitialScale(90);

		mWVC = new HelpWebViewClient();
		mWv.setWebViewClient(mWVC);
		// The client gets the concrete HelpWebView reference in addition to the view passed into
		// its callbacks.
		mWVC.setWv(mWv);

		// Show initial page.
		if (htmlFile == null && savedInstanceState != null) {
			Logd(1, "restoring saved instance state");
			mWv.restoreState(savedInstanceState);
		} else {
			if (htmlFile != null && htmlFile.endsWith(".txt")) {
				HashMap<String,String> map = new HashMap<String,String>();
				map.put("Content-Type", "text/plain; charset=UTF-8");
				Logd(1, "starting page '%s'", htmlFile);
				mWv.loadUrl("file://"+htmlFile, map);
			} else {
				if (htmlFile == null) {
					htmlFile = "index.html";
				}
				Logd(1, "starting page '%s'", htmlFile);
				mWv.loadUrl("file:///android_asset/help/" + htmlFile);
			}
		}

		return (view);
	}


	@Override
	public SplitFrag getSplitFrag() {
		return mSFImp;
	}


	private static class HelpWebView extends WebView {

		private	static final String TAG = "HelpWebView";
		private	static final int loglev = 0;
		private	static final void Logd(int lev, String msgFormat, Object ...args) {
			if (lev <= loglev) Log.d(TAG, String.format(msgFormat, args));
		}

		public int htmlheight;
		public int htmlwidth;

		public HelpWebView(Context context) {
			super(context);
		}

		public HelpWebView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public HelpWebView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public int hScrollRange() {
			return computeHorizontalScrollRange();
		}

		public int vScrollRange() {
			return computeVerticalScrollRange();
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Check if the key event was the Back button and if there's history
			boolean swallow = false;
	        // Back goes one page back in the history and consumes the key; a repeat count of zero
	        // means holding the key steps back only once. Without history, the WebView's default
	        // handling decides.
	        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0
	                && super.canGoBack()) {
	            super.goBack();
				swallow = true;
	        } else {
				swallow = super.onKeyDown(keyCode, event);
			}
			return swallow;
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			Logd(1, "onMeasure w: %s h: %s", 
				View.MeasureSpec.toString(widthMeasureSpec),
				View.MeasureSpec.toString(heightMeasureSpec));

			int wmode = MeasureSpec.getMode(widthMeasureSpec);
			int wsize = MeasureSpec.getSize(widthMeasureSpec);
			int hmode = MeasureSpec.getMode(heightMeasureSpec);
			int hsize = MeasureSpec.getSize(heightMeasureSpec);

			Configuration config = getResources().getConfiguration();

			// Make this just a little smaller than the parent,
			// so the webview fits inside the containing dialog.

			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Only the size is scaled and the mode is kept; a 1000 px width becomes 950 in
				// landscape and 900 in portrait.
				wsize = (wsize * 95) / 100;
				hsize = (hsize * 95) / 100;
			} else {
				wsize = (wsize * 90) / 100;
				hsize = (hsize * 90) / 100;
			}

			super.onMeasure(MeasureSpec.makeMeasureSpec(wsize, wmode),
							MeasureSpec.makeMeasureSpec(hsize, hmode));

			// The scroll ranges are read after super.onMeasure, so they reflect the content laid
			// out at the new size.
			htmlwidth = hScrollRange();
			htmlheight = vScrollRange();
			Logd(1, "htmlWidth %d, htmlHeight %d",
				htmlwidth, htmlheight);
		}
	}


	private static class HelpWebViewClient extends WebViewClient {

		private	static final String TAG = "HelpWebViewClient";
		private	static final int loglev = 0;
		private	static final void Logd(int lev, String msgFormat, Object ...args) {
			if (lev <= loglev) Log.d(TAG, String.format(msgFormat, args));
		}
		private HelpWebView mWv;

		public void setWv(HelpWebView wv) {
			mWv = wv;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The new layout pass reruns onMeasure, so htmlwidth and htmlheight follow the loaded
			// content.
			// Needed to update the scroll bar parameters.
			view.requestLayout();
		}

	}


}
