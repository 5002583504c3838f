/*
 * Fetches the remote data text over HTTP on a background thread and saves each successful download
 * to the DATA cache. If anything fails, it falls back to the last cached copy, or null when there
 * is none. The result is handed to the listener on the main thread.
 */
package hk.syberen.apps.jurassicworld;

import android.os.AsyncTask;
import android.util.Log;

import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class LoadThread extends AsyncTask<Void, Void, String> {
	
	private static final String TAG = "JurassicWorld";
	
	private static final String DATA_URL = "http://apps.vendor.example/data?appId=YOUR_APP_ID&ie=";
	
	private RemoteDataListener listener;

	@Override
	protected String doInBackground(Void... params) {
		
		// The current time in milliseconds goes into the ie parameter, so no two requests use the
		// same URL.
		String urlString = DATA_URL + new Date().getTime();
		
		String rtn = null;
		HttpURLConnection urlConnection = null;
		
		try {
			urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
			
			Log.i(TAG, "opened connection");
			
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			
			byte[] data = ByteStreams.toByteArray(in);
			
			Log.i(TAG, "received data");
			
			rtn = new String(data, 0, data.length);
			
			CacheHelper.saveCache(rtn, CacheHelper.DATA);
			
			
		} catch (Exception e) {
			// Any exception, whether from the network or from saving, leads here, so the cached
			// copy is returned instead.
			rtn = CacheHelper.readCache(CacheHelper.DATA);
			Log.i(TAG, "cannot load internet, use local cache");
			if (rtn == null) {
				Log.i(TAG, "local cache is null");
			}
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		
		return rtn;
	}
	

	@Override
	public void onPostExecute(String data) {
		// With no listener set, the result is dropped.
		if (listener != null) {
			listener.onRemoteData(data);
		}
	}

	public RemoteDataListener getListener() {
		return listener;
	}

	public void setListener(RemoteDataListener listener) {
		this.listener = listener;
	}

}
