/*
 * Runs the game as a MIDlet. On first start it creates one HiScoreCanvas and runs it on its own
 * thread, and on destroy it saves progress through that canvas. It holds the option bits that turn
 * on sound, vibration and backlight feedback. Its static helpers keep a table of images read from
 * streams as width, height and ARGB 4444 pixels, and draw them through the shared directGraphics,
 * which a caller must bind to the current Graphics before drawing.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet {
	/**
	 * Every draw helper below draws through this, so the painter must set it for its target
	 * Graphics first; GameView.paint does so each frame.
	 */
	public static DirectGraphics directGraphics;
	public static short[][] images;

	public byte options; // bits: 1 sound, 4 vibration, 8 light
	private HiScoreCanvas canvas;

	protected void startApp() {
		// Only the first start builds the canvas and its thread; a later start, after a pause,
		// shows the existing canvas again.
		if (canvas == null) {
			canvas = new HiScoreCanvas(this);
			new Thread(canvas).start();
		} else {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (canvas != null) {
			// The null check means a second destroy, such as the platform's call after exit,
			// neither saves again nor fails.
			canvas.saveProgress();
			canvas = null;
		}
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

	public boolean isOptionOn(int bit) {
		return (options & bit) != 0;
	}

	public void setOption(int bit, boolean on) {
		// Sets or clears one bit: options 0101 with bit 8 on gives 1101. onShow then applies the
		// light option at once.
		options = (byte)(on ? options | bit : options & ~bit);
		onShow();
	}

	public void readConfig(DataInputStream stream) throws IOException {
		options = stream.readByte();
	}

	public void onShow() {
		// With the light option on, the backlight is held on for the longest duration; otherwise 0
		// is passed.
		Display.getDisplay(this).flashBacklight(isOptionOn(8) ? Integer.MAX_VALUE : 0);
	}

	// 0 loaded, 1 round won, 2 round lost
	public void notifyState(int s) {
		Display display = Display.getDisplay(this);
		if (isOptionOn(1)) {
			(s == 0 ? AlertType.INFO : s == 1 ? AlertType.CONFIRMATION : AlertType.ERROR).playSound(display);
		}
		// Only wins and losses vibrate, for s*200 ms: 200 for a won round and 400 for a lost one.
		if (isOptionOn(4) && s > 0) {
			display.vibrate(s * 200);
		}
	}

	public static void initImages(int n) {
		images = new short[n][];
	}

	// an image is width, height, then width*height ARGB 4444 pixels
	public static short[] loadImage(DataInputStream stream, int index) throws IOException {
		int w = stream.readShort(), h = stream.readShort();
		// The two header shorts come first, so the pixels start at offset 2, the offset
		// drawImageData passes on; a 4x3 image takes 14 shorts.
		short[] data = new short[w * h + 2];
		data[0] = (short)w;
		data[1] = (short)h;
		for (int i = 2; i < data.length; i++) {
			data[i] = stream.readShort();
		}
		// A negative index returns the image without storing it, which is how Sprites loads its
		// frames.
		if (index >= 0) {
			images[index] = data;
		}
		return data;
	}

	public static int imageHeight(int i) {
		return images[i][1];
	}

	public static void drawImage(int i, int x, int y, int anchor) {
		drawImageData(images[i], x, y, anchor);
	}

	public static void drawImageData(short[] data, int x, int y, int anchor) {
		// Turns the anchor point into a top-left corner: a 10-wide image at x 50 is drawn from 45
		// with HCENTER and from 40 with RIGHT.
		int w = data[0], h = data[1];
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= h / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		}
		// The scan length is w because rows are packed without padding; true draws using the alpha
		// bits.
		directGraphics.drawPixels(data, true, 2, w, x, y, w, h, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	public static String[] readStrings(DataInputStream stream) throws IOException {
		String[] s = new String[stream.readShort()];
		for (int i = 0; i < s.length; i++) {
			s[i] = stream.readUTF();
		}
		return s;
	}
}
