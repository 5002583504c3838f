package org.lanvalix.markerless.unity;

import org.lanvalix.arprocessing.camera.CameraDataListener;

/**
 * Forwards camera, photo and marker frames to the native marker processing library.
 *
 */
public class ARMarkerless implements CameraDataListener {
	
	/*
	 *  Camera frames
	 */
	public static native void setCameraFrame(byte data[], boolean isAuto);
	public static native void setPhotoFrame(byte data[]);
	public static native void setMarkerFrame(byte []data, int w, int h,
		float aspectRatio);
	
	/**
	 * Called from getPhotoSize with the unscaled photo dimensions.
	 */
	public static native void setPhotoSize(int w, int h);
	
	/*
	 * load library
	 */
	static {
		// Loaded first because armarkerless links against the shared STL runtime.
		System.loadLibrary("gnustl_shared"); 
		System.loadLibrary("armarkerless");
	}

	/*
	 * (non-Javadoc)
	 * @see org.lanvalix.arprocessing.camera.CameraDataListener#receiveCameraFrame(byte[], int, int, boolean)
	 */
	@Override
	public void receiveCameraFrame(byte[] data, int width,
		int height, boolean auto) {
		// Width and height are dropped; the native side gets only the data and the auto flag.
		setCameraFrame(data, auto);
		
	}

	/*
	 * (non-Javadoc)
	 * @see org.lanvalix.arprocessing.camera.CameraDataListener#receivePhotoFrame(byte[], int, int)
	 */
	@Override
	public void receivePhotoFrame(byte[] data, int width, int height) {
		setPhotoFrame(data);
		
	}

	/*
	 * (non-Javadoc)
	 * @see org.lanvalix.arprocessing.camera.CameraDataListener#receiveMarkerFrame(byte[], int, int, float)
	 */
	@Override
	public void receiveMarkerFrame(byte[] data, int width, int height, float aspectRatio) {
		setMarkerFrame(data, width, height, aspectRatio);
		
	}	
}
