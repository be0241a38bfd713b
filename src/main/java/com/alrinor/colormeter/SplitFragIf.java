package com.alrinor.colormeter;

// Interface of a fragment whose layout is autoscaled to its share of the screen
public interface SplitFragIf {
	// Return the SplitFrag that holds the fragment's share and its autoscale records
	public SplitFrag getSplitFrag();
}
