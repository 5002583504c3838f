/*
 * Opens one Android camera at a time, streams its preview frames to a listener, takes JPEG
 * pictures that are handed on as photos or as markers, and can focus on a touched point.
 * resumeCamera uses the surface and listener right away, so setPreviewHolder and setDataListener
 * must come first. It closes any open camera through pauseCamera, so only one Camera is held. The
 * auto and capturing flags are shared by the preview callback, the picture path and focusOnTouch.
 * initPhotoSize and focusOnTouch need an open camera.
 */
package org.lanvalix.arprocessing.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.Collections;

/**
 * Runs the camera preview on a surface and hands its frames, photos and markers
 * to a CameraDataListener.
 */
public class CameraHandler implements Camera.PreviewCallback {
	private static final String TAG = "CameraHandler";

	/** Half the side of the focus area, in the camera's -1000..1000 coordinates. */
	private static final int FOCUS_AREA_SIZE = 100;

	/**
	 * Used only by focusOnTouch, to read the screen size in pixels.
	 */
	private Context context;
	private SurfaceView preview;
	private CameraDataListener listener;

	/**
	 * Null whenever no camera is open; takePicture checks this before doing anything.
	 */
	private Camera camera;
	private int cameraId;
	/**
	 * Read once when the camera opens, and reported with every frame after that.
	 */
	private Camera.Size previewSize;
	// false once focusOnTouch took over, until a camera is opened again
	private boolean auto;
	/**
	 * True from a takePicture call until its picture arrives, so a second request in that time
	 * returns false; pauseCamera also clears it.
	 */
	private boolean capturing;

	/**
	 * Zero until initPhotoSize has run on an open camera.
	 */
	private int photoWidth;
	private int photoHeight;

	public CameraHandler(Context context) {
		this.context = context;
	}

	public void setPreviewHolder(SurfaceView preview) {
		this.preview = preview;
	}

	public void setDataListener(CameraDataListener listener) {
		this.listener = listener;
	}

	/*
	 * open camera id (0 rear, 1 front) and start streaming its frames
	 */
	public void resumeCamera(int id) {
		// Stops and releases the current camera first, so its callback can no longer fire and only
		// one Camera is held.
		pauseCamera();
		camera = Camera.open(id);
		cameraId = id;
		// A new camera starts in auto mode, even if focusOnTouch had turned auto off on the old
		// one.
		auto = true;
		previewSize = camera.getParameters().getPreviewSize();
		try {
			// If the surface cannot be set, the error is only logged and the preview is still
			// started.
			camera.setPreviewDisplay(preview.getHolder());
		} catch (IOException e) {
			Log.e(TAG, "cannot show the preview", e);
		}
		// The callback is set before startPreview so that the first frame reaches the listener.
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	public void pauseCamera() {
		if (camera == null)
			return;
		// The callback is cleared before stop and release, so no frame is delivered for a released
		// camera.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
		// Clears a picture that was still pending, so later pictures are not blocked after a
		// pause.
		capturing = false;
	}

	public void switchCamera() {
		// Camera 0 switches to 1, and any other id switches to 0.
		resumeCamera(cameraId == 0 ? 1 : 0);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		listener.receiveCameraFrame(data, previewSize.width, previewSize.height, auto);
	}

	/*
	 * use the largest picture size the camera supports
	 */
	public void initPhotoSize() {
		Camera.Parameters params = camera.getParameters();
		Camera.Size largest = null;
		for (Camera.Size size : params.getSupportedPictureSizes()) {
			// Compares pixel counts. For example, 800x600 (480000) beats 1024x384 (393216); on a
			// tie the size listed first is kept.
			if (largest == null || size.width * size.height > largest.width * largest.height)
				largest = size;
		}
		params.setPictureSize(largest.width, largest.height);
		camera.setParameters(params);
		photoWidth = largest.width;
		photoHeight = largest.height;
	}

	public int getPhotoWidth() {
		return photoWidth;
	}

	public int getPhotoHeight() {
		return photoHeight;
	}

	/**
	 * Photos pass ratio 0, which receivePhotoFrame drops.
	 */
	public boolean takePhoto() {
		return takePicture(new PhotoListener() {
			@Override
			public void photoCaptured(byte[] data, int width, int height, float aspectRatio) {
				listener.receivePhotoFrame(data, width, height);
			}
		}, 0);
	}

	public boolean captureMarker(float ratio) {
		return takePicture(new PhotoListener() {
			@Override
			public void photoCaptured(byte[] data, int width, int height, float aspectRatio) {
				listener.receiveMarkerFrame(data, width, height, aspectRatio);
			}
		}, ratio);
	}

	/*
	 * take a JPEG picture for the photo listener, then go on with the preview
	 */
	private boolean takePicture(final PhotoListener photoListener, final float ratio) {
		// Returns false with no open camera or a picture still pending, so the caller can try
		// again later.
		if (camera == null || capturing)
			return false;
		capturing = true;
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera cam) {
				capturing = false;
				// The size is read back from the camera, so it reflects the size set by
				// initPhotoSize if that ran.
				Camera.Size size = cam.getParameters().getPictureSize();
				// The preview stops for a picture and is restarted here before the data is handed
				// on.
				cam.startPreview();
				photoListener.photoCaptured(data, size.width, size.height, ratio);
			}
		});
		return true;
	}

	/*
	 * focus on a point given in screen pixels
	 */
	public void focusOnTouch(float x, float y) {
		DisplayMetrics screen = context.getResources().getDisplayMetrics();
		// Maps screen pixels to -1000..1000. For example, on a 1080-wide screen x 540 gives 0 and
		// x 0 gives -1000.
		int focusX = (int) (x / screen.widthPixels * 2000 - 1000);
		int focusY = (int) (y / screen.heightPixels * 2000 - 1000);
		// A 200-wide square around the point; at the corner (0,0) it spans -1100..-900, which
		// clamps to -1000..-900.
		Rect area = new Rect(clamp(focusX - FOCUS_AREA_SIZE), clamp(focusY - FOCUS_AREA_SIZE),
				clamp(focusX + FOCUS_AREA_SIZE), clamp(focusY + FOCUS_AREA_SIZE));

		Camera.Parameters params = camera.getParameters();
		params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		// A single area, given weight 1000.
		params.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
		camera.setParameters(params);
		// Later frames report auto false until a camera is opened again.
		auto = false;
		camera.autoFocus(null);
	}

	private static int clamp(int value) {
		return Math.max(-1000, Math.min(1000, value));
	}
}
