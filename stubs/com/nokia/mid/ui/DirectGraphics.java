/*
 * Stand-in for the Nokia UI API's DirectGraphics (served by no registry): only the pixel read
 * that CameraPreview calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
    void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);
}
