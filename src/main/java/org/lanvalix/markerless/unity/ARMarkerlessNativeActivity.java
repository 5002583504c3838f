/*
 * Hosts the Unity player, keeps the screen on and, at creation, wires a camera handler to the
 * native frame forwarder through a 1x1 preview surface. The static methods give callers camera
 * control, photo sizing and screenshot filing. All but createPhotoDir act through the static
 * camera or content resolver set in onCreate, so onCreate must run first. saveScreenshot files
 * images into the directory chosen by createPhotoDir.
 */
package org.lanvalix.markerless.unity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.File;

import org.lanvalix.arprocessing.camera.CameraHandler;

public class ARMarkerlessNativeActivity
extends UnityPlayerNativeActivity {
	private static final String TAG = "ARNativeActivity";
	private ARMarkerless arProcessor;
	/**
	 * Static so the static methods can reach it; each onCreate replaces it.
	 */
	private static CameraHandler camera;

	private static ContentResolver contentResolver;

	/*
	 * set up a new activity for camera capture
	 * (non-Javadoc)
	 * @see com.unity3d.player.UnityPlayerNativeActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// let screen on for tracking
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		contentResolver = getContentResolver();

		arProcessor = new ARMarkerless();
		SurfaceView preview = new SurfaceView(this);
		// start camera
		camera = new CameraHandler(this);
		camera.setPreviewHolder(preview);
		camera.setDataListener(arProcessor);
		// The preview surface is attached at a layout size of one by one pixel.
		addContentView(preview, new ViewGroup.LayoutParams(1,1));
	}

	/**
	 * Null until createPhotoDir has run.
	 */
	static File imageRoot;
	public static boolean createPhotoDir(String dir)
	{
		imageRoot= new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), dir);
		// mkdirs returns false when the directory already exists, so false does not mean the
		// directory is unusable.
		return imageRoot.mkdirs();
	}

	public static boolean takePhoto()
	{
		return camera.takePhoto();
	}

	public static void saveScreenshot(String filename)
	{
		Log.d(TAG, "save file: " + filename);
		File newfile = new File(filename);

		// Only the name part of the given path is kept, so "/a/b/shot.png" moves to
		// imageRoot/shot.png.
		File imageFile= new File(imageRoot, newfile.getName());

		// A failed move is only logged; no media entry is inserted for it.
		boolean move = newfile.renameTo(imageFile);
		Log.d(TAG, "move ok: " + move);
		if (!move)
			return;
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.DATA, imageFile.getPath());
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, imageFile.lastModified());
		// The moved file is registered with its file modification time as the date taken.
		Uri imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Log.d(TAG, "saved: " + imageUri);

		contentResolver.notifyChange(Uri.parse("file://" + imageFile.getPath()), null);
	}

	public static int getPhotoSize()
	{
		camera.initPhotoSize();
		int w = camera.getPhotoWidth();
		int h = camera.getPhotoHeight();
		Log.d(TAG, "Photo size w: " + w + " h: " + h);

		// The native side gets the unadjusted size.
		ARMarkerless.setPhotoSize(w, h);

		// Sides under 1000 are scaled by ten before packing: 640x480 gives 6400 and 4800, so
		// 64004800. A 1920x1080 size gives 19201080, read back as value/10000 and value%10000.
		if(h < 1000)
			h = h * 10;
		if(w < 1000)
			w = w * 10;

		// width and height packed into a single int
		return w * 10000 + h;
	}

	public static void closeCamera()
	{

		camera.pauseCamera();
	}

	public static void openCamera(boolean rear)
	{
		// Rear maps to camera id 0 and front to id 1.
		int id = 0;
		if (!rear)
		{ 
			id = 1;
		}
		camera.resumeCamera(id);
	}

	public static void switchCamera()
	{
		camera.switchCamera();
	}

	public static void focusToPoint(float x, float y)
	{
		camera.focusOnTouch(x, y);
	}

	public static boolean captureMarker(float ratio)
	{
		return camera.captureMarker(ratio);
	}
}
