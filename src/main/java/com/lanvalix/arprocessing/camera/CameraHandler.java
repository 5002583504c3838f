package com.lanvalix.arprocessing.camera;

//the same camera as org.lanvalix.arprocessing.camera.CameraHandler, under this package's names:
//the rear camera, with frames handed on without the focus flag.
public class CameraHandler extends org.lanvalix.arprocessing.camera.CameraHandler {

	public CameraHandler() {
		super(null);
	}

	public void setDataListener(final CameraDataListener listener) {
		setDataListener(new org.lanvalix.arprocessing.camera.CameraDataListener() {
			@Override
			public void receiveCameraFrame(byte[] data, int width, int height, boolean auto) {
				listener.receiveCameraFrame(data, width, height);
			}

			@Override
			public void receivePhotoFrame(byte[] data, int width, int height) {
			}

			@Override
			public void receiveMarkerFrame(byte[] data, int width, int height, float aspectRatio) {
			}
		});
	}

	public void resumeCamera() {
		resumeCamera(0);
	}
}
