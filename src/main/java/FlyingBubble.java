import javax.microedition.lcdui.Graphics;

/**
 * A sprite in one of the game screen's slots. It draws its frames into the offscreen buffer, one
 * each time its delay has passed or the screen was drawn afresh, and puts back the board it
 * covered before it draws again.
 */
public abstract class FlyingBubble {

	/** The state the game switches to when the sprite ends, -1 for none. */
	public int nextState;
	protected final BubbleGameCanvas canvas;
	protected GameModel model;
	protected int cellSize, boardLeft, boardTop, boardWidth, boardHeight;
	private final int delay;
	private long lastFrame;

	protected FlyingBubble(int delay, int nextState, BubbleGameCanvas canvas) {
		this.delay = delay;
		this.nextState = nextState;
		this.canvas = canvas;
	}

	public int frameDelay() {
		return delay;
	}

	/**
	 * Draws the next frame once the delay has passed, or at once when repaint tells that the
	 * screen was drawn afresh. Returns false once the sprite has ended.
	 */
	public abstract boolean draw(Graphics g, boolean repaint);

	/** True once per delay, when the next frame is due. */
	protected boolean frameDue() {
		long now = System.currentTimeMillis();
		if (now - lastFrame < delay) {
			return false;
		}
		lastFrame = now;
		return true;
	}

	protected void setBoard(int cellSize, int boardLeft, int boardTop, int boardWidth,
			int boardHeight, GameModel model) {
		this.cellSize = cellSize;
		this.boardLeft = boardLeft;
		this.boardTop = boardTop;
		this.boardWidth = boardWidth;
		this.boardHeight = boardHeight;
		this.model = model;
	}

	/**
	 * Puts back the board under a rectangle given relative to the board: the background and the
	 * cells that reach into it. The clip is left on the board.
	 */
	protected void restore(Graphics g, int x, int y, int w, int h) {
		g.setClip(boardLeft + x, boardTop + y, w, h);
		g.clipRect(boardLeft, boardTop, boardWidth, boardHeight);
		canvas.drawBoardBackground(g);
		for (int row = y / cellSize - 1; row <= (y + h) / cellSize; row++) {
			for (int col = x / cellSize - 1; col <= (x + w) / cellSize; col++) {
				canvas.drawCell(g, row, col);
			}
		}
		g.setClip(boardLeft, boardTop, boardWidth, boardHeight);
	}
}
