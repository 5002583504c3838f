/*
 * Receives the text a LoadThread fetched, or null.
 */
package hk.syberen.apps.jurassicworld;

public interface RemoteDataListener {
	
	public void onRemoteData(String data);

}
