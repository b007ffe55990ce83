package com.valtarel.iridiumgo;

/**
 * 
 * InternetFileDownloadCallbacks
 * 
 * Interface to implement to listen to Iridium Go download events
 *
 */

public interface InternetFileDownloadCallbacks {
	void readyToStartUploading();
	void didFinishTransfers();
	void readyToStartDownloading();
	void updateTrackingParameters();
	void failedToFinishDownload();
	/**
	 * IridiumGoFileGetName calls this after storing the name under go_download_url.
	 */
	void didGetFileNameToDownload();
	void downloadCanceled();
	void downloadCanceledByUser();
}
