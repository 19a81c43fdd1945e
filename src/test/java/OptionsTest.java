/*
 * Drives the option keys of a running boxit: sound, fullscreen, help and legal, quit and the boss
 * key. Each test starts from an ini with its own settings and checks the fields or window state
 * that the keys leave.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.List;

import javax.sound.sampled.Clip;

import org.junit.Test;


public class OptionsTest extends GameRun {

	@Test public void soundKeyTogglesWhetherClipsPlay() throws Exception {
		start("[Options]\nSound=0\n");
		Clip click = (Clip) get("sndClick");
		key(KeyEvent.VK_S);
		assertTrue((boolean) get("playSound"));
		assertFalse(click.isRunning());
		key(KeyEvent.VK_S);
		assertFalse((boolean) get("playSound"));
		assertTrue(click.isRunning());
	}

	@Test public void fullscreenSwitchesOrSaysItIsNotAvailable() throws Exception {
		start("[Options]\nSound=0\n");
		key(KeyEvent.VK_F4);
		// Where fullscreen is not available, the key opens popup 5 instead and Enter closes it;
		// either way the window must still show.
		if ((boolean) get("isFullscreen")) {
			key(KeyEvent.VK_F4);
			assertFalse((boolean) get("isFullscreen"));
		} else {
			assertEquals(5, popup());
			key(KeyEvent.VK_ENTER);
			assertEquals(0, popup());
		}
		assertTrue(game.isShowing());
	}

	// The lines the browser of the ini was started with, once it has written the count given
	List<String> opened(Path file, int count) throws Exception {
		// Waits at most 50 × 100 ms, five seconds, since the browser runs as its own process;
		// after that the file is read as it stands, and a missing file throws.
		for (int wait = 0; (wait < 50) && (!Files.exists(file) || (Files.readAllLines(file).size() < count)); wait++) {
			Thread.sleep(100);
		}
		return Files.readAllLines(file);
	}

	@Test public void helpAndLegalOpenTheHelpPageInTheBrowserOfTheIni() throws Exception {
		Path browser = home.getRoot().toPath().resolve("browser");
		Path file = home.getRoot().toPath().resolve("opened");
		// The browser is a shell script that appends its first argument, the URL that
		// BrowserLauncher passes, as one line to file, so each page opened adds a line.
		Files.writeString(browser, "#!/bin/sh\necho \"$1\" >> " + file + "\n");
		browser.toFile().setExecutable(true);
		start("[Options]\nSound=0\n[Help]\nBrowser=" + browser + "\n");
		key(KeyEvent.VK_N);
		key(KeyEvent.VK_F1);
		assertTrue(paused());
		assertTrue(opened(file, 1).get(0).matches("file:/.*/help.html"));
		key(KeyEvent.VK_F9);
		assertEquals(8, popup());
		key(KeyEvent.VK_L);
		assertTrue(opened(file, 2).get(1).matches("file:/.*/help.html#license"));
		key(KeyEvent.VK_ENTER);
		assertEquals(0, popup());
	}

	@Test public void quitAsksFirstThenWritesTheSettingsTheNextStartReads() throws Exception {
		start("[Player]\nName=Zoe\n[Options]\nSound=1\nScores=1\n[Scores]\n1-Name=Ann\n1-Tokens=03\n1-Time=01:00\n");
		key(KeyEvent.VK_S);
		onEvents(() -> game.setLocation(30, 40));
		key(KeyEvent.VK_F10);
		assertEquals(1, popup());
		key(KeyEvent.VK_ESCAPE);
		assertEquals(0, popup());
		key(KeyEvent.VK_F10);
		// The manager allows every permission but turns System.exit into a SecurityException,
		// which leaves the JVM running; onEvents catches it on the event thread and rethrows it
		// here.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {}
			public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			key(KeyEvent.VK_ENTER);
			fail("quit did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		game.dispose();
		// A second boxit reads the ini written at quit: the name from it, the position set before
		// quitting, and sound off after S.
		game = new boxit();
		assertEquals("Zoe", get("strName"));
		assertEquals(30, game.getX());
		assertEquals(40, game.getY());
		assertFalse((boolean) get("playSound"));
		assertEquals(1, get("lenScore"));
		assertTrue(Files.readString(ini()).contains("1-Name=Ann"));
	}

	@Test public void bossKeyDisguisesTheWindowUntilItIsRestored() throws Exception {
		start("[Options]\nSound=0\n");
		key(KeyEvent.VK_B);
		assertEquals("Unbenannt - Editor", game.getTitle());
		onEvents(() -> game.processWindowEvent(new WindowEvent(game, WindowEvent.WINDOW_DEICONIFIED)));
		assertEquals("BOXit 2.0.0", game.getTitle());
	}

}
