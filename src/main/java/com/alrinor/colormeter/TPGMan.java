package com.alrinor.colormeter;

import android.app.Activity;
import android.app.Fragment;

public class TPGMan {
	public TPGMan(CMA app) {}
	public void startDialog(Activity act, Fragment frag) {}
	public void restartDialog(Activity act, Fragment frag) {}
	public void colorSetter(RDG rdg, boolean isVertDial) {}
	public int set_color(double r, double g, double b) { return 1; }
	public void request_closeTPG() {}
	public void closeTPG() {}
	public void resetupTPG() {}
}
