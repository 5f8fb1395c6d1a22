package com.cp.app;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer class for the content download. We use onSurfaceCreated to start the
 * download activity once, the first time a surface is created.
 */
class ContentDownloadRenderer implements GLSurfaceView.Renderer {

	MainActivity mainActivity;
	private static boolean mADCInitialized = false;
	GL10	glContext;
	    
    /**
	 * Create a new renderer for this context
	 */	    
	public ContentDownloadRenderer(Context context) {
	    
	    // The flag is static, so constructing a renderer lets the download start again even if an
	    // earlier renderer already started it.
	    mADCInitialized = false;
		// The context must be a MainActivity, otherwise this cast throws.
		mainActivity = (MainActivity) context;
	}
	
    /**
     * Surface has been created, start the download activity if it has not been started yet
     */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		
		// onSurfaceCreated runs again after the GL context is lost, so this guard keeps the
		// download from restarting.
		if (!mADCInitialized) {
			mADCInitialized = true;

			//	Initialize the activity
			mainActivity.startDownloadActivity(gl);
			
			glContext = gl;
		}
	}

	/**
	 * Surface has changed
	 */
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	/**
	 * Render the current frame, nothing to do for the download activity
	 */
	public void onDrawFrame(GL10 gl) {
		// Nothing to do
	}
}
