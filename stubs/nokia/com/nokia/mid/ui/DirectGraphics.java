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

	// the host's drawRGB heeds neither translation nor clip, so both are applied here
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format) {
		int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
		int w = Math.min(x + width, g.getClipX() + g.getClipWidth()) - left;
		int h = Math.min(y + height, g.getClipY() + g.getClipHeight()) - top;
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] argb = new int[w * h];
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				int p = pixels[offset + (top - y + row) * scanlength + left - x + col];
				int c = (p >> 12 & 15) << 24 | (p >> 8 & 15) << 16 | (p >> 4 & 15) << 8 | (p & 15);
				argb[row * w + col] = c * 17;
			}
		}
		g.drawRGB(argb, 0, w, left + g.getTranslateX(), top + g.getTranslateY(), w, h, transparency);
	}
}
