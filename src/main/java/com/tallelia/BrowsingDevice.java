/*
 * Storage sources that can be browsed, passed to setBrowsingDevice and launchDeviceStats.
 */
package com.tallelia;

public enum BrowsingDevice {
	Internal_sd_card,
	External_sd_card,
	Favorites,
	Cloud, 
	GoogleDrive, 
	Dropbox, 
	LandingPage 
}
