/*
 * Lays out, draws and drives a vertical list of MenuItems with a soft-key line at the bottom.
 * layout must run after the items change and before paint or key handling, because it wraps
 * paragraphs and computes each item's y, which paint and move read. The static display, canvas and
 * sprite are shared by all menus and must be set before use. Keys become cursor moves, scrolling,
 * choice steps or actions. An action goes to the parent menu, a linked menu, a text box for a
 * field, or the listener's handleCommand.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public class Menu {
	// goes to the parent menu; the canvas loads its strings before the first menu is made
	public static MenuItem defaultBack = new MenuItem(0, HiScoreCanvas.strings[15]);
	public static Display display;
	public static HiScoreCanvas canvas;
	public static Sprites sprite;
	/**
	 * The menu shown last; the shared timer reads it to decide whether to repaint.
	 */
	private static Menu shown;
	private static Timer ticker;

	/**
	 * Text starts at this inset, and the selection sprite is drawn in the strip to its left.
	 */
	public int margin = 7;
	/**
	 * 1 centres text on the menu width; any other value aligns it left at the margin.
	 */
	public int align;
	public int top = 2;
	public int height;
	public int textWidth;
	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public Vector items = new Vector();
	/**
	 * -1 means nothing is selected; for a menu, layout moves it to the first selectable item.
	 */
	public int selectedIndex = -1;
	public Menu parent;
	public HiScoreCanvas listener;
	public MenuItem actionCommand, backCommand;
	/**
	 * Only menus show a cursor and get timed repaints; other screens scroll by font lines.
	 */
	public boolean isMenu;
	private int width, scroll, contentHeight;
	private int[] itemY; // y of each item, set by layout()

	public Menu(int width, int height) {
		this.width = width;
		this.height = height;
		textWidth = width - margin;
	}

	public MenuItem addText(int style, String text) {
		return addItem(new MenuItem(style, text));
	}

	public MenuItem addItem(MenuItem item) {
		items.addElement(item);
		return item;
	}

	public MenuItem addField(int type, StringBuffer buffer) {
		return addItem(new MenuItem(type, buffer));
	}

	private MenuItem item(int i) {
		return (MenuItem)items.elementAt(i);
	}

	public void layout() {
		textWidth = width - margin;
		int y = top;
		itemY = new int[items.size()];
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = item(i);
			// Only paragraphs are rewrapped, so their line count matches the current text width.
			if (item.type == 2) {
				item.lines = wrap((String)item.data, font, textWidth);
			}
			// spacing adds a gap above an item: with top 2, a 14-pixel font and spacing 3, the
			// second line sits at 2+14+3 = 19.
			itemY[i] = y + item.spacing;
			y = itemY[i] + item.getHeight();
		}
		contentHeight = y;
		// Resetting to -1 and stepping down lands the cursor on the first selectable item.
		if (isMenu && (selectedIndex < 0 || !item(selectedIndex).isSelectable())) {
			selectedIndex = -1;
			move(1);
		}
		scroll = 0;
	}

	// the canvas shows this menu; menus with a cursor repaint on a short tick
	public void show() {
		shown = this;
		// One timer serves every menu and repaints whichever one is shown, every 150 ms, as long
		// as it has a cursor.
		if (ticker == null) {
			ticker = new Timer();
			ticker.schedule(new TimerTask() {
				public void run() {
					if (shown.isMenu) {
						canvas.repaint();
					}
				}
			}, 150, 150);
		}
	}

	public void paint(Graphics g) {
		// The last font line is kept for the soft-key labels, so items are clipped to the area
		// above it.
		int fontHeight = font.getHeight(), area = height - fontHeight;
		g.setFont(font);
		int x = align == 1 ? width / 2 : margin, anchor = (align == 1 ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP;
		g.setClip(0, 0, width, area);
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = item(i);
			int y = itemY[i] - scroll;
			if (isMenu && i == selectedIndex) {
				sprite.paint(g, 0, y + 2);
			}
			g.setColor(item.color);
			if (item.type == 6) {
				byte[] image = (byte[])item.data;
				GMIDlet.drawImage(image[0], (image[1] & Graphics.HCENTER) != 0 ? width / 2 : margin, y, image[1]);
			} else if (item.type == 7) {
				byte[] bar = (byte[])item.data;
				if (bar.length > 3) {
					// A fourth byte advances the bar by that many percent on each paint, wrapping
					// at 100: 90 with a step of 20 gives 10.
					bar[0] = (byte)((bar[0] + bar[3]) % 100);
				}
				g.drawRect((width - bar[1]) / 2, y, bar[1] - 1, bar[2] - 1);
				// The fill is that percentage of the bar width, capped at 100: 50 of a 60-wide bar
				// fills 30.
				g.fillRect((width - bar[1]) / 2, y, bar[1] * Math.min(bar[0], 100) / 100, bar[2]);
			} else if (item.type == 2) {
				for (int m = 0; m < item.lines.length; m++) {
					g.drawString(item.lines[m], x, y + m * fontHeight, anchor);
				}
			} else {
				g.drawString(item.label(), x, y, anchor);
				if (item.type == 3) {
					g.drawLine(margin, y + fontHeight - 1, width, y + fontHeight - 1);
				}
			}
		}
		g.setClip(0, area, width, fontHeight);
		g.setColor(0xffffff);
		if (actionCommand != null) {
			g.drawString(actionCommand.label(), 0, height, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (backCommand != null) {
			g.drawString(backCommand.label(), width, height, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	public void keyPressed(int k) {
		// -1/-2 move up or down, -3/-4 step a choice left or right, -5 acts on the selected item,
		// and -6/-7 trigger the left and right soft keys.
		if (k == -1 || k == -2) {
			move(k == -1 ? -1 : 1);
		} else if ((k == -3 || k == -4) && selectedIndex >= 0 && item(selectedIndex).data instanceof String[]) {
			step(item(selectedIndex), k == -3 ? -1 : 1);
		} else if (k == -5 && selectedIndex >= 0) {
			act(item(selectedIndex));
		} else if (k == -6) {
			act(actionCommand);
		} else if (k == -7) {
			act(backCommand);
		}
		canvas.repaint();
	}

	// moves the cursor to the next selectable item, or scrolls where there is none
	private void move(int direction) {
		int i = selectedIndex, area = height - font.getHeight();
		do {
			i += direction;
		} while (i >= 0 && i < items.size() && !item(i).isSelectable());
		if (isMenu && i >= 0 && i < items.size()) {
			selectedIndex = i;
			// Scrolls just enough to show the new item: up to its top if it lies above, or down
			// until its bottom meets the area if it lies below.
			scroll = Math.max(Math.min(scroll, itemY[i]), itemY[i] + item(i).getHeight() - area);
		} else {
			// When nothing can be selected, scrolls one font line, clamped between 0 and the
			// content height minus the area.
			scroll = Math.max(0, Math.min(scroll + direction * font.getHeight(), contentHeight - area));
		}
	}

	private void step(MenuItem item, int direction) {
		int count = ((String[])item.data).length;
		// Adding count before the modulo keeps a left step from 0 in range: with 3 choices,
		// (0-1+3)%3 = 2.
		item.setSelectedIndex((item.getSelectedIndex() + direction + count) % count);
		listener.handleCommand(item, this);
	}

	private void act(MenuItem item) {
		if (item == null) {
			return;
		}
		// The shared back item is matched by identity, so each menu that adds it returns to its
		// own parent.
		if (item == defaultBack) {
			canvas.setScreen(parent);
		} else if (item.type == 5) {
			canvas.setScreen((Menu)((Object[])item.data)[1]);
		} else if (item.data instanceof String[]) {
			step(item, 1);
		} else if (item.type == 3) {
			final StringBuffer buffer = (StringBuffer)item.data;
			// The buffer's capacity sets the text box's maximum size.
			final TextBox box = new TextBox(null, buffer.toString(), buffer.capacity(), item.inputMode);
			box.addCommand(new Command(HiScoreCanvas.strings[0], Command.OK, 1));
			box.setCommandListener(new CommandListener() {
				public void commandAction(Command c, Displayable d) {
					// On any command, the typed text replaces the buffer's contents and the canvas
					// is shown again.
					buffer.setLength(0);
					buffer.append(box.getString());
					display.setCurrent(canvas);
				}
			});
			display.setCurrent(box);
		} else {
			listener.handleCommand(item, this);
		}
	}

	/**
	 * Breaks text at spaces into lines no wider than width, and always breaks at a newline. A
	 * single word wider than width still gets its own line. "ab cd" in a width that fits only "ab"
	 * gives "ab" and "cd".
	 */
	public static String[] wrap(String text, Font font, int width) {
		Vector lines = new Vector();
		String line = null;
		for (int i = 0; i < text.length(); ) {
			int end = i;
			while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
				end++;
			}
			String word = text.substring(i, end), joined = line == null ? word : line + " " + word;
			if (line != null && font.stringWidth(joined) > width) {
				lines.addElement(line);
				line = word;
			} else {
				line = joined;
			}
			if (end < text.length() && text.charAt(end) == '\n') {
				lines.addElement(line);
				line = null;
			}
			// Skips the space or newline that ended the word.
			i = end + 1;
		}
		if (line != null) {
			lines.addElement(line);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
