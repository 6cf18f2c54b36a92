// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves:
// draws 16-bit ARGB 4444 pixels through Graphics.drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format) {
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col];
				int c = (p >> 12 & 15) << 24 | (p >> 8 & 15) << 16 | (p >> 4 & 15) << 8 | (p & 15);
				argb[row * width + col] = c * 17;
			}
		}
		g.drawRGB(argb, 0, width, x, y, width, height, transparency);
	}
}
