/*
 * Callback that receives a captured photo's bytes, its dimensions and its aspect ratio.
 */
package org.lanvalix.arprocessing.camera;

public interface PhotoListener {
    public void photoCaptured(byte data[], int width, int height, float aspectRatio);
}
