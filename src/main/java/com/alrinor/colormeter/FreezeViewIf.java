package com.alrinor.colormeter;

// Interface of a view whose size can be pinned to its first layout
public interface FreezeViewIf {
	// Re-measure and re-layout the view in place
	public void localReLayout();

	// Pin (or not) the size at the next layout
	public void setFreeze(boolean f);

	// Restore the original size
	public void unfreeze();
}
