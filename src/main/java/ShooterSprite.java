import javax.microedition.lcdui.Graphics;

/**
 * The bubble shot from the cannon, and the two animations of the bubbles that leave the board:
 * the marked group bursts, or the marked bubbles fall out of the board.
 */
public class ShooterSprite extends FlyingBubble {

	private static final int FLY = 0, BURST = 1, FALL = 2;
	private int mode;
	private int type;
	private double x, y, dx, dy;
	private int drawnX, drawnY, row, col;
	private int frame, frames, offset;

	public ShooterSprite(int delay, int nextState, BubbleGameCanvas canvas) {
		super(delay, nextState, canvas);
	}

	/**
	 * Fires the loaded bubble from (x, y), its top left on the board, along the model's aim.
	 */
	public void launch(int x, int y, int cellSize, int boardLeft, int boardTop,
			int boardWidth, int boardHeight, GameModel model) {
		setBoard(cellSize, boardLeft, boardTop, boardWidth, boardHeight, model);
		mode = FLY;
		this.x = drawnX = x;
		this.y = drawnY = y;
		double angle = Math.toRadians(model.aimAngle);
		dx = Math.cos(angle) * cellSize / 2;
		dy = -Math.sin(angle) * cellSize / 2;
		type = model.bubbleType;
		model.bubbleType = 0;
	}

	/** The marked bubbles shrink away in the given number of frames. */
	public void startBurstAnimation(int frames, int cellSize, int boardLeft, int boardTop,
			int boardWidth, int boardHeight, GameModel model) {
		setBoard(cellSize, boardLeft, boardTop, boardWidth, boardHeight, model);
		mode = BURST;
		this.frames = frames;
	}

	/** The marked bubbles fall out of the board. */
	public void startFallAnimation(int cellSize, int boardLeft, int boardTop, int boardWidth,
			int boardHeight, GameModel model) {
		setBoard(cellSize, boardLeft, boardTop, boardWidth, boardHeight, model);
		mode = FALL;
	}

	public boolean draw(Graphics g, boolean repaint) {
		if (!frameDue() && !repaint) {
			return true;
		}
		return mode == FLY ? fly(g) : leave(g);
	}

	/**
	 * One step of half a cell. The bubble bounces off the side walls and stops when it touches
	 * the top or a bubble; then the model fixes it in the nearest free cell.
	 */
	private boolean fly(Graphics g) {
		x += dx;
		y += dy;
		int maxX = boardWidth - cellSize;
		if (x < 0 || x > maxX) {
			x = x < 0 ? -x : 2 * maxX - x;
			dx = -dx;
		}
		restore(g, drawnX, drawnY, cellSize, cellSize);
		if (y <= 0 || nearest(false) < cellSize * cellSize * 3 / 4) {
			nearest(true);
			model.land(type, row, col);
			restore(g, cellX(row, col), row * cellSize, cellSize, cellSize);
			return false;
		}
		drawnX = (int) x;
		drawnY = (int) y;
		canvas.drawBubble(g, type, boardLeft + drawnX, boardTop + drawnY);
		return true;
	}

	/**
	 * The squared distance from the flying bubble to the nearest cell that is empty, or that
	 * holds a bubble; that cell goes to row and col.
	 */
	private int nearest(boolean empty) {
		int best = Integer.MAX_VALUE;
		for (int r = 0; r < model.rowCount; r++) {
			for (int c = 0; c < model.columnCount - r % 2; c++) {
				if ((model.cellAt(r, c) == 0) == empty) {
					int ex = cellX(r, c) - (int) x, ey = r * cellSize - (int) y;
					if (ex * ex + ey * ey < best) {
						best = ex * ex + ey * ey;
						row = r;
						col = c;
					}
				}
			}
		}
		return best;
	}

	private int cellX(int r, int c) {
		return (r % 2) * cellSize / 2 + c * cellSize;
	}

	/**
	 * One frame of the marked bubbles leaving: all are put back where they were drawn, then
	 * drawn smaller (BURST) or lower (FALL). The last frame leaves the board without them.
	 */
	private boolean leave(Graphics g) {
		int drawnOffset = offset;
		frame++;
		int size = cellSize;
		if (mode == BURST) {
			size = cellSize * (frames - frame) / frames;
		} else {
			offset += 2 * frame;
		}
		for (int pass = 0; pass < 2; pass++) {
			for (int r = 0; r < model.rowCount; r++) {
				for (int c = 0; c < model.columnCount; c++) {
					int cell = model.cellAt(r, c);
					if (cell < 0 && pass == 0) {
						restore(g, cellX(r, c), r * cellSize + drawnOffset, cellSize, cellSize);
					} else if (cell < 0 && size > 0) {
						int inset = (cellSize - size) / 2;
						BubbleGameCanvas.drawShadedBubble(g, -cell, boardLeft + cellX(r, c)
								+ inset, boardTop + r * cellSize + offset + inset, size);
					}
				}
			}
		}
		return mode == BURST ? frame < frames : offset < boardHeight;
	}
}
