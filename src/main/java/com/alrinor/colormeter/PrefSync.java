package com.alrinor.colormeter;

// Interface for preferences stuff
public interface PrefSync {
	// Write config to preferences
	public void syncConfig();

	// The preferences have changed, activate the new settings
	public void activateConfig();
};
