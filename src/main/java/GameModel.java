import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The rules: the board of bubbles, the loaded bubble and the aim, the groups that burst, the
 * bubbles that fall and the score. Odd rows are shifted by half a cell and hold one bubble less.
 */
public class GameModel {

	public int level, points, levelPoints, bubbles, bubbleType, removedBubbles;
	public int rowCount, columnCount;
	/** Degrees: 90 aims straight up, more turns the aim to the left. */
	public int aimAngle = 90;
	/**
	 * Row by row, 0 for an empty cell, else the bubble's type. A bubble marked to leave the board
	 * holds its type negated.
	 */
	private int[] cells = new int[0];
	private final Random random = new Random();
	private Image image;

	/** A new game. */
	public void reset() {
		level = 0;
		points = 0;
		removedBubbles = 0;
		aimAngle = 90;
	}

	/** The next level. */
	public void start() {
		level++;
		levelPoints = 0;
	}

	/**
	 * Lays out the level's board and fills its top rows with random bubbles: more rows and
	 * colours at higher levels.
	 */
	public void setBoardSize(int rows, int cols) {
		rowCount = rows;
		columnCount = cols;
		cells = new int[rows * cols];
		int colours = Math.min(level + 3, 6);
		int filled = Math.min(level + 3, rows / 2);
		bubbles = 0;
		for (int y = 0; y < filled; y++) {
			for (int x = 0; x < cols - y % 2; x++) {
				cells[y * cols + x] = 1 + random.nextInt(colours);
				bubbles++;
			}
		}
		loadBubble();
	}

	/** 0 for an empty cell and for any cell outside the board. */
	public int cellAt(int y, int x) {
		if (y < 0 || y >= rowCount || x < 0 || x >= columnCount - y % 2) {
			return 0;
		}
		return cells[y * columnCount + x];
	}

	/** Turns the aim by delta degrees, positive to the left. It stays upward. */
	public void turnAim(int delta) {
		aimAngle = Math.max(10, Math.min(170, aimAngle + delta));
	}

	/** A bubble is loaded; firing takes it out of the cannon until the shot has landed. */
	public boolean canShoot() {
		return bubbleType > 0;
	}

	/**
	 * The level's picture behind the bubbles. There is no art: a plain dark image stands in.
	 */
	public Image boardImage() {
		if (image == null) {
			image = Image.createImage(176, 208);
			Graphics g = image.getGraphics();
			g.setColor(0x00102040);
			g.fillRect(0, 0, 176, 208);
		}
		return image;
	}

	/**
	 * Fixes a shot bubble in the cell. When it joins three or more of its colour, they are marked
	 * to burst; else the next bubble is loaded.
	 */
	public void land(int type, int y, int x) {
		cells[y * columnCount + x] = type;
		bubbles++;
		boolean[] seen = new boolean[cells.length];
		if (visit(seen, y, x, type) >= 3) {
			mark(seen, true);
		} else {
			loadBubble();
		}
	}

	/** True when the last shot marked a group to burst. */
	public boolean hasBurstingGroup() {
		return hasMarked();
	}

	/** True when bubbles are marked to fall. */
	public boolean hasFallingBubbles() {
		return hasMarked();
	}

	public boolean isBoardCleared() {
		return bubbles == 0;
	}

	/**
	 * Takes the marked bubbles off the board and scores them, marks the bubbles that no longer
	 * hang from the top row to fall, and loads the next bubble in a colour still on the board.
	 */
	public void nextBubble() {
		int n = 0;
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] < 0) {
				cells[i] = 0;
				n++;
			}
		}
		bubbles -= n;
		removedBubbles += n;
		levelPoints += 10 * n;
		points += 10 * n;
		boolean[] seen = new boolean[cells.length];
		for (int x = 0; x < columnCount; x++) {
			visit(seen, 0, x, 0);
		}
		mark(seen, false);
		if (bubbleType == 0) {
			loadBubble();
		}
	}

	/**
	 * Visits the bubbles joined to (y, x) that have the type, or any type for 0, and returns how
	 * many it found.
	 */
	private int visit(boolean[] seen, int y, int x, int type) {
		int cell = cellAt(y, x);
		if (cell <= 0 || seen[y * columnCount + x] || (type != 0 && cell != type)) {
			return 0;
		}
		seen[y * columnCount + x] = true;
		// the rows above and below are shifted half a cell against this one
		int shift = y % 2;
		int n = 1 + visit(seen, y, x - 1, type) + visit(seen, y, x + 1, type);
		for (int dy = -1; dy <= 1; dy += 2) {
			n += visit(seen, y + dy, x - 1 + shift, type)
					+ visit(seen, y + dy, x + shift, type);
		}
		return n;
	}

	/** Marks the bubbles that were seen, or those that were not. */
	private void mark(boolean[] seen, boolean which) {
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] > 0 && seen[i] == which) {
				cells[i] = -cells[i];
			}
		}
	}

	private boolean hasMarked() {
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] < 0) {
				return true;
			}
		}
		return false;
	}

	/** Loads the type of a random bubble on the board, 0 when none is left. */
	private void loadBubble() {
		int n = 0;
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] > 0) {
				n++;
			}
		}
		bubbleType = 0;
		n = n > 0 ? random.nextInt(n) : -1;
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] > 0 && n-- == 0) {
				bubbleType = cells[i];
			}
		}
	}
}
