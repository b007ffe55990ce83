/*
 * Receives the result message of a finished connection test or upload.
 */
package com.valtarel.ftp;

public interface FTPFileUploadCallbacks
{
	public abstract void didFinishConnectionTest(String message);
	public abstract void didFinishUpload(String message);
}
