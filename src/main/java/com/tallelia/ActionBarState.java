/*
 * Modes for the action bar, passed to ActivityServiceLauncher.setActionBarState.
 */
package com.tallelia;

public enum ActionBarState { 
	NormalState,
	ActionState,
	SelectionState, 
	SearchState, 
	ParkingState }
