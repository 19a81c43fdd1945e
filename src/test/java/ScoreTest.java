/*
 * Ends games with chosen results against score tables read from the ini, and checks where each
 * result ranks, how a name is typed in, how the table pages and how it is emptied.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.Test;


public class ScoreTest extends GameRun {

	@Test public void typedNameGoesToTheRankedEntry() throws Exception {
		start("[Options]\nSound=0\nScores=4\n[Scores]\n1-Name=Ann\n1-Tokens=03\n1-Time=05:00\n2-Name=Bob\n2-Tokens=05\n"
			+ "2-Time=02:00\n3-Name=Cid\n3-Tokens=05\n3-Time=04:00\n4-Name=Dan\n4-Tokens=08\n4-Time=00:10\n");
		key(KeyEvent.VK_N);
		// 5 tokens in 04:00 ties Cid's 5 in 04:00 and ranks 4th: behind Ann's 3 tokens, Bob's
		// shorter 02:00 and the equal Cid, and ahead of Dan's 8.
		finish(5, 4, 0);
		assertEquals(3, popup());
		assertEquals(4, get("mrkScore"));
		// Six backspaces are expected to empty the name, and Enter then leaves the popup open.
		type("\b\b\b\b\b\b");
		assertEquals(0, buttons()[13]);
		key(KeyEvent.VK_ENTER);
		assertEquals(3, popup());
		type("Evex\b");
		assertEquals(1, buttons()[13]);
		key(KeyEvent.VK_B);
		assertEquals("BOXit 2.0.0", game.getTitle());
		key(KeyEvent.VK_ENTER);
		assertEquals(4, popup());
		assertEquals("Eve", score(4)[0]);
		assertEquals("Cid", score(3)[0]);
		key(KeyEvent.VK_ENTER);

		// a shorter time goes before an equal count, fewer tokens before any time
		key(KeyEvent.VK_N);
		// 5 tokens in 03:00 goes between Bob's 02:00 and Cid's 04:00, so it ranks 3rd.
		finish(5, 3, 0);
		assertEquals(3, get("mrkScore"));
		key(KeyEvent.VK_ENTER);
		key(KeyEvent.VK_ENTER);
		key(KeyEvent.VK_N);
		// 4 tokens beats every count of 5 whatever the time, but not Ann's 3, so it ranks 2nd; the
		// table now holds 4 + 3 = 7 entries.
		finish(4, 59, 0);
		assertEquals(2, get("mrkScore"));
		assertEquals("04", score(2)[1]);
		assertEquals(7, get("lenScore"));
	}

	@Test public void resultPastTheHundredthShowsTheTableAtOnce() throws Exception {
		start(scores(100, "01", "00:01"));
		key(KeyEvent.VK_N);
		// 25 tokens is worse than all 100 entries of 01 tokens, so no rank is marked and the table
		// keeps 100 rows.
		finish(25, 0, 5);
		assertEquals(4, popup());
		assertEquals(0, get("mrkScore"));
		assertEquals(100, get("lenScore"));
	}

	// Whether the table's footer shows this text: the game's own writeText draws it on a plain fill
	boolean footerReads(String text) throws Exception {
		// The footer's top-left pixel gives the fill colour, so that corner must show no text; any
		// pixel that differs in the footer rectangle gives false.
		BufferedImage frame = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		BufferedImage expected = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		int x = (int) get("textHighFootX"), y = (int) get("textHighFootY"), w = (int) get("textHighFootW"), h = (int) get("textHighFootH");
		Object frameGraphics = get("big");
		onEvents(() -> {
			canvas.update(frame.createGraphics());
			Graphics2D g = expected.createGraphics();
			g.setColor(new Color(frame.getRGB(x, y)));
			g.fillRect(0, 0, 640, 480);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			set("big", g);
			Method write = canvas.getClass().getDeclaredMethod("writeText", String.class, int.class, int.class, int.class,
				int.class, int.class, boolean.class, boolean.class, Font.class);
			write.setAccessible(true);
			write.invoke(canvas, text, x, y, w, h, 0, false, false, get("fntText"));
			set("big", frameGraphics);
		});
		for (int px = x; px < x + w; px++) {
			for (int py = y; py < y + h; py++) {
				if (frame.getRGB(px, py) != expected.getRGB(px, py)) { return false; }
			}
		}
		return true;
	}

	@Test public void tablePagesAndClampsWithTheRowsShownInTheFooter() throws Exception {
		start(scores(30, "05", "01:00"));
		key(KeyEvent.VK_F6);
		assertEquals(4, popup());
		assertTrue(footerReads("1-11 / 30"));
		assertFalse(footerReads("1-10 / 30"));
		// With 11 of 30 rows shown, End goes to 30 - 11 + 1 = 20 and Down stays there; Page Up
		// goes back 10, Home goes to 1 and Left stays at 1; Page Down goes to 11, then to 20
		// rather than 21, and Up goes to 19, so rows 19 to 29 show.
		int[][] steps = {{KeyEvent.VK_END, 20}, {KeyEvent.VK_DOWN, 20}, {KeyEvent.VK_PAGE_UP, 10}, {KeyEvent.VK_HOME, 1},
			{KeyEvent.VK_LEFT, 1}, {KeyEvent.VK_PAGE_DOWN, 11}, {KeyEvent.VK_PAGE_DOWN, 20}, {KeyEvent.VK_UP, 19}};
		for (int[] step : steps) {
			key(step[0]);
			assertEquals(step[1], get("shwScore"));
		}
		assertTrue(footerReads("19-29 / 30"));
		key(KeyEvent.VK_ENTER);
		assertEquals(0, popup());
	}

	@Test public void resetAsksFirstThenEmptiesTheTable() throws Exception {
		start(scores(3, "05", "01:00"));
		key(KeyEvent.VK_F6);
		key(KeyEvent.VK_DELETE);
		assertEquals(7, popup());
		key(KeyEvent.VK_ESCAPE);
		assertEquals(4, popup());
		assertEquals(3, get("lenScore"));
		key(KeyEvent.VK_DELETE);
		key(KeyEvent.VK_ENTER);
		assertEquals(4, popup());
		assertEquals(0, get("lenScore"));
		assertTrue(((ArrayList) get("dataScore")).isEmpty());
	}

}
