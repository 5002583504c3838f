/*
 * Keeps one string per cache kind as a file in a fixed folder on external storage, and reads it
 * back. Callers choose the file with the DATA or PREF selector, which getCacheFilename turns into
 * a path. saveCache replaces the file after making the folder, and readCache returns the file's
 * text or null.
 */
package hk.syberen.apps.jurassicworld;

import android.os.Environment;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CacheHelper {
	
	public static final int DATA = 123;
	
	public static final int PREF = 1932;
	
	private static final String DATA_DIR = "/jurassicworld/cache/";
	
	/**
	 * Returns null for any value other than DATA or PREF, so callers must pass one of those two
	 * constants.
	 */
	private static String getCacheFilename(int dataType) {
		String filename = null;
		
		switch (dataType) {
			case DATA:
				filename = Environment.getExternalStorageDirectory() + DATA_DIR + "/data";
				break;
			case PREF:
				filename = Environment.getExternalStorageDirectory() + DATA_DIR + "/pref";
				break;
		
		}
		
		return filename;
	}
	
	private static void createDirectory() {
		System.out.println("creating directory for cache");
		File dir = new File(Environment.getExternalStorageDirectory() + DATA_DIR);
		if (!dir.exists()) {
			System.out.println("have to create directory for cache");
			dir.mkdirs();
		} else {
			System.out.println("directory exist for cache");
		}
	}
	
	
	public static String readCache(int dataType) {
		
		String localData = null;
		
		File localFile = new File(getCacheFilename(dataType));
		
		// A missing file, as before the first save, yields null rather than an error.
		if (!localFile.exists()) {
			System.out.println("no local save found");
		} else {
			try {
				FileInputStream fis = new FileInputStream(localFile);
				try {
					// Reads the whole file and decodes it with the platform default charset; if
					// reading fails, the catch below leaves the result null.
					localData = new String(ByteStreams.toByteArray(fis));
				} finally {
					fis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("cannot read local save");
			}
		}
		
		return localData;
	}
	
	public static void saveCache(String data, int dataType) {
		try {
			File localFile = new File(getCacheFilename(dataType));
			
			if (localFile.exists()) {
				localFile.delete();
			}
			
			// Only saveCache creates the folder, right before the file is made inside it.
			createDirectory();
			localFile.createNewFile();
			
			FileOutputStream fos = new FileOutputStream(localFile);
			try {
				fos.write(data.getBytes());
			} finally {
				fos.close();
			}
			
			System.out.println("saved to local");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
