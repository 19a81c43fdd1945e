/*
 * Gives the test classes a running boxit whose home folder holds a given .boxit.ini, and drives it
 * as a person would. start writes the ini and builds the game; get and set reach its private
 * fields by reflection, and the short readers such as board or popup are built on get. key, type
 * and mouse hand made-up events straight to the listeners on canMain on the event thread, through
 * onEvents, so a test's next line sees their effect; close disposes the window and interrupts
 * timMain after each test.
 */
import java.awt.Canvas;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;


// Starts boxit with user.home in a temporary folder and sends events to the listeners it registers
public abstract class GameRun {

	interface Action { void run() throws Exception; }

	@Rule public TemporaryFolder home = new TemporaryFolder();
	boxit game;
	Canvas canvas;

	/**
	 * The ini is written before user.home is set and the game is built, so the new boxit finds it;
	 * the property is global to the JVM, so every call sets it again.
	 */
	void start(String ini) throws Exception {
		Files.writeString(ini(), ini);
		System.setProperty("user.home", home.getRoot().getPath());
		game = new boxit();
		canvas = (Canvas) get("canMain");
	}

	Path ini() { return home.getRoot().toPath().resolve(".boxit.ini"); }

	@After public void close() throws Exception {
		if (game == null) { return; }
		game.dispose();
		Thread timer = (Thread) get("timMain");
		if (timer != null) { timer.interrupt(); }
	}

	Object get(String name) throws Exception {
		Field field = boxit.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(game);
	}

	void set(String name, Object value) throws Exception {
		Field field = boxit.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(game, value);
	}

	/**
	 * These fields are bytes: the cast unboxes a Byte and widens it to int, and a field of another
	 * type throws ClassCastException.
	 */
	int popup() throws Exception { return (byte) get("showPopup"); }
	int[][] board() throws Exception { return (int[][]) get("valToken"); }
	int tokens() throws Exception { return (byte) get("countToken"); }
	boolean paused() throws Exception { return (boolean) get("runPause"); }
	int[] buttons() throws Exception { return (int[]) get("actButton"); }
	/**
	 * rank counts from 1, so rank 1 is element 0; in each entry, index 0 is the name and index 1
	 * the tokens, as the tests read them.
	 */
	String[] score(int rank) throws Exception { return (String[]) ((ArrayList) get("dataScore")).get(rank - 1); }

	// On the event thread, as a person's events arrive
	void onEvents(Action action) throws Exception {
		// A one-element array, because the lambda may not assign a local; invokeAndWait would wrap
		// a thrown exception, and this way the test gets it with its own type.
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try { action.run(); } catch (Exception e) { failure[0] = e; }
		});
		if (failure[0] != null) { throw failure[0]; }
	}

	void key(int code) throws Exception {
		onEvents(() -> {
			for (KeyListener listener : canvas.getKeyListeners()) {
				// Only keyPressed is sent, with no typed or released event, to every key listener
				// in turn.
				listener.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
			}
		});
	}

	void type(String text) throws Exception {
		for (char ch : text.toCharArray()) {
			onEvents(() -> {
				for (KeyListener listener : canvas.getKeyListeners()) {
					listener.keyTyped(new KeyEvent(canvas, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
				}
			});
		}
	}

	void mouse(int id, int button, int x, int y) throws Exception {
		// The held-button mask follows the button, so BUTTON3 gives BUTTON3_DOWN_MASK; a drag
		// reports NOBUTTON from getButton.
		int mask = (button == MouseEvent.BUTTON1) ? MouseEvent.BUTTON1_DOWN_MASK : MouseEvent.BUTTON3_DOWN_MASK;
		MouseEvent e = new MouseEvent(canvas, id, 0, mask, x, y, 1, false, id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : button);
		onEvents(() -> {
			for (MouseListener listener : canvas.getMouseListeners()) {
				if (id == MouseEvent.MOUSE_PRESSED) { listener.mousePressed(e); }
				if (id == MouseEvent.MOUSE_RELEASED) { listener.mouseReleased(e); }
			}
			for (MouseMotionListener listener : canvas.getMouseMotionListeners()) {
				if (id == MouseEvent.MOUSE_DRAGGED) { listener.mouseDragged(e); }
			}
		});
	}

	// The middle of a field, field code (first index + 1) * 10 + (second index + 1)
	int[] field(int code) throws Exception {
		// For field 23 this is tokenX[1] + 36 and tokenY[2] + 36.
		return new int[] {((int[]) get("tokenX"))[code / 10 - 1] + 36, ((int[]) get("tokenY"))[code % 10 - 1] + 36};
	}

	// Drags the token on a field with the left button and drops it at x, y
	void drag(int from, int x, int y) throws Exception {
		int[] start = field(from);
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, start[0], start[1]);
		mouse(MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON1, x, y);
		mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, x, y);
	}

	void drag(int from, int to) throws Exception {
		drag(from, field(to)[0], field(to)[1]);
	}

	// A new game, then this board in valToken's order, and its count of tokens
	void newGame(int[][] tokens) throws Exception {
		key(KeyEvent.VK_N);
		byte count = 0;
		// count changes inside the loop, so the lambda gets its final copy, left.
		for (int[] row : tokens) { for (int token : row) { if (token != 0) { count++; } } }
		byte left = count;
		onEvents(() -> {
			// Each row is cloned into the game's array, so later moves do not change the caller's
			// array, which tests compare against afterwards.
			for (int inx = 0; inx < 5; inx++) { board()[inx] = tokens[inx].clone(); }
			set("countToken", left);
		});
	}

	static int[][] sorted() {
		int[][] tokens = new int[5][5];
		// inx 7 gives tokens[1][2] = 2 * 10 + 3 = 23, so every field holds the token with its own
		// code.
		for (int inx = 0; inx < 25; inx++) { tokens[inx / 5][inx % 5] = (inx / 5 + 1) * 10 + inx % 5 + 1; }
		return tokens;
	}

	// Ends the running game through Stop and Yes with the given result
	void finish(int count, int minutes, int seconds) throws Exception {
		// The result is set while the question that A opens is still showing, so Enter ends the
		// game with these values.
		key(KeyEvent.VK_A);
		set("countToken", (byte) count);
		set("countTimeM", (byte) minutes);
		set("countTimeS", (byte) seconds);
		key(KeyEvent.VK_ENTER);
	}

	static String scores(int count, String tokens, String time) {
		StringBuilder ini = new StringBuilder("[Options]\nSound=0\nScores=" + count + "\n[Scores]\n");
		for (int inx = 1; inx <= count; inx++) {
			ini.append(inx + "-Name=P" + inx + "\n" + inx + "-Tokens=" + tokens + "\n" + inx + "-Time=" + time + "\n");
		}
		return ini.toString();
	}

}
