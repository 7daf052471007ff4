/*
 * Stand-in for the Dropbox core SDK's DropboxException: the one checked exception the stand-in
 * DropboxAPI throws (missing file, existing target, no DROPBOX_ROOT, I/O failure).
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

	public DropboxException(String message) {
		super(message);
	}

	public DropboxException(String message, Throwable cause) {
		super(message, cause);
	}
}
