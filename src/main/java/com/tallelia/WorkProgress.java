/*
 * Mutable holder for a file job's timing, file counts and current-file progress.
 */
package com.tallelia;

public class WorkProgress {
	public long startTimeMillis;
	public long lastFinishedTimeMillis;
	public int filesTotal;
	public int filesProgressed;
	public double currentFileProgress;
	public double currentFileIncrement;
	public String fileInProgress;
}
