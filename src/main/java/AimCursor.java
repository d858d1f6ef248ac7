import javax.microedition.lcdui.Graphics;

/**
 * The cannon at the bottom centre of the board: the aim line and the loaded bubble. It covers two
 * cells up and two to each side of that point, and it never ends.
 */
public class AimCursor extends FlyingBubble {

	private int x, y, size;
	private int aimX, aimY;

	public AimCursor(int delay, BubbleGameCanvas canvas) {
		super(delay, -1, canvas);
	}

	/**
	 * (x, y) is the bottom centre of the board, where the loaded bubble sits half hidden.
	 */
	public void init(int x, int y, int cellSize, GameModel model) {
		this.x = x;
		this.y = y;
		this.size = cellSize;
		this.model = model;
		updateAim();
	}

	public void updateAim() {
		double angle = Math.toRadians(model.aimAngle);
		aimX = x + (int) (Math.cos(angle) * 2 * size);
		aimY = y - (int) (Math.sin(angle) * 2 * size);
	}

	public int getY() {
		return y - 2 * size;
	}

	public int getLeftX() {
		return x - 2 * size;
	}

	public int getRightX() {
		return x + 2 * size;
	}

	public boolean draw(Graphics g, boolean repaint) {
		if (frameDue() || repaint) {
			int width = model.columnCount * size, height = model.rowCount * size;
			setBoard(size, x - width / 2, y - height, width, height, model);
			restore(g, width / 2 - 2 * size, height - 2 * size, 4 * size, 2 * size);
			g.setColor(0x00ffffff);
			g.drawLine(x, y, aimX, aimY);
			if (model.bubbleType > 0) {
				canvas.drawBubble(g, model.bubbleType, x - size / 2, y - size / 2);
			}
		}
		return true;
	}
}
