/*
 * Callbacks that deliver raw preview, photo and marker frames, with their dimensions, to a frame
 * consumer.
 */
package org.lanvalix.arprocessing.camera;

public interface CameraDataListener {
	public void receiveCameraFrame(byte[] data, int width, int height, boolean auto);
	public void receivePhotoFrame(byte[] data, int width, int height);
	public void receiveMarkerFrame(byte[] data, int width, int height, float aspectRatio);
}
