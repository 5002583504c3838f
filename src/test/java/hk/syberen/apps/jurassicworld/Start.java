package hk.syberen.apps.jurassicworld;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanvalix.markerless.unity.ARMarkerlessNativeActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/*
 * The app's start: Android launches it, then Unity's scripts call in as they do at start-up.
 * Run it with mvn -q -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		JurassicWorldActivity activity = Robolectric.buildActivity(JurassicWorldActivity.class).setup().get();
		JurassicWorldActivityTest.awaitTasks();
		activity.pollUpdateData();
		activity.loadPref();

		Robolectric.buildActivity(ARMarkerlessNativeActivity.class).setup();
		ARMarkerlessNativeActivity.openCamera(true);
		System.out.println("photo size: " + ARMarkerlessNativeActivity.getPhotoSize());
	}
}
