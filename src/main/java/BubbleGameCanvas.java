/*
 * Runs a bubble-shooter game on a full-screen canvas. A low-priority thread loops in run() through
 * a state machine (level intro, aiming, flight, burst, fall, level won, paused, game over), while
 * key events aim, fire or open the pause menu. A state's one-time setup runs on the first pass
 * after state differs from lastState, and that pass also empties the sprite slots. paint() draws
 * the current state into an offscreen buffer and then the active sprites. A sprite that finishes
 * passes its nextState back to the loop. Board geometry and the model live in static fields set by
 * layoutBoard().
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final public class BubbleGameCanvas extends GameCanvas implements Runnable {

	/**
	 * For digit keys this keeps the last four digits typed: pressing 1, 3, 9, 7 gives 0, 1, 13,
	 * 139, 1397, and paint() checks that value to overlay the canvas size.
	 */
	private int cheatInput = 0;
	private volatile boolean running;
	private Thread gameThread;
	private long lastFrameTime;
	private static GameModel model;

	private ShooterSprite shooterSprite;
	private AimCursor aimCursor;
	private MessageSprite messageSprite;

	private int canvasWidth, canvasHeight;
	private int statusBarHeight;
	private static int boardTop,boardLeft,boardWidth,boardHeight;
	private static int boardRows,boardColumns, cellSize;

	private Font[] fonts;
	private int aimOffset;
	/**
	 * state is written by key handling, the game loop and paintSprites(). lastState is the state
	 * whose setup the loop last ran, so a mismatch marks a fresh entry.
	 */
	private volatile int state, lastState;
	/**
	 * countdown drives the level intro from 10 down to -1. lastPaintTime records when the intro
	 * was last drawn and paces each countdown step.
	 */
	private long countdown, lastPaintTime;
	private boolean needsRepaint;
	private long stateChangeTime;

	private int imageX, imageY;
	private int imageClipX, imageClipY;

	private static final int ST_SETUP = 1;
	private static final int ST_INIT = 3;
	private static final int ST_BUBBLE_CTRL = 5;
	private static final int ST_BUBBLE_FLY = 6;
	private static final int ST_BUBBLE_LOST = 7;
	private static final int ST_BUBBLE_DROP = 8;
	private static final int ST_NEXT_BUBBLE = 9;
	private static final int ST_LEVEL_FINISHED = 10;
	private static final int ST_PAUSED = 11;
	private static final int ST_GAME_OVER = 12;

	/**
	 * Ten fixed sprite slots, where null means free. Lower slots paint first, so later slots draw
	 * on top.
	 */
	private FlyingBubble[] flyingBubbles;

	public BubbleGameCanvas() {
		super(false);
		setFullScreenMode(true);
		model = null;
		lastFrameTime = 0;
		fonts = new Font[3];
		fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_LARGE); // 0
		fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM); // 1
		fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL); // 2
		// Must be ST_SETUP before startThread, which only launches in that state.
		state = ST_SETUP;

		initSprites();
		lastState = 0;
		shooterSprite = new ShooterSprite(40, ST_BUBBLE_FLY, this);
		aimCursor = new AimCursor(40,  this);
		messageSprite = new MessageSprite(1, 0x0000ff00, fonts[1], 0x00333333 ,this);

		// The first thread runs only the setup state (initLevel) and then stops itself. resume()
		// starts the thread again.
		startThread();
	}

	private void startThread() {
		if (state == ST_SETUP) {
			running = true;
			gameThread = new Thread(this);
			gameThread.setPriority(Thread.MIN_PRIORITY);
			gameThread.start();
		}
	}

	/**
	 * Waits for the setup pass if it is still under way and shows this canvas. If the thread is
	 * still running, it waits 100 ms so a loop that is about to clear running can do so. It then
	 * restarts the thread if it has stopped.
	 */
	final public void resume() {
		if (state == ST_SETUP) {
			try {
				gameThread.join();
			} catch (InterruptedException ignored) {
			}
		}
		Display.getDisplay(MidletHost.app).setCurrent(this);

		if (running) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		if (!running) {
			running = true;
			gameThread = new Thread(this);
			gameThread.start();
		}
		needsRepaint = true;
		repaint();
	}

	final public void pause() {
		if (!running)
			return;
		running = false;
		try {
			gameThread.join();
		} catch (InterruptedException e) {
		}
	}

	private void updateCanvasSize() {
		canvasWidth = getWidth();
		canvasHeight = getHeight();
	}

	/**
	 * Places the status bar, sizes square cells and centres the board. A cell is at most a 1/8 of
	 * the width, 1/9 of the height below the bar, and 15 px. Example: a 240x320 canvas with a 16
	 * px font gives a 19 px bar and 301 px below it. The cell is min(30, 33, 15) = 15, giving 16
	 * columns by 20 rows and a 240x300 board at x=0. Needs the model for its board image.
	 */
	private void layoutBoard() {
		int bubblesY = 2;
		int textHeight = fonts[1].getHeight();
		int textY = bubblesY + textHeight + 1;

		statusBarHeight = textY;

		messageSprite.setBounds(5, bubblesY, canvasWidth - 5, statusBarHeight
				- bubblesY);

		boardTop = statusBarHeight;
		boardLeft = 0;
		boardWidth = canvasWidth;
		boardHeight = canvasHeight - boardTop;
		int maxFitX = boardWidth / 8;
		int maxFitY = boardHeight / 9;

		cellSize = maxFitX;
		if (cellSize > maxFitY) {
			cellSize = maxFitY;
		}
		if (cellSize > 15) {
			cellSize = 15;
		}
		boardColumns = boardWidth / cellSize;
		boardRows = boardHeight / cellSize;
		boardWidth = boardColumns * cellSize;
		boardHeight = boardRows * cellSize;
		boardLeft = (canvasWidth - boardWidth) / 2;

		aimCursor
				.init(boardLeft + boardWidth / 2, boardTop
						+ boardHeight, cellSize, model);

		Image img = model.boardImage();

		// An image wider than the canvas gets a negative centred x, so imageX is set to 0 and the
		// overhang is kept in imageClipX. drawBoardImage() subtracts it again, so the image stays
		// centred with both sides cropped.
		imageX = (canvasWidth - img.getWidth()) / 2;
		if (imageX >= 0) {
			imageClipX = 0;
		} else {
			imageClipX = -imageX;
			imageX = 0;
		}
		imageY = (canvasHeight - img.getHeight()) / 2;
		if (imageY >= 0) {
			imageClipY = 0;
		} else {
			imageClipY = -imageY;
			imageY = 0;
		}
	}

	public final void keyRepeated(int keyCode) {
		switch (state) {
		case ST_BUBBLE_CTRL: {
			handleKey(keyCode, true);
		}
		}
	}

	public final void keyPressed(int keyCode) {
		handleKey(keyCode, false);
	}

	private void handleKey(int keyCode, boolean repeat) {
		int action;
		// Digit, * and # keys keep their raw key code as the action, so the KEY_NUM cases below
		// match them. Other keys map to game actions such as LEFT or FIRE.
		if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
				|| keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR) {
			action = keyCode;
			cheatInput = ((cheatInput % 1000) * 10)
					+ (keyCode - Canvas.KEY_NUM0);
		} else {
			action = getGameAction(keyCode);
		}
		// * or # opens the pause menu in any state and skips the repaint check below.
		if (action == Canvas.KEY_POUND || action == Canvas.KEY_STAR) { // pause
			MenuScreens.showPauseMenu();
			return;
		}else{
			switch (state) {
			case ST_BUBBLE_CTRL: {
				switch (action) {
				case Canvas.LEFT:
				case Canvas.RIGHT:
				case Canvas.KEY_NUM4:
				case Canvas.KEY_NUM6:
					// A fresh press turns by 2, and each repeat adds 4 up to 15, so holding the
					// key gives 2, 6, 10, 14, 15, 15.
					if (repeat) {
						aimOffset += 4;
						if (aimOffset > 15) {
							aimOffset = 15;
						}
					} else {
						aimOffset = 2;
					}
					if (action == Canvas.LEFT || action == Canvas.KEY_NUM4) {
						model.turnAim(+aimOffset);
					} else {
						model.turnAim(-aimOffset);
					}
					aimCursor.updateAim();
					break;
				case Canvas.FIRE:
				case Canvas.KEY_NUM5: {
					// Firing only adds the shot sprite. The change of state comes later, when
					// paintSprites() finds the sprite finished and copies its nextState.
					if (model.canShoot()) {
						shooterSprite.launch(boardWidth / 2 - cellSize / 2,
								boardHeight - cellSize / 2, cellSize, boardLeft,
								boardTop, boardWidth, boardHeight, model);
						addSprite(shooterSprite, false);
					}
				}
					break;
				case Canvas.KEY_NUM1: {
					needsRepaint = true;
				}
				}
				break;
			}
			case ST_PAUSED: {
				switch (action) {
				case Canvas.FIRE:
				case Canvas.KEY_NUM5:
					// Re-enters the intro: the loop reruns layoutBoard() and the countdown for the
					// level the model started in the level-finished state.
					state = ST_INIT;
				}
			}
			break;
			case ST_GAME_OVER: {
				MidletHost.app.ActivateGui();
				break;
			}
			}
		}
		if (needsRepaint) {
			repaint();
		}
	}

	/**
	 * Prepares a fresh level and reruns the intro, except while setup or the intro is already
	 * under way.
	 */
	final public void startGame() {
		if(state != ST_SETUP && state != ST_INIT){
			initLevel();
			state = ST_INIT;
		}
	}

	private void initLevel() {
		if (model == null) {
			model = new GameModel();
		} else {
			model.reset();
		}		
		updateCanvasSize();
		model.start();
	}
	
	final public void run() {
		int previousState = 0;
		boolean nextLevelStarted = false;
		boolean finished;

		while (running) {
			long now = System.currentTimeMillis();
			finished = false;
			// First pass in a new state: the loop remembers the previous state, time-stamps the
			// entry and drops all sprites, so each state starts with empty slots.
			if (lastState != state) {
				finished = true;
				previousState = lastState;
				lastState = state;
				stateChangeTime = now;

				// cleanup previous state
				clearSprites();
			}
			switch (state) {
			case ST_SETUP: {
				initLevel();
				state = ST_INIT;
				running = false;
			}
				break;
			case ST_INIT: {
				if (finished) {

					layoutBoard();

					model.setBoardSize(boardRows, boardColumns);

					countdown = 10;
					lastPaintTime = now;
					needsRepaint = true;
				} else if (countdown >= 0 && now - lastPaintTime > 300) {
					needsRepaint = true;
					countdown--;
				}
				if (countdown < 0) {
					needsRepaint = false;
					state = ST_BUBBLE_CTRL;
				}
			} // case
				break;

			case ST_BUBBLE_CTRL: {
				if (finished) {
					updateSprites();
					// The board is checked only after a shot has resolved. An empty board wins the
					// level, and a bubble in the cannon area ends the game.
					if(previousState == ST_BUBBLE_FLY 
							|| previousState == ST_BUBBLE_LOST
							|| previousState == ST_BUBBLE_DROP
							|| previousState == ST_NEXT_BUBBLE){
						if(model.isBoardCleared()){
							setStateFinished();
						}else{
							if (bubbleAtCannon()){
								state = ST_GAME_OVER;
							}
						}
					}else{
						needsRepaint = true;
					}
				}
			}
				break;

			case ST_BUBBLE_FLY: {
				if (finished) {
					updateSprites();

					// On entry after a shot, a bursting group starts the burst sprite, which moves
					// the game on later. Otherwise aiming resumes.
					if (model.hasBurstingGroup()) {
						showBurst();
					} else {
						state = ST_BUBBLE_CTRL;
					}
				}
			}
				break;

			case ST_BUBBLE_LOST: {
				if (finished) {
					model.nextBubble();
					state = ST_BUBBLE_DROP;
				}
			}
				break;

			case ST_BUBBLE_DROP: {
				if (finished) {
					updateSprites();

					if (model.hasFallingBubbles()) {
						showFall();
					} else {
						state = ST_BUBBLE_CTRL;
					}
				}

			}
				break;

			case ST_NEXT_BUBBLE: {
				if (finished) {
					model.nextBubble();
					state = ST_BUBBLE_CTRL;
				}
			}
				break;

			case ST_LEVEL_FINISHED: {
				if (finished) {
					needsRepaint = true;
					nextLevelStarted = false;
				} else {
					// model.start() runs on the second pass, after the entry pass has requested
					// the won screen. The screen then stays for 4 s before the resume hint.
					if (!nextLevelStarted) { // after the first update
						model.start();
						nextLevelStarted = true;
					}

					if (now - stateChangeTime > 4000) {
						state = ST_PAUSED;
					}
				}
			}
				break;

			case ST_PAUSED: {
				if (finished) {
					needsRepaint = true;
				}
			}
				break;

			case ST_GAME_OVER: {
				if (finished) {
					needsRepaint = true;
				}
			}
				break;
			}

			if (needsRepaint || hasActiveSprites()) {
				repaint();
			}
			// The thread sleeps only when the state did not change this pass, so a new state's
			// setup runs at once. Without sprites a pass aims for 40 ms but sleeps at least 20: 15
			// ms of work gives a 25 ms sleep, and 30 ms gives 20. With sprites it sleeps until the
			// shortest frameDelay, never negative.
			if (running && lastState == state) {
				// waiting for the next frame:
				// compute timeout based on update frequency
				long delta = System.currentTimeMillis()
						- lastFrameTime;
				long timeOut;
				if (!hasActiveSprites()) {
					timeOut = (1000 / 25) - delta;
					if (timeOut < (1000 / 50))
						timeOut = (1000 / 50);
				} else {
					timeOut = nextSpriteTime() - delta;
					if (timeOut < 0)
						timeOut = 0;
				}
				try {
					Thread.sleep(timeOut);
				} catch (InterruptedException e) {
				}
			}
			lastFrameTime = System.currentTimeMillis();
		}
	}

	/**
	 * Each sprite is added only if missing. The aim cursor takes the last free slot so it paints
	 * above the others.
	 */
	private void updateSprites() {
		 if(!containsSprite(aimCursor)){
			 addSprite(aimCursor, true);
		 }
		 if(!containsSprite(messageSprite)){
			 addSprite(messageSprite,false);
		 }
	}

	private void showFall() {
		ShooterSprite sprite = new ShooterSprite(40, ST_NEXT_BUBBLE, this);
		sprite.startFallAnimation(cellSize, boardLeft, boardTop, boardWidth,boardHeight, model);
		addSprite(sprite, false);
	}

	private void showBurst() {
		ShooterSprite sprite = new ShooterSprite(40, ST_BUBBLE_LOST, this);
		sprite.startBurstAnimation(5, cellSize, boardLeft, boardTop, boardWidth,
				boardHeight, model);
		addSprite(sprite, false);
	}

	private void clearBackground(Graphics g) {
		g.setColor(0x00000000);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
	}

	private void drawBoardImage(Graphics gr) {
		Image img = model.boardImage();
		gr.drawImage(img, imageX - imageClipX, imageY - imageClipY,
				Graphics.TOP | Graphics.LEFT);
	}

	private void drawLevelIntro(Graphics g) {
		int part = 10, line = 10;
		g.setClip(0, 0, canvasWidth, canvasHeight);
		clearBackground(g);
		// With countdown 10 this gives blue 0xdd - 187 = 0x22. It brightens by 17 per step while
		// the stripes shrink from full width.
		g.setColor(0xdd - ((int)(countdown+1))*17);
		int stripeWidth = ((int) countdown) * canvasWidth / part;
		// alternating stripes that shrink as the countdown runs down
		for (int y = 0; y < canvasHeight; y += line) {
			// Even rows start at the left edge and odd rows end at the right edge. At countdown 5
			// on a 240 px canvas each stripe is 120 px wide.
			int offs = ((y / line) % 2) * (canvasWidth - stripeWidth);
			g.fillRect(offs, y, stripeWidth, line);
		}

		drawTextScreen(g, false, StatusMessages.levelText(model.level), 
				StatusMessages.playTimeText(countdown), 
				StatusMessages.bubblesText(model.bubbles), 
				StatusMessages.bubbleTypeText(model.bubbleType),
        		StatusMessages.levelBonusText(model.levelPoints));
		lastPaintTime = System.currentTimeMillis();
	}

	public static String statusText() {
		return StatusMessages.statusLine(model.points, model.bubbles);
	}

	public final void drawBoardBackground(Graphics g) {
		g.setColor(0x00000000);
		g.fillRect(boardLeft, boardTop, boardWidth, boardHeight);
		drawBoardImage(g);
	}

	/**
	 * Stops at the first row with no bubble, so no rows below it are drawn.
	 */
	private void drawBoard(Graphics g) {
		clearBackground(g);
		g.setColor(0x00333333);
		g.fillRect(0, 0, canvasWidth, statusBarHeight);
		g.setClip(boardLeft, boardTop, boardWidth, boardHeight);
		drawBoardBackground(g);
		final int rows = model.rowCount;
		final int cols = model.columnCount;
		for (int y = 0; y < rows; y++) {
			// odd rows are shifted by half a cell and hold one bubble less
			int startX = boardLeft + (y % 2) * cellSize / 2;
			boolean any = false;
			int maxCols = cols - (y % 2);
			for (int x = 0; x < maxCols; x++) {
				int type;
				if ((type = model.cellAt(y, x)) > 0) {
					any = true;
					drawBubble(g, type, startX + x * cellSize, boardTop + y
							* cellSize);
				}
			}
			if (!any) {
				break;
			}
		}
	}

	/**
	 * Uses the same odd-row offset and width as drawBoard(). Out-of-range coordinates and cells of
	 * type 0 or less draw nothing.
	 */
	public final void drawCell(Graphics g, int y, int x) {
		if (y < 0) {
			return;
		}
		if (x < 0) {
			return;
		}
		if (y >= model.rowCount) {
			return;
		}
		if (x >= (model.columnCount - (y % 2))) {
			return;
		}
		int type;
		if ((type = model.cellAt(y, x)) > 0) {
			drawBubble(g, type, boardLeft + (y % 2) * cellSize / 2 + x
					* cellSize, boardTop + y * cellSize);
		}

	}

	public final void drawBubble(Graphics g, int type, int x, int y) {
		drawShadedBubble(g, type, x, y, cellSize);
	}

	/**
	 * Draws sz/2 filled circles, largest first, each smaller one shifted right and down. Its
	 * colour is stepped by the value GraphicsUtil.blend() returns. Types 1 to 6 pick colours, and
	 * any other type uses black. Example: sz 15 gives radii 7 down to 1, with the last circle at
	 * offset (8, 4).
	 */
	public static void drawShadedBubble(Graphics g, int type, int x, int y, int sz) {
		int color;
		switch (type) {
		case 1:
			color = 0xff0000;
			break;
		case 2:
			color = 0x00ff00;
			break;
		case 3:
			color = 0x0000ff;
			break;
		case 4:
			color = 0x00ffff;
			break;
		case 5:
			color = 0xffff00;
			break;
		case 6:
			color = 0xff00ff;
			break;
		default:
			color = 0;
		}
		int from = 0xffffff;
		// base color darkened to 80% per channel
		int to = ((color & 0x0000ff) * 8 / 10)
				+ ((((color & 0x00ff00) * 8 / 10)) & 0x00ff00)
				+ ((((color & 0xff0000) * 8 / 10)) & 0xff0000);
		int maxR = sz / 2;
		int clr = GraphicsUtil.blend(from, to, maxR);
		for (int i = maxR; i > 0; i--) {
			g.setColor(from + clr * i);
			g.fillArc(x + 4 * (maxR - i) / 3, y + 2 * (maxR - i) / 3, i * 2, i * 2, 0,
					360);
		}
	}

	private void setStateFinished() {
		state = ST_LEVEL_FINISHED;
	}

	private void drawLevelWon(Graphics g) {
		drawTextScreen(g, true, "Gut gemacht!", 
				StatusMessages.levelDoneText(model.level), 
				StatusMessages.totalBubblesText(model.removedBubbles), 
        		StatusMessages.levelPointsText(model.levelPoints), 
        		StatusMessages.totalPointsText(model.points));
	}

	/**
	 * Draws a header, a subheader and three body lines, each centred. Blank slots in the
	 * three-entry array let GraphicsUtil.fitFont() size one line or the whole body group together.
	 * The body uses at most the medium font. When clear is set, the board image is drawn behind
	 * the text.
	 */
	private void drawTextScreen(Graphics g, boolean clear, String line1, String line2, String line3, String line4,  String line5) {
		String[] text = new String[3];
		int midX = canvasWidth / 2;
		int y = 0;

		if (clear) {
			clearBackground(g);
			g.setClip(0, 0, canvasWidth, canvasHeight);
			drawBoardImage(g);
		}
		int gap = 5;
		// print header
		text[text.length -1] = "";
		text[text.length -2] = "";
		text[0] = line1;
		Font f = GraphicsUtil.fitFont(text, fonts, canvasWidth);
		y += gap;
		GraphicsUtil.drawString(g, f, text[0], midX, y,
				Graphics.TOP | Graphics.HCENTER, 0x00ffffff, 0x00000000);
		y += f.getHeight() + gap;

		text[0] = line2;
		f = GraphicsUtil.fitFont(text, fonts, canvasWidth);
		GraphicsUtil.drawString(g, f, text[0], midX, y,
				Graphics.TOP | Graphics.HCENTER, 0x00ffffff, 0x00000000);
		y += f.getHeight() + gap;

		int boxH;
		int footY;
		text[0] = line3;
		text[1] = line4;
		text[2] = line5;
		f = GraphicsUtil.fitFont(text, fonts, canvasWidth);
		if (f == fonts[0]) {
			f = fonts[1];
		}
		// body lines
		boxH = f.getHeight();
		gap = boxH / 2;
		// The body is vertically centred but never starts above the subheader. Example: 16 px
		// lines on a 320 px canvas give gap 8 and a start of (320-48-16)/2 = 128.
		footY = (canvasHeight - text.length * boxH - gap * (text.length - 1)) / 2;
		if (footY > y) {
			y = footY;
		}
		
		for (int i = 0; i < text.length; i++) {
			if(i<2){
				GraphicsUtil.drawString(g, f, text[i], midX, y,
						Graphics.HCENTER | Graphics.TOP, 0x00ff5555, 0x00000000);
			}else{
				GraphicsUtil.drawString(g, f, text[i], midX, y,
						Graphics.HCENTER | Graphics.TOP, 0x00ff0000, 0x00000000);
			}
			y += f.getHeight() + gap;
		}
	}

	private void drawLevelLost(Graphics g) {
		drawTextScreen(g, true, "Spiel fertig", 
				StatusMessages.levelFailedText(model.level), 
				StatusMessages.removedBubblesText(model.removedBubbles), 
				StatusMessages.leftoverBubblesText(model.bubbles), 
				StatusMessages.totalPointsText(model.points));
	}

	private void drawResumeHint(Graphics g) {
		clearBackground(g);
		g.setClip(0, 0, canvasWidth, canvasHeight);
		drawBoardImage(g);
		String text = "Dr\u00fccken Sie 5 zum Weiterspiel!";
		int[] lineBreaks = GraphicsUtil.wrapLines(fonts[1], text,
				canvasWidth - 20);
		int lh = fonts[1].getHeight();
		// lineBreaks[0] holds the line count. Lines are bottom-aligned: the last sits 5 px above
		// the canvas bottom and earlier ones stack upward by the font height.
		for (int idx = 1; idx <= lineBreaks[0]; idx++) {
			GraphicsUtil.drawString(g, fonts[1], GraphicsUtil.getLine(text,
					lineBreaks, idx), 10, canvasHeight - 5
					- (lineBreaks[0] - idx) * lh,
					Graphics.LEFT | Graphics.BOTTOM, 0x0000ff00, 0x00000000);
		}
	}

	/**
	 * Nothing is drawn before setup ends. A size change redoes the layout and forces a full
	 * redraw. The state's background is redrawn only when needsRepaint is set, and active sprites
	 * draw on every call.
	 */
	public final void paint(Graphics g) {
		if (state == ST_SETUP) {
			return;
		}

		Graphics gr;

		if (canvasWidth != getWidth() || canvasHeight != getHeight()) {
			updateCanvasSize();
			layoutBoard();
			needsRepaint = true;
		}
		Image buf = MidletHost.app.GetOffscreenBuffer(canvasWidth, canvasHeight);

		if (needsRepaint || hasActiveSprites()) {
			gr = buf.getGraphics();
			if (needsRepaint) {
				switch (state) {
				case ST_INIT:
					drawLevelIntro(gr);
					break;
				case ST_BUBBLE_CTRL:
				case ST_BUBBLE_FLY:
				case ST_BUBBLE_LOST:
				case ST_BUBBLE_DROP:
				case ST_NEXT_BUBBLE:
					drawBoard(gr);
					break;
				case ST_LEVEL_FINISHED:
					drawLevelWon(gr);
					break;
				case ST_PAUSED:
					drawResumeHint(gr);
					break;
				case ST_GAME_OVER:
					drawLevelLost(gr);
					break;
				}
			}
			paintSprites(gr, needsRepaint);
			needsRepaint = false;
		}
		g.drawImage(buf, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (cheatInput == 1397) {
			g.setClip(0, 0, canvasWidth, canvasHeight);
			String size = String.valueOf(canvasWidth) + " x "
					+ String.valueOf(canvasHeight);
			GraphicsUtil.drawString(g, fonts[1], size, 10, 10, Graphics.LEFT
					| Graphics.TOP, 0x0000ff00, 0x00000000);
		}
	}

	// true if any bubble lies in the rows and columns covered by the aim cursor
	private boolean bubbleAtCannon() {
		final int y1 = (aimCursor.getY() - boardTop) / cellSize;
		int y2 = boardHeight / cellSize;
		if (y2 >= model.rowCount) {
			y2 = model.rowCount - 1;
		}
		// The horizontal span is in board pixels. For odd rows it is moved left by half a cell
		// before division, to match the shifted row. Example: cellSize 15 and x1 100 on row 3 give
		// column 93/15 = 6.
		final int x1 = aimCursor.getLeftX() - boardLeft;
		final int x2 = aimCursor.getRightX() - boardLeft;
		for (int y = y1; y <= y2; y++) {
			int startX = x1 - (y % 2) * cellSize / 2;
			int endX = x2 - (y % 2) * cellSize / 2;
			int startX1 = startX / cellSize;
			int endX1 = endX / cellSize;
			for (int x = startX1; x <= endX1; x++) {
				if (model.cellAt(y, x) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	private void initSprites() {
		flyingBubbles = new FlyingBubble[10];
		clearSprites();
	}

	private synchronized void clearSprites() {
		for (int i = 0; i < flyingBubbles.length; i++) {
			flyingBubbles[i] = null;
		}
	}

	private boolean hasActiveSprites() {
		for (int i = 0; i < flyingBubbles.length; i++) {
			if (flyingBubbles[i] != null) {
				return true;
			}
		}
		return false;
	}

	private boolean containsSprite(FlyingBubble sp) {
		for (int i = 0; i < flyingBubbles.length; i++) {
			if(flyingBubbles[i] == sp){
				return true;
			}
		}
		return false;
	}

	private synchronized long nextSpriteTime() {
		long minTm = -1;
		for (int i = 0; i < flyingBubbles.length; i++) {
			if (flyingBubbles[i] != null) {
				if( minTm == -1 || flyingBubbles[i].frameDelay() < minTm) {
					minTm = flyingBubbles[i].frameDelay();
				}
			}
		}
		return minTm;
	}

	/**
	 * Fills the first free slot from the front, or from the back when toLast is set. When all ten
	 * slots are taken, the sprite is not added.
	 */
	private synchronized void addSprite(FlyingBubble sp, boolean toLast) {
		int len = flyingBubbles.length;
		int incr = 1;
		int start = 0;
		if (toLast) {
			start = len - 1;
			incr = -1;
		}

		for (int i = start; i < len && i > -1; i += incr) {
			if (flyingBubbles[i] == null) {
				flyingBubbles[i] = sp;
				return;
			}
		}

	}

	/**
	 * A false return from draw() retires the sprite. Its nextState, unless -1, becomes the game
	 * state, and the loop then treats it as a fresh entry. If several sprites finish in one call,
	 * the highest slot's state wins.
	 */
	private synchronized void paintSprites(Graphics gr, boolean paint) {
		for (int i = 0; i < flyingBubbles.length; i++) {
			if (flyingBubbles[i] != null) {
				if (!flyingBubbles[i].draw(gr, paint)) {
					if (flyingBubbles[i].nextState != -1) {
						state = flyingBubbles[i].nextState;
					}
					flyingBubbles[i] = null;
				}
			}
		}
	}

}
