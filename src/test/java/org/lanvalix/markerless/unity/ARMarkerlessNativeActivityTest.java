/*
 * Robolectric tests of the static calls in ARMarkerlessNativeActivity. The native ARMarkerless
 * library is replaced by a shadow that logs each call as a string, in order. setUp clears that log
 * and builds a fresh activity. openCamera reaches through the activity's static "camera" holder to
 * the Camera it holds. The tests cover moving screenshots and the media store row, opening,
 * switching and closing cameras, photos that need an open camera, marker capture and focusing on a
 * point.
 */
package org.lanvalix.markerless.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ARMarkerlessNativeActivityTest.ShadowARMarkerless.class)
public class ARMarkerlessNativeActivityTest {

	/** Records what reaches the native marker library. */
	@Implements(ARMarkerless.class)
	public static class ShadowARMarkerless {
		/**
		 * Static, so setUp clears it and each test sees only its own calls.
		 */
		static final List<String> calls = new ArrayList<>();

		@Implementation
		protected static void setCameraFrame(byte[] data, boolean isAuto) {
			// Only the auto flag is kept, because it is what the focus test checks.
			calls.add("camera frame auto " + isAuto);
		}

		@Implementation
		protected static void setPhotoFrame(byte[] data) {
			calls.add("photo");
		}

		@Implementation
		protected static void setMarkerFrame(byte[] data, int w, int h, float aspectRatio) {
			// Width, height and ratio are kept in the text so that one string comparison checks
			// all three.
			calls.add("marker " + w + "x" + h + " ratio " + aspectRatio);
		}

		@Implementation
		protected static void setPhotoSize(int w, int h) {
			calls.add("photo size " + w + "x" + h);
		}
	}

	private Activity activity;

	@Before
	public void setUp() {
		ShadowARMarkerless.calls.clear();
		activity = Robolectric.buildActivity(ARMarkerlessNativeActivity.class).setup().get();
	}

	private static Camera openCamera() {
		// The camera holder is a static field of the activity class, so no instance is needed to
		// reach it.
		return ReflectionHelpers.getField(
				ReflectionHelpers.getStaticField(ARMarkerlessNativeActivity.class, "camera"), "camera");
	}

	@Test
	public void screenshotMovesIntoThePhotoDirAndTheMediaStore() throws Exception {
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		File shot = new File(activity.getCacheDir(), "shot.png");
		// An empty file is enough, since the file is only moved, never read.
		assertTrue(shot.createNewFile());

		assertTrue(ARMarkerlessNativeActivity.createPhotoDir("dinos"));
		ARMarkerlessNativeActivity.saveScreenshot(shot.getPath());

		File moved = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "dinos/shot.png");
		assertTrue(moved.exists());
		assertFalse(shot.exists());
		// The row inserted into the media store must carry the moved file's path, not the cache
		// path.
		assertEquals(moved.getPath(), shadowOf(activity.getContentResolver()).getInsertStatements()
				.get(0).getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));

		// a media provider that refuses the row: the file is still moved
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			@Override public boolean onCreate() { return true; }
			@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
			@Override public String getType(Uri uri) { return null; }
			@Override public Uri insert(Uri uri, ContentValues values) { return null; }
			@Override public int delete(Uri uri, String s, String[] a) { return 0; }
			@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		});
		File second = new File(activity.getCacheDir(), "second.png");
		assertTrue(second.createNewFile());
		ARMarkerlessNativeActivity.saveScreenshot(second.getPath());
		assertTrue(new File(moved.getParentFile(), "second.png").exists());
	}

	@Test
	public void openSwitchAndCloseTheCameras() {
		// false selects the front camera, id 1.
		ARMarkerlessNativeActivity.openCamera(false);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		Camera front = openCamera();
		ARMarkerlessNativeActivity.openCamera(true);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// Opening another camera releases the one opened before it.
		assertTrue(shadowOf(front).isReleased());

		shadowOf(openCamera()).invokePreviewCallback(new byte[4]);
		// A frame before any focus call reports auto true.
		assertEquals(List.of("camera frame auto true"), ShadowARMarkerless.calls);

		Camera rear = openCamera();
		// Switching goes from 0 to 1 and then back to 0, and each switch releases the previous
		// Camera.
		ARMarkerlessNativeActivity.switchCamera();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(rear).isReleased());
		ARMarkerlessNativeActivity.switchCamera();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		Camera last = openCamera();
		ARMarkerlessNativeActivity.closeCamera();
		assertTrue(shadowOf(last).isReleased());
	}

	@Test
	public void photoNeedsAnOpenCameraAndUsesTheLargestSize() {
		// Makes sure no camera is open, so takePhoto has to refuse.
		ARMarkerlessNativeActivity.closeCamera();
		assertFalse(ARMarkerlessNativeActivity.takePhoto());

		ARMarkerlessNativeActivity.openCamera(true);
		// The returned value is compared as a whole, and the call also sends "photo size 800x600"
		// to the native library before the photo.
		assertEquals(80006000, ARMarkerlessNativeActivity.getPhotoSize());
		assertTrue(ARMarkerlessNativeActivity.takePhoto());
		// The size entry comes first because getPhotoSize ran before takePhoto.
		assertEquals(List.of("photo size 800x600", "photo"), ShadowARMarkerless.calls);
	}

	@Test
	public void markerCarriesThePictureSizeAndRatio() {
		ARMarkerlessNativeActivity.openCamera(true);
		// Called first so that the size entry is at index 0 and the marker entry at index 1.
		ARMarkerlessNativeActivity.getPhotoSize();
		assertTrue(ARMarkerlessNativeActivity.captureMarker(1.5f));
		assertEquals("marker 800x600 ratio 1.5", ShadowARMarkerless.calls.get(1));
	}

	@Test
	public void focusOnAPointTurnsAutoFocusOff() {
		ARMarkerlessNativeActivity.openCamera(true);
		// the screen's top left corner: the area is kept inside -1000..1000
		ARMarkerlessNativeActivity.focusToPoint(0, 0);

		Camera camera = openCamera();
		List<Camera.Area> areas = camera.getParameters().getFocusAreas();
		assertEquals(1, areas.size());
		// (0,0) maps to -1000,-1000; subtracting 100 gives -1100, which clamps to -1000, and
		// adding 100 gives -900.
		assertEquals(new Rect(-1000, -1000, -900, -900), areas.get(0).rect);
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(camera).invokePreviewCallback(new byte[4]);
		// After a focus point is set, frames report auto false.
		assertEquals(List.of("camera frame auto false"), ShadowARMarkerless.calls);
	}
}
