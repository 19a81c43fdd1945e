/*
 * Starts boxit from a filled-in ini and checks the title, window, settings and scores it shows,
 * then that a new game deals the board and runs the clock; a second test starts the game in its
 * own JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;


public class StartTest extends GameRun {

	@Test public void startReadsSettingsAndNewGameDealsTheBoard() throws Exception {
		start("[Player]\nName=Zoe\n[Form]\nLeft=20\nTop=30\n[Options]\nSound=0\nScores=2\n"
			+ "[Scores]\n1-Name=Ann\n1-Tokens=03\n1-Time=01:00\n2-Name=Bob\n2-Tokens=07\n2-Time=02:30\n");
		assertEquals("BOXit 2.0.0", game.getTitle());
		assertTrue(game.isShowing());
		assertEquals(20, game.getX());
		assertEquals("Zoe", get("strName"));
		assertFalse((boolean) get("playSound"));
		assertEquals(2, get("lenScore"));
		assertEquals("Bob", score(2)[0]);

		key(KeyEvent.VK_N);
		Set<Integer> dealt = new HashSet<Integer>();
		for (int[] row : board()) { for (int token : row) { dealt.add(token); } }
		Set<Integer> all = new HashSet<Integer>();
		for (int[] row : sorted()) { for (int token : row) { all.add(token); } }
		// 25 fields that equal, as a set, the 25 distinct codes means each code is dealt exactly
		// once.
		assertEquals(all, dealt);
		assertEquals(25, tokens());
		assertEquals(1, buttons()[1]);
		assertTrue((boolean) get("runGame"));
		// 2.2 s leaves room for at least one second on the clock.
		Thread.sleep(2200);
		assertTrue((byte) get("countTimeS") >= 1);
	}

	// The game's own classes alone, without the sound stand-in: on a machine with no audio line it starts all the same
	@Test public void startsWithNoSoundDevice() throws Exception {
		String classes = Path.of(boxit.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		Process run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-Duser.home=" + home.getRoot(), "-cp", classes, "boxit").redirectErrorStream(true).start();
		// Exiting within 5 s is the failure, reported with the output, error stream included; a
		// process still running at that point counts as started and is destroyed.
		if (run.waitFor(5, TimeUnit.SECONDS)) { fail(new String(run.getInputStream().readAllBytes())); }
		run.destroy();
	}

}
