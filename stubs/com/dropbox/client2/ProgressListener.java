/*
 * Stand-in for the Dropbox core SDK's ProgressListener: told how many bytes of an upload or
 * thumbnail are done.
 */
package com.dropbox.client2;

public interface ProgressListener {

	void onProgress(long bytes, long total);
}
