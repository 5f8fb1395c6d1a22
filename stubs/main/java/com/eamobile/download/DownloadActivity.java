/*
 * Stand-in for the content download library. Its content server can't be had here, so nothing is
 * downloaded: the stand-in prepares the asset folder that the game reads its content from and reports
 * the result to the listener, as the library does once its download has finished.
 */
package com.eamobile.download;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.File;

import javax.microedition.khronos.opengles.GL10;

public class DownloadActivity
{
	/** Result reported when the content is in place. */
	public static final int RESULT_FINISHED = -1;
	/** Result reported when the asset folder can't be made. */
	public static final int RESULT_FAILED = 1;

	private String assetPath;
	private boolean external;
	private Thread worker;

	public DownloadActivity(Activity activity)
	{
	}

	/**
	 * Sets the folder of the content; external: under the external storage, else under the app's files.
	 */
	public void setAssetPath(String path, boolean external)
	{
		this.assetPath = path;
		this.external = external;
	}

	/**
	 * Prepares the asset folder off the UI thread and reports it to the listener.
	 */
	public void init(Activity activity, Context context, final IDownloadActivity listener, GL10 gl)
	{
		File base = external ? Environment.getExternalStorageDirectory() : context.getFilesDir();
		final File folder = new File(base, assetPath);

		worker = new Thread("download")
		{
			public void run()
			{
				boolean ready = folder.isDirectory() || folder.mkdirs();
				Logging.DEBUG_OUT("DownloadActivity: asset folder " + folder + (ready ? " ready" : " can't be made"));
				listener.onResult(folder.getPath(), ready ? RESULT_FINISHED : RESULT_FAILED);
			}
		};
		worker.start();
	}

	public void onResume()
	{
	}

	public void onDestroy()
	{
		destroyDownloadActvity();
	}

	public void destroyDownloadActvity()
	{
		worker = null;
	}
}
