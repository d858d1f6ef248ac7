/*
 * Tests GameModel's rules on a board emptied before each test: bursting groups, falling bubbles,
 * cells outside the ragged board and the aim's limits.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules, on an empty board of six rows by five columns.
 */
public class GameModelTest {

	private final GameModel model = new GameModel();

	public GameModelTest() {
		// Level 0 fills the top three rows at random; board then empties them and sets bubbles to
		// 0, but bubbleType keeps its random load.
		model.setBoardSize(6, 5);
		MidletHostTest.board(model);
	}

	@Test
	public void twoOfAColourStayThreeBurst() {
		model.land(1, 0, 0);
		model.land(1, 0, 1);
		assertFalse(model.hasBurstingGroup());
		assertTrue(model.canShoot());
		model.land(2, 0, 2);
		// Stands in for the shot taking the loaded bubble, so nextBubble reloads from what
		// remains: the only type left, 2.
		model.bubbleType = 0;
		// Row 1 is shifted right, so (1, 1) touches (0, 1) and (0, 2); with (0, 0) the ones make
		// three.
		model.land(1, 1, 1);
		assertTrue(model.hasBurstingGroup());
		model.nextBubble();
		assertEquals(0, model.cellAt(0, 0) + model.cellAt(0, 1) + model.cellAt(1, 1));
		assertEquals(1, model.bubbles);
		assertEquals(3, model.removedBubbles);
		assertEquals(30, model.points);
		assertEquals(2, model.bubbleType);
		assertFalse(model.hasFallingBubbles());
	}

	@Test
	public void bubblesNoLongerHangingFall() {
		model.land(2, 0, 0);
		model.land(1, 1, 0);
		model.land(3, 2, 0);
		model.land(4, 3, 0);
		model.land(1, 1, 1);
		model.bubbleType = 0;
		// (1, 0), (1, 1) and (1, 2) burst; (2, 0) and (3, 0) hung only from (1, 0), so nextBubble
		// marks them to fall.
		model.land(1, 1, 2);
		model.nextBubble();
		assertTrue(model.hasFallingBubbles());
		assertEquals(-3, model.cellAt(2, 0));
		assertEquals(2, model.cellAt(0, 0));
		assertEquals(2, model.bubbleType);
		model.nextBubble();
		assertEquals(0, model.cellAt(2, 0) + model.cellAt(3, 0));
		assertEquals(1, model.bubbles);
		assertEquals(5, model.removedBubbles);
		assertFalse(model.isBoardCleared());
	}

	@Test
	public void cellsOutsideTheBoardAreEmpty() {
		model.land(1, 0, 4);
		model.land(1, 5, 0);
		assertEquals(1, model.cellAt(0, 4));
		assertEquals(0, model.cellAt(1, 4));
		assertEquals(0, model.cellAt(-1, 0));
		assertEquals(0, model.cellAt(0, -1));
		assertEquals(0, model.cellAt(6, 0));
		assertEquals(0, model.cellAt(0, 5));
	}

	@Test
	public void aimStaysUpward() {
		model.turnAim(200);
		assertEquals(170, model.aimAngle);
		model.turnAim(-400);
		assertEquals(10, model.aimAngle);
	}
}
