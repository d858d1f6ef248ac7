import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The menu screen: a title over a list of entries, or over a text that scrolls with the one entry
 * under it. Fire runs the chosen entry's action through MenuScreens.
 */
public class Gui extends Canvas {

	/** The title last given to setTitle. */
	public String currentTitle;
	private String[] labels;
	private int[] actions;
	private int itemCount, selected;
	private String text;
	private int scroll, maxScroll;
	private final Font font = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	public Gui() {
		setFullScreenMode(true);
	}

	public void setTitle(String title) {
		currentTitle = title;
		repaint();
	}

	/**
	 * Empties the list and makes room for up to count entries.
	 */
	public void setItemCount(int count) {
		labels = new String[count];
		actions = new int[count];
		itemCount = 0;
		selected = 0;
		text = null;
		repaint();
	}

	public void addItem(String label, int action) {
		labels[itemCount] = label;
		actions[itemCount++] = action;
		repaint();
	}

	/**
	 * A text screen: the text, wrapped to the width, with the one entry under it.
	 */
	public void addItem(String text, String label, int action) {
		setItemCount(1);
		this.text = text;
		scroll = 0;
		addItem(label, action);
	}

	protected void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		int step = 0;
		if (action == UP || keyCode == KEY_NUM2) {
			step = -1;
		} else if (action == DOWN || keyCode == KEY_NUM8) {
			step = 1;
		} else if (action == FIRE || keyCode == KEY_NUM5) {
			MenuScreens.dispatchMenuAction(actions[selected]);
		}
		if (text != null) {
			scroll = Math.max(0, Math.min(maxScroll, scroll + step));
		} else {
			selected = (selected + step + itemCount) % itemCount;
		}
		repaint();
	}

	protected void paint(Graphics g) {
		int w = getWidth(), h = getHeight(), lh = font.getHeight();
		g.setColor(0x00000000);
		g.fillRect(0, 0, w, h);
		GraphicsUtil.drawString(g, font, currentTitle, w / 2, 5,
				Graphics.TOP | Graphics.HCENTER, 0x0000ff00, 0x00333333);
		int y = 10 + 2 * lh;
		if (text != null) {
			int[] lines = GraphicsUtil.wrapLines(font, text, w - 10);
			int visible = (h - y) / lh - 2;
			maxScroll = Math.max(0, lines[0] - visible);
			for (int i = 1; i <= visible && scroll + i <= lines[0]; i++) {
				GraphicsUtil.drawString(g, font, GraphicsUtil.getLine(text, lines,
						scroll + i), 5, y, Graphics.TOP | Graphics.LEFT, 0x00ffffff,
						0x00000000);
				y += lh;
			}
			y = h - lh - 5;
		}
		for (int i = 0; i < itemCount; i++) {
			GraphicsUtil.drawString(g, font, labels[i], w / 2, y,
					Graphics.TOP | Graphics.HCENTER, i == selected ? 0x00ffff00
							: 0x00ffffff, 0x00000000);
			y += lh + 4;
		}
	}
}
