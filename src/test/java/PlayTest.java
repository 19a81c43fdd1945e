/*
 * Moves tokens by dragging them with the left button and checks the board, the count of tokens,
 * and the undo, pause, stop and clock paths. Boards come from sorted, where each field holds its
 * own code, or from arrays given to newGame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import org.junit.Test;


public class PlayTest extends GameRun {

	// Fields 22 and 23 hold each other's token, every other field its own
	static int[][] swapped() {
		int[][] tokens = sorted();
		tokens[1][1] = 23;
		tokens[1][2] = 22;
		return tokens;
	}

	@Test public void validDropReplacesTheTarget() throws Exception {
		start("[Options]\nSound=0\n");
		newGame(sorted());
		// Token 11 goes onto field 12, which holds 12: the same row, and both tens digits are 1.
		drag(11, 12);
		assertEquals(11, board()[0][1]);
		assertEquals(0, board()[0][0]);
		assertEquals(24, tokens());
		assertEquals(1, buttons()[2]);
	}

	@Test public void invalidDropsChangeNothing() throws Exception {
		start("[Options]\nSound=0\n");
		newGame(swapped());
		drag(11, 12);
		// clone copies only the outer array, so each row is cloned too; otherwise before would
		// share rows with the board and could never differ from it.
		int[][] before = board().clone();
		for (int inx = 0; inx < 5; inx++) { before[inx] = before[inx].clone(); }
		drag(23, 32);	// another row and column, though 22 and 32 share a digit
		drag(13, 11);	// an empty field
		drag(13, 13);	// its own field
		// Field 22 holds 23 and field 32 holds 32: the fields share a column, but the tens digits
		// are 2 and 3 and the units 3 and 2.
		drag(22, 32);	// 23 and 32 share no digit
		drag(13, 20, 460);	// off the board
		assertArrayEquals(before, board());
		assertEquals(24, tokens());
	}

	@Test public void undoTakesBackMoveAfterMove() throws Exception {
		start("[Options]\nSound=0\n");
		newGame(sorted());
		drag(11, 12);
		// Token 13 goes onto field 12, which now holds 11: the same row, with tens digit 1 in
		// both.
		drag(13, 12);
		key(KeyEvent.VK_F8);
		assertEquals(24, tokens());
		assertEquals(13, board()[0][2]);
		assertEquals(11, board()[0][1]);
		assertEquals(1, buttons()[2]);
		int[] spot = field(33);
		// A right-button press and release on field 33 takes back the first move, as F8 took back
		// the second.
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, spot[0], spot[1]);
		mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON3, spot[0], spot[1]);
		assertEquals(25, tokens());
		assertArrayEquals(sorted(), board());
		assertEquals(0, buttons()[2]);
		// a game stopped with moves on its stack leaves nothing to undo in the next one
		drag(11, 12);
		finish(24, 0, 1);
		key(KeyEvent.VK_ENTER);
		key(KeyEvent.VK_ENTER);
		key(KeyEvent.VK_N);
		assertEquals(0, buttons()[2]);
	}

	@Test public void pauseStopsTheClockAndLosingFocusOnlyPauses() throws Exception {
		start("[Options]\nSound=0\n");
		key(KeyEvent.VK_N);
		key(KeyEvent.VK_P);
		assertTrue(paused());
		Object clock = get("countTimeS");
		Thread.sleep(1500);
		assertEquals(clock, get("countTimeS"));
		key(KeyEvent.VK_P);
		assertFalse(paused());
		onEvents(() -> game.processWindowEvent(new WindowEvent(game, WindowEvent.WINDOW_DEACTIVATED)));
		assertTrue(paused());
		// A second loss of focus keeps the pause; it does not toggle the way P does.
		onEvents(() -> game.processWindowEvent(new WindowEvent(game, WindowEvent.WINDOW_DEACTIVATED)));
		assertTrue(paused());
	}

	@Test public void lastMoveOpensGameOverThenUndoOrFinish() throws Exception {
		start("[Options]\nSound=0\n");
		int[][] tokens = new int[5][5];
		tokens[0][0] = 11;
		tokens[0][1] = 12;
		newGame(tokens);
		drag(11, 12);
		assertEquals(2, popup());
		assertTrue(paused());
		// Escape on that popup takes the move back and resumes, so the board is as dealt.
		key(KeyEvent.VK_ESCAPE);
		assertEquals(0, popup());
		assertFalse(paused());
		assertArrayEquals(tokens, board());
		drag(11, 12);
		key(KeyEvent.VK_ENTER);
		assertFalse((boolean) get("runGame"));
		assertEquals(3, popup());
		// The count of tokens left is stored with two digits, so 1 is written as 01.
		assertEquals("01", score(1)[1]);
	}

	@Test public void stopAsksFirstAndResumesOnlyARunningGame() throws Exception {
		start("[Options]\nSound=0\n");
		key(KeyEvent.VK_N);
		key(KeyEvent.VK_A);
		assertEquals(6, popup());
		assertTrue(paused());
		key(KeyEvent.VK_ESCAPE);
		assertEquals(0, popup());
		assertFalse(paused());
		key(KeyEvent.VK_P);
		// If the game is paused before Stop, Escape leaves it paused rather than resuming it.
		key(KeyEvent.VK_A);
		key(KeyEvent.VK_ESCAPE);
		assertTrue(paused());
		key(KeyEvent.VK_A);
		key(KeyEvent.VK_ENTER);
		assertFalse((boolean) get("runGame"));
		assertEquals(3, popup());
	}

	@Test public void clockAtSixtyMinutesTimesOut() throws Exception {
		start("[Options]\nSound=0\n");
		key(KeyEvent.VK_N);
		set("countTimeS", (byte) 59);
		set("countTimeM", (byte) 59);
		// The sets place the clock one second before 60:00; the poll allows up to 3 s for the
		// timer to get there.
		for (int wait = 0; (wait < 30) && (popup() != 9); wait++) { Thread.sleep(100); }
		assertEquals(9, popup());
		assertTrue(paused());
		assertEquals((byte) 60, get("countTimeM"));
		key(KeyEvent.VK_ENTER);
		assertFalse((boolean) get("runGame"));
		assertEquals(3, popup());
	}

}
