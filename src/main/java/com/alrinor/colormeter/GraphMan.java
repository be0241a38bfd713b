package com.alrinor.colormeter;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

public class GraphMan {
	public interface ViewReset { void viewReset(); void viewZoom(); void viewScroll(); }
	public enum view_t { ABSSIZE, RELSIZE, RESET }
	public enum lineType { SOLID }
	public static class Feature {
		public float[] line_points; public int line_no; public int line_color; public float line_width; public lineType line_type;
	}
	public GraphMan(SplitFragment frag, View view, Context ctx, ViewReset cb) {}
	public void reset_layout() {}
	public boolean get_view(view_t t, float[] off, float[] scale) { return false; }
	public void set_view(view_t t, float[] off, float[] scale) {}
	public void setup_screen_params(float fh) {}
	public void setup_graph_params(float a, float b, float c, float d, float e, boolean f, boolean g) {}
	public void onDraw(Canvas c) {}
	public void drawFeature(Canvas c, Feature f) {}
	public boolean onTouchEvent(MotionEvent e) { return false; }
}
