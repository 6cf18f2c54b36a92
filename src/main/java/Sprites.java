/*
 * Holds animations read from a stream as a frame count followed by that many images, stored in a
 * static table in load order after allocate. paint draws the current frame and, once the sprite is
 * started, advances one frame per call, either looping or stopping on the last frame.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Sprites {
	public static Sprites[] sprites;
	public static int screenWidth, screenHeight;
	private static int loaded;

	public int frame;
	private short[][] frames;
	private boolean looping, started;

	public static void allocate(int n) {
		sprites = new Sprites[n];
		loaded = 0;
	}

	// a byte frame count, then the frame images
	public static void load(DataInputStream stream) throws IOException {
		Sprites sprite = new Sprites();
		sprite.frames = new short[stream.readByte()][];
		for (int i = 0; i < sprite.frames.length; i++) {
			sprite.frames[i] = GMIDlet.loadImage(stream, -1);
		}
		// Slots fill in load order, so allocate must first reserve one for each sprite.
		sprites[loaded++] = sprite;
	}

	public void reset() {
		frame = 0;
		started = false;
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	public void start() {
		started = true;
	}

	// a started sprite moves on by one frame each paint
	public void paint(Graphics g, int x, int y) {
		if (started && ++frame >= frames.length) {
			// A non-looping sprite stays on its last frame: with 3 frames it reaches frame 2 and
			// stays there.
			frame = looping ? 0 : frames.length - 1;
		}
		// Only the top-left point, shifted by the Graphics translation, is tested against the
		// screen size.
		if (x + g.getTranslateX() < screenWidth && y + g.getTranslateY() < screenHeight) {
			// A negative frame set from outside is drawn as the first frame.
			GMIDlet.drawImageData(frames[Math.max(frame, 0)], x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
