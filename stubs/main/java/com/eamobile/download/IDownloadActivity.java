/*
 * Stand-in for the content download library's listener interface (the library and its content server
 * can't be had here).
 */
package com.eamobile.download;

public interface IDownloadActivity
{
	/**
	 * Reports the end of the download: result -1 means the content is in place at file.
	 */
	void onResult(String file, int result);
}
