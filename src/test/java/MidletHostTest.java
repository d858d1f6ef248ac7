/*
 * Runs MidletHost in MicroEmulator's headless device and walks its menus and game through key
 * presses, reading private fields by reflection to check titles, entries, the canvas's state and
 * the model. press waits for the event thread so the next check sees a key's effect, while waitFor
 * polls for states the game reaches in its own time.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless device and presses keys as the phone does:
 * each goes to the shown screen's key handler on the event thread.
 */
public class MidletHostTest {

	private MidletHost app;
	private Gui gui;
	private Display display;
	private DisplayAccess keys;
	private BubbleGameCanvas game;
	private GameModel model;

	@Before
	public void startMidlet() {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"MidletHost" });
		// The MIDlet's constructor stores itself here, which is how the test reaches the instance
		// the emulator made.
		app = MidletHost.app;
		gui = app._Gui;
		display = Display.getDisplay(app);
		keys = MIDletBridge.getMIDletAccess(app).getDisplayAccess();
	}

	@After
	public void stopGame() {
		// Pauses the game screen when a test made one, as MidletHost does whenever it leaves that
		// screen.
		if (app._GameScreen != null) {
			app._GameScreen.pause();
		}
	}

	/**
	 * Reads a declared, possibly private field; owner is null for a static one. Any reflection
	 * failure fails the test.
	 */
	static Object field(Class<?> type, Object owner, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Empties the board, then puts bubbles in it: row, column and type for each. */
	static void board(GameModel model, int... cells) {
		// The model's own array, so these writes change its board directly, indexed as row times
		// columnCount plus column.
		int[] board = (int[]) field(GameModel.class, model, "cells");
		Arrays.fill(board, 0);
		for (int i = 0; i < cells.length; i += 3) {
			board[cells[i] * model.columnCount + cells[i + 1]] = cells[i + 2];
		}
		// Counts each triple as one bubble, so triples must name distinct cells with types above
		// 0. bubbleType is left as it was.
		model.bubbles = cells.length / 3;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Presses the key and waits until the event thread has handled it. */
	void press(int keyCode, int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			keys.keyPressed(keyCode);
		}
		// A runnable queued with callSerially runs after the key events already queued, so its
		// countdown tells that they were handled; the wait gives up after 2 s without failing.
		CountDownLatch handled = new CountDownLatch(1);
		display.callSerially(handled::countDown);
		handled.await(2, TimeUnit.SECONDS);
	}

	void press(int keyCode) throws InterruptedException {
		press(keyCode, 1);
	}

	/** Chooses the entry of the shown menu at the index, counted from the top. */
	void choose(int index) throws InterruptedException {
		// Counting from the top works because each new menu starts with entry 0 selected;
		// getKeyCode gives the device's key for the game action.
		press(gui.getKeyCode(Canvas.DOWN), index);
		press(gui.getKeyCode(Canvas.FIRE));
	}

	boolean shows(Object screen) {
		return display.getCurrent() == screen;
	}

	void assertMenu(String title, String... labels) throws InterruptedException {
		waitFor(() -> shows(gui));
		assertEquals(title, gui.currentTitle);
		String[] shown = (String[]) field(Gui.class, gui, "labels");
		// labels has a slot for every entry the menu made room for, so only the first
		// labels.length are compared.
		assertEquals(Arrays.asList(labels), Arrays.asList(shown).subList(0, labels.length));
	}

	void assertMainMenu() throws InterruptedException {
		assertMenu("Bubbles", "Start Spiel", "Hilfe", "Info", "Beenden");
	}

	/** The canvas's ST_ value. */
	int state() {
		return ((Integer) field(BubbleGameCanvas.class, game, "state")).intValue();
	}

	/** Start Spiel, then waits through the intro for the board (ST_BUBBLE_CTRL). */
	void startGame() throws InterruptedException {
		choose(0);
		game = app._GameScreen;
		// State 5 is the board after the intro; MidletHost makes the canvas the first time the
		// game is shown.
		waitFor(() -> shows(game) && state() == 5);
		model = (GameModel) field(BubbleGameCanvas.class, null, "model");
	}

	void shoot(int type) throws InterruptedException {
		// The shot copies the loaded type and clears it, so setting it first fixes the shot's
		// colour.
		model.bubbleType = type;
		press(Canvas.KEY_NUM5);
	}

	@Test
	public void startShowsMainMenu() throws Exception {
		assertMainMenu();
	}

	@Test
	public void helpLeadsToTutorialAndControlsAndBack() throws Exception {
		choose(1);
		assertMenu("Hilfe", "Tutorial", "Controls", "Zuruck");
		choose(0);
		assertMenu("Tutorial", "Zuruck");
		choose(0);
		assertMenu("Hilfe", "Tutorial", "Controls", "Zuruck");
		choose(1);
		assertMenu("Controls", "Zuruck");
		choose(0);
		assertMenu("Hilfe", "Tutorial", "Controls", "Zuruck");
		choose(2);
		assertMainMenu();
	}

	@Test
	public void infoLeadsBackToMainMenu() throws Exception {
		choose(2);
		assertMenu("Info", "Zuruck");
		choose(0);
		assertMainMenu();
	}

	@Test
	public void quitClosesApplication() throws Exception {
		choose(3);
		assertNull(MIDletBridge.getMIDletContext(app));
	}

	@Test
	public void startGameShowsIntroThenBoard() throws Exception {
		choose(0);
		game = app._GameScreen;
		// State 3 is the intro; startGame's FIRE then goes to the shown game screen before it
		// waits for state 5.
		waitFor(() -> shows(game) && state() == 3);
		startGame();
		assertEquals(1, model.level);
		assertTrue(model.bubbles > 0);
		assertTrue(model.cellAt(0, 0) > 0);
	}

	@Test
	public void leftAndRightTurnTheAim() throws Exception {
		startGame();
		press(game.getKeyCode(Canvas.LEFT));
		// From 90 degrees, one LEFT gives 92 and two presses of 6 give 92 - 4 = 88.
		assertEquals(92, model.aimAngle);
		press(Canvas.KEY_NUM6, 2);
		assertEquals(88, model.aimAngle);
	}

	@Test
	public void shotSticks() throws Exception {
		startGame();
		int c = model.columnCount / 2;
		board(model, 0, c, 1);
		shoot(2);
		waitFor(() -> model.bubbles == 2);
		assertEquals(2, model.cellAt(1, c));
		assertTrue(model.canShoot());
	}

	@Test
	public void groupBurstsAndWhatHungFromItFalls() throws Exception {
		startGame();
		int c = model.columnCount / 2;
		// (0, c) and (1, c - 1) are of type 1; (2, c - 1) hangs only from (1, c - 1); (0, 0) is of
		// type 2 and stays.
		board(model, 0, 0, 2, 0, c, 1, 1, c - 1, 1, 2, c - 1, 3);
		shoot(1);
		// The shot and two ones burst and the type 3 bubble falls: 4 bubbles at 10 points each
		// make 40, and type 2 is the only colour left to load.
		waitFor(() -> model.removedBubbles == 4 && model.canShoot());
		assertEquals(0, model.cellAt(0, c) + model.cellAt(1, c - 1) + model.cellAt(2, c - 1));
		assertEquals(2, model.cellAt(0, 0));
		assertEquals(1, model.bubbles);
		assertEquals(40, model.points);
		assertEquals(40, model.levelPoints);
		assertEquals(2, model.bubbleType);
		assertEquals("Punkte: 40 Bubbles: 1", BubbleGameCanvas.statusText());
		waitFor(() -> state() == 5);
	}

	@Test
	public void clearedBoardFinishesLevelAndFiveStartsNext() throws Exception {
		startGame();
		int c = model.columnCount / 2;
		board(model, 0, c, 1, 1, c - 1, 1);
		shoot(1);
		waitFor(() -> state() == 11);
		assertEquals(2, model.level);
		press(Canvas.KEY_NUM5);
		waitFor(() -> state() == 5);
		assertTrue(model.bubbles > 0);
		assertEquals(0, model.levelPoints);
		assertEquals(30, model.points);
	}

	@Test
	public void bubblesAtTheCannonEndTheGame() throws Exception {
		startGame();
		// A bubble in the bottom row at the centre column, where the cannon sits; the test expects
		// the shot to end the game (state 12).
		board(model, 0, 0, 2, model.rowCount - 1, model.columnCount / 2, 3);
		shoot(1);
		waitFor(() -> state() == 12);
		press(game.getKeyCode(Canvas.FIRE));
		assertMainMenu();
	}

	@Test
	public void gameMenuEntriesDoTheirWork() throws Exception {
		startGame();
		press(Canvas.KEY_STAR);
		assertMenu("Spielmenu", "Zuruck im Spiel", "Restart", "Hauptmenu", "Beenden");
		choose(0);
		waitFor(() -> shows(game));
		assertEquals(5, state());
		model.points = 7;
		// The test expects # followed by entry 1 to restart: the intro again (state 3) with the
		// points back at 0.
		press(Canvas.KEY_POUND);
		choose(1);
		waitFor(() -> shows(game));
		assertEquals(3, state());
		assertEquals(0, model.points);
		press(Canvas.KEY_STAR);
		choose(1);
		assertMainMenu();
		startGame();
		press(Canvas.KEY_STAR);
		choose(3);
		assertNull(MIDletBridge.getMIDletContext(app));
	}
}
