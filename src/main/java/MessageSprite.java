import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The status bar: the game screen's status text on a plain background, drawn anew every frame so
 * that it follows the points and bubbles.
 */
public class MessageSprite extends FlyingBubble {

	private final int color, bgColor;
	private final Font font;
	private int x, y, width, height;

	public MessageSprite(int delay, int color, Font font, int bgColor, BubbleGameCanvas canvas) {
		super(delay, -1, canvas);
		this.color = color;
		this.font = font;
		this.bgColor = bgColor;
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public boolean draw(Graphics g, boolean repaint) {
		if (frameDue() || repaint) {
			g.setClip(x, y, width, height);
			g.setColor(bgColor);
			g.fillRect(x, y, width, height);
			GraphicsUtil.drawString(g, font, BubbleGameCanvas.statusText(), x, y,
					Graphics.TOP | Graphics.LEFT, color, bgColor);
		}
		return true;
	}
}
