package com.lanvalix.arprocessing.camera;

//this is the interface used for intercommunication between the camera class and
//anything else that wants access to camera data.
//currently the camera class sends any camera frame that comes in over this interface.
public interface CameraDataListener {
	public void receiveCameraFrame(byte[] cameraFrame, int width, int height);
}
