/*
 * Robolectric tests of JurassicWorldActivity. The native ARProcessing frame call is replaced by a
 * shadow that stores each frame, and what the Unity player receives is read back from the "Unity"
 * log tag. Each test starts a local HTTP server that serves "dinosaurs" at /data and points the
 * JVM's HTTP proxy at it; tearDown stops the server and clears both proxy properties. launch
 * builds the activity and waits for its background tasks and posted results before any assertion
 * runs. The tests cover the layout, fetching and caching data, the AR stream lifecycle, screenshot
 * conversion and saved preferences.
 */
package hk.syberen.apps.jurassicworld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lanvalix.arprocessing.ARProcessing;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JurassicWorldActivityTest.ShadowARProcessing.class)
public class JurassicWorldActivityTest {

	/** Records the frames that reach the native AR library. */
	@Implements(ARProcessing.class)
	public static class ShadowARProcessing {
		/**
		 * Static, so setUp clears it; otherwise frames from earlier tests would still be in the
		 * list.
		 */
		static final List<byte[]> frames = new ArrayList<>();

		@Implementation
		protected static void setCameraFrame(byte[] cameraFrame) {
			// Stores the array as given, and the tests compare it by content.
			frames.add(cameraFrame);
		}
	}

	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		ShadowARProcessing.frames.clear();
		// the app's data server, reached through the proxy settings as the README runs it
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/data", exchange -> {
			byte[] body = "dinosaurs".getBytes();
			// The length is given exactly, so the client reads the whole body and nothing more.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void tearDown() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Waits for the tasks the activity started, then runs what they posted back. */
	static void awaitTasks() throws Exception {
		// SERIAL_EXECUTOR runs its tasks one at a time in order, so this empty task completes only
		// after every task queued before it; get blocks until then.
		FutureTask<Void> done = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		done.get();
		// Runs what those tasks posted to the main thread, such as their onPostExecute results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ActivityController<JurassicWorldActivity> launch() throws Exception {
		// setup takes the activity through create, start and resume, so the camera, player and
		// data request are already set up.
		ActivityController<JurassicWorldActivity> controller =
				Robolectric.buildActivity(JurassicWorldActivity.class).setup();
		awaitTasks();
		return controller;
	}

	/**
	 * Each entry reads gameObject.method: message, for example "ViewController.LoadData:
	 * dinosaurs".
	 */
	private static List<String> unityMessages() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			messages.add(item.msg);
		return messages;
	}

	private static Camera openCamera(JurassicWorldActivity activity) {
		// Reads the activity's private "camera" holder, then that holder's own "camera" field;
		// this is null while no camera is open.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "camera"), "camera");
	}

	@Test
	public void launchShowsThePlayerAndTheOnePixelPreview() throws Exception {
		JurassicWorldActivity activity = launch().get();

		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
		assertTrue(content.getChildAt(1) instanceof SurfaceView);
		// The camera preview surface is kept to 1x1 pixel, under the player.
		assertEquals(1, content.getChildAt(1).getLayoutParams().width);
		assertEquals(1, content.getChildAt(1).getLayoutParams().height);
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void servedDataIsSentAndCachedForWhenTheServerIsGone() throws Exception {
		// The first launch gets its data from the server and also writes it to the cache.
		launch().get().pollUpdateData();
		assertEquals("dinosaurs", CacheHelper.readCache(CacheHelper.DATA));

		server.stop(0);
		// With the server stopped, the second launch still sends the cached text, so there is one
		// message per launch.
		launch().get().pollUpdateData();
		assertEquals(List.of("ViewController.LoadData: dinosaurs", "ViewController.LoadData: dinosaurs"),
				unityMessages());
	}

	@Test
	public void noDataIsSentWithNeitherServerNorCache() throws Exception {
		server.stop(0);
		// Neither the server nor a cache answers here, so no LoadData message may appear.
		launch().get().pollUpdateData();
		assertEquals(List.of(), unityMessages());
	}

	@Test
	public void arStreamSendsFramesUntilStoppedOrPaused() throws Exception {
		ActivityController<JurassicWorldActivity> controller = launch();
		JurassicWorldActivity activity = controller.get();

		activity.startARStream();
		Camera camera = openCamera(activity);
		// The AR stream uses the rear camera, id 0.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		byte[] frame = {1, 2, 3};
		// The frame is delivered through the preview callback and must reach setCameraFrame
		// unchanged.
		shadowOf(camera).invokePreviewCallback(frame);
		assertArrayEquals(frame, ShadowARProcessing.frames.get(0));
		activity.stopARStream();
		assertTrue(shadowOf(camera).isReleased());

		activity.startARStream();
		camera = openCamera(activity);
		// Pausing the activity must release the camera, just as stopARStream does.
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
		// the data came at the first resume, so a later one restarts the stream
		controller.resume();
		// Resuming opens a new Camera rather than reusing the released one.
		assertNotEquals(camera, openCamera(activity));
		assertFalse(shadowOf(openCamera(activity)).isReleased());
	}

	@Test
	public void screenshotIsCopiedAsJpegIntoPictures() throws Exception {
		JurassicWorldActivity activity = launch().get();
		File png = new File(activity.getCacheDir(), "shot.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// A 4x4 PNG is enough to test the conversion.
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		activity.takeScreenshot(png.getPath());
		// The conversion runs as a background task, so its result is awaited before the file is
		// read.
		awaitTasks();

		File jpegFile = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "shot.jpg");
		byte[] jpeg = Files.readAllBytes(jpegFile.toPath());
		// a JPEG starts with the SOI marker
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
		// the media scanner is asked for the new file; apps may not send the protected MEDIA_MOUNTED
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(jpegFile), scan.getData());
	}

	@Test
	public void loadPrefSendsTheSavedTextOrNothing() throws Exception {
		JurassicWorldActivity activity = launch().get();
		// This call comes before anything is saved, so the message ends with empty text after the
		// colon.
		activity.loadPref();
		activity.savePref("{\"sound\":false}");
		activity.loadPref();
		assertEquals(List.of("ViewController.LoadPref: ", "ViewController.LoadPref: {\"sound\":false}"),
				unityMessages());
	}
}
