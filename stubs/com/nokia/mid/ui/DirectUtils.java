/*
 * Stand-in for the Nokia UI API's DirectUtils (served by no registry). The DirectGraphics it hands
 * out reads the real pixels under the Graphics through MicroEmulator's DisplayGraphics, as RGB
 * ints (format 888).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.DisplayGraphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
                ((DisplayGraphics) g).getImage().getRGB(pixels, offset, scanlength, x, y, width, height);
                for (int i = 0; i < height; i++) {
                    for (int j = 0; j < width; j++) {
                        // Ignores format, unlike the real API: alpha is always cleared.
                        pixels[offset + i * scanlength + j] &= 0xffffff;
                    }
                }
            }
        };
    }
}
