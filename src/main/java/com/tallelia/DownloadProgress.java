/*
 * Plain holder for a download's percentage, speed text and remaining-time text, returned by
 * FileManager.getDownloadProgress.
 */
package com.tallelia;

public class DownloadProgress {
	public int progressPercentage;
	public String downloadSpeed;
	public String remainingTime;
}
