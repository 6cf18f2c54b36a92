/*
 * Plays one round on a tile grid read from a resource. start loads the grid, finds the start tile
 * and runs a thread that repeats held keys and repaints every 150 ms. Keys from the canvas move
 * the player. A hazard sends the player back to the start at the cost of a life, and reaching the
 * exit or losing the last life ends the round through end, which hands a result menu to the
 * canvas. paint centres the grid in the view, drawing through an off-screen image when the
 * platform does not double-buffer.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// a round: a grid of 8x8 tiles (0 floor, 1 wall, 2 hazard, 3 exit, 4 start) that the player crosses
public class GameView implements Runnable {
	public static int viewWidth, viewHeight;
	private static Image buffer;

	private HiScoreCanvas canvas;
	private byte[] tiles;
	private int columns, rows, start, position, moves, lives;
	private volatile int key = -1;
	private volatile long pressedAt;
	private volatile boolean running, paused;

	public static void init(int width, int height, boolean doubleBuffered) {
		viewWidth = width;
		viewHeight = height;
		// Without platform double buffering, one off-screen image is made here; paint draws into
		// it and then copies it out.
		if (!doubleBuffered) {
			buffer = Image.createImage(width, height);
		}
	}

	public GameView(HiScoreCanvas canvas) {
		this.canvas = canvas;
	}

	public void start(String path, int round) {
		byte[] bar = (byte[])canvas.progressBar.data;
		try {
			// The resource name is the path with the round number appended, so round 2 appends
			// "2".
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path + round));
			columns = stream.readByte();
			rows = stream.readByte();
			// The canvas's progress bar shows 50 after the grid size is read and 100 after the
			// tiles; on a read error the method returns with no round started.
			bar[0] = 50;
			canvas.repaint();
			tiles = new byte[columns * rows];
			stream.readFully(tiles);
			stream.close();
		} catch (IOException e) {
			return;
		}
		bar[0] = 100;
		// Stops only on a start tile (4), so every round's grid must contain one.
		for (start = 0; tiles[start] != 4; start++) {
		}
		position = start;
		// A canvas lives value of -1 starts the round with 3 lives; any other value carries that
		// count over.
		lives = canvas.lives == -1 ? 3 : canvas.lives;
		running = true;
		canvas.setScreen(null);
		new Thread(this).start();
	}

	public void run() {
		while (running) {
			int held = key;
			// a key held past one tick moves the player on each tick; a short press moves it once
			if (!paused && held >= 0 && System.currentTimeMillis() - pressedAt >= 150) {
				move(held);
			}
			canvas.repaint();
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
			}
		}
	}

	public void stop() {
		running = false;
	}

	public void pause() {
		paused = true;
		// Dropping the held key means resume does not continue an earlier hold.
		key = -1;
	}

	public void resume() {
		paused = false;
	}

	public void keyPressed(int k) {
		int direction = canvas.mapKeyCode(k);
		// Only mapped codes 0-3 are directions; anything else is ignored here.
		if (direction < 4) {
			pressedAt = System.currentTimeMillis();
			key = direction;
			move(direction);
		}
	}

	public void keyReleased(int k) {
		key = -1;
	}

	// direction 0 left, 1 right, 2 up, 3 down
	private synchronized void move(int direction) {
		// Position is the flat index row*columns+column: with 12 columns, position 13 is column 1,
		// row 1, and a move right gives 14.
		int column = position % columns + (direction == 0 ? -1 : direction == 1 ? 1 : 0);
		int row = position / columns + (direction == 2 ? -1 : direction == 3 ? 1 : 0);
		// The running check stops moves after the round ends; a wall or a step off the grid leaves
		// position and moves as they are.
		if (!running || column < 0 || column >= columns || row < 0 || row >= rows
				|| tiles[row * columns + column] == 1) {
			return;
		}
		position = row * columns + column;
		// A step onto a hazard also counts as a move, even though it returns the player to the
		// start.
		moves++;
		if (tiles[position] == 2) {
			position = start;
			if (--lives == 0) {
				end(false);
			}
		} else if (tiles[position] == 3) {
			end(true);
		}
	}

	private void end(boolean won) {
		running = false;
		key = -1;
		// Adds this round's moves to the canvas total, so fewer moves give a lower score.
		long score = canvas.scoreValue + moves;
		String[] texts = canvas.extraStrings;
		Menu menu = new Menu(canvas.getWidth() - 6, canvas.getHeight() - canvas.lineHeight);
		menu.addText(1, texts[won ? 0 : 1]);
		menu.addText(1, texts[2] + ": " + HiScoreCanvas.formatScore(score));
		menu.addText(1, texts[3] + ": " + lives);
		menu.layout();
		canvas.showRoundResult(menu, won, score, lives);
	}

	public void paint(Graphics g) {
		// Draws into the buffer when one exists, otherwise straight to the screen; directGraphics
		// is rebound to this target each frame.
		Graphics target = buffer != null ? buffer.getGraphics() : g;
		GMIDlet.directGraphics = DirectUtils.getDirectGraphics(target);
		target.setColor(0);
		target.fillRect(0, 0, viewWidth, viewHeight);
		// Centres the grid: a 176-wide view with 12 columns gives left = (176-96)/2 = 40.
		int left = (viewWidth - columns * 8) / 2, top = (viewHeight - rows * 8) / 2;
		for (int i = 0; i < tiles.length; i++) {
			// Floor and start tiles stay black; tiles 1-3 use images 2-4.
			if (tiles[i] >= 1 && tiles[i] <= 3) {
				GMIDlet.drawImage(1 + tiles[i], left + i % columns * 8, top + i / columns * 8, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Sprite 0, the player, is drawn after the grid so it lies on top.
		Sprites.sprites[0].paint(target, left + position % columns * 8, top + position / columns * 8);
		target.setColor(0xffffff);
		target.drawString(lives + "", 0, 0, Graphics.TOP | Graphics.LEFT);
		if (buffer != null) {
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
}
