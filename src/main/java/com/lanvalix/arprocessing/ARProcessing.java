/*
 * Loads the native libraries on first class use, then hands each camera frame's bytes to native
 * code, ignoring width and height.
 */
package com.lanvalix.arprocessing;

import com.lanvalix.arprocessing.camera.CameraDataListener;

public class ARProcessing implements CameraDataListener {

	static
	{	
		System.loadLibrary("opencv_java");
		System.loadLibrary("artracking");
	}
	
	@Override
	public void receiveCameraFrame(byte[] cameraFrame, int width, int height) {
		setCameraFrame(cameraFrame);
	}
	
	public native static void setCameraFrame(byte[] cameraFrame);
}
