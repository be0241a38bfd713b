/*
 * Draws the chromaticity diagram for the app's shared measurement values. The fragment hands those
 * values to its ChromPlot view and redraws it whenever the measurements or references change while
 * it is resumed. The view draws through a GraphMan, which owns the axes, the zoom and the scroll.
 * Its onDraw adds the closed locus line and one dot, at its x and y, for each source whose XYZ is
 * valid.
 */
package com.alrinor.colormeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alrinor.colormeter.CMA.ValSrc;

/* The chromaticity plot: the CIE 1931 xy diagram with its spectral locus, */
/* and a point for each valid measurement and reference. */
public class ChromPlotFrag extends SplitFragment implements CMA.MeasRefsChange {
	private static final String TAG = "ChromPlotFrag";
	private static final int loglev = 0;
	private static final void Logd(int lev, String msgFormat, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	private CMA mApp;
	private ChromPlot mPlot;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mApp = (CMA)getActivity().getApplication();
		LayoutInflater infl = AutoScaleFactory.getLayoutInflater(inflater, this);
		View view = infl.inflate(R.layout.chromplot_lo, container, false);
		AutoScaleFactory.doneLayoutInflator(infl);

		mPlot = (ChromPlot)view.findViewById(R.id.chromplot_vw);
		// init must run before the first layout or draw, since gman stays null until it does.
		mPlot.init(this, mApp.val);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		mApp.registerCallback(this);
		// Redraws on resume, because changes made while paused were not heard.
		mPlot.invalidate();
	}

	@Override
	public void onPause() {
		super.onPause();
		mApp.unregisterCallback(this);
	}

	@Override
	public void measRefsChanged(CMA cma, int flags) {
		Logd(1, "measRefsChanged 0x%x", flags);
		mPlot.invalidate();
	}

	/* The plot view, drawn through GraphMan */
	public static class ChromPlot extends View implements GraphMan.ViewReset {
		// CIE 1931 2 degree spectral locus, x y from 380 to 700 nm
		static final float[] locus = {
			0.1741f, 0.0050f, 0.1733f, 0.0048f, 0.1714f, 0.0051f, 0.1689f, 0.0069f,
			0.1644f, 0.0109f, 0.1566f, 0.0177f, 0.1440f, 0.0297f, 0.1241f, 0.0578f,
			0.1096f, 0.0868f, 0.0913f, 0.1327f, 0.0687f, 0.2007f, 0.0454f, 0.2950f,
			0.0235f, 0.4127f, 0.0082f, 0.5384f, 0.0039f, 0.6548f, 0.0139f, 0.7502f,
			0.0389f, 0.8120f, 0.0743f, 0.8338f, 0.1142f, 0.8262f, 0.1547f, 0.8059f,
			0.1929f, 0.7816f, 0.2296f, 0.7543f, 0.2658f, 0.7243f, 0.3016f, 0.6923f,
			0.3373f, 0.6589f, 0.3731f, 0.6245f, 0.4087f, 0.5896f, 0.4441f, 0.5547f,
			0.4788f, 0.5202f, 0.5125f, 0.4866f, 0.5448f, 0.4544f, 0.5752f, 0.4242f,
			0.6029f, 0.3965f, 0.6270f, 0.3725f, 0.6658f, 0.3340f, 0.6915f, 0.3083f,
			0.7079f, 0.2920f, 0.7190f, 0.2809f, 0.7260f, 0.2740f, 0.7300f, 0.2700f,
			0.7334f, 0.2666f, 0.7347f, 0.2653f, 0.1741f, 0.0050f
		};

		private GraphMan gman;
		private CMA.MeasRefs mVal;
		private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public ChromPlot(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		void init(SplitFragment frag, CMA.MeasRefs val) {
			mVal = val;
			// The view is its own reset callback, so a double tap ends in viewReset().
			gman = new GraphMan(frag, this, getContext(), this);
			gman.setup_screen_params(18.0f);
			viewReset();
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			// The plot area depends on the view's size, which is known only from layout.
			gman.reset_layout();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			gman.onDraw(canvas);
			GraphMan.Feature feat = new GraphMan.Feature();
			feat.line_points = locus;
			// line_no counts floats, not points: there are two per point. The last pair repeats
			// the first, so the drawn path closes on itself.
			feat.line_no = locus.length;
			feat.line_color = 0xFFE0E0E0;
			feat.line_width = 1.5f;
			feat.line_type = GraphMan.lineType.SOLID;
			gman.drawFeature(canvas, feat);

			double[] Yxy = new double[3];
			// A dot radius of 5 dip, in pixels: 10 px at density 2.
			float r = 5.0f * getResources().getDisplayMetrics().density;
			// Drawn from the last source to the first, so lower-index sources end up on top where
			// dots overlap. Sources without a valid XYZ are skipped.
			for (int j = ValSrc.length - 1; j >= 0; j--) {
				CIL.Ipatch p = mVal.clnts[j];
				if (!p.XYZ_v)
					continue;
				CL.XYZ2Yxy(Yxy, p.XYZ);
				// KPREF is always grey; every other source takes its own colour.
				mPaint.setColor(ValSrc.get(j) == ValSrc.KPREF ? 0xFF808080 : ValSrc.get(j).getColor());
				// Yxy[1] and Yxy[2] are the chromaticity x and y. The dots are drawn after
				// drawFeature has restored the canvas, so they are not clipped to the plot area.
				canvas.drawCircle(gman.toScreenX((float)Yxy[1]), gman.toScreenY((float)Yxy[2]), r, mPaint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return gman.onTouchEvent(event);
		}

		/* GraphMan.ViewReset: back to the whole diagram */
		public void viewReset() {
			// x runs from 0 to 0.8 and y from 0 to 0.9, with labels on both axes. The x labels get
			// 1.66667 font heights below the axis, which is 30 dip at an 18 dip font.
			gman.setup_graph_params(0.0f, 0.8f, 0.0f, 0.9f, 0.66667f, true, true);
		}

		public void viewZoom() {
		}

		public void viewScroll() {
		}
	}
}
