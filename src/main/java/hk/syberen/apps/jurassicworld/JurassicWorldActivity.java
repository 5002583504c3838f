/*
 * Hosts the Unity player full screen and wires a hidden camera preview to the native AR tracker.
 * On resume it keeps starting a LoadThread until one reports back through onRemoteData. After
 * that, resumes restart whichever streams were last turned on. The remaining public methods let
 * the Unity side pull the loaded data, save and load preferences through CacheHelper, and copy
 * screenshots into the public Pictures folder on a background task.
 */
package hk.syberen.apps.jurassicworld;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.lanvalix.arprocessing.ARProcessing;
import com.lanvalix.arprocessing.camera.CameraHandler;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class JurassicWorldActivity extends Activity implements RemoteDataListener {
	
	private static final String TAG = "JurassicWorldActivity";
	
	// Unity functionality
    protected UnityPlayer mUnityPlayer;
    
    private LoadThread loadThread;
    
    //camera variables
    private CameraHandler camera;
    private ARProcessing arProcessor;

    /**
     * Remembers whether AR streaming was requested, so onResume can restart the camera after
     * onPause stopped it.
     */
    private boolean arOn;
    private boolean spOn;
    /**
     * Turns true only in onRemoteData; until then each onResume starts another load.
     */
    private boolean started;
    
    /**
     * Text from the finished load; it stays null until onRemoteData and may stay null if both
     * network and cache failed.
     */
    private String updatedData;


    /* -onCreate
     *    prepare camera, launch Unity player
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Set up fullscreen for Unity
        getWindow().takeSurface(null);
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        getWindow().setFormat(PixelFormat.RGB_565);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        //turn camera sources off (or off-ish) at launch
        arOn = false;
        spOn = false;
        started = false;

        // Set up Unity player
        mUnityPlayer = new UnityPlayer(this);
        if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The Unity settings default to GLES mode 1 when no value is stored, and 32-bit color is
        // off to match the RGB_565 window format.
        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        boolean trueColor8888 = false;
        mUnityPlayer.init(glesMode, trueColor8888);
        View playerView = mUnityPlayer.getView();
        setContentView(playerView);
        playerView.requestFocus();
        
        updatedData = null;
        
        //set up the camera, both preview and data retrieval aspects
        arProcessor = new ARProcessing();
		// The camera preview needs a surface to draw into; a 1x1 view added over the Unity view
		// keeps it effectively invisible.
		SurfaceView surface = new SurfaceView(this);
		camera = new CameraHandler();
		camera.setPreviewHolder(surface);
		// Each frame the camera delivers goes to ARProcessing and on to native code.
		camera.setDataListener(arProcessor);
		addContentView(surface, new ViewGroup.LayoutParams(1, 1));
    } // onCreate
    
    /* -onDestroy
     *    shut down Unity player
     */
    @Override protected void onDestroy ()
    {
        mUnityPlayer.quit();
        super.onDestroy();
    }

    /* -onPause
     *    pause camera and Unity player
     */
    @Override protected void onPause()
    {
        super.onPause();
        
        // The camera is paused on every pause whatever arOn says; onResume restarts it only when
        // arOn is set.
        if (camera != null)
        	camera.pauseCamera();
        
        if (mUnityPlayer != null)
        {
	        mUnityPlayer.pause();
	    	// Unity is shut down only when the activity is really finishing, not on an ordinary
	    	// pause.
	    	if (isFinishing())
	            mUnityPlayer.quit();
        }
    }
    
    public void startSPStream()
    {
    	
    }
    
    public void stopSPStream()
    {
    	
    }
    
    /* -startARStream
     *    begin streaming video info to augmented reality sources
     */
    public void startARStream()
    {
    	// The flag is set before resuming the camera, so a later onResume will restart it.
    	arOn = true;
    	if (camera != null)
    		camera.resumeCamera();
    }
    
    /* -stopARStream
     *    stop streaming video info to augmented reality sources
     */
    public void stopARStream()
    {
    	arOn = false;
    	if (camera != null)
    		camera.pauseCamera();
    }
    
    /* -onResume
     *    resume Unity player, then restart streams or start loading data
     */
    @Override protected void onResume()
    {
        super.onResume();
        
        mUnityPlayer.resume();
        
        // For example, the first onResume starts a load; if the app is paused and resumed before
        // that load reports back, a second load starts, because started is still false.
        if (started)
        {
        	if (arOn)
        		startARStream();
        	if (spOn)
        		startSPStream();
        }
        else
        {
        	Log.i(TAG, "Starting load thread to retrieve data");
        	loadThread = new LoadThread();
    		loadThread.setListener(this);
    		// The single null argument is ignored by doInBackground.
    		loadThread.execute((Void) null);
        }
    }

    /* -onConfigurationChanged
     *    let Unity player know of configuration changes
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }
    
    /* -onWindowFocusChanged
     *    let Unity player know of window focus changes
     */
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }
    
    /* -dispatchKeyEvent
     *    let Unity player handle key events
     */
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only ACTION_MULTIPLE events go to Unity; every other key event takes the normal dispatch
        // path.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.onKeyMultiple(event.getKeyCode(), event.getRepeatCount(), event);
        return super.dispatchKeyEvent(event);
    }
    
    /**
     * Sends the loaded text to the LoadData method of the ViewController object in Unity; while
     * updatedData is null it sends nothing, and each call sends the same text again.
     */
    public void pollUpdateData() {
    	Log.i(TAG, "poll data called " + (updatedData == null));
    	
    	if (updatedData != null) {
	    	Log.i(TAG, "calling to ViewController.LoadData " + updatedData);
			UnityPlayer.UnitySendMessage("ViewController", "LoadData", updatedData);
    	}
    	
    	
    }
    
    /**
     * Copies a screenshot file into the public Pictures folder as JPEG, on a background thread,
     * then has the media scanner index it.
     */
    private class DelayedSaveScreenTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... args) {

			// With no arguments the task does nothing.
			if (args.length != 0) {
				String imageFilePath = args[0];
				
				File imagefile = new File(imageFilePath);
				
				File directory = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES);
				
				String filename = imagefile.getName();
				
				//save as jpg instead of png
				if (filename.endsWith(".png")) {
					// For example "shot.png" becomes "shot.jpg"; names with any other ending are
					// kept as they are, though the content is still JPEG.
					filename = filename.substring(0, filename.length()-4) + ".jpg";
				}
				
				File saveFile = new File (directory.getAbsolutePath() + "/" + filename);
				
				try {
					
					Log.i(TAG, "directory is "+ directory.getAbsolutePath());
					
					if (!directory.exists()) {
						directory.mkdirs();
					}
					
					// An existing file with the same name is not removed; the output stream
					// overwrites it.
					if (!saveFile.exists()) {
						saveFile.createNewFile();
					}
					
					FileOutputStream fos = new FileOutputStream(saveFile);
					try {
						Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath);
						// Quality 100 is the highest JPEG setting; a false result becomes an
						// IOException, which the catch below logs.
						if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos))
							throw new IOException("cannot write " + saveFile.getAbsolutePath());
					} finally {
						fos.close();
					}
					
				} catch (Exception e) {
					Log.e(TAG, "cannot save screenshot " + imageFilePath, e);
					// Returning here means the media scanner is never told about a file that
					// failed to save.
					return null;
				}
				
				Log.i(TAG, "natively saved screenshot to " + saveFile.getAbsolutePath());
				// Tell the media scanner about the new file so that it is
				// immediately available to the user.
				
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(saveFile)));
				
			}			
			
			return null;
		}

	};

	
	/**
	 * Copies the given screenshot as a JPEG into the public pictures directory.
	 */
	public void takeScreenshot(String imagefile) {
		Log.i(TAG, "Got screenshot file " + imagefile);
		
		DelayedSaveScreenTask task = new DelayedSaveScreenTask();
		task.execute(imagefile);
	}

	/**
	 * Replaces any earlier preference text in the PREF cache file.
	 */
	public void savePref(String data) {
		CacheHelper.saveCache(data, CacheHelper.PREF);
	}

	public void loadPref() {
		String data = CacheHelper.readCache(CacheHelper.PREF);
		// Unity always gets a reply, with an empty string when nothing was saved or the file could
		// not be read.
		if (data != null) {
			UnityPlayer.UnitySendMessage("ViewController", "LoadPref", data);
		} else {
			UnityPlayer.UnitySendMessage("ViewController", "LoadPref", "");
		}
	}


	/**
	 * Runs on the main thread from LoadThread.onPostExecute; started becomes true even when data
	 * is null, so no further loads are started.
	 */
	public void onRemoteData(String data) {
		Log.i(TAG, "got updated data by some means " + data);
		started = true;
		updatedData = data;
	}
    
}
