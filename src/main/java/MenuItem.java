import javax.microedition.lcdui.Font;

// 0 command (String) or choice (String[]), 1 line, 2 wrapped paragraph, 3 text field (StringBuffer),
// 5 link (Object[] { label, Menu }), 6 image (byte[] { index, anchor }),
// 7 bar (byte[] { percent, width, height [, step] })
public class MenuItem {
	public int type;
	public Object data;
	public int spacing;
	public int color = 0xffffff;
	public int inputMode;
	String[] lines;
	private int selected;

	public MenuItem(int type, Object data) {
		this.type = type;
		this.data = data;
	}

	public void setSelectedIndex(int index) {
		selected = index;
	}

	public int getSelectedIndex() {
		return selected;
	}

	public int getHeight() {
		int fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
		switch (type) {
		case 2:
			return lines.length * fontHeight;
		case 6:
			return GMIDlet.imageHeight(((byte[])data)[0]);
		case 7:
			return ((byte[])data)[2];
		}
		return fontHeight;
	}

	boolean isSelectable() {
		return type == 0 || type == 3 || type == 5;
	}

	// the text a line, a command, a choice, a field or a link shows
	String label() {
		if (data instanceof String[]) {
			String[] choices = (String[])data;
			return "< " + choices[selected] + " >";
		}
		return type == 5 ? (String)((Object[])data)[0] : data.toString();
	}
}
