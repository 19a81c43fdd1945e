/*
 * Runs a 5x5 token puzzle in a 640x480 frame. A move drags a token onto another token that shares
 * its first or second field digit, and only when the two token values also share a digit; the held
 * value replaces the target, so one token leaves the board with each move. The inner canvas turns
 * mouse input into moves and button presses and paints every frame into one back buffer, while
 * keyMain offers the same actions from the keyboard; all of them read and change the frame's
 * shared fields. showPopup selects which dialog is drawn and which slice of the button arrays is
 * live. A timer thread counts seconds while a game runs unpaused, moves are stacked in an undo
 * string, results are ranked into a score list, and the constructor loads, and the confirmed quit
 * path saves, name, window state, sound and scores in an ini file.
 */
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;
import java.util.ResourceBundle;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;


/**
 * All game state lives in these fields; the nested canvas, the timer thread and the key listener
 * read and write them directly.
 */
public class boxit extends JFrame {


	String strAppTitle = "BOXit";
	String strAppVersion = "2.0.0";

	/**
	 * Only a bare file name at first; the constructor prefixes it with the user.home directory
	 * when that property is non-empty, and quitting writes to the same resulting path.
	 */
	private String strIniFile = ".boxit.ini";


	private Image imgAppIcon = null;
	private Image imgBigIcon = null;
	private Image imgBoss = null;

	private JPanel contentPane = null;
	private boxit_canvas canMain;
	/**
	 * Created and started by clickButtonNew for each new game, then interrupted and set to null by
	 * gameOver; volatile so a reference written on one thread is seen by the others.
	 */
	private volatile boxit_timer timMain = null;

	private GraphicsDevice device;
	/**
	 * dmdOriginal is captured at startup so doWindow can restore it; dmdGame is the mode requested
	 * when switching to fullscreen.
	 */
	private DisplayMode dmdOriginal;
	private DisplayMode dmdGame;
	private boolean isFullscreen = false;

	/**
	 * mainX and mainY come from the ini file, are refreshed before entering fullscreen and reused
	 * by doWindow; mainW and mainH also size the back buffer and centre every dialog.
	 */
	private int mainX = 0;
	private int mainY = 0;
	private int mainW = 640;
	private int mainH = 480;

	/**
	 * runGame is true from clickButtonNew until gameOver; runPause is flipped only by doPause;
	 * tmpPause keeps the pause state from before the cancel dialog (popup 6) so choosing "no" can
	 * restore it.
	 */
	private boolean runGame = false;
	boolean runPause = false;
	boolean tmpPause = false;

	private Cursor curDefault;
	private Cursor curHand;
	private Cursor curMove;

	private boolean playSound = true;
	private Clip sndSplash = null;
	private Clip sndStart = null;
	private Clip sndClick = null;
	private Clip sndDrag = null;
	private Clip sndDrop = null;
	private Clip sndNodrop = null;
	private Clip sndUndo = null;
	private Clip sndKey = null;
	private Clip sndNohigh = null;
	private Clip sndHigh = null;

	/**
	 * countToken starts at 25, drops by one per move and rises by one per undo; countTimeM and
	 * countTimeS are advanced once a second by the timer.
	 */
	private byte countToken = 0;
	private byte countTimeM = 0;
	private byte countTimeS = 0;

	// Stack of moves, 6 digits each: source field, target field, replaced token value
	private String strUndo = "";
	/**
	 * Formats 7 as "07", so stored times always have the fixed "MM:SS" layout that calcScore
	 * parses by character position.
	 */
	DecimalFormat leadZero = new DecimalFormat("00");

	/**
	 * Static so getBrowser can hand it out without an instance; the constructor replaces it with
	 * the ini value from section Help when one is present.
	 */
	static String strBrowser = "mozilla";
	private String strName = "Player";
	/**
	 * Name entry accepts at most this many characters; keyTyped stops appending at the limit.
	 */
	private int lenNameMax = 16;
	/**
	 * Raw list of String[3] rows {name, tokens, time}, ordered best first, so list index i holds
	 * rank i + 1.
	 */
	private ArrayList dataScore = new ArrayList();
	/**
	 * shwScore is the 1-based rank of the first row on screen, mrkScore the 1-based rank of the
	 * newest result (0 when none is marked), pagScore the rows per page, lenScore a cached
	 * dataScore.size() refreshed after every change, and maxScore the worst rank a new result may
	 * still take.
	 */
	private int shwScore = 1;
	private int mrkScore = 0;
	private int pagScore = 11;
	private int lenScore = 0;
	private int maxScore = 100;

	/**
	 * While false, clickButtonQuit only opens the confirm dialog; the "yes" button and Enter in
	 * popup 1 set it so the next call saves and exits.
	 */
	private boolean confirmQuit = false;

	/**
	 * Every visible label is looked up here by key, and getString throws when a key is missing, so
	 * each key in resButton and each text key used in update must exist in the bundle.
	 */
	private ResourceBundle messages = ResourceBundle.getBundle("boxit");

	/**
	 * bi is the 640x480 back buffer, big draws into it, and saveAT is big's original transform,
	 * restored after writeVertical rotates the drawing.
	 */
	private BufferedImage bi;
	private Graphics2D big;
	private AffineTransform saveAT;

	/**
	 * writeButton picks one of the four button colours from actButton; the text colours serve
	 * writeText, with the Input pair also used for highlighted score rows.
	 */
	private Font fntButton = new Font("Helvetica", Font.BOLD, 15);
	private Font fntText = new Font("Dialog", Font.BOLD, 15);
	private Font fntTitle = new Font("Dialog", Font.BOLD, 18);
	private Font fntCopyr = new Font("Dialog", Font.BOLD, 12);
	private Color colButtonLight = new Color(192,192,192);
	private Color colButtonShadow = new Color(128,128,128);
	private Color colButtonDisabled = new Color(160,160,160);
	private Color colButtonNormal = new Color(160,0,0);
	private Color colButtonOver = new Color(192,64,0);
	private Color colButtonClick = new Color(255,128,0);
	private Color colText = new Color(0,128,64);
	private Color colTextShadow = new Color(192,255,192);
	private Color colInput = new Color(32,64,128);
	private Color colInputShadow = new Color(192,192,255);

	/**
	 * Last pointer position; the dragged token is drawn centred on it.
	 */
	private int mouseX;
	private int mouseY;
	/**
	 * overToken and holdToken store field codes (positions), not token values, and 0 means none;
	 * overButton and holdButton store a button index plus one, with holdButton 101 marking a
	 * right-click undo press.
	 */
	private int overToken = 0;
	private int holdToken = 0;
	private int overButton = 0;
	private int holdButton = 0;

	private Image imgBackground;
	private Image imgDialog1;
	private Image imgDialog2;
	private Image imgHighscore;
	private Image imgAbout;

	/**
	 * Dialog origins are centred in 640x480: questionX = (640 - 440) / 2 = 100 and questionY =
	 * (480 - 180) / 2 = 150, the score table sits at 100,20 and the about box at 100,75. Java runs
	 * field initialisers in textual order, so mainW and mainH must stay declared above these.
	 */
	private int questionW = 440;
	private int questionH = 180;
	private int questionX = (mainW - questionW) / 2;
	private int questionY = (mainH - questionH) / 2;
	private int highscoreW = 440;
	private int highscoreH = 440;
	private int highscoreX = (mainW - highscoreW) / 2;
	private int highscoreY = (mainH - highscoreH) / 2;
	private int aboutW = 440;
	private int aboutH = 330;
	private int aboutX = (mainW - aboutW) / 2;
	private int aboutY = (mainH - aboutH) / 2;
	/**
	 * imgToken is indexed by a token value's digits minus one; rctToken holds each field's hit
	 * area widened by tokenR on every side; rctField is set to cover the board.
	 */
	private Image[][] imgToken = new Image[5][5];
	private Rectangle[][] rctToken = new Rectangle[5][5];
	private Rectangle rctField;
	// Token values and field positions are encoded as (row + 1) * 10 + (column + 1); 0 means empty
	private int[][] valToken = {
		{11, 12, 13, 14, 15},
		{21, 22, 23, 24, 25},
		{31, 32, 33, 34, 35},
		{41, 42, 43, 44, 45},
		{51, 52, 53, 54, 55}
	};
	private Image imgNodrop;
	/**
	 * Active dialog: 0 none, 1 quit confirm, 2 no moves left, 3 name entry, 4 score table, 5
	 * fullscreen failed, 6 cancel running game, 7 reset scores confirm, 8 about, 9 timeout. It
	 * also indexes btnPopup and begPopup.
	 */
	private byte showPopup = 0;
	// Number of buttons per popup; begPopup holds the index of each popup's first button
	private int[] btnPopup = {9,2,2,1,8,1,2,2,2,1};
	/**
	 * Filled by the constructor as a running sum of btnPopup, giving
	 * {0,9,11,13,14,22,23,25,27,29}; popup 4, for example, owns buttons 14 to 21.
	 */
	private int[] begPopup = {0,0,0,0,0,0,0,0,0,0};
	private int numPopup = btnPopup.length;
	/**
	 * One resource key per button index, in the same order as buttonX, buttonY and actButton;
	 * writeButton replaces the keys for indices 0 and 1 at draw time and prefixes 4 and 5 with a
	 * check box.
	 */
	private String[] resButton = {
		"ButtonMainNewgame",
		"ButtonMainPause",
		"ButtonMainUndo",
		"ButtonMainHighscores",
		"ButtonMainSound",
		"ButtonMainFullscreen",
		"ButtonMainHelp",
		"ButtonMainAbout",
		"ButtonMainQuit",
		"ButtonQuitNo",
		"ButtonQuitYes",
		"ButtonGameoverUndo",
		"ButtonGameoverFinish",
		"ButtonNameOk",
		"ButtonHighscoreReset",
		"ButtonHighscoreClose",
		"ButtonHighscoreFirst",
		"ButtonHighscorePgup",
		"ButtonHighscorePre",
		"ButtonHighscoreNext",
		"ButtonHighscorePgdn",
		"ButtonHighscoreLast",
		"ButtonFullscreenOk",
		"ButtonQuitNo",
		"ButtonQuitYes",
		"ButtonQuitNo",
		"ButtonQuitYes",
		"ButtonAboutLegal",
		"ButtonAboutClose",
		"ButtonGameoverFinish"
	};


	// Button state: 0 disabled, 1 normal, 2 hover, 3 pressed
	private int[] actButton = {1,0,0,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1};
	/**
	 * Built in the canvas constructor; its length follows actButton, and that loop reads
	 * buttonX[i] and buttonY[i] for each index, so those arrays need at least as many entries.
	 */
	private Rectangle[] rctButton = new Rectangle[actButton.length];

	/**
	 * Loaded from images "digit0" to "digit11".
	 */
	private Image[] imgDigit = new Image[12];

	/**
	 * Left edges of the five columns and top edges of the five rows, 79 px apart. With tokenR = 3
	 * the first field's hit rectangle is x 83, y 43, 78 by 78.
	 */
	private int[] tokenX = {86,165,244,323,402};
	private int[] tokenY = {46,125,204,283,362};
	private int tokenW = 72;
	private int tokenH = 72;
	private int tokenR = 3;

	/**
	 * The main buttons stand in one column at x 500; dialog buttons are offsets from their
	 * dialog's origin, for example 100 + 30 = 130 for "no" and 100 + 290 = 390 for "yes" in the
	 * quit dialog.
	 */
	private int[] buttonX = {
		500,
		500,
		500,
		500,
		500,
		500,
		500,
		500,
		500,
		questionX+30,
		questionX+290,
		questionX+30,
		questionX+290,
		questionX+290,
		highscoreX+30,
		highscoreX+290,
		highscoreX+40,
		highscoreX+80,
		highscoreX+120,
		highscoreX+290,
		highscoreX+330,
		highscoreX+370,
		questionX+290,
		questionX+30,
		questionX+290,
		questionX+30,
		questionX+290,
		aboutX+30,
		aboutX+290,
		questionX+290
	};
	/**
	 * Dialog buttons sit near each dialog's bottom edge, for example questionY + 120 = 270 and
	 * highscoreY + 380 = 400.
	 */
	private int[] buttonY = {
		40,
		85,
		130,
		175,
		225,
		270,
		320,
		365,
		410,
		questionY+120,
		questionY+120,
		questionY+120,
		questionY+120,
		questionY+120,
		highscoreY+380,
		highscoreY+380,
		highscoreY+320,
		highscoreY+320,
		highscoreY+320,
		highscoreY+320,
		highscoreY+320,
		highscoreY+320,
		questionY+120,
		questionY+120,
		questionY+120,
		questionY+120,
		questionY+120,
		aboutY+270,
		aboutY+270,
		questionY+120
	};
	/**
	 * buttonWs is used for indices 16 to 21, both for the hit rectangle and for centring the
	 * label.
	 */
	private int buttonW = 120;
	private int buttonWs = 30;
	private int buttonH = 30;

	/**
	 * Score columns sit side by side from highscoreX = 100: number at 130, name at 170, tokens at
	 * 360 and time at 435; table rows start at y 85 and writeText offsets each further row by its
	 * line number.
	 */
	private int textDialogX = questionX + 30; 
	private int textDialogY = questionY + 30;
	private int textDialogW = questionW - 60; 
	private int textDialogH = 70;
	private int textHighNumX = highscoreX + 30;
	private int textHighNumW = 40;
	private int textHighNameX = highscoreX + textHighNumW + 30;
	private int textHighNameW = 190;
	private int textHighTokensX = highscoreX + textHighNumW + textHighNameW + 30;
	private int textHighTokensW = 75;
	private int textHighTimeX = highscoreX + textHighNumW + textHighNameW + textHighTokensW + 30;
	private int textHighTimeW = 75;
	private int textHighHeadY = highscoreY + 30;
	private int textHighHeadH = 30;
	private int textHighLineY = highscoreY + 65;
	private int textHighLineH = 30;
	private int textHighFootX = highscoreX + 160;
	private int textHighFootW = 120;
	private int textHighFootY = highscoreY + 320;
	private int textHighFootH = 30;


	private int nodropW = 32;
	private int nodropH = 32;

	/**
	 * Status column to the left of the board, x 35 to 75; writeVertical places its labels inside
	 * it.
	 */
	private int textStatusX = 35;
	private int textStatusY = 55;
	private int textStatusW = 40;
	private int textStatusH = 370;

	/**
	 * The last digit of each counter sits at y 140 and every earlier digit 12 px lower, so the
	 * numbers read upward like the rotated labels.
	 */
	private int countTokenX = 39;
	private int countTokenY = 140;
	private int countTimeX = 56;
	private int countTimeY = 140;
	private int countDigitH = 12;

	/**
	 * Result of the latest moveCheck call; the game-over scan in mouseReleased also uses it as its
	 * found flag.
	 */
	private boolean moveValid = false;

	/**
	 * Assigned in the frame constructor before the canvas is built, because the canvas constructor
	 * registers it as well.
	 */
	private KeyListener keyMain = null;

/**
 * Paints the whole scene off-screen and turns mouse events into token moves and button presses;
 * key input reaches the same state through keyMain.
 */
private class boxit_canvas extends Canvas implements MouseListener, MouseMotionListener {

	public boxit_canvas() {

		addMouseMotionListener(this);
		addMouseListener(this);
		addKeyListener(keyMain);


		for (int inx = 0; inx < 5; inx++) {
			for (int iny = 0; iny < 5; iny++) {
				// Field [0][0] gets x 86 - 3 = 83, y 46 - 3 = 43 and size 72 + 6 = 78 each way;
				// the 79 px pitch leaves a 1 px gap between neighbouring rectangles.
				rctToken[inx][iny] = new Rectangle(
					tokenX[inx] - tokenR,
					tokenY[iny] - tokenR,
					tokenW + (tokenR * 2),
					tokenH + (tokenR * 2)
				);
			}
		}

		// Spans five widened fields each way: 5 * 78 = 390 px from 83,43.
		rctField = new Rectangle(
			tokenX[0] - tokenR,
			tokenY[0] - tokenR,
			(tokenW + (tokenR * 2)) * 5,
			(tokenH + (tokenR * 2)) * 5
		);


		// Every button first gets the standard width; the next loop then narrows the paging
		// buttons.
		for (int inx = 0; inx < rctButton.length; inx++) {
			rctButton[inx] = new Rectangle(
				buttonX[inx],
				buttonY[inx],
				buttonW,
				buttonH
			);
		}

		// The highscore paging buttons are narrow
		for (int inx = 16; inx < 22; inx++) {
			rctButton[inx] = new Rectangle(
				buttonX[inx],
				buttonY[inx],
				buttonWs,
				buttonH
			);
		}

		// update draws each frame here and copies it to the screen in one call, so a half-drawn
		// frame is never shown.
		bi = new BufferedImage(mainW, mainH, BufferedImage.TYPE_INT_RGB);
		big = bi.createGraphics();

		// Kept so writeVertical can return to unrotated drawing.
		saveAT = big.getTransform();
	}



	/**
	 * The left button picks up tokens and presses dialog buttons; the right button pressed on the
	 * board starts an undo press.
	 */
	public void mousePressed(MouseEvent e) {


		if (e.getButton() == MouseEvent.BUTTON1) {

			mouseX = e.getX();
			mouseY = e.getY();


			// A token can be picked only with no dialog open, a game running unpaused and nothing
			// already held; empty fields (value 0) are skipped.
			if ((showPopup == 0) && runGame && !runPause && (holdToken == 0)) {

				for (int inx = 0; inx < 5; inx++) {
					for (int iny = 0; iny < 5; iny++) {
						if (rctToken[inx][iny].contains(e.getX(), e.getY())) {
							if (valToken[inx][iny] != 0) {
								doSound(sndDrag);
								// Stores the field code, so inx 1 and iny 2 give 23.
								holdToken = ((inx + 1) * 10) + (iny + 1);
								// Clears the previous drag's target so nothing is highlighted
								// before the first drag event.
								overToken = 0;
								moveValid = true;
								updateCursor(e);
								updateLocation(e);
							}
						}
					}
				}

			}


			// Only the current popup's buttons react, for example indices 14 to 21 when showPopup
			// is 4; disabled buttons (state 0) are ignored.
			for (
				int inx = begPopup[showPopup];
				inx < begPopup[showPopup] + btnPopup[showPopup];
				inx++
			) {
				if (
					(rctButton[inx].contains(e.getX(), e.getY())) &&
					(actButton[inx] > 0)
				) {
					// Index plus one, so the first main button is 1; this matches the case labels
					// in mouseReleased.
					holdButton = inx + 1;
					actButton[inx] = 3;
					updateLocation(e);
				}
			}

		}

		// Right click on the field acts as the undo button
		if (
			(e.getButton() == MouseEvent.BUTTON3) &&
			runGame &&
			!runPause &&
			(showPopup == 0) &&
			rctField.contains(e.getX(), e.getY()) &&
			(actButton[2] == 1)
		) {
			// 101 lies outside the button numbers 1 to 30, so the left-button release loop never
			// accepts it and only the right-button check in mouseReleased completes the undo.
			holdButton = 101;
			actButton[2] = 3;
			updateLocation(e);
		}


	}


	/**
	 * Tracks the field under the pointer while a token is held and re-checks the move so the paint
	 * code can show a valid or invalid drop.
	 */
	public void mouseDragged(MouseEvent e) {

		mouseX = e.getX();
		mouseY = e.getY();

		if ((showPopup == 0) && runGame && !runPause && (holdToken > 0)) {
			overToken = 0;
			for (int inx = 0; inx < 5; inx++) {
				for (int iny = 0; iny < 5; iny++) {
					if (rctToken[inx][iny].contains(e.getX(), e.getY())) {
						overToken = ((inx + 1) * 10) + (iny + 1);
					}
				}
			}
			// With the pointer off the board overToken stays 0, getTokenX(0) and getTokenY(0) give
			// -1, no field index matches, and moveCheck reports invalid without reading valToken.
			moveCheck(overToken, holdToken);
			updateLocation(e);
		}

	}


	/**
	 * Completes a drop, a button click or a right-click undo, then checks whether any move is left
	 * and clears all press and hold state.
	 */
	public void mouseReleased(MouseEvent e) {


		if (e.getButton() == MouseEvent.BUTTON1) {

			mouseX = e.getX();
			mouseY = e.getY();

			if (
				(showPopup == 0) &&
				runGame &&
				!runPause &&
				(holdToken != 0)
			) {


				// Re-checked because a press followed by a release with no drag leaves overToken
				// 0, which then counts as invalid.
				moveCheck(overToken, holdToken);

				// Releasing over the token's own field passes moveCheck (same field, same value)
				// but is rejected here and plays the no-drop sound.
				if (moveValid && (overToken != holdToken)) {

					int inx = getTokenX(overToken);
					int iny = getTokenY(overToken);
					int hnx = getTokenX(holdToken);
					int hny = getTokenY(holdToken);

					// Records are prepended, newest first: holding 12 over 15 with value 34 adds
					// "121534". A valid target is never empty, so each record is exactly six
					// digits.
					strUndo =
						Integer.toString(holdToken) +
						Integer.toString(overToken) +
						Integer.toString(valToken[inx][iny]) +
						strUndo;

					// The held value overwrites the target and its source field becomes empty,
					// leaving one token fewer.
					valToken[inx][iny] = valToken[hnx][hny];
					valToken[hnx][hny] = 0;
					countToken --;

					// Any completed move makes undo available.
					actButton[2] = 1;

					moveValid = false;

					doSound(sndDrop);

				} else {

					moveValid = false;

					doSound(sndNodrop);

				}

			}


			for (
				int inx = begPopup[showPopup];
				inx < begPopup[showPopup] + btnPopup[showPopup];
				inx++
			) {
				if (
					(rctButton[inx].contains(e.getX(), e.getY())) &&
					(holdButton == inx + 1) &&
					(actButton[inx] == 3)
				) {

					// Highest first row that still fills a page: 30 scores give 30 - 11 + 1 = 20,
					// showing ranks 20 to 30; 5 scores give -5, clamped to 1.
					int lastPage = 0;
					if (lenScore > 0) {
						lastPage = ((lenScore) - pagScore) + 1;
						if (lastPage > (lenScore)) { lastPage = lenScore; }
						if (lastPage < 1) { lastPage = 1; }
					}

					// Case number is button index plus one: 1 to 9 main column, 10 and 11 quit
					// no/yes, 12 and 13 game-over undo/finish, 14 name OK, 15 to 22 score table,
					// 23 fullscreen OK, 24 and 25 cancel no/yes, 26 and 27 reset no/yes, 28 and 29
					// about legal/close, 30 timeout finish.
					switch (holdButton) {
						case 1:
							clickButtonNew();
							break;
						case 2:
							doSound(sndClick);
							clickButtonPause();
							break;
						case 3:
							clickButtonUndo();
							break;
						case 4:
							doSound(sndClick);
							clickButtonScore();
							break;
						case 5:
							// Sound is toggled first, so the click plays only when sound has just
							// been switched on.
							clickButtonSound();
							doSound(sndClick);
							break;
						case 6:
							doSound(sndClick);
							clickButtonFullscreen();
							break;
						case 7:
							doSound(sndClick);
							clickButtonHelp();
							break;
						case 8:
							doSound(sndClick);
							clickButtonInfo();
							break;
						case 9:
							doSound(sndClick);
							clickButtonQuit();
							break;
						case 10:
							doSound(sndClick);
							showPopup = 0;
							break;
						case 11:
							doSound(sndClick);
							// With confirmQuit set, clickButtonQuit saves the settings and exits
							// instead of reopening the dialog.
							confirmQuit = true;
							clickButtonQuit();
							break;
						case 12:
							showPopup = 0;
							// The no-moves dialog was opened with doPause, so resuming first lets
							// clickButtonUndo pass its running-and-unpaused check.
							doPause();
							clickButtonUndo();
							break;
						case 13:
							doSound(sndClick);
							gameOver();
							break;
						case 14:
							doSound(sndClick);
							((String[]) dataScore.get(mrkScore - 1))[0] = strName;
							showPopup = 4;
							break;
						case 15:
							doSound(sndClick);
							showPopup = 7;
							break;
						case 16:
							doSound(sndClick);
							// Clearing the mark removes the highlight from the score table.
							mrkScore = 0;
							showPopup = 0;
							break;
						case 17:
							doSound(sndClick);
							if (lenScore > 0) { shwScore = 1; }
							break;
						case 18:
							doSound(sndClick);
							if (lenScore > 0) {
								// Paging moves by 1 or 10 rows, clamped to 1..lastPage, and does
								// nothing on an empty list.
								shwScore = shwScore - 10;
								if (shwScore < 1) { shwScore = 1; }
							}
							break;
						case 19:
							doSound(sndClick);
							if (lenScore > 0) {
								shwScore --;
								if (shwScore < 1) { shwScore = 1; }
							}
							break;
						case 20:
							doSound(sndClick);
							if (lenScore > 0) {
								shwScore ++;
								if (shwScore > lastPage) { shwScore = lastPage; }
							}
							break;
						case 21:
							doSound(sndClick);
							if (lenScore > 0) {
								shwScore = shwScore + 10;
								if (shwScore > lastPage) { shwScore = lastPage; }
							}
							break;
						case 22:
							doSound(sndClick);
							if (lenScore > 0) { shwScore = lastPage; }
							break;
						case 23:
							doSound(sndClick);
							showPopup = 0;
							break;
						case 24:
							doSound(sndClick);
							// Resumes only when the game was not already paused before the cancel
							// dialog opened.
							if (!tmpPause) { doPause(); }
							showPopup = 0;
							break;
						case 25:
							doSound(sndClick);
							showPopup = 0;
							gameOver();
							break;
						case 26:
							doSound(sndClick);
							showPopup = 4;
							break;
						case 27:
							doSound(sndClick);
							if (lenScore > 0) {
								mrkScore = 0;
								lenScore = 0;
								// Empties the list and the mark, then returns to the score table.
								dataScore.clear();
							}
							showPopup = 4;
							break;
						case 28:
							doSound(sndClick);
							try{
								// Opens the help file at the "license" anchor; any failure is
								// ignored.
								BrowserLauncher.openURL(getFileURL("license"));
							} catch (Exception exc) {
							}
							break;
						case 29:
							doSound(sndClick);
							showPopup = 0;
							break;
						case 30:
							doSound(sndClick);
							showPopup = 0;
							gameOver();
							break;
					}

				}
				// Runs for every button in the popup, so an enabled button pressed here but
				// released elsewhere also returns to normal.
				if (actButton[inx] > 0) { actButton[inx] = 1; }
			}
		}
		// The right-click undo runs only when it was pressed and released on the board.
		if (
			(e.getButton() == MouseEvent.BUTTON3) &&
			rctField.contains(e.getX(), e.getY()) &&
			(actButton[2] == 3) &&
			(holdButton == 101)
		) {
				clickButtonUndo();
		}


		// Game is over when no pair of remaining tokens allows a valid move
		if (runGame && !runPause) {

			moveValid = false;
			for (int x1 = 0; x1 < 5; x1++) {
				for (int y1 = 0; y1 < 5; y1++) {
					if (valToken[x1][y1] != 0) {

						// Each inner scan starts at the outer field's indices and skips moveCheck
						// once a valid pair is found; moveCheck itself only reports while no
						// dialog is open and the game is unpaused.
						for (int x2 = x1; x2 < 5; x2++) {
							for (int y2 = y1; y2 < 5; y2++) {
								if ((valToken[x2][y2] != 0) && !moveValid) {
									int field1 = ((x1 + 1) * 10) + (y1 + 1);
									int field2 = ((x2 + 1) * 10) + (y2 + 1);
									if (field1 != field2) {
										moveCheck(field1, field2);
									}
								}
							}
						}

					}
				}
			}
			// Without a valid pair the game pauses and the no-moves dialog offers undo or finish.
			if (!moveValid) {
				doPause();
				showPopup = 2;
			}

		}


		// Ends a right-click undo press.
		if (actButton[2] == 3) { actButton[2] = 1; }


		// Any hold ends on release, whether or not the drop succeeded.
		holdToken = 0;
		moveValid = false;
		holdButton = 0;


		updateCursor(e);
		updateLocation(e);
    }

	public void mouseMoved(MouseEvent e) {
		updateCursor(e);
	}


	public void mouseClicked(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}



	// A move is valid when both fields share a row or column and both tokens share a row or column value
	private void moveCheck(int field1, int field2) {


		// While a dialog is open or the game is paused, moveValid is left unchanged.
		if ((showPopup == 0) && runGame && !runPause) {

			// Reset before the test so an earlier true result cannot leak through.
			moveValid = false;

			int x1 = getTokenX(field1);
			int y1 = getTokenY(field1);
			int x2 = getTokenX(field2);
			int y2 = getTokenY(field2);

			// Fields 23 and 25 share first digit 2. Their tokens 41 and 44 share first digit 4, so
			// the move is valid; tokens 41 and 52 share no digit, so it is not.
			if ((x1 == x2) || (y1 == y2)) {

				int token1 = valToken[x1][y1];
				int token2 = valToken[x2][y2];

				int ix1 = getTokenX(token1);
				int iy1 = getTokenY(token1);
				int ix2 = getTokenX(token2);
				int iy2 = getTokenY(token2);

				// An empty field has value 0, whose digits decode to -1, so it never matches a
				// real token and cannot be a target.
				if ((ix1 == ix2) || (iy1 == iy2)) {
					moveValid = true;
				}

			}

		}


	}


	/**
	 * Only requests a repaint; the event is not used.
	 */
	private void updateLocation(MouseEvent e) {
		repaint();
	}

    private void updateCursor(MouseEvent e) {


		// 0 selects the default cursor, 1 the hand and 2 curMove.
		int cursorType = 0;
		int whichButton = 0;

		for (
			int inx = begPopup[showPopup];
			inx < begPopup[showPopup] + btnPopup[showPopup];
			inx++
		) {
			if (rctButton[inx].contains(e.getX(), e.getY())) {
				// No hover while a button is held, so passing over another button during a press
				// does not light it; pressed and disabled buttons keep their state.
				if ((actButton[inx] > 0) && (actButton[inx] < 3) && (holdButton == 0)) {
					cursorType = 1;
					whichButton = inx + 1;
					actButton[inx] = 2;
				}
			} else {
				if ((actButton[inx] > 0) && (actButton[inx] < 3)) {
					actButton[inx] = 1;
				}
			}
		}

		// Repaints only when the hovered button changes, not on every mouse move.
		if (whichButton != overButton) {
			overButton = whichButton;
			updateLocation(e);
		}


			if (
				(showPopup == 0) &&
				runGame &&
				!runPause
			) {
				// The hand shows over an occupied field only while a game runs unpaused with no
				// dialog open.
				if (holdToken == 0) {
					for (int inx = 0; inx < 5; inx++) {
						for (int iny = 0; iny < 5; iny++) {
							if (rctToken[inx][iny].contains(e.getX(), e.getY())) {
								if (valToken[inx][iny] != 0) {
									cursorType = 1;
								}
							}
						}
					}
				} else {
					// While a token is held curMove is used, and update draws the token itself at
					// the pointer.
					cursorType = 2;
				}
			}

		switch (cursorType) {
			case 0:
				setCursor(curDefault);
				break;
			case 1:
				setCursor(curHand);
				break;
			case 2:
				setCursor(curMove);
				break;
		}

    }

    /**
     * Canvas.update normally clears the component before painting; both paths instead go through
     * this update, which copies the finished back buffer without clearing.
     */
    public void paint(Graphics g) {
        update(g);
    }

    /**
     * Layers are drawn in order: background, main buttons, status counters, board tokens, the
     * dragged token, then the active dialog over a grayed copy of the scene.
     */
    public void update(Graphics g) {

			int inx = 0;
			int iny = 0;
			int buuf = 0;

		  // These hints stay on big, so they apply to every later drawing into the back buffer.
		  big.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                           RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		  big.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
							   RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			// Drawn first so every later layer lies on top of it.
			big.drawImage(imgBackground, 0, 0, this);

		// The main buttons are drawn even under a dialog, where makeGray later turns them gray.
		for (
			inx = begPopup[0];
			inx < begPopup[0] + btnPopup[0];
			inx++
		) {
			writeButton(inx);
		}


			// Counters are drawn bottom-up; digit image 10 is a blank leading zero, 11 the colon
			if (runGame) {
				writeVertical(  messages.getString("StatusTokens"), -1, countTokenY + countDigitH + 4 );
				// Tens digit of the token count: for 7 tokens, 7 / 10 = 0 becomes image 10, drawn
				// at y 152, and image 7 goes at y 140.
				buuf = countToken / 10;
				if (buuf == 0) { buuf = 10; }
				big.drawImage(
					imgDigit[buuf],
					countTokenX,
					countTokenY + countDigitH,
					this
				);
				big.drawImage(
					imgDigit[countToken % 10],
					countTokenX,
					countTokenY,
					this
				);
				writeVertical(  messages.getString("StatusTime"), -2, countTimeY + countDigitH * 4 + 4 );
				buuf = countTimeM / 10;
				if (buuf == 0) { buuf = 10; }
				big.drawImage(
					imgDigit[buuf],
					countTimeX,
					countTimeY + countDigitH * 4,
					this
				);
				big.drawImage(
					imgDigit[countTimeM % 10],
					countTimeX,
					countTimeY + countDigitH * 3,
					this
				);
				big.drawImage(
					imgDigit[11],
					countTimeX,
					countTimeY + countDigitH * 2,
					this
				);
				// Seconds keep a visible leading zero: 5:07 draws blank, 5, colon, 0, 7 from y 188
				// up to y 140.
				buuf = countTimeS / 10;
				big.drawImage(
					imgDigit[buuf],
					countTimeX,
					countTimeY + countDigitH,
					this
				);
				big.drawImage(
					imgDigit[countTimeS % 10],
					countTimeX,
					countTimeY,
					this
				);
				if (runPause) {
					writeText(
						messages.getString("StatusPause"),
						(int)rctField.getX(),
						(int)rctField.getY(),
						(int)rctField.getWidth(),
						(int)rctField.getHeight(),
						0,
						false,
						false,
						fntText
					);
				}
			} else {
				writeText(
					messages.getString("StatusNogame"),
					(int)rctField.getX(),
					(int)rctField.getY(),
					(int)rctField.getWidth(),
					(int)rctField.getHeight(),
					0,
					false,
					false,
					fntText
				);
			}


			// Tokens are drawn only while running unpaused, so a paused game shows just the pause
			// text; the held token's field is skipped because that token follows the pointer.
			if (runGame && !runPause) {
				for (inx = 0; inx < 5; inx++) {
					for (iny = 0; iny < 5; iny++) {
						if (
							(holdToken != (((inx + 1) * 10) + (iny + 1))) &&
							(valToken[inx][iny] > 0)
						) {
							// The image comes from the token's value and the position from the
							// field: value 34 on field 12 draws imgToken[2][3] at tokenX[0],
							// tokenY[1].
							int token = valToken[inx][iny];
							if (
								(overToken == (((inx + 1) * 10) + (iny + 1))) &&
								moveValid
							) {
								// A valid drop target shows at 60% opacity; the composite is set
								// back to opaque afterwards so later drawing is unaffected.
								big.setComposite(
									AlphaComposite.getInstance(
										AlphaComposite.SRC_OVER,
										0.6f
									)
								);
								big.drawImage(
									imgToken[getTokenX(token)][getTokenY(token)],
									tokenX[inx],
									tokenY[iny],
									this
								);
								big.setComposite(
									AlphaComposite.getInstance(
										AlphaComposite.SRC_OVER,
										1.0f
									)
								);
							} else {
								big.drawImage(
									imgToken[getTokenX(token)][getTokenY(token)],
									tokenX[inx],
									tokenY[iny],
									this
								);
							}
						}
					}
				}
			}

 			// The dragged token is drawn centred on the pointer, at mouseX - 36 and mouseY - 36.
 			if (
 				runGame &&
 				!runPause &&
 				(showPopup == 0) &&
 				(holdToken > 0)
 			) {
	    	// buuf now holds the held token's value, read through its field code.
	    	buuf = valToken[
					getTokenX(holdToken)
				][
					getTokenY(holdToken)
				];
 				// 80% opacity for a valid drop; otherwise 40% with the no-drop image on top.
 				if (moveValid) {
 					big.setComposite(
						AlphaComposite.getInstance(
							AlphaComposite.SRC_OVER,
							0.8f
						)
					);
	    		big.drawImage(
	    			imgToken[getTokenX(buuf)][getTokenY(buuf)],
 						mouseX - tokenW / 2,
 						mouseY - tokenH / 2,
 						this
 					);
 					big.setComposite(
						AlphaComposite.getInstance(
							AlphaComposite.SRC_OVER,
							1.0f
 						)
					);
				} else {
 					big.setComposite(
						AlphaComposite.getInstance(
							AlphaComposite.SRC_OVER,
							0.4f
						)
					);
 					big.drawImage(
						imgToken[getTokenX(buuf)][getTokenY(buuf)],
						mouseX - tokenW / 2,
 						mouseY - tokenH / 2,
	    			this
					);
 					big.setComposite(
						AlphaComposite.getInstance(
							AlphaComposite.SRC_OVER,
 							1.0f
 						)
					);
 					big.drawImage(
						imgNodrop,
						mouseX - nodropW / 2,
						mouseY - nodropH / 2,
						this
					);
				}
			}







			if (showPopup == 1) {

				// Each dialog grays the scene, draws its background image, then its buttons and
				// text.
				makeGray();
				big.drawImage(
					imgDialog2,
					questionX + 0,
					questionY + 0,
					this
				);

				for (
					inx = begPopup[showPopup];
					inx < begPopup[showPopup] + btnPopup[showPopup];
					inx++
				) {
					writeButton(inx);
				}

				writeText(
					messages.getString("TextQuit"),
					textDialogX,
					textDialogY,
					textDialogW,
					textDialogH,
					0,
					false,
					false,
					fntText
				);

			}



			if (showPopup == 2) {

				makeGray();
				big.drawImage(
					imgDialog2,
					questionX + 0,
					questionY + 0,
					this
				);

				for (
					inx = begPopup[showPopup];
					inx < begPopup[showPopup] + btnPopup[showPopup];
					inx++
				) {
					writeButton(inx);
				}

				writeText(
					messages.getString("TextGameover1"),
					textDialogX,
					textDialogY,
					textDialogW,
					textDialogH,
					-1,
					false,
					false,
					fntText
				);
				writeText(
					messages.getString("TextGameover2"),
					textDialogX,
					textDialogY,
					textDialogW,
					textDialogH,
					-2,
					false,
					false,
					fntText
				);

			}




			if (showPopup == 3) {

				makeGray();
				big.drawImage(
					imgDialog1,
					questionX + 0,
					questionY + 0,
					this
				);

				for (
					inx = begPopup[showPopup];
					inx < begPopup[showPopup] + btnPopup[showPopup];
					inx++
				) {
					writeButton(inx);
				}

				writeText(
					messages.getString("TextName"),
					textDialogX,
					textDialogY,
					textDialogW,
					textDialogH,
					-1,
					false,
					false,
					fntText
				);

				// Input mode draws the name in the input colours with a "|" caret right after its
				// end.
				writeText(
					strName,
					textDialogX,
					textDialogY,
					textDialogW,
					textDialogH,
					-2,
					true,
					false,
					fntText
				);

			}



			// For popup 7 the table is drawn ungrayed here, and the popup 7 block then grays it
			// and draws the confirm dialog over it.
			if ((showPopup == 4) || (showPopup == 7)) {

				if (showPopup == 4) {
					makeGray();
				}
				big.drawImage(
					imgHighscore,
					highscoreX,
					highscoreY,
					this
				);

				// The table's buttons (14 to 21) are drawn for both popup 4 and popup 7.
				for (
					inx = begPopup[4];
					inx < begPopup[4] + btnPopup[4];
					inx++
				) {
					writeButton(inx);
				}

				writeText(
					messages.getString("HeadHighscoreName"),
					textHighNameX,
					textHighHeadY,
					textHighNameW,
					textHighHeadH,
					0,
					false,
					false,
					fntText
				);

				writeText(
					messages.getString("HeadHighscoreTokens"),
					textHighTokensX,
					textHighHeadY,
					textHighTokensW,
					textHighHeadH,
					0,
					false,
					false,
					fntText
				);

				writeText(
					messages.getString("HeadHighscoreTime"),
					textHighTimeX,
					textHighHeadY,
					textHighTimeW,
					textHighHeadH,
					0,
					false,
					false,
					fntText
				);

				String[] values;
				boolean rowMarked = false;

				int pageLine = 0;
				// Shows pagScore (11) rows from shwScore on, cut at the end of the list. pageLine
				// numbers the rows on the page from 1.
				int lastRow = shwScore + pagScore - 1;

				// Shows at most 11 rows: shwScore 20 with 30 scores covers ranks 20 to 30.
				if (lastRow > lenScore) { lastRow = lenScore; }

				for (
					inx = shwScore;
					inx <= lastRow;
					inx++
				) {
					pageLine ++;
					rowMarked = false;
					// The newly ranked result is drawn in the highlight colours.
					if (inx == mrkScore) {
						rowMarked = true;
					}
					// Ranks start at 1, list indices at 0.
					values = (String[]) dataScore.get(inx - 1);

					writeText(
						Integer.toString(inx),
						textHighNumX,
						textHighLineY,
						textHighNumW,
						textHighLineH,
						pageLine,
						false,
						rowMarked,
						fntText
					);

					writeText(
						values[0],
						textHighNameX,
						textHighLineY,
						textHighNameW,
						textHighLineH,
						pageLine,
						false,
						rowMarked,
						fntText
					);

					writeText(
						values[1],
						textHighTokensX,
						textHighLineY,
						textHighTokensW,
						textHighLineH,
						pageLine,
						false,
						rowMarked,
						fntText
					);

					writeText(
						values[2],
						textHighTimeX,
						textHighLineY,
						textHighTimeW,
						textHighLineH,
						pageLine,
						false,
						rowMarked,
						fntText
					);
				}

				// Footer reads first-last / total, for example "20-30 / 30"; an empty list gives
				// "0-0 / 0" because lastRow is cut to 0.
				buuf = shwScore;
				if (lenScore == 0) {
					buuf = 0;
				}
				lastRow = shwScore + pagScore - 1;
				if (lastRow > lenScore) { lastRow = lenScore; }

				writeText(
					Integer.toString(buuf) + "-" + Integer.toString(lastRow) + " / " + Integer.toString(lenScore),
					textHighFootX,
					textHighFootY,
					textHighFootW,
					textHighFootH,
					0,
					false,
					false,
					fntText
				);

			}



			if (showPopup == 5) {

				makeGray();
				big.drawImage(
					imgDialog1,
					questionX + 0,
					questionY + 0,
					this
				);

				for (
					inx = begPopup[showPopup];
					inx < begPopup[showPopup] + btnPopup[showPopup];
					inx++
				) {
					writeButton(inx);
				}

				writeText(
					messages.getString("TextFullscreen1"),
					textDialogX,
					textDialogY,
					textDialogW,
					textDialogH,
					-1,
					false,
					false,
					fntText
				);
				writeText(
					messages.getString("TextFullscreen2"),
					textDialogX,
					textDialogY,
					textDialogW,
					textDialogH,
					-2,
					false,
					false,
					fntText
				);

			}



			if (showPopup == 6) {

				makeGray();
				big.drawImage(
					imgDialog2,
					questionX + 0,
					questionY + 0,
					this
				);

				for (
					inx = begPopup[showPopup];
					inx < begPopup[showPopup] + btnPopup[showPopup];
					inx++
				) {
					writeButton(inx);
				}

				writeText(
					messages.getString("TextCancel1"),
					textDialogX,
					textDialogY,
					textDialogW,
					textDialogH,
					-1,
					false,
					false,
					fntText
				);
				writeText(
					messages.getString("TextCancel2"),
					textDialogX,
					textDialogY,
					textDialogW,
					textDialogH,
					-2,
					false,
					false,
					fntText
				);

			}



			if (showPopup == 7) {

				makeGray();
				big.drawImage(
					imgDialog2,
					questionX + 0,
					questionY + 0,
					this
				);

				for (
					inx = begPopup[showPopup];
					inx < begPopup[showPopup] + btnPopup[showPopup];
					inx++
				) {
					writeButton(inx);
				}

				writeText(
					messages.getString("TextHighReset1"),
					textDialogX,
					textDialogY,
					textDialogW,
					textDialogH,
					-1,
					false,
					false,
					fntText
				);
				writeText(
					messages.getString("TextHighReset2"),
					textDialogX,
					textDialogY,
					textDialogW,
					textDialogH,
					-2,
					false,
					false,
					fntText
				);

			}



			if (showPopup == 8) {

				makeGray();
				big.drawImage(
					imgAbout,
					aboutX + 0,
					aboutY + 0,
					this
				);

				for (
					inx = begPopup[showPopup];
					inx < begPopup[showPopup] + btnPopup[showPopup];
					inx++
				) {
					writeButton(inx);
				}

				big.drawImage(
					imgBigIcon,
					aboutX+50,
					aboutY+50,
					this
				);
				writeText(
					strAppTitle + " " + strAppVersion,
					aboutX+50+50,
					aboutY+50-3,
					290,
					22,
					0,
					false,
					true,
					fntTitle
				);
				writeText(
					"(C) 2001-05 by Alex Example",
					aboutX+50+50,
					aboutY+50+19,
					290,
					15,
					0,
					false,
					true,
					fntCopyr
				);
				for (inx = 1; inx <= 6; inx++) {
					writeText(
						messages.getString("TextAbout" + Integer.toString(inx)),
						aboutX+50,
						aboutY+50+50,
						340,
						textHighLineH,
						inx,
						false,
						false,
						fntText
					);
				}

			}



			if (showPopup == 9) {

				makeGray();
				big.drawImage(
					imgDialog1,
					questionX + 0,
					questionY + 0,
					this
				);

				for (
					inx = begPopup[showPopup];
					inx < begPopup[showPopup] + btnPopup[showPopup];
					inx++
				) {
					writeButton(inx);
				}

				writeText(
					messages.getString("TextTimeout1"),
					textDialogX,
					textDialogY,
					textDialogW,
					textDialogH,
					-1,
					false,
					false,
					fntText
				);
				writeText(
					messages.getString("TextTimeout2"),
					textDialogX,
					textDialogY,
					textDialogW,
					textDialogH,
					-2,
					false,
					false,
					fntText
				);

			}




			// One copy of the finished frame to the screen.
			g.drawImage(
				bi,
				0,
				0,
				this
			);

  	  g.dispose();

	}

    // Draws the current frame in grayscale as a backdrop for popups
    private void makeGray() {
			// Drawing the colour buffer into a TYPE_BYTE_GRAY image drops its colour; drawing that
			// back over bi leaves a gray copy of the scene under the dialog.
			BufferedImage biF = new BufferedImage(
				bi.getWidth(),
				bi.getHeight(),
				BufferedImage.TYPE_BYTE_GRAY
			);
			biF.getGraphics().drawImage(bi, 0, 0, null);
			big.drawImage(biF, 0, 0, this);
		}

	// iLine: -1 upper half, -2 lower half, 0 centered, > 0 line number
	private void writeText(
		String  sText,
		int     iLeft,
		int     iTop,
		int     iWidth,
		int     iHeight,
		int     iLine,
		boolean sInput,
		boolean sHigh,
		Font    sFont
	) {
	  
		int	txtH = 0;
		int	txtL = 0;
		int	txtW = 0;
		  

		// Measurements come from the font just set, so width, height and ascent match what is
		// drawn.
		big.setFont(sFont);
		FontMetrics metrics = big.getFontMetrics();
		txtH = metrics.getHeight();
		txtL = metrics.getAscent();
		txtW = metrics.stringWidth(sText);


		int txtZ = 0;
		if (iLine == -2) { txtZ = txtH / 2; }
		if (iLine == -1) { txtZ = 0 - txtH / 2; }
		if (iLine == 0) { txtZ = 0; }
 		if (iLine > 0) {
  			txtZ = (iLine - 1) * (txtH + 2);
 		}

		// Each text is drawn twice, first 1 px down and right in the shadow colour, then in place.
		if (sInput) {
			big.setColor(colInputShadow);
			big.drawString(
				sText,
				getTextX(iLeft, iWidth, txtW) + 1,
				getTextY(iTop, iHeight, txtH, txtL) + 1 + txtZ
			);
			big.setColor(colInput);
			big.drawString(
				sText,
				getTextX(iLeft, iWidth, txtW),
				getTextY(iTop, iHeight, txtH, txtL) + txtZ
			);
			big.setColor(colTextShadow);
			big.drawString(
				"|",
				getTextX(iLeft, iWidth, txtW) + 1 + txtW,
				getTextY(iTop, iHeight, txtH, txtL) + 1 + txtZ
			);
			big.setColor(colText);
			big.drawString(
				"|",
				getTextX(iLeft, iWidth, txtW) + txtW,
				getTextY(iTop, iHeight, txtH, txtL) + txtZ
			);
		} else{
			// Highlighted text, such as the marked score row, uses the input colours instead of
			// the normal text colours.
			if (!sHigh) {
				big.setColor(colTextShadow);
				big.drawString(
					sText,
					getTextX(iLeft, iWidth, txtW) + 1,
					getTextY(iTop, iHeight, txtH, txtL) + 1 + txtZ
				);
				big.setColor(colText );
				big.drawString(
					sText,
					getTextX(iLeft, iWidth, txtW),
					getTextY(iTop, iHeight, txtH, txtL) + txtZ
				);
			}	else{
				big.setColor(colInputShadow);
				big.drawString(
					sText,
					getTextX(iLeft, iWidth, txtW) + 1,
					getTextY(iTop, iHeight, txtH, txtL) + 1 + txtZ
				);
				big.setColor(colInput);
				big.drawString(
					sText,
					getTextX(iLeft, iWidth, txtW),
					getTextY(iTop, iHeight, txtH, txtL) + txtZ
				);
			}
		}

	}


  	// Draws text rotated by 270 degrees in the status column
  	private void writeVertical(String sText, int iLeft, int iTop) {

		int	txtH = 0;
		int	txtL = 0;
		int	txtW = 0;


		big.setFont(fntText);
		FontMetrics metrics = big.getFontMetrics();
		txtH = metrics.getHeight();
		txtL = metrics.getAscent();
		txtW = metrics.stringWidth(sText);

		// Special iLeft values place labels in the status column: 0 centres one label; with a font
		// height of 18, -1 gives (40 - 36) / 3 + 35 = 36 and -2 gives 1 * 2 + 18 + 35 = 55 for a
		// second column. iTop 0 centres the label vertically.
		if (iLeft == 0) { iLeft = (textStatusW - txtH) / 2 + textStatusX; }
		if (iLeft == -1) { iLeft = (textStatusW - txtH * 2) / 3 + textStatusX; }
		if (iLeft == -2) { iLeft = (textStatusW - txtH * 2) / 3 * 2 + txtH + textStatusX; }

		if (iTop == 0) { iTop = (mainH - txtW) / 2 - txtH; }


        // Starting from saveAT discards any earlier transform; rotating by 270 degrees around the
        // text's lower left point makes it read bottom to top.
        AffineTransform at = new AffineTransform(saveAT);
        at.rotate(Math.toRadians(270), iLeft + txtL, iTop + txtW);

		big.setTransform(at);


		big.setColor(colTextShadow);
        big.drawString(sText, iLeft - 1, iTop + txtW + 1);
		big.setColor(colText );
        big.drawString(sText, iLeft, iTop + txtW);

        // Restores the plain transform so later drawing is not rotated.
        big.setTransform(saveAT);

	}

  	/**
  	 * Draws one button's label, centred in its rectangle and coloured by actButton state; labels
  	 * are not clickable themselves, hit testing uses rctButton.
  	 */
  	private void writeButton(int iButton) {


			int buuW = buttonW;
			// Paging buttons 16 to 21 are centred in the narrow width to match their hit
			// rectangles.
			if ((iButton >= 16) && (iButton < 22)) { buuW = buttonWs; }
			int buuH = buttonH;

			String sText = messages.getString(resButton[iButton]);

			// Button 0 reads as new game or stop game and button 1 as pause or resume; buttons 4
			// and 5 show [X] or [_] for sound and fullscreen.
			if (iButton == 0) {
				if (runGame) {
					sText = messages.getString("ButtonMainStopgame");
				} else {
					sText = messages.getString("ButtonMainNewgame");
				}
			}
			if (iButton == 1) {
				if (runPause) {
					sText = messages.getString("ButtonMainResume");
				} else {
					sText = messages.getString("ButtonMainPause");
				}
			}
			if (iButton == 4) {
				if (playSound)	{
					sText = "[X] " + sText;
				} else {
					sText = "[_] " + sText;
				}
			}
			if (iButton == 5) {
				if (isFullscreen)	{
					sText = "[X] " + sText;
				} else {
					sText = "[_] " + sText;
				}
			}


			big.setFont(fntButton);
			FontMetrics metrics = big.getFontMetrics();

			int txtH = metrics.getHeight();
			int txtL = metrics.getAscent();
			int txtW = metrics.stringWidth(sText);

				// An embossed look: a light copy 1 px up-left and a dark copy 1 px down-right,
				// then the coloured label on top.
				big.setColor(colButtonLight);
				big.drawString(
					sText,
					getTextX(buttonX[iButton], buuW, txtW) - 1,
					getTextY(buttonY[iButton], buuH, txtH, txtL) - 1
				);
				big.setColor(colButtonShadow);
				big.drawString(
					sText,
					getTextX(buttonX[iButton], buuW, txtW) + 1,
					getTextY(buttonY[iButton], buuH, txtH, txtL) + 1
				);

	    	switch (actButton[iButton]) {
					case 0:
						big.setColor(colButtonDisabled);
						break;
					case 1:
						big.setColor(colButtonNormal);
						break;
					case 2:
						big.setColor(colButtonOver);
						break;
					case 3:
						big.setColor(colButtonClick);
						break;
				}
			  big.drawString(
					sText,
					getTextX(buttonX[iButton], buuW, txtW),
					getTextY(buttonY[iButton], buuH, txtH, txtL)
				);

	}

    /**
     * Centres horizontally: an 80 px label in a 120 px button at x 500 starts at 500 + 20 = 520.
     */
    private int getTextX(int p1, int p2, int p3) {
			return p1 + (p2 - p3) / 2;
		}

    /**
     * Returns a baseline that centres the text: top 100, box 30, height 18 and ascent 14 give 100
     * + 14 + 6 = 120.
     */
    private int getTextY(int p1, int p2, int p3, int p4) {
			return p1 + p4 + (p2 - p3) / 2;
		}

  }

	/**
	 * Ticks once a second for one game; clickButtonNew starts it and gameOver interrupts it.
	 */
	private class boxit_timer extends Thread {
		public void run() { 
			while (!isInterrupted()) {
				try {
					// Time counts only while runGame is set and runPause is clear.
					Thread.sleep(1000);
				} catch (InterruptedException e){
					// Catching InterruptedException clears the flag, so it is set again to end the
					// loop.
					interrupt();
				}
				if (runGame && !runPause) {

					countTimeS ++;
					// At 60 seconds the minutes go up and the seconds start again at 0.
					if (countTimeS == 60) {
						countTimeM ++;
						countTimeS = 0;
					}

					// Reaching 60 minutes pauses the game and shows the timeout dialog.
					if ((countTimeM == 60) && (countTimeS >= 0)) {
						timeout();
					}

					// Repaints so the counters show the new time.
					canMain.repaint();
				}
			}
		} 
	} 









  public boxit() throws CloneNotSupportedException
  {

		// Keyboard shortcuts for the buttons, chosen by the active dialog; almost every shortcut
		// requires no modifier keys.
		keyMain = new KeyListener() {
			
	    public void keyPressed(KeyEvent e) { 


			  // "B" disguises the window as an editor, but not while a name is typed in popup 3
			  if ((e.getKeyCode() == KeyEvent.VK_B) && (e.getModifiers() == 0) && (showPopup != 3)) {
				  BossIsComing();
			  }

			  // Every branch handles only the keys of the dialog that is open.
			  switch (showPopup) {

				  case 0:
            if (
			      	  ((e.getKeyCode() == KeyEvent.VK_F2) || (e.getKeyCode() == KeyEvent.VK_N)) &&
				        (e.getModifiers() == 0) && !runGame
					  ) {
					    clickButtonNew();
            }
            // A during a game acts like the stop button and opens the cancel dialog.
            if (
			      	  ((e.getKeyCode() == KeyEvent.VK_A)) && 
				        (e.getModifiers() == 0) && (runGame)
		  				) {
					    clickButtonNew();
            }
            // actButton[1] stays 0 until the first game starts, so pause keys do nothing before
            // that.
            if (
			      	  ((e.getKeyCode() == KeyEvent.VK_F3) || (e.getKeyCode() == KeyEvent.VK_PAUSE) ||
                (e.getKeyCode() == KeyEvent.VK_P) || (e.getKeyCode() == KeyEvent.VK_SPACE)) &&
				        (e.getModifiers() == 0) && (actButton[1] != 0)
				  	) {
          		doSound(sndClick);
					    clickButtonPause();
            }
            if (
			      	  ((e.getKeyCode() == KeyEvent.VK_F8) || (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) ||
                (e.getKeyCode() == KeyEvent.VK_DELETE)) &&
				        (e.getModifiers() == 0) && (actButton[2] != 0)
		  				) {
					    clickButtonUndo();
            }
            if (
			      	  (e.getKeyCode() == KeyEvent.VK_F6) &&
				        (e.getModifiers() == 0)
					  ) {
          		doSound(sndClick);
					    clickButtonScore();
            }
            if (
			      	  ((e.getKeyCode() == KeyEvent.VK_F7) || (e.getKeyCode() == KeyEvent.VK_S)) &&
				        (e.getModifiers() == 0)
					  ) {
          		doSound(sndClick);
					    clickButtonSound();
            }
            if (
			      	  (e.getKeyCode() == KeyEvent.VK_F4) &&
				        (e.getModifiers() == 0)
					  ) {
          		doSound(sndClick);
					    clickButtonFullscreen();
            }
            if (
			      	  ((e.getKeyCode() == KeyEvent.VK_F1) || (e.getKeyCode() == KeyEvent.VK_H)) &&
				        (e.getModifiers() == 0)
					  ) {
          		doSound(sndClick);
					    clickButtonHelp();
            }
            if (
				      	(e.getKeyCode() == KeyEvent.VK_F9) &&
				        (e.getModifiers() == 0)
					  ) {
          		doSound(sndClick);
					    clickButtonInfo();
            }
            if (
			      	  (e.getKeyCode() == KeyEvent.VK_F10) &&
				        (e.getModifiers() == 0)
					  ) {
          		doSound(sndClick);
					    clickButtonQuit();
            }
				  break;

				  case 1:
            if (
			      	  (e.getKeyCode() == KeyEvent.VK_ESCAPE) &&
				        (e.getModifiers() == 0)
					  ) {
          		doSound(sndClick);
					    showPopup = 0;
            }
            if (
			      	  (e.getKeyCode() == KeyEvent.VK_ENTER) &&
				        (e.getModifiers() == 0)
					  ) {
          		doSound(sndClick);
              confirmQuit = true;
					    clickButtonQuit();
            }
				  break;

				  case 2:
            if (
			      	  (e.getKeyCode() == KeyEvent.VK_ESCAPE) &&
				        (e.getModifiers() == 0)
					  ) {
									// Same order as the undo button in the no-moves dialog: close
									// it, unpause, then undo.
									showPopup = 0;
									doPause();
					        clickButtonUndo();
            }
            if (
			      	  (e.getKeyCode() == KeyEvent.VK_ENTER) &&
				        (e.getModifiers() == 0)
					  ) {
          		doSound(sndClick);
					    gameOver();
            }
				  break;

				  case 3:
            if (
			      	  (e.getKeyCode() == KeyEvent.VK_ENTER) &&
				        (e.getModifiers() == 0) &&
								(actButton[13] != 0)
					  ) {
          		doSound(sndClick);
							((String[]) dataScore.get(mrkScore - 1))[0] = strName;
					    showPopup = 4;
            }
				  break;

				  case 4:
  					// Same paging limit as the mouse handler; both must agree for keys and buttons
  					// to page alike.
  					int lastPage = 0;
						if (lenScore > 0) {
							lastPage = ((lenScore) - pagScore) + 1;
							if (lastPage > (lenScore)) { lastPage = lenScore; }
							if (lastPage < 1) { lastPage = 1; }
						}
            if (
			      	  (e.getKeyCode() == KeyEvent.VK_DELETE) &&
				        (e.getModifiers() == 0)
					  ) {
          		doSound(sndClick);
					    showPopup = 7;
            }
            if (
			      	  (e.getKeyCode() == KeyEvent.VK_ENTER) &&
				        (e.getModifiers() == 0)
					  ) {
          		doSound(sndClick);
						  mrkScore = 0;
					    showPopup = 0;
            }
            if (
			      	  (e.getKeyCode() == KeyEvent.VK_HOME) &&
				        (e.getModifiers() == 0)
					  ) {
          		doSound(sndClick);
  						if (lenScore > 0) {
  							shwScore = 1;
  						}
            }
            if (
			      	  (e.getKeyCode() == KeyEvent.VK_PAGE_UP) &&
				        (e.getModifiers() == 0)
					  ) {
          		doSound(sndClick);
  						if (lenScore > 0) {
  							shwScore = shwScore - 10;
  							if (shwScore < 1) { shwScore = 1; }
  						}
            }
            if (
			      	  ((e.getKeyCode() == KeyEvent.VK_UP) || (e.getKeyCode() == KeyEvent.VK_LEFT)) &&
				        (e.getModifiers() == 0)
					  ) {
          		doSound(sndClick);
  						if (lenScore > 0) {
  							shwScore --;
  							if (shwScore < 1) { shwScore = 1; }
  						}
            }
            if (
			      	  ((e.getKeyCode() == KeyEvent.VK_DOWN) || (e.getKeyCode() == KeyEvent.VK_RIGHT)) &&
				        (e.getModifiers() == 0)
					  ) {
          		doSound(sndClick);
  						if (lenScore > 0) {
  							shwScore ++;
  							if (shwScore > lastPage) { shwScore = lastPage; }
  						}
            }
            if (
			      	  (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) &&
				        (e.getModifiers() == 0)
					  ) {
          		doSound(sndClick);
  						if (lenScore > 0) {
  							shwScore = shwScore + 10;
  							if (shwScore > lastPage) { shwScore = lastPage; }
  						}
            }
            if (
			      	  (e.getKeyCode() == KeyEvent.VK_END) &&
				        (e.getModifiers() == 0)
					  ) {
          		doSound(sndClick);
  						if (lenScore > 0) {
  							shwScore = lastPage;
  						}
            }
				  break;

				  case 5:
            if (
			      	  (e.getKeyCode() == KeyEvent.VK_ENTER) &&
				        (e.getModifiers() == 0)
					  ) {
          		doSound(sndClick);
					    showPopup = 0;
            }
				  break;

				  case 6:
            // Escape and the undo keys all answer "no" to the cancel dialog.
            if (
			      	  (
                (e.getKeyCode() == KeyEvent.VK_ESCAPE) ||
                (e.getKeyCode() == KeyEvent.VK_F8) ||
                (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) ||
                (e.getKeyCode() == KeyEvent.VK_DELETE)
              ) && 
				        (e.getModifiers() == 0)
					  ) {
          		doSound(sndClick);
									if (!tmpPause) { doPause(); }
									showPopup = 0;
            }
            if (
			      	  (e.getKeyCode() == KeyEvent.VK_ENTER) &&
				        (e.getModifiers() == 0)
					  ) {
          		doSound(sndClick);
									showPopup = 0;
					        gameOver();
            }
				  break;

				  case 7:
            if (
			      	  (e.getKeyCode() == KeyEvent.VK_ESCAPE) &&
				        (e.getModifiers() == 0)
					  ) {
          		doSound(sndClick);
					    showPopup = 4;
            }
            if (
			      	  (e.getKeyCode() == KeyEvent.VK_ENTER) &&
				        (e.getModifiers() == 0)
					  ) {
          		doSound(sndClick);
							if (lenScore > 0) {
								mrkScore = 0;
								lenScore = 0;
   							dataScore.clear();
  						}
					    showPopup = 4;
            }
				  break;

				  case 8:
            if (
			      	  (e.getKeyCode() == KeyEvent.VK_L) &&
				        (e.getModifiers() == 0)
					  ) {
          		doSound(sndClick);
							try{
								BrowserLauncher.openURL(getFileURL("license"));
							} catch (Exception exc) {
							}
            }
            if (
			      	  (e.getKeyCode() == KeyEvent.VK_ENTER) &&
				        (e.getModifiers() == 0)
					  ) {
          		doSound(sndClick);
					    showPopup = 0;
            }
				  break;

				  case 9:
            if (
			      	  (e.getKeyCode() == KeyEvent.VK_ENTER) &&
				        (e.getModifiers() == 0)
					  ) {
          		doSound(sndClick);
									showPopup = 0;
					        gameOver();
            }
				  break;

			  }

			  // Repaints after every key so state changes show at once.
			  canMain.repaint();

			}

			// keyTyped delivers characters, so name entry is handled here, and only while popup 3
			// is open.
			public void keyTyped(KeyEvent e) {

				if (showPopup == 3) {

					// lenName is taken before the edit, so the length check uses the name as it
					// stood.
					int lenName = strName.length();
	        char valKey = e.getKeyChar();

					// VK_BACK_SPACE and VK_DELETE equal the backspace and delete characters, so
					// either removes the last character; Enter and carriage return are ignored,
					// and any other character is appended up to lenNameMax.
					switch(valKey) {
						case KeyEvent.VK_BACK_SPACE:
						case KeyEvent.VK_DELETE:
							if (lenName > 0) {
								strName = strName.substring(0,lenName-1);
          			doSound(sndKey);
							}
							break;
						case KeyEvent.VK_ENTER:
						case '\r':
							break;
						default:
							if (lenName < lenNameMax) {
								strName += valKey;
	          		doSound(sndKey);
							}
							break;
					}

					// OK is enabled only for a name of 1 to 16 characters; deleting the last
					// character disables it.
					if ((strName.length() == 0) || (strName.length() > lenNameMax)) {
  					actButton[13] = 0;
					} else {
  					actButton[13] = 1;
					}

					canMain.repaint();

				}

			}

			public void keyReleased(KeyEvent e) {


			}

		};
		// Registered on the frame as well as on the canvas.
		addKeyListener(keyMain);




		// Fullscreen and display-mode changes use the default screen.
		device = GraphicsEnvironment.
		getLocalGraphicsEnvironment().
		getDefaultScreenDevice();
		dmdOriginal = device.getDisplayMode();

		// 640x480 at 32 bits
		dmdGame = new DisplayMode(
			mainW,
			mainH,
			32,
			DisplayMode.REFRESH_RATE_UNKNOWN
		);

			

		// Without user.home the ini file name stays relative to the working directory.
		String path = System.getProperty("user.home", "");
		if (path.length() != 0) {
			strIniFile = path + File.separator + strIniFile;
		}
		JIniFile ini = new JIniFile(strIniFile);

		// strName is passed as the default, so a missing entry keeps "Player".
		String tempName = ini.ReadString(
			"Player",
			"Name",
			strName
		);
		if (tempName != "") { strName = tempName; }

		strBrowser = ini.ReadString(
			"Help",
			"Browser",
			strBrowser
		);


		// Missing entries fall back to position 0,0, windowed and sound on.
		mainX = ini.ReadInteger("Form", "Left", 0);
		mainY = ini.ReadInteger("Form", "Top", 0);
		int autoFullscreen = ini.ReadInteger("Form", "Fullscreen", 0);

		int existSound = ini.ReadInteger("Options", "Sound", 1);
		if (existSound == 0) {
			playSound = false;
		} else {
			playSound = true;
		}

		// The stored count tells how many rows to read; rows missing any field are skipped and
		// lenScore is then set to the real size.
		lenScore = ini.ReadInteger("Options", "Scores", 0);

		if (lenScore > 0) {
			String[] values = new String[3];
			for (int inx = 0; inx < lenScore; inx++) {
				values[0] = ini.ReadString(
					"Scores",
					Integer.toString(inx + 1) + "-Name",
					""
				);
				values[1] = ini.ReadString(
					"Scores",
					Integer.toString(inx + 1) + "-Tokens",
					""
				);
				values[2] = ini.ReadString(
					"Scores",
					Integer.toString(inx + 1) + "-Time",
					""
				);
				if ((values[0].length() > 0) && (values[1].length() > 0) && (values[2].length() > 0))	{
					// values is reused for every row, so each entry needs its own copy; without
					// clone every row would be the same array holding the last one read.
					dataScore.add(values.clone());
				}
			}
			lenScore = dataScore.size();
		}
		// Running sum, for example begPopup[4] = 9 + 2 + 2 + 1 = 14; it has to be filled before
		// any event reads begPopup.
		for (int iPop = 1; iPop < numPopup; iPop++) {
			 begPopup[iPop] = begPopup[iPop - 1] + btnPopup[iPop - 1];
		}


		imgAppIcon = loadImage("icon").getImage();
		imgBigIcon = loadImage("boxit").getImage();
		imgBoss = loadImage("boss").getImage();


		curDefault = new Cursor(Cursor.DEFAULT_CURSOR);

		curHand = new Cursor(Cursor.HAND_CURSOR);
		// Custom cursor built from the "cursornone" image with its hot spot at the top left, used
		// while a token is dragged.
		curMove = Toolkit.getDefaultToolkit().createCustomCursor(
			loadImage("cursornone").getImage(),
			new Point(0,0),
			"cursornone"
		);


		// A sound that cannot be loaded stays null, and doSound then skips it.
		sndSplash = loadSound("splash");
		sndStart = loadSound("start");
		sndClick = loadSound("click");
		sndDrag = loadSound("drag");
		sndDrop = loadSound("drop");
		sndNodrop = loadSound("nodrop");
		sndUndo = loadSound("undo");
		sndKey = loadSound("key");
		sndNohigh = loadSound("nohigh");
		sndHigh = loadSound("high");

		setLocation(mainX, mainY);


		setTitle(strAppTitle + " " + strAppVersion);
		setIconImage(imgAppIcon);

    // The 640x480 preferred size lets pack size the frame around the canvas.
    contentPane = (JPanel)this.getContentPane();
    contentPane.setPreferredSize(new Dimension(mainW, mainH));
    contentPane.setLayout(new BorderLayout());

		canMain = new boxit_canvas();
	  contentPane.add(canMain, BorderLayout.CENTER);

		imgBackground = loadJpeg("back").getImage();
		imgDialog1 = loadJpeg("dialog1").getImage();
		imgDialog2 = loadJpeg("dialog2").getImage();
		imgHighscore = loadJpeg("high").getImage();
		imgAbout = loadJpeg("about").getImage();

		imgNodrop = loadImage("nodrop").getImage();

		for (int inx = 0; inx < imgDigit.length; inx++) {
			imgDigit[inx] = loadImage(
				"digit" + Integer.toString(inx)
			).getImage();
		}
		for (int inx = 0; inx < 5; inx++) {
			for (int iny = 0; iny < 5; iny++) {
				imgToken[inx][iny] = loadImage(
				 "token" + Integer.toString(inx + 1) + Integer.toString(iny + 1)
				).getImage();
			}
		}

		// Fixed size, since every layout value is an absolute pixel position.
		setResizable(false);
		pack();
		setVisible(true);

		// Fullscreen from the last session is switched on only after the window is shown.
		if (autoFullscreen == 1) {
			doFullscreen();
		}

		doSound(sndSplash);

  }

  /**
   * Starts the game by building the frame, whose constructor shows the window.
   */
  public static void main(String[] args) throws CloneNotSupportedException
  {
    new boxit();
  }


	/**
	 * Toggles between window and fullscreen; any failure while entering falls back to the window
	 * and shows popup 5.
	 */
	private void doFullscreen() {

		// A running game is paused before the switch.
		if (runGame && !runPause) { doPause(); }

		if (isFullscreen) {

			doWindow();

		} else {


   		// The canvas is hidden during the switch and shown again at the end.
   		canMain.setVisible(false);





			// The window position is kept for doWindow and for saving on quit.
			mainX = getX();
			mainY = getY();


			boolean isError = false;

			// setUndecorated is allowed only while the frame is not displayable, so it is disposed
			// first.
			dispose();
			setUndecorated(true);
			// Set before the attempts so doWindow, on the error path, treats the frame as
			// fullscreen and undoes the change.
			isFullscreen = true;
			if (device.isFullScreenSupported()) {

			 	try {
					device.setFullScreenWindow(this);
				} catch (Exception ex) {
					isError = true;
				}

				// A fullscreen window without a display-mode change also counts as failure.
				if (device.isDisplayChangeSupported()) {

			 		try {
						device.setDisplayMode(dmdGame);
					} catch (Exception ex) {
						isError = true;
					}

				} else {
					isError = true;
				}

			} else {
				isError = true;
			}


			// On failure the frame goes back to a window and popup 5 reports it.
			if (isError) {

				doWindow();

				showPopup = 5;

			}


   		canMain.setVisible(true);

		}


	}

	/**
	 * Leaves fullscreen by restoring the saved display mode, dropping the fullscreen window and
	 * redecorating the frame at its old position.
	 */
	private void doWindow() {

			if (isFullscreen) {
				// Each step ignores its own failure, so leaving fullscreen still runs if restoring
				// the mode fails.
				try {
					device.setDisplayMode(dmdOriginal);
				} catch (Exception ex) {
				}
				try {
					device.setFullScreenWindow(null);
				} catch (Exception ex) {
				}

				dispose();
				setUndecorated(false);
				setLocation(mainX, mainY);
				pack();
				setVisible(true);
				isFullscreen = false;
			}

			// Repaints even when the frame was already windowed.
			canMain.repaint();

	}


  /**
   * Static accessor for the browser setting read from the ini file.
   */
  public static String getBrowser() {
		return strBrowser;
	}


	
  /**
   * The event is not passed to JFrame's handling, so closing the window does not hide it; quitting
   * goes through clickButtonQuit instead.
   */
  protected void processWindowEvent(WindowEvent e) {


    // Closing the window opens the quit confirm dialog, as the quit button does.
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
  		doSound(sndClick);
  		clickButtonQuit();
    } else

		if (e.getID() == WindowEvent.WINDOW_ACTIVATED) {
    } else

		if (e.getID() == WindowEvent.WINDOW_DEACTIVATED) {
      // Losing focus pauses a running game; doPause does nothing when no game runs.
      if (!runPause) {
  			doPause();
			}
    } else

		if (e.getID() == WindowEvent.WINDOW_DEICONIFIED) {
			// Restoring the window puts back the normal title and icon.
			BossIsGone();
		}


  }

  /**
   * Swaps in a different title and icon and minimises the window; hiding and showing it around the
   * change updates the title bar.
   */
  private void BossIsComing() {
		setVisible(false);
    setIconImage(imgBoss);
		setTitle("Unbenannt - Editor");
	  setVisible(true);
    if (getState() != JFrame.ICONIFIED) {
      setState(JFrame.ICONIFIED);
    }
  }

  /**
   * Undoes BossIsComing's title and icon.
   */
  private void BossIsGone() {
		setVisible(false);
    setIconImage(imgAppIcon);
		setTitle(strAppTitle + " " + strAppVersion);
	  setVisible(true);
  }



  /**
   * Loaded relative to this class's location, from "images/<name>.png".
   */
  private ImageIcon loadImage(String imageName) {
    return new ImageIcon(getClass().getResource("images/" + imageName + ".png"));
  }

  private ImageIcon loadJpeg(String imageName) {
    return new ImageIcon(getClass().getResource("images/" + imageName + ".jpg"));
  }


  // Opens and closes the "empty" sound before loading the requested one. With no audio line
  // getSound gives null, and then the sounds stay silent.
  private Clip loadSound(String audioName) {
		Clip tempFix = getSound("empty");
		if (tempFix != null) {
			tempFix.flush();
			tempFix.close();
		}
		return getSound(audioName);
	}

  /**
   * Returns an opened clip or null; any exception during loading or opening is swallowed and gives
   * null.
   */
  private Clip getSound(String audioName) {


		Clip tempClip = null;

    try {

			// Loaded from "sounds/<name>.wav" next to the class.
			AudioInputStream ais = AudioSystem.getAudioInputStream(
				getClass().getResource("sounds/" + audioName + ".wav")
			);
    	AudioFormat tempFormat = ais.getFormat();
    	// mu-law and A-law data are converted to signed PCM with doubled sample and frame size:
    	// 8-bit samples in 1-byte frames become 16-bit samples in 2-byte frames, big-endian.
    	if (
    		(tempFormat.getEncoding() == AudioFormat.Encoding.ULAW) ||
      	(tempFormat.getEncoding() == AudioFormat.Encoding.ALAW)
    	) {
    		AudioFormat tempFormat2 = new AudioFormat(
      		AudioFormat.Encoding.PCM_SIGNED,
        	tempFormat.getSampleRate(),
        	tempFormat.getSampleSizeInBits() * 2,
        	tempFormat.getChannels(),
        	tempFormat.getFrameSize() * 2,
        	tempFormat.getFrameRate(),
        	true
      	);
    		ais = AudioSystem.getAudioInputStream(tempFormat2, ais);
        tempFormat = tempFormat2;
    	}

    	tempClip = (Clip) AudioSystem.getLine(
      	new DataLine.Info(Clip.class, tempFormat)
    	);

		  // The clip is opened once here and replayed by doSound.
		  tempClip.open(ais);
		} catch (UnsupportedAudioFileException e) {
		} catch (LineUnavailableException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}

  	return tempClip;
	}

  /**
   * Plays a clip from its start when sound is on; null clips are skipped.
   */
  private void doSound(Clip audioName) {

		if (playSound && (audioName != null)) {

			// Rewinds first so a clip that played before starts again from frame 0.
			audioName.setFramePosition(0);
			audioName.start();

		}

	}


  /**
   * Flips runPause, but only while a game runs; otherwise it has no effect.
   */
  private void doPause() {

		if (runGame) {

			if (!runPause) {
				runPause = true;
			} else {
				runPause = false;
			}

		}

	}

  /**
   * Starts a new game when none runs; during a game it opens the cancel dialog instead.
   */
  private void clickButtonNew() {

		if (!runGame) {



		doSound(sndStart);

			// The board is first filled in order, field 23 holding value 23, before shuffling.
			for (int x1 = 0; x1 < 5; x1++) {
				for (int y1 = 0; y1 < 5; y1++) {
					valToken[x1][y1] = ((x1 + 1) * 10) + (y1 + 1);
				}
			}


			// Shuffle by swapping random pairs of tokens
			Random rnd = new Random();
			int iItems = 5;
			int x1 = 0;
			int y1 = 0;
			int x2 = 0;
			int y2 = 0;
			int token = 0;
			// 10 * 5 = 50 random swaps; a swap may hit the same field twice, and since swaps only
			// exchange values each of the 25 values stays on the board once.
			for (int inx = 0; inx < 10 * iItems; inx++) {
				x1 = rnd.nextInt(iItems);
				y1 = rnd.nextInt(iItems);
				x2 = rnd.nextInt(iItems);
				y2 = rnd.nextInt(iItems);
				token = valToken[x1][y1];
				valToken[x1][y1] = valToken[x2][y2];
				valToken[x2][y2] = token;
			}
			// A full board of 5 * 5 = 25 tokens.
			countToken = (byte) (iItems * iItems);
			countTimeM = 0;
			countTimeS = 0;


			// A new game starts with an empty undo stack.
			strUndo = "";
			runPause = false;
			runGame = true;
			// Pause becomes usable while undo stays disabled until the first move.
			actButton[1] = 1;
			actButton[2] = 0;



		// A fresh timer thread is started for each game.
		timMain  = new boxit_timer();
		timMain.start();

		} else {

		doSound(sndClick);

		// Remembers whether the game was already paused, so the "no" answer in popup 6 can restore
		// that state.
		tmpPause = runPause;
		if (!runPause) { doPause(); }
		showPopup = 6;

		}

	}

  private void clickButtonPause() {

		doPause();

	}

    /**
     * Takes back the newest move from the undo stack.
     */
    private void clickButtonUndo() {

		// Works only in a running, unpaused game with a non-empty stack.
		if (runGame && !runPause && (strUndo != "")) {

			int fromField = 0;
			int toField = 0;
			int oldToken = 0;
			int fromX = 0;
			int fromY = 0;
			int toX = 0;
			int toY = 0;
			fromField = Integer.parseInt(
				strUndo.substring(0,2)
			);
			toField = Integer.parseInt(
				strUndo.substring(2,4)
			);
			oldToken = Integer.parseInt(
				strUndo.substring(4,6)
			);
			// Splits "232541" into source field 23, target field 25 and old value 41. The token at
			// 25 moves back to 23, and 25 gets 41 again.
			fromX = getTokenX(fromField);
			fromY = getTokenY(fromField);
			toX = getTokenX(toField);
			toY = getTokenY(toField);

			valToken[fromX][fromY] = valToken[toX][toY];
			valToken[toX][toY] = oldToken;

			// Drops the six-digit record just undone; the last record leaves an empty string.
			if (strUndo.length() > 6) {
				strUndo = strUndo.substring(6);
			} else {
				strUndo = "";
			}
			// The undone move gives its removed token back to the count.
			countToken ++;

			// Undo is disabled once the stack is empty.
			if (strUndo == "") {
				actButton[2] = 0;
			} else {
				actButton[2] = 1;
			}

			moveValid = false;

			doSound(sndUndo);

		}


  }

  /**
   * Opens the score table only from the main view, pausing a running game first.
   */
  private void clickButtonScore() {

		if (showPopup == 0) {

			if (runGame && !runPause) { doPause(); }

			showPopup = 4;

			canMain.repaint();

		}

	}

  /**
   * Only flips the flag; the next doSound call honours it.
   */
  private void clickButtonSound() {

		playSound = !playSound;

	}

  private void clickButtonFullscreen() {

		doFullscreen();

	}

  /**
   * Pauses a running game, then opens the help file with no anchor; failures are ignored.
   */
  private void clickButtonHelp() {

		if (runGame && !runPause) { doPause(); }

		try{
			BrowserLauncher.openURL(getFileURL(""));
		} catch (Exception e) {
		}

	}

  /**
   * Pauses a running game and opens the about dialog.
   */
  private void clickButtonInfo() {

		if (runGame && !runPause) { doPause(); }

		showPopup = 8;

	}

  /**
   * Without confirmation this opens popup 1; with it, the settings and the whole score list are
   * written to the ini file and the program exits.
   */
  private void clickButtonQuit() {

		if (confirmQuit) {

			JIniFile ini = new JIniFile(strIniFile);

			ini.WriteString("Player", "Name", strName);

			// In fullscreen the position saved before the switch is written instead of the current
			// one.
			if (!isFullscreen) {
				mainX = getX();
				mainY = getY();
			}
			ini.WriteInteger("Form", "Left", mainX);
			ini.WriteInteger("Form", "Top", mainY);
			int autoFullscreen = 0;
			if (isFullscreen) { autoFullscreen = 1; }
			ini.WriteInteger("Form", "Fullscreen", autoFullscreen);

			int existSound = 0;
			if (playSound) { existSound = 1; }
			ini.WriteInteger("Options", "Sound", existSound);

			ini.WriteInteger("Options", "Scores", lenScore);
			// The Scores section is erased before rows 1 to lenScore are written again.
			ini.EraseSection("Scores");
			ini.UpdateFile();


			if (lenScore > 0) {
				String[] values;
				for (int inx = 0; inx < lenScore; inx++) {
					values = (String[]) dataScore.get(inx);
					ini.WriteString(
						"Scores",
						Integer.toString(inx + 1) + "-Name",
						values[0]
					);
					ini.WriteString(
						"Scores",
						Integer.toString(inx + 1) + "-Tokens",
						values[1]
					);
					ini.WriteString(
						"Scores",
						Integer.toString(inx + 1) + "-Time",
						values[2]
					);
				}
				ini.UpdateFile();
			}

			// Leaves fullscreen first so the original display mode is restored before exit.
			doWindow();

			System.exit(0);

		} else {

			if (showPopup == 0) {

				if (runGame && !runPause) { doPause(); }

				showPopup = 1;

				canMain.repaint();

			}

		}

	}

  /**
   * Called by the timer at 60 minutes: pauses and shows popup 9, whose only action finishes the
   * game.
   */
  private void timeout() {

		doPause();

		showPopup = 9;

		canMain.repaint();

	}

  /**
   * Ranks the result, shows name entry for a ranked result or the table otherwise, then resets the
   * game and stops its timer.
   */
  private void gameOver() {

		calcScore();

		// A ranked result scrolls the table so its row sits near the middle: rank 18 of 30 gives
		// shwScore 13, showing ranks 13 to 23.
		if (mrkScore > 0) {

			int lastPage = 0;
			if (lenScore > 0) {
				lastPage = (lenScore - pagScore) + 1;
				if (lastPage > (lenScore)) { lastPage = lenScore; }
				if (lastPage < 1) { lastPage = 1; }
				// Five rows above the marked one, clamped to 1..lastPage.
				shwScore = mrkScore - 5;
				if (shwScore < 1) { shwScore = 1; }
				if (shwScore > lastPage) { shwScore = lastPage; }
			}

			doSound(sndHigh);
			showPopup = 3;

		} else {

			doSound(sndNohigh);
			showPopup = 4;

		}

		// Counters are reset and the timer is interrupted and dropped.
		countToken = 25;countTimeM = 0; countTimeS = 0;
		strUndo = "";runPause = false;runGame = false;timMain.interrupt(); timMain=null;

	}

  // Inserts the current result into the ranking: fewer tokens first, then shorter time
  private void calcScore() {

		// Refreshed before use.
		lenScore = dataScore.size();

		String[] values = new String[3];
		String[] cmpVal;
		
		values[0] = strName;
		values[1] = leadZero.format(countToken);
		values[2] = leadZero.format(countTimeM) + ":" + leadZero.format(countTimeS);

		int jCmpTok = 0;
		int jCurSec = 0;
		int jCmpSec = 0;

		if (lenScore == 0) {
			mrkScore = 1;
		} else {

			// Starts by assuming the result ranks last.
			mrkScore = lenScore + 1;

			// Walks from the worst row to the best, and every row beaten sets mrkScore to its
			// rank. Tokens 3, 5, 7 and a result of 5 tokens that is faster than row 2 give 3, then
			// 2; row 1 is not beaten, so the result is inserted as rank 2.
			for (int iPointer = lenScore - 1; iPointer >= 0; iPointer--) {
	
				cmpVal = (String[]) dataScore.get(iPointer);
				jCmpTok = Integer.parseInt(cmpVal[1]);
	
				// Times are compared in seconds, for example 5:07 gives 5 * 60 + 7 = 307.
				jCurSec =
					countTimeM * 60 +
					countTimeS;
				// This relies on the stored time format "MM:SS", as values[2] is written: minutes at
				// characters 0 and 1, seconds at 3 and 4.
				jCmpSec =
					Integer.parseInt(cmpVal[2].substring(0,2)) * 60 +
					Integer.parseInt(cmpVal[2].substring(3,5));
	
				// Fewer tokens win, and a tie in tokens goes to the shorter time; a tie in both
				// keeps the older row ahead.
				if (
					(countToken < jCmpTok)
					||
					((countToken == jCmpTok) && (jCurSec < jCmpSec)) 
				) {
					mrkScore = iPointer + 1;
				}
	
			}

		}

		// A result whose rank would be worse than maxScore is not stored, and mrkScore becomes 0.
		if (mrkScore <= maxScore) { 
			// A copy is stored so each list entry owns its own array.
			dataScore.add(mrkScore-1, values.clone());
		} else {
			mrkScore = 0;
		}

		lenScore = dataScore.size();

	}


	/**
	 * First digit of a field code or token value minus one: 34 gives 2, and 0 gives -1.
	 */
	private int getTokenX(int code) {return (code / 10) - 1;}

	/**
	 * Second digit minus one: 34 gives 3, and 0 gives -1.
	 */
	private int getTokenY(int code) {return (code % 10) - 1;}

	// Uses a localized help file when one exists for the user's language
	private String getFileURL(String anchor) {

		// With user.language "de", help_de.html is chosen when it exists in the working directory,
		// otherwise help.html.
		String fileName = "help";
		String langTyp = "_" + System.getProperty("user.language");
		// The file is looked up relative to the working directory.
		if ((new File(fileName + langTyp + ".html")).exists()) {
			fileName = fileName + langTyp;
		}
		File file = new File(fileName + ".html");

		URL url = null;
		try {
			url = file.toURL();
		} catch (Exception e) {
		}

		String help = url.toString();

		// A non-empty anchor is appended after "#", as in "#license".
		if (anchor != "") {
			help += "#" + anchor;
		}

		return help;

	}

}
