/*
 * Runs the whole 640x360 screen of the game as one MIDP Canvas whose behaviour is chosen by the
 * byte currentState. paint draws the screen for that state, either here or by calling into
 * BagScreen, GameEngine, MapScene and the intro Config. It then draws any popup named by
 * currentPopupType on top and flushes everything queued in RenderCache, ordered by layer number.
 * keyPressed and pointerPressed route input the same way: the pause screen first, then an open
 * popup (which takes every key), then the handler for the current state; touch handlers mostly
 * turn a hit rectangle into a synthetic key press. Most state changes go through setState, which
 * shifts the two-step history, zeroes tickAccum (the per-state frame count or cursor) and marks
 * stateChanged. Nearly all data is static, so popups, dialogs and transitions keep their progress
 * in shared counters that their draw methods advance once per paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
	/**
	 * When true the constructor skips creating introScreen, the Config that states 24 and 99 paint
	 * and feed keys to.
	 */
	static boolean demoMode = false;
	public static final int SCREEN_WIDTH = 640;
	public static final int SCREEN_HEIGHT = 360;
	/**
	 * Font.getFont(face, style, size) with the MIDP values 0 = system face and plain style; size 8
	 * is SIZE_SMALL, 0 is SIZE_MEDIUM and 16 is SIZE_LARGE.
	 */
	protected static final Font FONT_SMALL = Font.getFont(0, 0, 8);
	protected static final Font FONT_MEDIUM = Font.getFont(0, 0, 0);
	protected static final Font FONT_LARGE = Font.getFont(0, 0, 16);
	/**
	 * Text layout in every popup, dialog and credit roll is measured in these two values, both
	 * taken from the small font, so changing FONT_SMALL moves all of it.
	 */
	public static int fontHeight = GameCanvas.FONT_SMALL.getHeight();
	/**
	 * Width of one wide glyph of the small font; it is the per-character step used to centre and
	 * wrap text.
	 */
	public static int charWidth = GameCanvas.FONT_SMALL.charWidth('\u5b57');

	// 按键值
	public static final int KEY_UP = -1;
	public static final int KEY_DOWN = -2;
	public static final int KEY_LEFT = -3;
	public static final int KEY_RIGHT = -4;
	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;
	public static final int KEY_FIRE = -5;
	public static final int KEY_BACK = -11;
	/**
	 * The keypad codes equal the character codes of '0'..'9', '*' and '#', as MIDP reports them;
	 * normalizeKey folds 2, 4, 5, 6 and 8 onto the direction and fire codes.
	 */
	public static final byte KEY_NUM0 = 48;
	public static final byte KEY_NUM1 = 49;
	public static final byte KEY_NUM2 = 50;
	public static final byte KEY_NUM3 = 51;
	public static final byte KEY_NUM4 = 52;
	public static final byte KEY_NUM5 = 53;
	public static final byte KEY_NUM6 = 54;
	public static final byte KEY_NUM7 = 55;
	public static final byte KEY_NUM8 = 56;
	public static final byte KEY_NUM9 = 57;
	public static final byte KEY_STAR = 42;
	public static final byte KEY_POUND = 35;

	/**
	 * Values for currentState. paint, keyPressed and pointerPressed switch on the plain numbers
	 * rather than these names, so a name and its case label are kept in step only by value.
	 */
	protected static final byte STATE_M5 = -5;
	protected static final byte STATE_M4 = -4;
	protected static final byte STATE_M3 = -3;
	protected static final byte STATE_M2 = -2;
	protected static final byte STATE_M1 = -1;
	protected static final byte STATE_0 = 0;
	protected static final byte STATE_1 = 1;
	protected static final byte STATE_2 = 2;
	protected static final byte STATE_3 = 3;
	protected static final byte STATE_4 = 4;
	protected static final byte STATE_5 = 5;
	protected static final byte STATE_6 = 6;
	protected static final byte STATE_7 = 7;
	protected static final byte STATE_8 = 8;
	protected static final byte STATE_9 = 9;
	protected static final byte STATE_10 = 10;
	protected static final byte STATE_11 = 11;
	protected static final byte STATE_12 = 12;
	protected static final byte STATE_13 = 13;
	protected static final byte STATE_14 = 14;
	protected static final byte STATE_15 = 15;
	protected static final byte STATE_16 = 16;
	protected static final byte STATE_17 = 17;
	protected static final byte STATE_19 = 19;
	protected static final byte STATE_20 = 20;
	protected static final byte STATE_22 = 22;
	protected static final byte STATE_23 = 23;
	protected static final byte STATE_24 = 24;
	protected static final byte STATE_27 = 27;
	protected static final byte STATE_29 = 29;
	protected static final byte STATE_30 = 30;
	protected static final byte STATE_31 = 31;
	protected static final byte STATE_32 = 32;
	protected static final byte STATE_33 = 33;
	protected static final byte STATE_34 = 34;
	protected static final byte STATE_34_1 = 34;
	protected static final byte STATE_36 = 36;
	protected static final byte STATE_37 = 37;
	protected static final byte STATE_38 = 38;
	protected static final byte STATE_39 = 39;
	protected static final byte STATE_40 = 40;
	protected static final byte STATE_45 = 45;
	protected static final byte STATE_100 = 100;
	protected static final byte STATE_101 = 101;
	protected static final byte STATE_41 = 41;
	protected static final byte STATE_42 = 42;
	protected static final byte STATE_43 = 43;
	protected static final byte STATE_44 = 44;
	protected static final byte STATE_46 = 46;
	protected static final byte STATE_47 = 47;
	protected static final byte STATE_48 = 48;
	protected static final byte STATE_49 = 49;
	protected static final byte STATE_50 = 50;
	protected static final byte STATE_52 = 52;
	protected static final byte STATE_53 = 53;
	protected static final byte STATE_54 = 54;
	protected static final byte STATE_58 = 58;
	protected static final byte STATE_59 = 59;
	protected static final byte STATE_60 = 60;
	protected static final byte STATE_61 = 61;
	protected static final byte STATE_62 = 62;
	protected static final byte STATE_63 = 63;
	protected static final byte STATE_64 = 64;
	protected static final byte STATE_65 = 65;
	protected static final byte STATE_70 = 70;
	protected static final byte STATE_71 = 71;
	protected static final byte STATE_72 = 72;
	protected static final byte STATE_73 = 73;
	protected static final byte STATE_74 = 74;
	protected static final byte STATE_81 = 81;
	protected static final byte STATE_75 = 75;
	protected static final byte STATE_76 = 76;
	protected static final byte STATE_77 = 77;
	protected static final byte STATE_78 = 78;
	protected static final byte STATE_79 = 79;
	protected static final byte STATE_80 = 80;
	protected static final byte STATE_82 = 82;
	protected static final byte STATE_83 = 83;
	protected static final byte STATE_84 = 84;
	protected static final byte STATE_85 = 85;
	protected static final byte STATE_86 = 86;
	protected static final byte STATE_87 = 87;
	protected static final byte STATE_88 = 88;
	protected static final byte STATE_89 = 89;
	protected static final byte STATE_90 = 90;
	protected static final byte STATE_91 = 91;
	protected static final byte STATE_92 = 92;
	protected static final byte STATE_93 = 93;
	protected static final byte STATE_95 = 95;
	protected static final byte STATE_96 = 96;
	protected static final byte STATE_97 = 97;
	protected static final byte STATE_98 = 98;
	protected static final byte STATE_99 = 99;
	protected static final byte STATE_101_ALT = 101;
	/**
	 * Starts at -4 so the first paint shows the first splash image.
	 */
	static byte currentState = -4;
	/**
	 * Filled only by setState: previousState is the state just left and stateBeforePrevious the
	 * one before it; several screens return with setState(previousState).
	 */
	static byte previousState = -4;
	static byte stateBeforePrevious = -4;
	static int lastPointerX;
	static int lastPointerY;
	/**
	 * Overlay controller; while UiManager.active is true it owns paint and pointer input and the
	 * normal state dispatch is skipped.
	 */
	UiManager uiController;
	/**
	 * Per-state counter zeroed by setState. Splash, fade, exit and transition screens use it as a
	 * frame count, while the title menu and download screen use it as their cursor, and
	 * handlePopupTouch overwrites it as scratch.
	 */
	static int tickAccum = 0;
	/**
	 * Incremented once per non-modal paint; the modulo arithmetic behind every blink, bob and
	 * mouth animation reads it.
	 */
	static int frameCounter = 0;
	// 切换状态后的第一帧为 true（RenderCache 的方框动画据此重新开始）
	static boolean stateChanged;
	/**
	 * frameCounter at the last setState; paint clears stateChanged once frameCounter exceeds this
	 * by more than one, so the flag survives the next paint and is cleared on the one after.
	 */
	static int stateChangeFrame;
	// 菜单光标，换队伍的任务完成后归零
	static int menuIndex;
	GameEngine game;
	static GameCanvas instance;
	/**
	 * Intro/config screen painted and fed keys in states 24 and 99; left null in demo mode.
	 */
	Config introScreen;
	/**
	 * Only allocated when useBackBuffer is true at class initialisation; otherwise screenGraphics
	 * is simply the Graphics handed to paint.
	 */
	static Image backBuffer;
	static Graphics screenGraphics;
	static boolean useBackBuffer = false;
	/**
	 * True between a key or pointer press and the following release.
	 */
	static boolean keyHeld;
	/**
	 * Set only when the raw key code is fire or keypad 5, and cleared by release, setState and
	 * resuming from pause.
	 */
	public static boolean backPressed;
	Image splashImage;
	static int introStep;
	/**
	 * Title menu entries in display order; tickAccum indexes it as the cursor and updateMenuOrder
	 * may swap the first two entries before each frame.
	 */
	private byte[] menuOrder = {0, 1, 2, 3, 4, 5, 6, 7};
	/**
	 * Counted up by logLoading for each finished step.
	 */
	static int loadProgress;
	static int loadTarget;
	static int menuPage;
	static int menuPageCount;
	protected static final byte STATE_115 = 115;
	/**
	 * Page titles and descriptions for state 115, indexed by tickAccum; both arrays must be at
	 * least as long as downloadTitles.
	 */
	static String[] downloadTitles;
	static String[] downloadDescriptions;
	/**
	 * Frames spent on the current download page: above 50 the page flips, and it is also the
	 * progress bar width in halves (timer * 2 px, up to 102 px).
	 */
	byte downloadTimer;
	static String[] extraTexts;
	String statusText;
	int loadingTick;
	int initTick;
	byte filter2 = 0;
	/**
	 * Cell size in px of the wipe transitions; drawWipeTransition also uses it as its end tick
	 * offset and drawBattleStart grows squares until tickAccum exceeds tileSize / 4.
	 */
	static byte tileSize;
	/**
	 * Shared by drawWipeTransition (counts up by 3 per frame) and drawBattleStart (picks the
	 * pattern); a value of 0 means a fresh transition whose pattern is chosen at random.
	 */
	static byte transitionTick;
	static int transitionType;
	/**
	 * Hand-off counters of the slash transitions; each method resets the other's counter when it
	 * finishes.
	 */
	static int slideInTick;
	static int slideOutTick;
	boolean isInDialog = false;

	// 弹出层类型
	static final byte POPUP_TYPE_0 = 0;
	static final byte POPUP_TYPE_1 = 1;
	static final byte POPUP_TYPE_2 = 2;
	static final byte POPUP_TYPE_3 = 3;
	static final byte POPUP_TYPE_4 = 4;
	static final byte POPUP_TYPE_5 = 5;
	static final byte POPUP_TYPE_6 = 6;
	static final byte POPUP_TYPE_7 = 7;
	static final byte POPUP_TYPE_8 = 8;
	static final byte POPUP_TYPE_9 = 9;
	static final byte POPUP_TYPE_10 = 10;
	static final byte POPUP_TYPE_11 = 11;
	/**
	 * Kind of popup drawn over the current screen; 0 means none, and any other value makes
	 * handlePopupKey swallow keys.
	 */
	static byte currentPopupType;
	/**
	 * Only a type 6 popup reads this: soft left closes it when the flag is true.
	 */
	static boolean popupClosable;
	/**
	 * Animated height of the banner, from 11 up to 100 px.
	 */
	static int bannerHeight;
	static int bannerPortrait;
	static String bannerTitle;
	static String bannerText;
	/**
	 * Wrap width in characters for single-line tips and notices; text with several lines uses 99
	 * so it does not wrap.
	 */
	public static final int LINE_CHARS = 11;
	/**
	 * Index into slideOffsets for the current popup: frames 0-2 slide in, 3 is the resting frame
	 * held until a key moves it to 4, and reaching 8 (the array length) closes or dequeues the
	 * popup.
	 */
	public static byte popupFrame;
	/**
	 * One entry per text line, each a two-row char array filled by BagScreen.parseColoredText.
	 */
	static char[][][] popupLines;
	static int tipScroll;
	static int tipLineChars;
	/**
	 * FIFO of parsed tip lines; drawTip shows only element 0 and removes it after it has slid out.
	 */
	static Vector tipQueue;
	/**
	 * X offsets per popupFrame: 320, 160, 80 slide in from the right, 0 is the rest position and
	 * -80 to -640 slide out to the left.
	 */
	int[] slideOffsets = {320, 160, 80, 0, -80, -160, -320, -640};
	static String tipText;
	static String noticeTitle;
	static String noticeText;
	/**
	 * 0 places drawTipAt's box at y + 90 and 1 at y + 270.
	 */
	static byte tipPosition;
	public static final int DEFAULT_MAX = 8;
	static char[][][] choiceChars;
	int[] slideOffsetsAlt = {320, 160, 80, 0, -80, -160, -320, -640};
	/**
	 * Subtitles wrap at 10 characters, sit 23 px apart, scroll 2 px per frame and are clipped 50
	 * px from the top.
	 */
	static final byte SUBTITLE_LINE_CHARS = 10;
	static final byte LINE_HEIGHT_HINT = 23;
	static final byte SCROLL_STEP = 2;
	static final byte SUBTITLE_TOP = 50;
	static int subtitleScroll;
	/**
	 * Frames until the whole text has scrolled, lines * 23 / 2; three lines give 69 / 2 = 34
	 * frames, after which skipping is allowed.
	 */
	static int subtitleScrollMax;
	public static String[] subtitleLines;
	static boolean subtitleSkippable;
	/**
	 * One dialog page holds dialogPageChars * dialogPageLines characters; dialogPageLines stays 1
	 * in this class.
	 */
	static byte dialogPageChars;
	static byte dialogPageLines;
	/**
	 * Row 0 holds the characters of the current line; its length is the end of the text for
	 * paging.
	 */
	static char[][] dialogChars;
	/**
	 * Visible window [dialogStart, dialogEnd) of dialogChars; dialogEnd grows by one character per
	 * frame to give the typewriter effect.
	 */
	static int dialogStart;
	static int dialogEnd;
	static int portraitId;
	static int portraitSide;
	static int portraitPose;
	static String speakerName;
	/**
	 * For bubble dialogs 0 raises the bubble by 180 px and 1 keeps it at the bottom.
	 */
	static byte dialogPosition;
	/**
	 * Set by the fire key and consumed by the next dialog draw, so one press acts once.
	 */
	static boolean dialogAdvance;
	/**
	 * Source rectangle {x, y, w, h} of each portrait body, indexed by portraitId; entry 0 is
	 * empty.
	 */
	static int[][] portraitRects;
	/**
	 * Per-portrait face rectangles: entries 0 and 1 are the two talking frames for pose 0 and
	 * entry pose + 1 is the face for poses 1-3.
	 */
	static int[][] iconRectsA;
	static int[][] iconRectsB;
	/**
	 * Entry 4 is empty; drawPortrait resets pose 3 of portrait 3 to pose 0, so that entry is not
	 * drawn.
	 */
	static int[][] iconRectsC;
	static int[][] iconRectsD;
	static int[][] iconRectsE;
	static int[][] iconRectsF;
	/**
	 * Frames since showDialog reset it; counts 2 and 5 give the 2 px bob of poses 1 and 2.
	 */
	static int portraitFrame;
	public static final int PORTRAIT_LIMIT = 7;
	/**
	 * Selected option of the choice popup; handleChoiceKey leaves -1 here when the popup is
	 * cancelled.
	 */
	static int choiceIndex;
	static String choiceTitle;
	static String[] choiceOptions;
	static boolean choiceCancelable;
	static final byte NOTICE_TEAM_CHANGE = 0;
	static String busyText;
	/**
	 * State saved by showNotify and restored by handleResumeKey.
	 */
	byte pausedState;
	/**
	 * Touch rectangles {x, y, w, h}: 0 and 1 are the 50x50 bottom corners mapped to the soft keys,
	 * 2 and 3 the confirm and back areas read by handleConfirmTouch.
	 */
	static int[][] buttonRects;
	static boolean creditDone;
	static int creditTick;
	static int creditTimer;
	static boolean creditHighlight;
	static boolean creditActive;
	static int creditHold;
	static int creditMode;
	/**
	 * Tick values at which the credit roll pauses when creditMode is 1; they fall every 8
	 * characters, the height of one column.
	 */
	static byte[] creditMarkers;
	/**
	 * Height of the clip that reveals the current credit column, grown 2 px per frame and reset at
	 * 170.
	 */
	static int creditColumnHeight;
	/**
	 * X shift of the credit clip; it moves 22 px left for each finished column.
	 */
	static int creditScrollX;

	static {
		// useBackBuffer is declared false before this block runs, so paint draws straight onto the
		// Graphics it receives unless the initialiser is changed.
		if (useBackBuffer) {
			backBuffer = Image.createImage(640, 360);
			screenGraphics = backBuffer.getGraphics();
		}
		backPressed = false;
		introStep = 1;
		menuPage = 0;
		menuPageCount = 1;
		tileSize = 64;
		slideInTick = 0;
		slideOutTick = 0;
		popupClosable = false;
		tipScroll = 0;
		tipLineChars = 13;
		tipQueue = new Vector();
		dialogPageChars = 11;
		dialogPageLines = 1;
		dialogChars = new char[2][];
		portraitRects = new int[][]{{0, 0, 0, 0}, {0, 0, 135, 179}, {0, 0, 118, 180}, {0, 0, 106, 154}, {0, 0, 120, 162},
				{0, 0, 102, 152}, {0, 0, 138, 182}};
		iconRectsA = new int[][]{{135, 1, 42, 18}, {135, 20, 42, 18}, {135, 78, 40, 38}, {135, 39, 40, 38}, {135, 117, 40, 38}};
		iconRectsB = new int[][]{{118, 1, 40, 15}, {118, 17, 40, 15}, {118, 69, 40, 35}, {118, 33, 40, 35}, {118, 106, 40, 35}};
		iconRectsC = new int[][]{{106, 1, 40, 18}, {106, 20, 40, 18}, {107, 76, 40, 36}, {106, 39, 40, 36}, {0, 0, 0, 0}};
		iconRectsD = new int[][]{{120, 1, 43, 16}, {120, 18, 43, 16}, {120, 71, 43, 36}, {120, 35, 43, 36}, {120, 107, 43, 52}};
		iconRectsE = new int[][]{{102, 1, 42, 25}, {102, 27, 42, 25}, {102, 109, 42, 42}, {0, 0, 0, 0}, {102, 53, 42, 55}};
		iconRectsF = new int[][]{{146, 1, 43, 21}, {146, 23, 43, 21}, {146, 89, 40, 43}, {146, 45, 40, 43}, {146, 133, 40, 43}};
		portraitFrame = 0;
		// 通用按钮区域
		buttonRects = new int[][]{{0, 310, 50, 50}, {590, 310, 50, 50}, {41, 235, 94, 65}, {501, 235, 97, 65},
				{90, 300, 60, 60}, {230, 300, 60, 60}, {280, 310, 80, 50}};
		creditDone = false;
		creditTick = 0;
		creditTimer = 0;
		creditHighlight = false;
		creditActive = false;
		creditHold = 0;
		creditMode = 0;
		creditMarkers = new byte[]{8, 16, 24, 32, 40, 48, 56};
		creditColumnHeight = 0;
		creditScrollX = 0;
	}

	/**
	 * Gap between rows when row lines of text share height px: the spare space is divided by row +
	 * 1 and then doubled. With fontHeight 16, row 3 and height 100: (100 - 48) / 4 * 2 = 26, and
	 * the integer division happens before the doubling.
	 */
	public static int spacing(int row, int height) {
		return (height - row * fontHeight) / (row + 1) * 2;
	}

	/**
	 * instance is assigned before GameEngine, Music, Config and UiManager are created, so anything
	 * they run through GameCanvas.instance already finds this canvas.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		instance = this;
		game = new GameEngine();
		new Music();
		if (!demoMode) {
			introScreen = new Config();
		}
		uiController = new UiManager(game);
		uiController.buttonVisible[2] = true;
	}

	/**
	 * Runs once per frame: modal UI or state screen, then popup, then one RenderCache flush, so
	 * all drawing in a state goes through the queues rather than g directly.
	 */
	protected void paint(Graphics g) {
		if (!useBackBuffer) {
			// Without a back buffer every draw routine writes through this static reference to the
			// current frame's Graphics.
			GameCanvas.screenGraphics = g;
		}
		screenGraphics.setClip(0, 0, 640, 360);
		// A modal UI replaces the whole frame; frameCounter, effects and state animations do not
		// advance while it is shown.
		if (UiManager.active) {
			uiController.drawModal(screenGraphics, MapScene.viewX, MapScene.viewY, 30000);
			RenderCache.renderAll(screenGraphics);
			return;
		}
		uiController.update(MapScene.viewX, MapScene.viewY, 30000);
		screenGraphics.setFont(FONT_SMALL);
		frameCounter++;
		// Keeps stateChanged true for exactly one further paint after setState, which RenderCache
		// uses to restart its box animation.
		if (frameCounter > stateChangeFrame + 1) {
			stateChanged = false;
		}
		GameEngine.updateEffects();
		switch (currentState) {
		case -5:
			drawSplashNotice(screenGraphics, -5);
			break;
		case -4:
			drawSplashNotice(screenGraphics, -4);
			break;
		case -3:
			drawSplashNotice(screenGraphics, -3);
			break;
		case -2:
			drawLoadingBar(screenGraphics);
			break;
		case -1:
			clearScreen(screenGraphics, 0);
			drawLoadingText(MapScene.viewX, MapScene.viewY);
			break;
		case 0:
			drawInitScreen(MapScene.viewX, MapScene.viewY);
			break;
		case 1:
			clearScreen(screenGraphics, 0);
			drawLoadingText(MapScene.viewX, MapScene.viewY);
			break;
		case 2:
			clearScreen(screenGraphics, 0);
			drawTitleMenu(screenGraphics);
			break;
		// Menu states draw the game world with renderFrame first and then a BagScreen panel on
		// top.
		case 3:
			game.renderFrame(g);
			BagScreen.drawTabIcons();
			break;
		case 4:
			BagScreen.drawStatsScreen();
			break;
		case 5:
			BagScreen.drawHeader();
			break;
		case 6:
			BagScreen.drawListPanel();
			break;
		case 7:
			// The world advances only while a state calls into the engine; here it ticks and
			// renders each frame.
			game.tick();
			game.renderFrame(screenGraphics);
			break;
		case 8:
			clearScreen(screenGraphics, 0);
			drawDefeatScreen(MapScene.viewX, MapScene.viewY);
			break;
		case 9:
			drawPause(screenGraphics);
			break;
		case 10:
			BagScreen.drawQuitDialog();
			break;
		case 11:
			drawRestartConfirm();
			break;
		case 12:
		case 27:
			BagScreen.drawSaveSlots();
			break;
		case 13:
			// The battle keeps running under the wipe drawn by runBattleEnter, which moves to
			// state 15 when the wipe ends.
			game.advanceBattle();
			game.renderFrame(screenGraphics);
			runBattleEnter();
			break;
		case 14:
			drawBattleStart(screenGraphics);
			break;
		case 15:
			drawFadeScreen(screenGraphics);
			game.renderFrame(screenGraphics);
			break;
		case 16:
			clearScreen(screenGraphics, 0);
			drawVictoryScreen();
			break;
		case 17:
			clearScreen(screenGraphics, 0);
			drawExitScreen(MapScene.viewX, MapScene.viewY);
			break;
		case 19:
			GameEngine.uiManager.update();
			GameEngine.uiManager.draw();
			break;
		case 20:
			drawRestartWait();
			break;
		case 22:
			GameEngine.uiManager.update();
			GameEngine.uiManager.draw();
			updateTransition();
			break;
		case 23:
			drawLoadingText(MapScene.viewX, MapScene.viewY);
			break;
		case 24:
		case 99:
			introScreen.paint(MapScene.viewX, MapScene.viewY, 10500);
			break;
		case 29:
		case 93:
			game.renderFrame(g);
			BagScreen.drawOptionsScreen();
			break;
		case 30:
			game.renderFrame(g);
			BagScreen.drawTaskList();
			break;
		case 31:
			game.renderFrame(g);
			BagScreen.drawHeroPanel();
			break;
		case 32:
		case 81:
			game.renderFrame(g);
			BagScreen.drawScreen();
			break;
		case 33:
			game.renderFrame(g);
			BagScreen.drawSkillScreen();
			break;
		case 34:
			game.renderFrame(g);
			BagScreen.drawSaveSlots();
			break;
		case 36:
			game.renderFrame(g);
			BagScreen.drawScreen();
			break;
		case 37:
			game.renderFrame(g);
			BagScreen.drawHeroPanel();
			break;
		case 38:
			game.renderFrame(g);
			BagScreen.drawHeroPanel();
			break;
		case 39:
		case 73:
		case 74:
			game.renderFrame(g);
			BagScreen.drawHeroPanel();
			break;
		case 40:
			game.renderFrame(g);
			BagScreen.drawUpgradeScreen();
			break;
		case 41:
			game.renderFrame(g);
			BagScreen.drawSkillScreen();
			BagScreen.drawPackSelector(BagScreen.optionCursor);
			break;
		case 42:
			game.renderFrame(g);
			BagScreen.drawSkillScreen();
			break;
		case 43:
		case 101:
			game.renderFrame(g);
			BagScreen.drawUpgradeScreen();
			BagScreen.drawChoiceDialog();
			break;
		case 45:
		case 100:
			game.renderFrame(g);
			BagScreen.drawUpgradeScreen();
			break;
		case 47:
			MapScene.drawPanels();
			break;
		case 49:
			GameEngine.drawBoss();
			break;
		case 50:
		case 87:
		case 88:
		case 89:
		case 90:
			game.renderFrame(g);
			BagScreen.drawItemPicker();
			break;
		case 52:
			game.renderFrame(g);
			BagScreen.drawCategoryPanel();
			break;
		case 53:
			BagScreen.drawItemListDialog();
			break;
		case 54:
			// The quantity cursor is drawn over whichever screen opened it: the uiManager view
			// when entered from state 19, otherwise the item picker.
			switch (previousState) {
			case 19:
				GameEngine.uiManager.draw();
				break;
			default:
				game.renderFrame(g);
				BagScreen.drawItemPicker();
				break;
			}
			BagScreen.drawCursor();
			break;
		case 58:
			game.renderFrame(g);
			BagScreen.drawScreen();
			BagScreen.drawDetailPanel();
			break;
		case 59:
			game.renderFrame(g);
			BagScreen.drawPanel();
			break;
		case 60:
		case 83:
		case 84:
			game.renderFrame(g);
			BagScreen.drawScreen();
			break;
		case 61:
			game.renderFrame(g);
			BagScreen.drawScreen();
			BagScreen.drawItemOptions();
			break;
		case 62:
			game.renderFrame(g);
			BagScreen.drawStatsScreen();
			break;
		case 63:
		case 79:
			game.renderFrame(g);
			BagScreen.drawScreen();
			BagScreen.drawItemPopup();
			break;
		case 64:
		case 92:
			game.renderFrame(g);
			BagScreen.drawScreen();
			BagScreen.drawPackSelector(BagScreen.selectedIndex2);
			break;
		case 65:
			drawScrollList(MapScene.viewX, MapScene.viewY, 10500);
			break;
		case 70:
			game.renderFrame(g);
			BagScreen.drawScreen();
			break;
		case 71:
			game.renderFrame(g);
			BagScreen.drawOptionsScreen();
			BagScreen.drawReturnDialog();
			break;
		case 72:
			game.renderFrame(g);
			BagScreen.drawHeroPanel();
			break;
		case 75:
		case 76:
			game.renderFrame(g);
			BagScreen.drawHeroPanel();
			break;
		case 77:
		case 78:
			game.renderFrame(g);
			BagScreen.drawScreen();
			break;
		case 80:
			BagScreen.drawLevelDialog();
			break;
		case 82:
			BagScreen.drawTaskDetail();
			break;
		case 85:
		case 86:
			BagScreen.drawTeamView();
			break;
		case 91:
			game.renderFrame(g);
			BagScreen.drawScreen();
			break;
		case 95:
			// States 95 and 98 share drawDialog and differ only in this flag.
			GameEngine.dialogActive = false;
			GameEngine.drawDialog();
			break;
		case 96:
			game.renderFrame(g);
			BagScreen.drawScreen();
			BagScreen.drawPackSelector(BagScreen.selectedIndex2);
			break;
		case 97:
			game.renderFrame(g);
			BagScreen.drawTaskList();
			break;
		case 98:
			GameEngine.dialogActive = true;
			GameEngine.drawDialog();
			break;
		case 115:
			drawDownloadScreen(screenGraphics, MapScene.viewX, MapScene.viewY);
			break;
		default:
			break;
		}
		// The pause screen hides popups, but their state is kept and they reappear on resume.
		if (currentState != 9) {
			drawPopup();
		}
		// The single flush of every queued image, string and rect for this frame.
		RenderCache.renderAll(screenGraphics);
		if (useBackBuffer) {
			g.drawImage(backBuffer, 0, 0, 0);
		}
		// 内容区小于屏幕时，绘制黑边
		if (MapScene.mapPixelWidth > 0 && MapScene.mapPixelHeight > 0 && currentState != 19 && currentState != 2
				&& currentState != 47) {
			switch (currentState) {
			case 1:
			case 2:
			case 10:
			case 14:
			case 16:
			case 19:
			case 47:
			case 71:
			case 115:
				return;
			case 54:
				if (previousState == 19) {
					return;
				}
				break;
			default:
				break;
			}
			// Side bars: for mapPixelWidth 480 each bar is (640 - 480) / 2 = 80 px wide, placed at
			// viewX and at viewX + 80 + 480 = viewX + 560, 392 px tall from 16 px above the view.
			if (640 > MapScene.mapPixelWidth) {
				RenderCache.queueRect(MapScene.viewX, MapScene.viewY - 16, (640 - MapScene.mapPixelWidth) / 2, 392, true,
						(byte) 0, 0, 10400);
				RenderCache.queueRect(MapScene.viewX + (640 - MapScene.mapPixelWidth) / 2 + MapScene.mapPixelWidth,
						MapScene.viewY - 16, (640 - MapScene.mapPixelWidth) / 2, 392, true, (byte) 0, 0, 10400);
			}
			// Top and bottom bars: for mapPixelHeight 300 each is 30 px tall, at viewY and at
			// viewY + 30 + 300.
			if (360 > MapScene.mapPixelHeight) {
				RenderCache.queueRect(MapScene.viewX, MapScene.viewY, 640, (360 - MapScene.mapPixelHeight) / 2, true,
						(byte) 0, 0, 10400);
				RenderCache.queueRect(MapScene.viewX,
						MapScene.viewY + (360 - MapScene.mapPixelHeight) / 2 + MapScene.mapPixelHeight, 640,
						(360 - MapScene.mapPixelHeight) / 2, true, (byte) 0, 0, 10400);
			}
		}
	}

	/**
	 * Lets keypad 2, 4, 5, 6 and 8 act as up, left, fire, right and down; any other code is
	 * returned unchanged.
	 */
	public static int normalizeKey(int key) {
		switch (key) {
		case KEY_FIRE:
		case KEY_NUM5:
			return KEY_FIRE;
		case KEY_RIGHT:
		case KEY_NUM6:
			return KEY_RIGHT;
		case KEY_LEFT:
		case KEY_NUM4:
			return KEY_LEFT;
		case KEY_DOWN:
		case KEY_NUM8:
			return KEY_DOWN;
		case KEY_UP:
		case KEY_NUM2:
			return KEY_UP;
		default:
			return key;
		}
	}

	/**
	 * Order matters: pause resumes on any key, an open popup consumes the key next, and only then
	 * does the current state see it.
	 */
	public void keyPressed(int keyCode) {
		int key = normalizeKey(keyCode);
		if (currentState == 9) {
			handleResumeKey(key);
			return;
		}
		// handlePopupKey returns true for every popup type except 0, so no state handler runs
		// while any popup is open.
		if (handlePopupKey(key)) {
			return;
		}
		// Tests the raw code; after normalizeKey both cases are just KEY_FIRE.
		if (keyCode == KEY_FIRE || keyCode == KEY_NUM5) {
			backPressed = true;
		}
		keyHeld = true;
		switch (currentState) {
		case -2:
			handleSkipKey(key);
			break;
		case 2:
			handleTitleKey(key);
			break;
		case 3:
			BagScreen.onTabAction(key);
			break;
		case 4:
			BagScreen.onScrollKey(key);
			break;
		case 5:
			BagScreen.setScrollDir(key);
			break;
		case 6:
			BagScreen.setScroll(key);
			break;
		case 7:
			game.handleKey(key);
			break;
		case 8:
			// In the defeat state any key runs script 11 with argument 2.
			GameEngine.instance.startScript((byte) 11, (byte) 2);
			break;
		case 10:
			BagScreen.handleQuitKey(key);
			break;
		case 11:
			handleRestartConfirmKey(key);
			break;
		case 12:
			BagScreen.saveLoadMode = 1;
			BagScreen.handleSaveCommand(key, true);
			break;
		case 16:
			handleGameOverKey(key);
			break;
		case 17:
			// Any key on the exit screen shuts the MIDlet down without waiting for its timer.
			GMIDlet.shutdown();
			break;
		case 19:
			GameEngine.uiManager.onKey(key);
			break;
		case 27:
			BagScreen.handleSaveCommand(key, false);
			break;
		case 29:
		case 93:
			BagScreen.handleTabKey(key);
			break;
		case 30:
			BagScreen.handleNavKey(key);
			break;
		case 31:
			BagScreen.moveSelection(key);
			break;
		case 32:
			BagScreen.handleBagTabKey(key);
			break;
		case 33:
			BagScreen.handleHeroInput(key);
			break;
		case 36:
			BagScreen.handleItemCommand(key);
			break;
		case 37:
			BagScreen.changeTab(key);
			break;
		case 38:
			BagScreen.handleSlotAction(key);
			break;
		case 39:
			BagScreen.handleSlotCommand(key);
			break;
		case 40:
			BagScreen.handleHeroTabKey(key);
			break;
		case 41:
			BagScreen.keyHealTarget(key);
			break;
		case 42:
			BagScreen.keySkillList(key);
			break;
		case 43:
		case 101:
			BagScreen.handleUpgradeAction(key);
			break;
		case 45:
		case 100:
			BagScreen.handleSkillAction(key);
			break;
		case 47:
			MapScene.handleAction(key);
			break;
		case 49:
			GameEngine.handleBossKey(key);
			break;
		case 50:
			BagScreen.onSlotAction(key);
			break;
		case 52:
			BagScreen.onListKey(key);
			break;
		case 53:
			BagScreen.handleMoveKey(key);
			break;
		case 54:
			BagScreen.onQuantityKey(key);
			break;
		case 58:
			BagScreen.onAction(key);
			break;
		case 59:
			BagScreen.onListAction(key);
			break;
		case 60:
			BagScreen.handleBagKey(key);
			break;
		case 61:
			BagScreen.keyItemOptions(key);
			break;
		case 62:
			BagScreen.onScrollKey(key);
			break;
		case 63:
		case 79:
			BagScreen.handleSellMenuKey(key);
			break;
		case 64:
			BagScreen.keyUseTarget(key);
			break;
		case 65:
			handleScrollListKey(key);
			break;
		case 70:
			BagScreen.handleGridCommand(key);
			break;
		case 71:
			BagScreen.handleReturnKey(key);
			break;
		case 72:
			BagScreen.closeMenu(key);
			break;
		case 73:
			BagScreen.tryUpgrade(key);
			break;
		case 74:
			BagScreen.handleButtonAction(key);
			break;
		case 75:
		case 76:
		case 77:
		case 78:
			BagScreen.handleCommand(key);
			break;
		case 80:
			BagScreen.handleDialogAction(key);
			break;
		case 81:
			BagScreen.tryBuyItem(key);
			break;
		case 82:
			BagScreen.handleDetailKey(key);
			break;
		case 83:
			BagScreen.handleUseItemKey(key);
			break;
		case 84:
			BagScreen.handleOpenPackKey(key);
			break;
		case 85:
			BagScreen.handleSceneListKey(key);
			break;
		case 86:
			BagScreen.handleScrollKey(key);
			break;
		case 87:
		case 88:
		case 89:
		case 90:
			BagScreen.onGridAction(key);
			break;
		case 91:
			BagScreen.handleItemKey(key);
			break;
		case 92:
			BagScreen.keyApplyTarget(key);
			break;
		case 96:
			BagScreen.keyEquipTarget(key);
			break;
		case 97:
			BagScreen.handleNavKey(key);
			break;
		case 99:
			introScreen.onKey(key);
			break;
		case 115:
			handleDownloadKey(key);
			break;
		default:
			break;
		}
	}

	/**
	 * Clears every held-input flag whatever the state, so a release always ends scrolling, map
	 * actions and touch movement.
	 */
	public void keyReleased(int keyCode) {
		uiController.keyReleased(keyCode);
		keyHeld = false;
		backPressed = false;
		switch (currentState) {
		case 7:
			// The walking state receives the raw key code, not a normalized one.
			game.updateCurrentNpc(keyCode);
			break;
		default:
			break;
		}
		BagScreen.stopScroll();
		MapScene.clearAction();
		GameEngine.touchActive = false;
	}

	/**
	 * Shifts the history before overwriting currentState; for the path 2 then 27 then 12 the
	 * result is current 12, previous 27, before-previous 2.
	 */
	public static void setState(byte newState) {
		// Zeroing tickAccum restarts every timed screen and every cursor that uses it, so
		// setState(previousState) also puts such a cursor back to 0.
		tickAccum = 0;
		stateBeforePrevious = previousState;
		previousState = currentState;
		currentState = newState;
		backPressed = false;
		BagScreen.menuTimer = 0;
		GameEngine.touchActive = false;
		stateChanged = true;
		stateChangeFrame = frameCounter;
		System.out.println("st = " + newState);
	}

	/**
	 * State -5 only clears the screen; -4 and -3 show one image each and advance after 20 frames.
	 */
	private void drawSplashNotice(Graphics gx, int step) {
		clearScreen(gx, 0);
		switch (step) {
		case -4:
			// Loaded once per splash and set to null when leaving, so the next splash loads its
			// own image into the same field.
			if (splashImage == null) {
				splashImage = RenderCache.loadImage("/sp.png");
			}
			if (splashImage != null) {
				int oldColor = gx.getColor();
				gx.setColor(0xFF9000);
				gx.fillRect(0, 0, 640, 360);
				gx.setColor(oldColor);
				gx.drawImage(splashImage, 320, 180, Graphics.HCENTER | Graphics.VCENTER);
			}
			// tickAccum is 0 only on the first frame after setState, so engine state 0 is
			// scheduled exactly once.
			if (tickAccum == 0) {
				game.scheduleState((byte) 0);
			}
			if (++tickAccum >= 20) {
				setState((byte) -3);
				splashImage = null;
			}
			break;
		case -3:
			if (splashImage == null) {
				splashImage = RenderCache.loadImage("/cp.png");
			}
			if (splashImage != null) {
				gx.drawImage(splashImage, 320, 180, Graphics.HCENTER | Graphics.VCENTER);
			}
			// The second splash waits for GameEngine.timerDone as well as for its 20 frames, so it
			// stays on screen until loading has finished.
			if (++tickAccum >= 20 && GameEngine.timerDone) {
				setState((byte) -2);
				splashImage = null;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Skip screen of state -2: a centred picture, two images bobbing 0-2 px (frameCounter / 3 % 3,
	 * the second one frame ahead) and two corner icons over the soft-key touch areas.
	 */
	private void drawLoadingBar(Graphics g) {
		clearScreen(g, 0);
		final int baseX = MapScene.viewX;
		final int baseY = MapScene.viewY;
		final int layer = 50;
		RenderCache.queueImage(6, 6, baseX + 320, baseY + 180, (byte) 3, (byte) 0, layer);
		RenderCache.queueImage(6, 7, baseX + 320 + 60, baseY + 95 + frameCounter / 3 % 3, (byte) 0, (byte) 0, layer);
		RenderCache.queueImage(6, 8, baseX + 320 + 75, baseY + 75 + (frameCounter + 1) / 3 % 3, (byte) 0, (byte) 0,
				layer);
		RenderCache.queueImageRegion(6, 9, baseX + 5, baseY + 360 - 5, 0, 0, 20, 18, (byte) 2, (byte) 0, layer);
		RenderCache.queueImageRegion(6, 9, baseX + 640 - 5, baseY + 360 - 5, 20, 0, 20, 18, (byte) 8, (byte) 0, layer);
	}

	/**
	 * Corner touches become soft-key presses, which reach handleSkipKey through keyPressed.
	 */
	private void handleSkipTouch(int x, int y) {
		if (RenderCache.containsPoint(buttonRects[0], x, y)) {
			keyPressed(KEY_SOFT_LEFT);
			return;
		}
		if (RenderCache.containsPoint(buttonRects[1], x, y)) {
			keyPressed(KEY_SOFT_RIGHT);
			return;
		}
	}

	/**
	 * Both choices go to the loading state -1 and schedule engine state 1; soft right first sets
	 * volume 0 and calls Music.play(-1, -1), while soft left and fire call Music.play(0, -1).
	 */
	private void handleSkipKey(int keyCode) {
		switch (keyCode) {
		case KEY_SOFT_RIGHT:
			Music.setVolume(0);
			Music.play(-1, -1);
			setState(STATE_M1);
			game.scheduleState((byte) 1);
			break;
		case KEY_SOFT_LEFT:
		case KEY_FIRE:
			Music.play(0, -1);
			setState(STATE_M1);
			game.scheduleState((byte) 1);
			break;
		default:
			break;
		}
	}

	/**
	 * updateMenuOrder runs every frame, so a save made while the menu is up reorders it
	 * immediately.
	 */
	private void drawTitleMenu(Graphics gx) {
		updateMenuOrder();
		MapScene.setViewOrigin(0, 0);
		resetCamera();
		RenderCache.queueImage(6, 0, MapScene.viewX, MapScene.viewY, (byte) 0, (byte) 0, 0);
		// The highlighted entry is cell menuOrder[tickAccum] of the 8-cell strip in image 1, so
		// the picture follows the entry value rather than the cursor position.
		RenderCache.queueImageGrid(6, 1, MapScene.viewX + 320, MapScene.viewY + 360 - 19, 1, 8, 0,
				menuOrder[tickAccum], (byte) 5, (byte) 0, 10);
		RenderCache.queueImage(6, 5, MapScene.viewX + 320, MapScene.viewY + 360 - 12, (byte) 5, (byte) 0, 0);
		final int[][] RECTS = {{1, 9, 26, 26}, {29, 0, 40, 41}, {9, 40, 55, 54}};
		final int[] leftShiftX = {-5, 3, 10};
		final int[] leftShiftY = {0, 5, 12};
		final int[] rightShiftX = {-4, 2, 9};
		final int[] rightShiftY = {0, 5, 12};
		// frameCounter % 12 / 4 cycles 0, 1, 2 every four frames and selects the matching rect and
		// shifts; at frame 5 it is 1, giving RECTS[1] and a left shift of 3, 5 px.
		RenderCache.queueImageInts(6, 3, MapScene.viewX + 252 - leftShiftX[frameCounter % 12 / 4] - 9 - 15,
				MapScene.viewY + 360 - 65 - leftShiftY[frameCounter % 12 / 4], RECTS[frameCounter % 12 / 4], (byte) 0,
				(byte) 0, 0);
		RenderCache.queueImageInts(6, 3, MapScene.viewX + 374 - rightShiftX[frameCounter % 12 / 4],
				MapScene.viewY + 360 - 65 - rightShiftY[frameCounter % 12 / 4], RECTS[frameCounter % 12 / 4], (byte) 0,
				(byte) 1, 0);
		// frameCounter % 12 / 6 is 0 or 1, nudging the two arrow images outward by one pixel every
		// six frames.
		RenderCache.queueImage(6, 4, MapScene.viewX + 220 - frameCounter % 12 / 6, MapScene.viewY + 360 - 40,
				(byte) 0, (byte) 1, 0);
		RenderCache.queueImage(6, 4, MapScene.viewX + 404 + frameCounter % 12 / 6, MapScene.viewY + 360 - 40,
				(byte) 0, (byte) 0, 0);
	}

	/**
	 * Hits become key presses through keyPressed, so an open popup still intercepts them.
	 */
	private void handleTitleTouch(int touchX, int touchY) {
		if (RenderCache.containsPoint(new int[]{205, 305, 35, 40}, touchX, touchY)) {
			instance.keyPressed(KEY_LEFT);
			return;
		}
		if (RenderCache.containsPoint(new int[]{400, 305, 35, 40}, touchX, touchY)) {
			instance.keyPressed(KEY_RIGHT);
			return;
		}
		if (RenderCache.containsPoint(new int[]{245, 300, 150, 40}, touchX, touchY)) {
			instance.keyPressed(KEY_FIRE);
			return;
		}
	}

	/**
	 * tickAccum is the cursor here; the action depends on the entry value menuOrder[tickAccum],
	 * not on the position.
	 */
	private void handleTitleKey(int keyCode) {
		final int menuCount = menuOrder.length;
		switch (keyCode) {
		case KEY_SOFT_LEFT:
		case KEY_FIRE:
			// A full-screen black rect is queued so the frame that handles the key covers the
			// menu.
			RenderCache.queueRect(MapScene.viewX, MapScene.viewY, 640, 360, true, (byte) 0, 0, 10500);
			switch (menuOrder[tickAccum]) {
			case 0:
				setState(STATE_27);
				break;
			case 1:
				// Entry 1 starts a new game directly only at position 0, which updateMenuOrder
				// arranges when no save slot is used; with a save it sits at position 1 and opens
				// the restart confirmation (state 11).
				if (tickAccum == 0) {
					game.scheduleState((byte) 4);
					setState(STATE_1);
					GameEngine.newGame = true;
					break;
				}
				setState(STATE_11);
				break;
			case 2:
				setState(STATE_4);
				break;
			case 3:
				setState(STATE_5);
				break;
			case 4:
				setState(STATE_6);
				break;
			case 5:
				setState(STATE_10);
				break;
			case 6:
				GMIDlet.instance.openPaymentPage();
				break;
			case 7:
				game.startScript((byte) 14, (byte) 115);
				break;
			default:
				break;
			}
			break;
		case KEY_RIGHT:
			tickAccum = (tickAccum + 1) % menuCount;
			break;
		case KEY_LEFT:
			// Adding menuCount before subtracting keeps the modulo non-negative: from 0 with 8
			// entries the cursor goes to (0 + 8 - 1) % 8 = 7.
			tickAccum = (tickAccum + menuCount - 1) % menuCount;
			break;
		default:
			break;
		}
	}

	public void updateMenuOrder() {
		// 有存档时“继续游戏”排在首位
		boolean initialized = false;
		// A slot counts as used when its first timestamp value is non-zero; only positions 0 and 1
		// are ever changed.
		for (int i = 0; i < SaveManager.slotTimestamps.length; i++) {
			if (SaveManager.slotTimestamps[i][0] != 0) {
				initialized = true;
				break;
			}
		}
		if (initialized) {
			menuOrder[0] = 0;
			menuOrder[1] = 1;
		} else {
			menuOrder[1] = 0;
			menuOrder[0] = 1;
		}
	}

	private void drawBlinkHint() {
		// Each frame selects a 19-px-high row of image 2: five frames of row 0, then rows 1, 2 and
		// 3, repeating every 8 frames.
		RenderCache.queueImageRegion(6, 2, 584, 359, 0, (new byte[]{0, 0, 0, 0, 0, 1, 2, 3})[frameCounter % 8] * 19, 55,
				19, (byte) 2, (byte) 0, 10);
	}

	/**
	 * tickAccum is the page index: image tickAccum + 3 of set 11, its title, and its description
	 * wrapped to 10 characters per line, 20 px apart.
	 */
	public void drawDownloadScreen(Graphics graphics, int x, int y) {
		clearScreen(graphics, 0);
		RenderCache.queueImage(11, tickAccum + 3, x + 232, y + 30, (byte) 0, (byte) 0, 1);
		RenderCache.queueString(downloadTitles[tickAccum], x + 320, y + 90, (byte) 3, 16777215, 1);
		String[] lines = splitString(downloadDescriptions[tickAccum], 10);
		for (int i = 0; i < lines.length; i++) {
			RenderCache.queueString(lines[i], x + 320, y + 110 + i * 20, (byte) 3, 16777215, 1);
		}
		RenderCache.queueImage(11, 2, x + 240, y + 30 + 165 + 10, (byte) 0, (byte) 0, 1);
		RenderCache.queueImage(11, 1, x + 267, y + 255, (byte) 0, (byte) 0, 1);
		RenderCache.queueRect(x + 270, y + 258, downloadTimer * 2, 3, true, (byte) 0, 16711680, 1);
		RenderCache.queueImage(11, 0, x + 3 + (frameCounter % 4 < 2 ? 0 : -1), y + 220, (byte) 0, (byte) 0, 1);
		RenderCache.queueImage(11, 0, x + 640 - 18 + (frameCounter % 4 < 2 ? 0 : 1), y + 220, (byte) 0, (byte) 1, 1);
		// 自动翻页
		if (++downloadTimer > 50) {
			downloadTimer = 0;
			tickAccum = tickAccum == downloadTitles.length - 1 ? 0 : tickAccum + 1;
		}
		drawSoftKeys("\u514d\u8d39\u4e0b\u8f7d", "\u8fd4\u56de\u83dc\u5355", 1);
	}

	/**
	 * The side strips page directly through handleDownloadKey, while the corners go through
	 * keyPressed via handleButtonRect.
	 */
	void handleDownloadTouch(int touchX, int touchY) {
		if (RenderCache.containsPoint(new int[]{0, 160, 50, 120}, touchX, touchY)) {
			handleDownloadKey(KEY_LEFT);
			return;
		}
		if (RenderCache.containsPoint(new int[]{590, 160, 50, 120}, touchX, touchY)) {
			handleDownloadKey(KEY_RIGHT);
			return;
		}
		int[] leftRect = buttonRects[0];
		int[] rightRect = buttonRects[1];
		handleButtonRect(leftRect, touchX, touchY, KEY_SOFT_LEFT);
		handleButtonRect(rightRect, touchX, touchY, KEY_SOFT_RIGHT);
	}

	/**
	 * Manual paging zeroes downloadTimer so the auto flip waits a full cycle; soft left passes the
	 * page index to GMIDlet.openUrl.
	 */
	void handleDownloadKey(int keyCode) {
		switch (keyCode) {
		case KEY_SOFT_RIGHT:
			game.startScript((byte) 3, (byte) 2);
			break;
		case KEY_SOFT_LEFT:
			GMIDlet.instance.openUrl(tickAccum);
			break;
		case KEY_RIGHT:
			downloadTimer = 0;
			tickAccum = tickAccum == downloadTitles.length - 1 ? 0 : tickAccum + 1;
			break;
		case KEY_LEFT:
			downloadTimer = 0;
			tickAccum = tickAccum == 0 ? downloadTitles.length - 1 : tickAccum - 1;
			break;
		default:
			break;
		}
	}

	// 记录一个加载步骤：done 为 false 时开始，为 true 时完成
	static void logLoading(String step, boolean done) {
		// Only a finished step counts towards loadProgress; a started step is just printed.
		System.out.println((done ? "loaded: " : "loading: ") + step);
		if (done) {
			loadProgress++;
		}
	}

	/**
	 * done is ignored, and instance must already be set by the constructor.
	 */
	static void showStatus(String text, boolean done) {
		instance.statusText = text;
	}

	private void drawLoadingText(int x, int y) {
		String s = "\u8f7d\u5165\u4e2d";
		// loadingTick % 8 / 2 gives 0-3 dots, each count held for two frames; at tick 5 it is 5 /
		// 2 = 2 dots.
		int dots = loadingTick % 8 / 2;
		for (int i = 1; i <= dots; i++) {
			s = s.concat(".");
		}
		RenderCache.queueString(s, x + 640 - 150, y + 360 - 10, (byte) 2, GameEngine.invertColors ? 0 : 16777215, 12000);
		loadingTick++;
	}

	private void drawInitScreen(int x, int y) {
		RenderCache.queueImage(6, 0, MapScene.viewX, MapScene.viewY, (byte) 0, (byte) 0, 0);
		String s = "\u6570\u636e\u521d\u59cb\u5316";
		// Same dot cycle as the loading text, driven by its own counter initTick.
		int dots = initTick % 8 / 2;
		for (int i = 1; i <= dots; i++) {
			s = s.concat(".");
		}
		RenderCache.queueString(s, x + 320 - 40, y + 180, (byte) 2, 16777215, 12000);
		initTick++;
	}

	/**
	 * State 15: the first frame calls postLoad, and after three frames the game moves to state 7
	 * and clears the transitioning flag that the battle wipe set.
	 */
	private void drawFadeScreen(Graphics graphics) {
		if (tickAccum == 0) {
			GameEngine.instance.postLoad();
		}
		if (++tickAccum >= 3) {
			setState(STATE_7);
			GameEngine.transitioning = false;
		}
	}

	/**
	 * State 16; the message lines stack one fontHeight apart from y = 40, and the two
	 * bottom-corner labels sit over the soft keys read by handleGameOverKey.
	 */
	private void drawVictoryScreen() {
		MapScene.setViewOrigin(0, 0);
		resetCamera();
		String[] msg = {"\u606d\u559c\u4f60\u901a\u5173\u6e38\u620f", "\u7acb\u5373\u91cd\u65b0\u5f00\u59cb\u6e38\u620f",
				"\u83b7\u53d6\u4ee5\u4e0b\u5956\u52b1", "1\u3001\u8fd4\u8fd8\u5e76\u4fdd\u7559\u6240\u6709",
				"\u66fe\u83b7\u5f97\u7684\u4ed9\u9668\u788e\u7247", "2\u3001\u5df2\u5f00\u901a\u53cc\u500d\u7ecf\u9a8c",
				"\u6216\u91cd\u65b0\u6e38\u620f\u540e\u5f00\u901a\u53cc\u500d\u7ecf\u9a8c",
				"\u5373\u53ef\u4eab\u53d7\u56db\u500d\u7ecf\u9a8c\u6548\u679c\u3002", "",
				"\u662f\u5426\u7acb\u5373\u5f00\u59cb\u65b0\u6e38\u620f\uff1f"};
		for (int i = 0; i < msg.length; i++) {
			RenderCache.queueString(msg[i], 320, 40 + i * fontHeight, (byte) 4, 16777215, 20);
		}
		RenderCache.queueString("\u662f", 2, 358, (byte) 2, 16777215, 20);
		RenderCache.queueString("\u5426", 638, 358, (byte) 8, 16777215, 20);
	}

	/**
	 * Soft left restarts with GameEngine.patched set; the bonus is computed from the party and
	 * inventory as they stand before SaveManager.initStore runs.
	 */
	private void handleGameOverKey(int keyCode) {
		switch (keyCode) {
		case KEY_SOFT_RIGHT:
			GameEngine.instance.startScript((byte) 5, (byte) 2);
			break;
		case KEY_SOFT_LEFT:
			// 重新游戏
			computeBonusExpSetup();
			SaveManager.initStore();
			game.scheduleState((byte) 4);
			setState(STATE_1);
			GameEngine.newGame = true;
			GameEngine.patched = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Adds 5 for each level-80 and 7 for each level-85 weapon, skipping equipment indices 19 and
	 * 20. Example: a level-85 weapon in the party (7), two level-80 category-3 items in the bag
	 * (10) and three of the packItem(0, 33) item (3) store 20 in Prop.patchCount.
	 */
	private void computeBonusExpSetup() {
		int totalBonus = 0;
		for (int index = 0; index < GameEngine.partyIds.length; index++) {
			BattleUnit unit = GameEngine.roles[GameEngine.partyIds[index]];
			// Only the weapon slot (slot 0) counts.
			if (unit.equipment[0] != null) {
				short equipIndex = unit.equipment[0][0];
				if (equipIndex != 19 && equipIndex != 20) {
					switch (GameEngine.equipDefs[equipIndex].level) {
					case 80:
						totalBonus += 5;
						break;
					case 85:
						totalBonus += 7;
						break;
					default:
						break;
					}
				}
			}
		}
		// Inventory entries are short arrays whose element 1 is the item code and element 2 the
		// quantity.
		for (int idx = 0; idx < GameEngine.items.size(); idx++) {
			short[] entry = (short[]) GameEngine.items.elementAt(idx);
			short itemCode = entry[1];
			short qty = entry[2];
			if (GameEngine.itemKindOf(itemCode) == 1) {
				if (GameEngine.itemIndexOf(itemCode) != 19 && GameEngine.itemIndexOf(itemCode) != 20) {
					Equipment eq = GameEngine.equipDefs[GameEngine.itemIndexOf(itemCode)];
					if (eq.categoryOf() == 3) {
						switch (eq.level) {
						case 80:
							totalBonus += 5 * qty;
							break;
						case 85:
							totalBonus += 7 * qty;
							break;
						default:
							break;
						}
					}
				}
			} else if (GameEngine.packItem(0, 33) == entry[1]) {
				totalBonus += qty;
			}
		}
		Prop.patchCount = totalBonus;
	}

	private void drawDefeatScreen(int x, int y) {
		resetCamera();
		// The text is white on one frame in three and grey on the others.
		RenderCache.queueString("\u6e38\u620f\u5931\u8d25", x + 320, y + 180, (byte) 4,
				frameCounter % 3 == 0 ? 16777215 : 12301493, 2);
		RenderCache.queueString("\u70b9\u51fb\u4efb\u610f\u4f4d\u7f6e\u56de\u4e3b\u83dc\u5355", x + 320, y + 360 - 30,
				(byte) 4, frameCounter % 3 == 0 ? 16777215 : 12301493, 2);
	}

	/**
	 * The panel stays up while tickAccum climbs; the shutdown happens when it reaches 11.
	 */
	private void drawExitScreen(int x, int y) {
		resetCamera();
		int ix = 250;
		int iy = 168;
		RenderCache.queuePanel(9, 42, x + ix, iy + y, 140, 42, true, 20000);
		RenderCache.queueString("\u6b63\u5728\u9000\u51fa\u6e38\u620f", x + ix + 70, y + iy + 12, (byte) 4, 0, 2);
		if (++tickAccum > 10) {
			GMIDlet.shutdown();
		}
	}

	/**
	 * State 20: slideOutTransition returns true from its sixth frame on, and from then
	 * scheduleState(7) is called on every frame this state lasts; the loading text appears once
	 * tickAccum reaches 6.
	 */
	private void drawRestartWait() {
		if (slideOutTransition()) {
			game.scheduleState((byte) 7);
		}
		if (++tickAccum >= 6) {
			drawLoadingText(MapScene.viewX, MapScene.viewY);
		}
	}

	/**
	 * State 22 enters the menu state 19 and resets BattleScene to state 0 once the slash slide-in
	 * has finished.
	 */
	private void updateTransition() {
		if (slideInTransition()) {
			setState(STATE_19);
			BattleScene.changeState((byte) 0);
		}
	}

	/**
	 * cols = 640 / 64 + 1 = 11 and rows = 360 / 64 + 1 = 6; the pattern runs while the tick stays
	 * within rows + tileSize - 5 = 65.
	 */
	static boolean drawWipeTransition() {
		byte cols = (byte) (640 / tileSize + 1);
		int stripeCols = 41;
		byte rows = (byte) (360 / tileSize + 1);
		int stripeRows = 23;
		int speed = 1;
		if (transitionTick == 0) {
			transitionType = RenderCache.randomBetween(0, 2);
		}
		// The tick grows by three per call (here, in the body and at its end), so after call k it
		// is 3k; calls 1-22 draw, and call 23 sees 67 > 65, resets the tick and returns true.
		if (++transitionTick <= rows + tileSize - 5) {
			transitionTick++;
			if (transitionType == 0) {
				for (int col = 0; col < cols; col++) {
					for (int row = 0; row < rows; row++) {
						// Black squares shrink as the tick grows, the lower-right ones later: at
						// tick 30 cell (0, 0) is 34 px and cell (10, 5) is 49 px.
						int size = Math.max(col + row - transitionTick + tileSize, 0);
						RenderCache.queueRect(MapScene.viewX + col * tileSize, MapScene.viewY + row * tileSize, size,
								size, true, (byte) 0, 0, 10200);
					}
				}
			} else if (transitionType == 1) {
				for (int col = 0; col < stripeCols; col++) {
					// Columns 16 px apart: before the tick reaches a column it is a solid 16 px
					// strip; after that it narrows from 12 px to 0 while sliding right.
					if (transitionTick >= col) {
						RenderCache.queueRect(MapScene.viewX + speed * (transitionTick - col) + col * 16,
								MapScene.viewY, Math.max(0, 12 - (transitionTick - col) * speed), 360, true,
								(byte) 0, 0, 10200);
					} else {
						RenderCache.queueRect(MapScene.viewX + col * 16, MapScene.viewY, 16, 360, true, (byte) 0, 0,
								10200);
					}
				}
			} else {
				for (int row = 0; row < stripeRows; row++) {
					// Same as the column pattern turned sideways: 23 rows 16 px apart, each
					// starting at 18 px and shrinking once the tick passes it.
					if (transitionTick >= row) {
						RenderCache.queueRect(MapScene.viewX,
								MapScene.viewY + speed * (transitionTick - row) + row * 16, 640,
								Math.max(0, 18 - (transitionTick - row) * speed), true, (byte) 0, 0, 10200);
					} else {
						RenderCache.queueRect(MapScene.viewX, MapScene.viewY + row * 16, 640, 16, true, (byte) 0, 0,
								10200);
					}
				}
			}
			transitionTick++;
			return false;
		}
		transitionTick = 0;
		return true;
	}

	/**
	 * Five 80-px bands, each offset 60 px further right, move 160 px (640 / 4) per frame; every
	 * band is an image edge followed by a 1280 - 80 * i wide black rect.
	 */
	public static boolean slideInTransition() {
		int slashes = 5;
		for (int i = 0; i < slashes; i++) {
			RenderCache.queueImage(7, 8, MapScene.viewX - 320 + 60 * i + slideInTick * 640 / 4, MapScene.viewY + 80 * i,
					(byte) 0, (byte) 1, 10500);
			RenderCache.queueRect(MapScene.viewX - 320 + 60 * i + slideInTick * 640 / 4 + 120, MapScene.viewY + 80 * i,
					1280 - 80 * i, 80, true, (byte) 0, 0, 10500);
		}
		// After slashes+1 frames the counter is clamped and slideOutTick is reset, so
		// slideOutTransition can run from the start. The two methods hand off to each other through
		// these counters.
		if (++slideInTick > slashes) {
			slideInTick = slashes + 1;
			slideOutTick = 0;
			return true;
		}
		return false;
	}

	/**
	 * Mirror of slideInTransition: each image leads a 1280-px black rect that trails to its left;
	 * it returns true on the sixth call and on every call after that.
	 */
	public static boolean slideOutTransition() {
		int slashes = 5;
		for (int i = 0; i < slashes; i++) {
			RenderCache.queueImage(7, 8, MapScene.viewX - 80 * i + slideOutTick * 640 / 4, MapScene.viewY + 80 * i,
					(byte) 0, (byte) 0, 10500);
			RenderCache.queueRect(MapScene.viewX - 80 * i + slideOutTick * 640 / 4 - 1280, MapScene.viewY + 80 * i, 1280,
					80, true, (byte) 0, 0, 10500);
		}
		if (++slideOutTick > slashes) {
			slideOutTick = slashes + 1;
			slideInTick = 0;
			return true;
		}
		return false;
	}

	/**
	 * Keeps GameEngine.transitioning set until the wipe ends; state 15 then clears it.
	 */
	private void runBattleEnter() {
		GameEngine.transitioning = true;
		if (drawWipeTransition()) {
			setState(STATE_15);
		}
	}

	/**
	 * tickAccum goes 0, 3, ..., 15, so the squares grow for six frames to 60 px before the screen
	 * turns solid; white replaces black when colours are inverted.
	 */
	private void drawBattleStart(Graphics g) {
		GameEngine.transitioning = true;
		if (tickAccum == 0) {
			transitionType = RenderCache.randomBetween(0, 2);
		}
		if (tickAccum <= tileSize / 4) {
			if (transitionType == 0) {
				// Pattern 0 grows squares from the top-left corner of each 64-px cell.
				for (int row = 0; row < 360 / tileSize + 1; row++) {
					for (int col = 0; col < 640 / tileSize + 1; col++) {
						RenderCache.queueRect(MapScene.viewX + col * tileSize, MapScene.viewY + row * tileSize,
								tickAccum * 4, tickAccum * 4, true, (byte) 0, GameEngine.invertColors ? 16777215 : 0,
								10200);
					}
				}
			} else if (transitionType == 1) {
				// Patterns 1 and other values both grow squares centred in 128-px cells, half a
				// cell in from the cell corner.
				int cell = tileSize * 2;
				for (int row = 0; row < 360 / cell + 1; row++) {
					for (int col = 0; col < 640 / cell + 1; col++) {
						RenderCache.queueRect(MapScene.viewX + col * cell + cell / 2 - tickAccum * 2,
								MapScene.viewY + row * cell + cell / 2 - tickAccum * 2, tickAccum * 4, tickAccum * 4,
								true, (byte) 0, GameEngine.invertColors ? 16777215 : 0, 10200);
					}
				}
			} else {
				int cell = tileSize * 2;
				for (int row = 0; row < 360 / cell + 1; row++) {
					for (int col = 0; col < 640 / cell + 1; col++) {
						RenderCache.queueRect(MapScene.viewX + col * cell + cell / 2 - tickAccum * 2,
								MapScene.viewY + row * cell + cell / 2 - tickAccum * 2, tickAccum * 4, tickAccum * 4,
								true, (byte) 0, GameEngine.invertColors ? 16777215 : 0, 10200);
					}
				}
			}
		} else {
			RenderCache.queueRect(MapScene.viewX, MapScene.viewY, 640, 360, true, (byte) 0,
					GameEngine.invertColors ? 16777215 : 0, 10200);
			// Chooses the next screen once the screen is covered: cleared game, revived retry,
			// defeat, battle end, or map reload when not in a battle.
			if (GameEngine.gameCleared) {
				GameEngine.battlePending = false;
				GameEngine.eventPending = false;
				if (GameEngine.patched) {
					GameEngine.instance.startScript((byte) 5, (byte) 2);
				} else {
					setState(STATE_16);
				}
			} else {
				if (GameEngine.inBattle) {
					if (BattleScene.retryAllowed) {
						GameEngine.reviveParty(GameEngine.partyIds);
						setState(STATE_23);
						game.scheduleState((byte) 8);
					} else if (BattleScene.endResult == 0) {
						setState(STATE_8);
					} else {
						setState(STATE_23);
						game.scheduleState((byte) 8);
					}
				} else {
					setState(STATE_1);
					game.scheduleState((byte) 6);
				}
			}
		}
		// Runs after any setState above, so the next state starts with tickAccum at 3 rather than
		// 0.
		tickAccum += 3;
	}

	public void clearScreen(Graphics g, int color) {
		// When colours are inverted the requested colour is ignored and the screen is cleared to
		// white.
		g.setColor(GameEngine.invertColors ? 16777215 : color);
		g.fillRect(0, 0, 640, 360);
	}

	public void resetCamera() {
		MapScene.setViewOrigin(0, 0);
	}

	/**
	 * Either label may be null to leave that corner empty; they sit 2 px from the bottom corners
	 * of the view.
	 */
	public static void drawSoftKeys(String leftLabel, String rightLabel, int layer) {
		if (leftLabel != null) {
			RenderCache.queueString(leftLabel, MapScene.viewX + 2, MapScene.viewY + 360 - 2, (byte) 2, 16775337, layer);
		}
		if (rightLabel != null) {
			RenderCache.queueString(rightLabel, MapScene.viewX + 640 - 2, MapScene.viewY + 360 - 2, (byte) 8, 16775337,
					layer);
		}
	}

	/**
	 * Cuts fixed-width pieces with ceil(length / perLine): 23 characters at 10 per line give 3
	 * lines of 10, 10 and 3; empty text gives an empty array. perLine must be positive and the
	 * count must fit the byte it is stored in.
	 */
	public static String[] splitString(String text, int perLine) {
		byte count = (byte) ((text.length() + perLine - 1) / perLine);
		String[] lines = new String[count];
		for (int i = 0; i < count; i++) {
			lines[i] = text.substring(i * perLine, Math.min(i * perLine + perLine, text.length()));
		}
		return lines;
	}

	// 在当前画面之上绘制弹出层
	private void drawPopup() {
		// Tips draw at layer 21200, above every other popup; type 8 reuses the scroll list shifted
		// 140 px right; type 6 has no drawing here.
		switch (currentPopupType) {
		case 1:
			drawTip(MapScene.viewX, MapScene.viewY, 21200);
			break;
		case 2:
			drawTalkDialog(MapScene.viewX, MapScene.viewY, 11000);
			break;
		case 3:
			drawSubtitle(MapScene.viewX, MapScene.viewY, 11000);
			break;
		case 4:
			drawChoice(MapScene.viewX, MapScene.viewY, 11000);
			break;
		case 5:
			drawBusy(MapScene.viewX, MapScene.viewY, 11000);
			break;
		case 7:
			drawBanner();
			break;
		case 8:
			drawScrollList(MapScene.viewX + 140, MapScene.viewY, 12000);
			break;
		case 9:
			drawTipAt(MapScene.viewX, MapScene.viewY, 21200);
			break;
		case 10:
			drawBubbleDialog(MapScene.viewX + 200, MapScene.viewY, 11000);
			break;
		case 11:
			drawNotice(MapScene.viewX, MapScene.viewY, 12000);
			break;
		default:
			break;
		}
	}

	/**
	 * Touches become key presses or cursor moves for the open popup; the choice and scroll-list
	 * cases use tickAccum as scratch, overwriting the value of the screen underneath.
	 */
	void handlePopupTouch(int x, int y) {
		if (currentPopupType > 0) {
			switch (currentPopupType) {
			case 1:
			case 9:
			case 11:
				keyPressed(KEY_SOFT_RIGHT);
				break;
			case 2:
			case 10:
				keyPressed(KEY_FIRE);
				break;
			case 3:
				handleButtonRect(buttonRects[0], x, y, KEY_SOFT_LEFT);
				break;
			case 4: {
				// A 138x62 area split into rows of 31 px; touching an unselected row selects it
				// and touching the selected row again confirms it with fire.
				int[] area = {251, 162, 138, 62};
				if (RenderCache.containsPoint(area, x, y)) {
					tickAccum = RenderCache.cellIndexAt(area, x, y, 138, 31);
					// 再次点击已选中项即确认
					if (choiceIndex == tickAccum) {
						instance.keyPressed(KEY_FIRE);
						break;
					}
					choiceIndex = tickAccum;
				}
				break;
			}
			case 7:
				if (RenderCache.containsPoint(new int[]{532, 171, 108, 65}, x, y)) {
					instance.keyPressed(KEY_SOFT_RIGHT);
					return;
				}
				break;
			case 8: {
				// A 31x130 strip split into 75-px cells: the top cell scrolls up, the lower one
				// down.
				int[] area = {380, 130, 31, 130};
				if (RenderCache.containsPoint(area, x, y)) {
					tickAccum = RenderCache.cellIndexAt(area, x, y, 31, 75);
					if (tickAccum == 0) {
						handlePopupKey(KEY_UP);
					} else {
						handlePopupKey(KEY_DOWN);
					}
					return;
				}
				handleButtonRect(buttonRects[3], x, y, KEY_SOFT_RIGHT);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Every type except 0 returns true, so an open popup consumes the key even where no case
	 * reacts, as for the busy popup type 5.
	 */
	private boolean handlePopupKey(int key) {
		switch (currentPopupType) {
		case 0:
			return false;
		case 1:
		case 11:
			// Only the resting frame 3 can be released; keys during the slide-in are ignored.
			if (popupFrame == 3) {
				popupFrame = 4;
			}
			break;
		case 2:
			handleDialogKey(key);
			break;
		case 3:
			handleSubtitleKey(key);
			break;
		case 4:
			handleChoiceKey(key);
			break;
		case 6:
			if (key == KEY_SOFT_LEFT && popupClosable) {
				currentPopupType = 0;
			}
			break;
		case 7:
			handleBannerKey(key);
			break;
		case 8:
			handleScrollListKey(key);
			break;
		case 9:
			if (popupFrame == 3) {
				popupFrame = 4;
			}
			break;
		case 10:
			handleDialogKey(key);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Starts the banner at 11 px; drawBanner grows it while BagScreen.bannerOffset and bannerState
	 * drive the BagScreen side.
	 */
	public static void showBanner(int portrait, String title, String text) {
		GameCanvas.bannerPortrait = portrait;
		bannerTitle = title;
		GameCanvas.bannerText = text;
		bannerHeight = 11;
		BagScreen.bannerOffset = -80;
		currentPopupType = 7;
		BagScreen.bannerState = 2;
	}

	/**
	 * Grows by 5 px per frame and stays vertically centred: 11, 16, ... 96, then 101, which is
	 * clamped to 100 on the next frame; portrait and text appear only once the height equals 100.
	 */
	public static void drawBanner() {
		int left = MapScene.viewX;
		int top = MapScene.viewY + (360 - bannerHeight) / 2;
		int maxHeight = 100;
		int layer = 11000;
		RenderCache.queuePixels(left, top, 640, bannerHeight, 1140850688, layer);
		RenderCache.queueImageRegion(9, 16, left + 640, top + bannerHeight, 0, 0, 108, 64, (byte) 8, (byte) 0, 11100);
		RenderCache.queueImageRegion(9, 17, left + 640 - 10, top + bannerHeight - 18, 68, 0, 68, 29, (byte) 8,
				(byte) 0, 11100);
		bannerHeight = bannerHeight < maxHeight ? bannerHeight + 5 : maxHeight;
		if (bannerHeight == maxHeight) {
			int[] frames = {1, 2, 3, 4, 5, 6};
			short[] clip = {0, 0, 100, 200};
			// frames maps bannerPortrait 0-5 to portrait images 1-6, so bannerPortrait must be in
			// that range.
			RenderCache.queueImageShorts(5, frames[bannerPortrait], left, top + bannerHeight - 2, clip, (byte) 2,
					(byte) 1, layer);
			RenderCache.queueImageRegion(5, 10, left + 200, top + 15, bannerPortrait * 22, 0, 22, 56, (byte) 6,
					(byte) 0, layer);
			drawBannerText(left + 210, top + 5, 320, maxHeight - 20, 6, layer);
		}
	}

	/**
	 * The banner text is cut into perLine-character lines and handed to
	 * BagScreen.drawScrollingList with two colours looked up through RenderCache.charColor.
	 */
	static void drawBannerText(int x, int y, int width, int height, int perLine, int layer) {
		int textColor = RenderCache.charColor('I');
		int shadowColor = RenderCache.charColor('J');
		BagScreen.drawScrollingList(splitString(bannerText, perLine), x, y, width, height, textColor, shadowColor, layer);
	}

	/**
	 * Soft right or right closes the banner and sets BagScreen.bannerState to 4.
	 */
	private void handleBannerKey(int key) {
		switch (key) {
		case KEY_SOFT_RIGHT:
		case KEY_RIGHT:
			currentPopupType = 0;
			BagScreen.bannerState = 4;
			break;
		default:
			break;
		}
	}

	// 把行尾的“#”控制符与下一行的代码字符合并
	static String[] mergeMarkup(String[] lines) {
		// splitString cuts at fixed widths, so a two-character '#' code can be split across a line
		// break; this rejoins it. Example: {"ab#", "Fcd"} becomes {"ab#F", "cd"}.
		if (lines == null) {
			return null;
		}
		Vector vector = new Vector();
		for (int i = 0; i < lines.length; i++) {
			int max = Math.max(1, lines[i].length());
			if (!lines[i].equals("")) {
				// A line ending in '#' borrows the first character of the next line; a next line
				// of one character becomes empty and is dropped.
				if (lines[i].substring(max - 1, max).equals("#") && i + 1 < lines.length) {
					lines[i] = new StringBuffer().append(lines[i]).append(lines[i + 1].substring(0, 1)).toString();
					if (lines[i + 1].length() > 1) {
						lines[i + 1] = lines[i + 1].substring(1);
					} else {
						lines[i + 1] = "";
					}
				}
				// A next line of exactly two characters that starts with '#' is appended whole and
				// emptied.
				if (i + 1 < lines.length && lines[i + 1].length() == 2 && lines[i + 1].substring(0, 1).equals("#")) {
					lines[i] = new StringBuffer().append(lines[i]).append(lines[i + 1]).toString();
					lines[i + 1] = "";
				}
				// Empty lines are never added, so the result can be shorter than the input; the
				// input array itself is changed as well.
				vector.addElement(lines[i]);
			}
		}
		String[] merged = new String[vector.size()];
		vector.copyInto(merged);
		return merged;
	}

	/**
	 * Only lines[0] is used; it is wrapped at 13 characters and each piece is queued as its own
	 * tip, so the pieces show one after another behind any tips already waiting.
	 */
	public static void showTip(String[] lines) {
		popupFrame = 0;
		tipText = lines[0];
		String[] parts = mergeMarkup(splitString(tipText, tipLineChars));
		popupLines = new char[parts.length][2][];
		for (int i = 0; i < parts.length; i++) {
			BagScreen.parseColoredText(parts[i], popupLines[i]);
			tipQueue.addElement(popupLines[i]);
		}
		currentPopupType = 1;
	}

	/**
	 * Only lines[0] is used, wrapped at 11 characters with a "#D" code put before each piece, and
	 * shown as type 9 at the tipPosition height.
	 */
	public static void showTipLines(String[] lines) {
		popupFrame = 0;
		tipText = lines[0];
		String[] parts = splitString(tipText, LINE_CHARS);
		int length = parts.length;
		for (int i = 0; i < parts.length; i++) {
			popupLines = new char[length][2][];
			for (int j = 0; j < length; j++) {
				BagScreen.parseColoredText(new StringBuffer().append("#D").append(parts[i]).toString(), popupLines[i]);
			}
			tipQueue.addElement(popupLines[i]);
		}
		currentPopupType = 9;
	}

	/**
	 * Every line gets a "#F" prefix and all lines show at once in one box; a null array leaves the
	 * current popup alone.
	 */
	public static void showNotice(String[] lines) {
		if (lines == null) {
			return;
		}
		popupFrame = 0;
		int length = lines.length;
		popupLines = new char[length][2][];
		for (int i = 0; i < length; i++) {
			BagScreen.parseColoredText(new StringBuffer().append("#F").append(lines[i]).toString(), popupLines[i]);
		}
		currentPopupType = 11;
	}

	/**
	 * Shows the head of tipQueue: it slides in over frames 0-2, rests at frame 3 until a key,
	 * slides out over frames 4-7, and at frame 8 is removed so the next tip starts again at frame
	 * 0.
	 */
	public void drawTip(int x, int y, int layer) {
		if (tipQueue.size() <= 0) {
			return;
		}
		char[][] chars = (char[][]) tipQueue.elementAt(0);
		if (chars == null) {
			return;
		}
		if (chars.length == 1) {
			int lineCount = (chars[0].length + 11 - 1) / 11;
		}
		int boxHeight = 25;
		int centerX = x + 320;
		int centerY = y + 180;
		RenderCache.queueImage(9, 42, centerX + slideOffsets[popupFrame], centerY - boxHeight / 2, (byte) 6, (byte) 0,
				layer);
		RenderCache.queueImage(9, 42, centerX + slideOffsets[popupFrame], centerY - boxHeight / 2, (byte) 0, (byte) 3,
				layer);
		int textX = centerX + slideOffsets[popupFrame];
		int textY = centerY - fontHeight / 2;
		for (int i = 0; i < popupLines.length; i++) {
			RenderCache.queueChars(chars, textX, textY, charWidth, fontHeight, popupLines.length == 1 ? LINE_CHARS : 99,
					(byte) 3, layer);
		}
		if (popupFrame != 3) {
			popupFrame++;
		}
		if (popupFrame == slideOffsets.length) {
			if (tipQueue.size() > 0) {
				popupFrame = 0;
				tipQueue.removeElementAt(0);
				if (tipQueue.size() <= 0) {
					currentPopupType = 0;
				}
			} else {
				currentPopupType = 0;
			}
		}
	}

	/**
	 * Same slide cycle and queue as drawTip, but the box is centred at y + 90 or y + 270 depending
	 * on tipPosition.
	 */
	public void drawTipAt(int x, int y, int layer) {
		if (tipQueue.size() <= 0) {
			return;
		}
		char[][] chars = (char[][]) tipQueue.elementAt(0);
		if (chars == null) {
			return;
		}
		if (chars.length == 1) {
			int lineCount = (chars[0].length + 11 - 1) / 11;
		}
		int boxHeight = 25;
		int centerX = x + 320;
		int centerY = 0;
		if (tipPosition == 0) {
			centerY = y + 90;
		}
		if (tipPosition == 1) {
			centerY = y + 270;
		}
		RenderCache.queueImage(9, 42, centerX + slideOffsets[popupFrame], centerY - boxHeight / 2, (byte) 6, (byte) 0,
				layer);
		RenderCache.queueImage(9, 42, centerX + slideOffsets[popupFrame], centerY - boxHeight / 2, (byte) 0, (byte) 3,
				layer);
		int textX = centerX + slideOffsets[popupFrame];
		int textY = centerY - fontHeight / 2;
		if (tipPosition == 0) {
			RenderCache.queueChars(chars, textX, textY, charWidth, fontHeight, popupLines.length == 1 ? LINE_CHARS : 99,
					(byte) 3, layer);
		}
		if (tipPosition == 1) {
			RenderCache.queueChars(chars, textX, textY, charWidth, fontHeight, popupLines.length == 1 ? LINE_CHARS : 99,
					(byte) 3, layer);
		}
		if (popupFrame != 3) {
			popupFrame++;
		}
		if (popupFrame == slideOffsets.length) {
			if (tipQueue.size() > 0) {
				popupFrame = 0;
				tipQueue.removeElementAt(0);
				if (tipQueue.size() <= 0) {
					currentPopupType = 0;
				}
			} else {
				currentPopupType = 0;
			}
		}
	}

	/**
	 * A single line still counts as several rows when it is longer than 11 characters; three rows
	 * with fontHeight 16 give a box of 4 + 48 = 52 px.
	 */
	public void drawNotice(int x, int y, int layer) {
		if (popupLines == null) {
			return;
		}
		int lineCount = popupLines.length;
		if (lineCount == 1) {
			lineCount = (popupLines[0][0].length + LINE_CHARS - 1) / LINE_CHARS;
		}
		int boxHeight = 4 + fontHeight * lineCount;
		int centerX = x + 320;
		int centerY = y + 180;
		// One row uses the image box; more rows use a full-width outlined rect, since the image
		// box is only one row tall.
		if (lineCount == 1) {
			RenderCache.queueImage(9, 42, centerX + slideOffsets[popupFrame], centerY - boxHeight / 2, (byte) 6,
					(byte) 0, layer);
			RenderCache.queueImage(9, 42, centerX + slideOffsets[popupFrame], centerY - boxHeight / 2, (byte) 0,
					(byte) 3, layer);
		} else {
			RenderCache.queueRectOutlined(x + slideOffsets[popupFrame], centerY - boxHeight / 2, 640, boxHeight,
					RenderCache.charColor('X'), -872208585, layer);
		}
		int textX = centerX + slideOffsets[popupFrame];
		int textY = centerY - boxHeight / 2 + 2;
		for (int i = 0; i < popupLines.length; i++) {
			RenderCache.queueChars(popupLines[i], textX - 1, textY + fontHeight * i, charWidth, fontHeight,
					popupLines.length == 1 ? LINE_CHARS : 99, (byte) 3, layer);
		}
		if (popupFrame != 3) {
			popupFrame++;
		}
		// Unlike tips, a notice has no queue: finishing the slide-out closes it.
		if (popupFrame == slideOffsets.length) {
			currentPopupType = 0;
		}
	}

	/**
	 * All lines are parsed at once and shown together as popup type 8.
	 */
	public static void showScrollList(String[] lines) {
		popupFrame = 0;
		int length = lines.length;
		popupLines = new char[length][2][];
		for (int i = 0; i < length; i++) {
			BagScreen.parseColoredText(lines[i], popupLines[i]);
		}
		currentPopupType = 8;
	}

	/**
	 * Drawn directly in state 65 and as popup type 8; text starts at (x + 120, y + 132 -
	 * fontHeight / 2), one fontHeight per line, inside a panel placed by BagScreen.offsetY.
	 */
	public void drawScrollList(int x, int y, int layer) {
		if (popupLines == null) {
			return;
		}
		int lineCount = popupLines.length;
		if (lineCount == 1) {
			lineCount = (popupLines[0][0].length + 8 - 1) / 8;
		}
		int boxHeight = 4 + 20 * lineCount;
		int left = x + 180 - 92;
		int top = y + 180 - 100;
		BagScreen.drawRowPanel(0, layer);
		RenderCache.queueRect(x + 21, y + BagScreen.offsetY + 47, 319, 161, true, (byte) 0, 7292213, layer);
		RenderCache.queueFrame(9, 12, x + 21, y + BagScreen.offsetY + 47, 319, 161, true, 14004572, layer);
		RenderCache.queueImage(9, 77, left + 44, top - 17, (byte) 0, (byte) 0, layer);
		BagScreen.drawArrows(0, -1);
		int textX = left + 32;
		int textY = top + 40 + 12 - fontHeight / 2;
		for (int i = 0; i < popupLines.length; i++) {
			BagScreen.drawCharList(popupLines[i], textX, textY + fontHeight * i, 120, 130, fontHeight, layer);
		}
		if (popupFrame != 3) {
			popupFrame++;
		}
		if (popupFrame == slideOffsets.length) {
			currentPopupType = 0;
		}
	}

	/**
	 * Soft right releases the resting frame and runs script 10 with argument 7; up and down only
	 * set BagScreen.overlayMode to -1 or 1.
	 */
	static void handleScrollListKey(int key) {
		switch (key) {
		case KEY_SOFT_RIGHT:
			if (popupFrame == 3) {
				popupFrame = 4;
			}
			GameEngine.instance.startScript((byte) 10, (byte) 7);
			break;
		case KEY_DOWN:
			BagScreen.overlayMode = 1;
			break;
		case KEY_UP:
			BagScreen.overlayMode = -1;
			break;
		default:
			break;
		}
	}

	/**
	 * The literal text "null" clears the lines and leaves currentPopupType unchanged; anything
	 * else restarts the scroll and opens popup type 3.
	 */
	public static void showSubtitle(String text) {
		if (text.equals("null")) {
			subtitleLines = null;
			return;
		}
		subtitleScroll = 0;
		subtitleLines = splitString(text, SUBTITLE_LINE_CHARS);
		subtitleSkippable = false;
		subtitleScrollMax = subtitleLines.length * LINE_HEIGHT_HINT / SCROLL_STEP;
		currentPopupType = 3;
	}

	private void drawSubtitle(int x, int y, int layer) {
		if (subtitleLines != null) {
			int lineCount = subtitleLines.length;
			// Text is clipped to the 260-px band starting 50 px from the top, and the clip is set
			// back to the full screen after the lines.
			RenderCache.setClipRect(x, y + SUBTITLE_TOP, 640, 260, layer);
			int textX;
			// One line is centred on its own length; longer text is centred on the 10-character
			// wrap width so every line starts at the same x.
			if (lineCount == 1) {
				textX = x + 320 - charWidth * subtitleLines[0].length() / 2;
			} else {
				textX = x + 320 - charWidth * SUBTITLE_LINE_CHARS / 2;
			}
			for (int i = 0; i < subtitleLines.length; i++) {
				// Lines start at y + 330 and rise 2 px per frame; with three lines, after 34
				// frames the first sits at y + 330 - 68 = y + 262.
				RenderCache.queueString(subtitleLines[i], textX,
						y + 360 - 50 + 20 + i * LINE_HEIGHT_HINT - subtitleScroll * SCROLL_STEP,
						(byte) 1, 16777215, layer);
			}
			RenderCache.setClipRect(x, y, 640, 360, layer);
			if (++subtitleScroll >= subtitleScrollMax) {
				subtitleSkippable = true;
			}
			// After subtitleScrollMax + 135 frames the text starts again from the bottom, and the
			// skip label stays visible.
			if (subtitleScroll > subtitleScrollMax + 130 + 5) {
				subtitleScroll = 0;
			}
		}
		if (subtitleSkippable) {
			RenderCache.queueString("\u8df3\u8fc7", x + 12, y + 360 - 10 + fontHeight / 2, (byte) 2, 16777215, layer);
		}
	}

	void handleSubtitleKey(int key) {
		switch (key) {
		case KEY_SOFT_LEFT:
			if (subtitleSkippable) {
				currentPopupType = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Pages are 24 characters; the text is parsed into the shared dialogChars and portraitFrame
	 * restarts so the bob plays again.
	 */
	public static void showDialog(int portrait, int side, int pose, String speaker, String text, boolean autoAdvance,
			boolean keepPortrait) {
		dialogPageChars = 24;
		portraitId = portrait;
		GameCanvas.portraitSide = side;
		GameCanvas.portraitPose = pose;
		dialogStart = 0;
		dialogEnd = 0;
		portraitFrame = 0;
		GameCanvas.speakerName = speaker;
		if (!GameCanvas.speakerName.equals("null")) {
			GameCanvas.speakerName = GameCanvas.speakerName;
		}
		BagScreen.parseColoredText(text, dialogChars);
		currentPopupType = 2;
	}

	/**
	 * Page width is as many characters as fit in 230 px, e.g. 14 when charWidth is 16;
	 * portraitFrame is not reset here.
	 */
	public static void showBubbleDialog(int portrait, int side, int pose, String speaker, String text,
			boolean autoAdvance, boolean keepPortrait) {
		dialogPageChars = (byte) (230 / charWidth);
		portraitId = portrait;
		GameCanvas.portraitSide = side;
		GameCanvas.portraitPose = pose;
		dialogStart = 0;
		dialogEnd = 0;
		GameCanvas.speakerName = speaker;
		if (!GameCanvas.speakerName.equals("null")) {
			GameCanvas.speakerName = GameCanvas.speakerName;
		}
		BagScreen.parseColoredText(text, dialogChars);
		currentPopupType = 10;
	}

	/**
	 * One fire press first completes the current page and the next turns it. Example: 50
	 * characters with 24 per page reveal 0-24, then 24-48, then 48-50, and the next press closes
	 * the popup or moves the tutorial on.
	 */
	public static void drawTalkDialog(int x, int y, int layer) {
		int length = dialogChars[0].length;
		if (dialogAdvance) {
			dialogAdvance = false;
			if (dialogEnd >= length) {
				if (BagScreen.tutorialStep > -1) {
					BagScreen.nextTutorialStep();
				} else {
					currentPopupType = 0;
				}
				return;
			}
			// 先显示完本页，再翻到下一页
			if (dialogEnd < dialogStart + dialogPageChars * dialogPageLines) {
				dialogEnd = Math.min(dialogStart + dialogPageChars * dialogPageLines, length);
			} else {
				// The new page starts empty because dialogEnd equals dialogStart, and its
				// characters are typed in again one per frame.
				dialogStart = dialogEnd;
			}
		}
		drawDialogFrame(x, y + 360, layer, true);
		drawPortrait(x, y + 30, layer);
		int textX = x + 6;
		int bottom = y + 360;
		drawSpeakerName(textX, bottom - 30, layer);
		// Characters are spaced charWidth + 2 apart, and a row holds 630 / charWidth characters.
		RenderCache.queueCharsRow(dialogChars, textX + 5, bottom - 15 - fontHeight / 2, charWidth + 2, 20, dialogStart,
				dialogEnd, 630 / charWidth, (byte) 0, layer + 200);
		if (dialogEnd < Math.min(dialogStart + dialogPageChars * dialogPageLines, length)) {
			dialogEnd++;
		}
	}

	/**
	 * Same paging as drawTalkDialog without the portrait or tutorial hook; dialogPosition
	 * overrides the y passed in.
	 */
	public static void drawBubbleDialog(int x, int y, int layer) {
		int length = dialogChars[0].length;
		if (dialogAdvance) {
			dialogAdvance = false;
			if (dialogEnd >= length) {
				currentPopupType = 0;
				return;
			}
			if (dialogEnd < dialogStart + dialogPageChars * dialogPageLines) {
				dialogEnd = Math.min(dialogStart + dialogPageChars * dialogPageLines, length);
			} else {
				dialogStart = dialogEnd;
			}
		}
		if (dialogPosition == 0) {
			y = MapScene.viewY - 180;
		}
		if (dialogPosition == 1) {
			y = MapScene.viewY;
		}
		drawBubbleFrame(x, y + 360, layer, true);
		int textX = x + 6;
		int bottom = y + 360;
		drawBubbleSpeakerName(textX, bottom - 27, layer);
		RenderCache.queueCharsRow(dialogChars, textX + 5, bottom - 26, charWidth, fontHeight, dialogStart, dialogEnd,
				dialogPageChars, (byte) 0, layer);
		if (dialogEnd < Math.min(dialogStart + dialogPageChars * dialogPageLines, length)) {
			dialogEnd++;
		}
	}

	void handleDialogKey(int key) {
		switch (key) {
		case KEY_FIRE:
			dialogAdvance = true;
			break;
		default:
			break;
		}
	}

	private static void drawSpeakerName(int x, int y, int layer) {
		// The literal text "null" means no speaker; the x offsets 184 and 44 put the name over the
		// tag that drawDialogFrame places at 185 or 50.
		if (!speakerName.equals("null")) {
			if (portraitSide == 1) {
				RenderCache.queueString(speakerName, x + 184, y - 27, (byte) 3, 16442629, layer + 1);
			} else {
				RenderCache.queueString(speakerName, x + 44, y - 27, (byte) 3, 16442629, layer + 1);
			}
		}
	}

	private static void drawBubbleSpeakerName(int x, int y, int layer) {
		if (!speakerName.equals("null")) {
			if (portraitSide == 1) {
				RenderCache.queueString(speakerName, x + 184, y - 27, (byte) 3, 16442629, layer + 1);
			} else {
				RenderCache.queueString(speakerName, x + 44, y - 27, (byte) 3, 16442629, layer + 1);
			}
		}
	}

	/**
	 * Portraits 1-6 look up a face rectangle set and offsets that depend on portraitSide and
	 * portraitPose; side 1 draws flipped at the left edge, other sides right-aligned and
	 * unflipped.
	 */
	private static void drawPortrait(int x, int y, int layer) {
		if (portraitId >= 0) {
			Image image = RenderCache.getImage(5, portraitId);
			if (image == null) {
				return;
			}
			portraitFrame++;
			int[][] mouthRects = null;
			int mouthX = 0;
			int mouthY = 0;
			switch (portraitId) {
			case 1:
				mouthRects = iconRectsA;
				if (portraitPose == 0) {
					if (portraitSide == 1) {
						mouthX = 173;
						mouthY = 99;
						break;
					}
					mouthX = 139;
					mouthY = 99;
					break;
				}
				// For portrait 1 any pose other than 0 is reset here, and the change persists in
				// portraitPose for later frames.
				portraitPose = 0;
				break;
			case 2:
				mouthRects = iconRectsB;
				if (portraitPose == 0) {
					if (portraitSide == 1) {
						mouthX = 168;
						mouthY = 98;
						break;
					}
					mouthX = 146;
					mouthY = 98;
					break;
				}
				if (portraitSide == 1) {
					mouthX = 167;
					mouthY = 113;
					break;
				}
				mouthX = 147;
				mouthY = 113;
				break;
			case 3:
				mouthRects = iconRectsC;
				if (portraitPose == 0) {
					if (portraitSide == 1) {
						mouthX = 165;
						mouthY = 97;
						break;
					}
					mouthX = 149;
					mouthY = 97;
					break;
				}
				// Pose 3 of portrait 3 falls back to pose 0, the pose whose face rectangles exist.
				if (portraitPose == 3) {
					portraitPose = 0;
					break;
				}
				if (portraitSide == 1) {
					mouthX = 166;
					mouthY = 115;
					break;
				}
				mouthX = 149;
				mouthY = 115;
				break;
			case 4:
				mouthRects = iconRectsD;
				if (portraitPose == 0) {
					if (portraitSide == 1) {
						mouthX = 158;
						mouthY = 98;
						break;
					}
					mouthX = 153;
					mouthY = 98;
					break;
				}
				if (portraitSide == 1) {
					mouthX = 158;
					mouthY = 114;
					break;
				}
				mouthX = 153;
				mouthY = 114;
				break;
			case 5:
				mouthRects = iconRectsE;
				if (portraitPose == 0) {
					if (portraitSide == 1) {
						mouthX = 156;
						mouthY = 90;
						break;
					}
					mouthX = 156;
					mouthY = 90;
					break;
				}
				if (portraitSide == 1) {
					mouthX = 156;
					mouthY = 115;
					break;
				}
				mouthX = 156;
				mouthY = 115;
				break;
			case 6:
				mouthRects = iconRectsF;
				if (portraitPose == 0) {
					if (portraitSide == 1) {
						mouthX = 180;
						mouthY = 104;
						break;
					}
					mouthX = 131;
					mouthY = 104;
					break;
				}
				if (portraitSide == 1) {
					mouthX = 181;
					mouthY = 125;
					break;
				}
				mouthX = 133;
				mouthY = 125;
				break;
			default:
				break;
			}
			int flip = 1;
			// Ids 1-6 have body and face rectangles; higher ids draw their whole image without a
			// face overlay.
			if (portraitId < PORTRAIT_LIMIT) {
				if (portraitSide == 1) {
					if (portraitPose == 0) {
						RenderCache.queueImageInts(5, portraitId, x, y + 360 - 62, portraitRects[portraitId], (byte) 2,
								(byte) flip, layer);
						// 说话时的口型动画
						if (frameCounter % 48 / 2 == 1) {
							RenderCache.queueImageInts(5, portraitId, x + mouthX - 114, y + 360 - 62 - mouthY,
									mouthRects[0], (byte) 2, (byte) flip, layer);
						}
						if (frameCounter % 48 / 2 == 2) {
							RenderCache.queueImageInts(5, portraitId, x + mouthX - 114, y + 360 - 62 - mouthY,
									mouthRects[1], (byte) 2, (byte) flip, layer);
						}
					} else if (portraitPose == 1) {
						// portraitFrame only counts up, so the 2 px bob happens on its counts 2
						// and 5 after showDialog, raising pose 1 and shifting pose 2 left.
						int bob;
						if (portraitFrame != 2 && portraitFrame != 5) {
							bob = 0;
						} else {
							bob = 2;
						}
						RenderCache.queueImageInts(5, portraitId, x, y + 360 - 62 - bob, portraitRects[portraitId],
								(byte) 2, (byte) flip, layer);
						RenderCache.queueImageInts(5, portraitId, x + mouthX - 114, y + 360 - 62 - mouthY - bob,
								mouthRects[portraitPose + 1], (byte) 0, (byte) flip, layer);
					} else if (portraitPose == 2) {
						int bob;
						if (portraitFrame != 2 && portraitFrame != 5) {
							bob = 0;
						} else {
							bob = 2;
						}
						RenderCache.queueImageInts(5, portraitId, x - bob, y + 360 - 62, portraitRects[portraitId],
								(byte) 2, (byte) flip, layer);
						RenderCache.queueImageInts(5, portraitId, x + mouthX - 114 - bob, y + 360 - 62 - mouthY,
								mouthRects[portraitPose + 1], (byte) 0, (byte) flip, layer);
					} else {
						RenderCache.queueImageInts(5, portraitId, x, y + 360 - 62, portraitRects[portraitId], (byte) 2,
								(byte) flip, layer);
						RenderCache.queueImageInts(5, portraitId, x + mouthX - 114, y + 360 - 62 - mouthY,
								mouthRects[portraitPose + 1], (byte) 0, (byte) flip, layer);
					}
				} else {
					// Face offsets are measured for the left side; on the right they are moved by
					// 400 px instead of 114.
					int rightMouthX = mouthX + 400;
					if (portraitPose == 0) {
						RenderCache.queueImageInts(5, portraitId, x + 640 - portraitRects[portraitId][2], y + 360 - 62,
								portraitRects[portraitId], (byte) 2, (byte) 0, layer);
						// frameCounter % 48 / 2 is 1 on frames 2-3 and 2 on frames 4-5 of each
						// 48-frame cycle, so the mouth moves briefly once per cycle.
						if (frameCounter % 48 / 2 == 1) {
							RenderCache.queueImageInts(5, portraitId, x + rightMouthX, y + 360 - 62 - mouthY,
									mouthRects[0], (byte) 2, (byte) 0, layer);
						}
						if (frameCounter % 48 / 2 == 2) {
							RenderCache.queueImageInts(5, portraitId, x + rightMouthX, y + 360 - 62 - mouthY,
									mouthRects[1], (byte) 2, (byte) 0, layer);
						}
					} else if (portraitPose == 1) {
						int bob;
						if (portraitFrame != 2 && portraitFrame != 5) {
							bob = 0;
						} else {
							bob = 2;
						}
						RenderCache.queueImageInts(5, portraitId, x + 640 - portraitRects[portraitId][2],
								y + 360 - 62 - bob, portraitRects[portraitId], (byte) 2, (byte) 0, layer);
						RenderCache.queueImageInts(5, portraitId, x + rightMouthX, y + 360 - 62 - mouthY - bob,
								mouthRects[portraitPose + 1], (byte) 0, (byte) 0, layer);
					} else {
						RenderCache.queueImageInts(5, portraitId, x + 640 - portraitRects[portraitId][2], y + 360 - 62,
								portraitRects[portraitId], (byte) 2, (byte) 0, layer);
						RenderCache.queueImageInts(5, portraitId, x + rightMouthX, y + 360 - 62 - mouthY,
								mouthRects[portraitPose + 1], (byte) 0, (byte) 0, layer);
					}
				}
			} else if (portraitSide == 1) {
				RenderCache.queueImage(5, portraitId, x, y + 360 - 62, (byte) 2, (byte) flip, layer);
			} else {
				RenderCache.queueImage(5, portraitId, x + 640 - image.getWidth(), y + 360 - 62, (byte) 2, (byte) 0,
						layer);
			}
		}
	}

	/**
	 * A 33-px bar along the bottom; the name tag is two halves of image 61 joined at x + 185 or x
	 * + 50 depending on the portrait side.
	 */
	private static void drawDialogFrame(int x, int bottom, int layer, boolean withNameTag) {
		int frameHeight = 33;
		RenderCache.queueRect(x, bottom - frameHeight, 640, frameHeight, true, (byte) 0, 7292213, layer);
		RenderCache.queueFrame(9, 12, x, bottom - frameHeight, 640, frameHeight, true, 14004315, layer);
		if (withNameTag) {
			if (portraitSide == 1) {
				RenderCache.queueImage(9, 61, x + 185, bottom - frameHeight, (byte) 8, (byte) 0, layer);
				RenderCache.queueImage(9, 61, x + 185, bottom - frameHeight, (byte) 2, (byte) 1, layer);
			} else {
				RenderCache.queueImage(9, 61, x + 50, bottom - frameHeight, (byte) 8, (byte) 0, layer);
				RenderCache.queueImage(9, 61, x + 50, bottom - frameHeight, (byte) 2, (byte) 1, layer);
			}
		}
	}

	/**
	 * A 240x30 bubble made from one 120x15 image piece drawn in four flips, with the name tag on
	 * the side of the portrait.
	 */
	private static void drawBubbleFrame(int x, int bottom, int layer, boolean withNameTag) {
		RenderCache.queueImageRegion(9, 41, x, bottom - 15, 0, 0, 120, 15, (byte) 2, (byte) 0, layer);
		RenderCache.queueImageRegion(9, 41, x + 120, bottom - 15, 0, 0, 120, 15, (byte) 2, (byte) 1, layer);
		RenderCache.queueImageRegion(9, 41, x, bottom, 0, 0, 120, 15, (byte) 2, (byte) 2, layer);
		RenderCache.queueImageRegion(9, 41, x + 120, bottom, 0, 0, 120, 15, (byte) 2, (byte) 3, layer);
		if (withNameTag) {
			if (portraitSide == 1) {
				RenderCache.queueImage(9, 61, x + 140, bottom - 30, (byte) 2, (byte) 0, layer);
				RenderCache.queueImage(9, 61, x + 170, bottom - 30, (byte) 2, (byte) 1, layer);
			} else {
				RenderCache.queueImage(9, 61, x, bottom - 30, (byte) 2, (byte) 0, layer);
				RenderCache.queueImage(9, 61, x + 30, bottom - 30, (byte) 2, (byte) 1, layer);
			}
		}
	}

	/**
	 * The cursor starts at 0; dialogPageChars 24 is also the wrap width of the title in
	 * drawChoice.
	 */
	static void showChoice(String title, String[] options, boolean cancelable) {
		dialogPageChars = 24;
		GameCanvas.choiceTitle = title;
		GameCanvas.choiceOptions = options;
		choiceIndex = 0;
		GameCanvas.choiceCancelable = cancelable;
		currentPopupType = 4;
	}

	/**
	 * Each option row is 30 px, starting 1 px under the top of a box sized from the option count;
	 * the selected option is drawn in a different colour.
	 */
	public void drawChoice(int x, int y, int layer) {
		int boxWidth = 7 * charWidth + 4;
		int boxHeight = choiceOptions.length * GameCanvas.fontHeight + 4;
		int left = x + (640 - boxWidth) / 2;
		int top = y + (360 - boxHeight) / 2;
		RenderCache.queueImageRegion(9, 84, left + boxWidth / 2, top, 0, 0, 140, 31, (byte) 6, (byte) 0, layer);
		RenderCache.queueImageRegion(9, 84, left + boxWidth / 2, top, 0, 0, 140, 31, (byte) 0, (byte) 1, layer);
		RenderCache.queueImageRegion(9, 84, left + boxWidth / 2, top + 31, 0, 0, 140, 31, (byte) 6, (byte) 2, layer);
		RenderCache.queueImageRegion(9, 84, left + boxWidth / 2, top + 31, 0, 0, 140, 31, (byte) 0, (byte) 3, layer);
		for (int i = 0; i < choiceOptions.length; i++) {
			RenderCache.queueImageRegion(9, 84, left + boxWidth / 2, top + 1 + i * 30, 0, 31, 140, 31, (byte) 6,
					(byte) 2, layer);
			RenderCache.queueImageRegion(9, 84, left + boxWidth / 2, top + 1 + i * 30, 0, 31, 140, 28, (byte) 0,
					(byte) 3, layer);
			RenderCache.queueString(choiceOptions[i], left + boxWidth / 2,
					top + (29 - GameCanvas.fontHeight) / 2 + i * 30 + 1, (byte) 3,
					i == choiceIndex ? 11487744 : 16777145, layer + 500);
		}
		// The title "null" means no title; otherwise it goes in the bottom dialog bar.
		if (!choiceTitle.equals("null")) {
			drawDialogFrame(x, y + 360, layer, false);
			BagScreen.drawWrappedText(choiceTitle, x + 10, y + 360 - 15 - GameCanvas.fontHeight / 2, charWidth,
					14931361, layer, dialogPageChars, (byte) 0);
		}
	}

	/**
	 * Confirming with fire or soft left keeps choiceIndex; a cancel is reported as -1 and is only
	 * allowed when cancelable is true.
	 */
	private void handleChoiceKey(int key) {
		switch (key) {
		case KEY_SOFT_RIGHT:
			if (choiceCancelable) {
				currentPopupType = 0;
				choiceIndex = -1;
			}
			break;
		case KEY_SOFT_LEFT:
		case KEY_FIRE:
			currentPopupType = 0;
			break;
		case KEY_DOWN:
			// The cursor stops at both ends: with three options, down at index 2 stays at 2 and up
			// at 0 stays at 0.
			choiceIndex = Math.min(choiceIndex + 1, choiceOptions.length - 1);
			break;
		case KEY_UP:
			choiceIndex = Math.max(choiceIndex - 1, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Type 0 (team change) sets the text and schedules engine state 12; other types open the popup
	 * with empty text. The popup stays until currentPopupType is cleared, and it swallows keys
	 * meanwhile.
	 */
	static void showBusy(int type) {
		currentPopupType = 5;
		busyText = "";
		switch (type) {
		case NOTICE_TEAM_CHANGE:
			busyText = "\u961f\u4f0d\u53d8\u66f4\u4e2d";
			GameEngine.instance.scheduleState((byte) 12);
			break;
		default:
			break;
		}
	}

	/**
	 * A 100x30 panel in the middle of the view with the text centred in it.
	 */
	public void drawBusy(int x, int y, int layer) {
		int centerX = x + 320;
		int centerY = y + 180;
		int boxWidth = 100;
		int boxHeight = 30;
		RenderCache.queuePanel(9, 42, centerX - boxWidth / 2, centerY - boxHeight / 2, boxWidth, boxHeight, true,
				layer);
		RenderCache.queueString(busyText, centerX, centerY, (byte) 4, 0, layer);
	}

	// 计费成功后发放奖励
	static void grantPurchase(int type) {
		// Every branch calls Config.applyFree exactly once: the type 30 cases call it before
		// returning, and every other case falls through to the call at the end.
		switch (type) {
		case 0: {
			showNotice(new String[]{"\u4e24\u500d\u7ecf\u9a8c\u72b6\u6001\u5f00\u542f",
					"\u83b7\u5f97 \u4e07\u80fd\u94a5\u5319x1", "\u8bf7\u5c3d\u5feb\u4fdd\u5b58\u6e38\u620f"});
			GameEngine.addItem(0, 26, 1, false);
			setState(STATE_59);
			break;
		}
		case 2:
			showNotice(new String[]{"\u6ee1\u72b6\u6001\u590d\u6d3b", "\u83b7\u5f971000\u91d1\u94b1",
					"\u8bf7\u5c3d\u5feb\u4fdd\u5b58\u6e38\u620f"});
			GameEngine.money += 1000;
			setState(STATE_19);
			BattleScene.resetTurn();
			BattleScene.changeState((byte) 2);
			break;
		case 4:
			showNotice(new String[]{"\u60a8\u83b7\u5f97\u4e00\u4e2a\u65b0\u529f\u80fd", "[\u5fa1\u5251\u98de\u884c]",
					"\u70b9\u51fb[\u5fa1\u5251\u98de\u884c]\u56fe\u6807", "\u5f00\u542f/\u53d6\u6d88"});
			setState(STATE_59);
			break;
		case 6:
			GameEngine.money += 9000;
			showNotice(new String[]{"\u83b7\u5f979000\u91d1", "\u8bf7\u5c3d\u5feb\u4fdd\u5b58\u6e38\u620f"});
			// showNotice runs first; setState(previousState) then returns to the screen that was
			// left, which itself becomes previousState.
			setState(previousState);
			break;
		case 8:
			showTip(new String[]{"\u83b7\u5f971000\u91d1\u94b1", "\u8bf7\u5c3d\u5feb\u4fdd\u5b58\u6e38\u620f"});
			setState(previousState);
			GameEngine.money += 1000;
			// Type 8 also resumes the battle: the turn is auto-selected and BattleScene goes to
			// its state 14.
			BattleScene.autoSelect();
			BattleScene.changeState((byte) 14);
			break;
		case 10:
			setState(STATE_7);
			break;
		case 30:
			switch (previousState) {
			// Refining from the equipment view (previous state 76) acts on the selected hero's
			// slot BagScreen.count; from the shop list (previous state 78) it acts on the
			// highlighted bag item.
			case 76: {
				BattleUnit unit = GameEngine.roles[GameEngine.partyIds[BagScreen.selectedIndex2]];
				Equipment equipment = GameEngine.equipDefs[unit.equipment[BagScreen.count][0]];
				equipment.refineStage = 2;
				int cost = 9000 - (equipment.fixedDivineBonus() - equipment.levelDivineBonus());
				showNotice(new String[]{new StringBuffer().append(equipment.name).append("\u5347\u81f3\u6ee1\u7ea7")
						.toString(), "\u8bf7\u5c3d\u5feb\u4fdd\u5b58\u6e38\u620f"});
				unit.recalcStats();
				BagScreen.showEquipInfo(BagScreen.count);
				setState(STATE_37);
				Config.applyFree();
				return;
			}
			case 78: {
				short equipIndex = GameEngine.itemIndexOf(
						((short[]) BagScreen.itemList.elementAt(BagScreen.equipItems[BagScreen.equipCursor]))[1]);
				Equipment equipment = GameEngine.equipDefs[equipIndex];
				equipment.refineStage = 2;
				int cost = 9000
						- (GameEngine.equipDefs[equipIndex].fixedDivineBonus() - GameEngine.equipDefs[equipIndex].levelDivineBonus());
				showNotice(new String[]{new StringBuffer().append(equipment.name).append("\u5347\u81f3\u6ee1\u7ea7")
						.toString(), "\u8bf7\u5c3d\u5feb\u4fdd\u5b58\u6e38\u620f"});
				BagScreen.showShopItemInfo(BagScreen.equipCursor);
				setState(STATE_36);
				Config.applyFree();
				return;
			}
			default:
				Config.applyFree();
				return;
			}
		case 50: {
			BattleUnit unit = GameEngine.roles[GameEngine.partyIds[BagScreen.selectedIndex2]];
			AbilityData skill = unit.findActionById(BagScreen.gridIndex);
			// The skill is raised to its maximum level for the selected party member, and the
			// stats are recalculated.
			Math.abs(9000 - (skill.sumShortLevels(skill.maxLevel) - skill.sumShortLevels(unit.frameFlags[skill.index])));
			unit.frameFlags[skill.index] = skill.maxLevel;
			showNotice(new String[]{new StringBuffer().append(skill.name).append("\u5347\u81f3\u6ee1\u7ea7").toString(),
					"\u8bf7\u5c3d\u5feb\u4fdd\u5b58\u6e38\u620f"});
			unit.recalcStats();
			setState(STATE_45);
			break;
		}
		default:
			break;
		}
		Config.applyFree();
	}

	/**
	 * Returns to the screen each purchase type came from; unlike grantPurchase nothing is granted
	 * and Config.applyFree is not called.
	 */
	static void cancelPurchase(int type) {
		switch (type) {
		case 2:
			setState(STATE_14);
			break;
		case 6:
			// A type 6 cancel reached from state 24 goes to state 14 rather than back to 24.
			if (previousState == 24) {
				setState(STATE_14);
				break;
			}
			setState(previousState);
			break;
		case 8:
			BattleScene.changeState((byte) 2);
			setState(STATE_19);
			break;
		case 10:
			setState(STATE_7);
			break;
		case 30:
			switch (previousState) {
			case 76:
				BagScreen.showEquipInfo(BagScreen.count);
				setState(STATE_37);
				return;
			case 78:
				BagScreen.showShopItemInfo(BagScreen.equipCursor);
				setState(STATE_36);
				return;
			default:
				return;
			}
		case 50:
			setState(STATE_45);
			break;
		default:
			setState(STATE_59);
			break;
		}
	}

	/**
	 * MIDP calls this when the canvas is shown again. Any state above 0 except 9 and 99 is swapped
	 * for the pause screen directly, bypassing setState, so history and tickAccum stay as they
	 * were; splash and loading states keep running.
	 */
	public void showNotify() {
		if (currentState > 0 && currentState != 9 && currentState != 99) {
			pausedState = currentState;
			currentState = 9;
		}
		if (currentState == 99) {
			Music.resume();
		}
		repaint();
	}

	/**
	 * MIDP calls this when the canvas is hidden; the music is paused and the pause screen is set
	 * up by showNotify on return.
	 */
	public void hideNotify() {
		Music.pause();
		repaint();
	}

	/**
	 * Draws straight onto the Graphics rather than through RenderCache; the text shows red on one
	 * frame in three and white on the others.
	 */
	void drawPause(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 640, 360);
		graphics.setColor(frameCounter % 3 == 0 ? 16711680 : 16777215);
		graphics.drawString("\u6682 \u505c", 320, 170, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("\u70b9\u51fb\u4efb\u610f\u4f4d\u7f6e\u8fd4\u56de", 320, 200, Graphics.TOP | Graphics.HCENTER);
	}

	void handlePauseTouch(int x, int y) {
		if (RenderCache.containsPoint(new int[]{0, 0, 640, 360}, x, y)) {
			handleResumeKey(KEY_SOFT_RIGHT);
		}
	}

	/**
	 * Any key resumes: the saved state is restored directly, again without setState.
	 */
	void handleResumeKey(int key) {
		currentState = pausedState;
		Music.resume();
		backPressed = false;
	}

	/**
	 * Same priority as key input: pause, then a modal UI, then an open popup, then the current
	 * state; states without a touch handler just map the corner soft-key rectangles.
	 */
	public void pointerPressed(int x, int y) {
		keyHeld = true;
		if (currentState == 9) {
			handlePauseTouch(x, y);
			return;
		}
		if (UiManager.active) {
			uiController.pointerPressed(x, y);
			return;
		}
		if (currentPopupType > 0) {
			handlePopupTouch(x, y);
			return;
		}
		switch (currentState) {
		case -2:
			handleSkipTouch(x, y);
			break;
		case 2:
			handleTitleTouch(x, y);
			break;
		case 3:
			BagScreen.handleTabClick(x, y);
			break;
		case 4:
			BagScreen.onScrollClick(x, y);
			break;
		case 5:
			BagScreen.onArrowClick(x, y);
			break;
		case 6:
			BagScreen.handleArrows(x, y);
			break;
		case 7:
			GameEngine.onTouchKeys(x, y);
			GameEngine.setTouch(x, y);
			break;
		case 8:
			GameEngine.instance.startScript((byte) 11, (byte) 2);
			break;
		case 12:
		case 27:
			BagScreen.handleSaveSlotTouch(x, y);
			break;
		case 19:
			GameEngine.uiManager.handleMenuInput(x, y);
			break;
		case 29:
		case 93:
			BagScreen.handleOptionsTouch(x, y);
			break;
		case 31:
		case 37:
			BagScreen.handleEquipScreenTouch(x, y);
			break;
		case 36:
		case 70:
			BagScreen.handleBagTabClick(x, y);
			BagScreen.handleInventoryClick(x, y);
			break;
		case 38:
			BagScreen.handleSlotPress(x, y);
			break;
		case 39:
			BagScreen.handleSlotCommandTouch(x, y);
			break;
		case 42:
			BagScreen.touchSkillList(x, y);
			break;
		case 43:
		case 101:
			BagScreen.onTabTouch(x, y);
			break;
		case 45:
		case 100:
			BagScreen.handleSkillScreenTouch(x, y);
			break;
		case 47:
			MapScene.handleTouch(x, y);
			break;
		case 50:
			BagScreen.handleSlotClick(x, y);
			break;
		case 54:
			BagScreen.onClick(x, y);
			break;
		case 58:
			BagScreen.onTouch(x, y);
			break;
		case 59:
			BagScreen.handleListClick(x, y);
			break;
		case 60:
			BagScreen.handleBagTabClick(x, y);
			BagScreen.handleBagClick(x, y);
			break;
		case 61:
			BagScreen.touchItemOptions(x, y);
			break;
		case 62:
			BagScreen.onScrollClick(x, y);
			break;
		case 63:
		case 79:
			BagScreen.handleBagTabClick(x, y);
			BagScreen.handleSellMenuClick(x, y);
			break;
		case 64:
			BagScreen.touchUseTarget(x, y);
			break;
		case 72:
			handleConfirmTouch(x, y);
			break;
		case 73:
			BagScreen.handleActionClick(x, y);
			break;
		case 74:
			BagScreen.handleButtons(x, y);
			break;
		case 75:
		case 76:
		case 77:
		case 78:
			BagScreen.handleEnhanceTouch(x, y);
			break;
		case 80:
			BagScreen.onTabClick(x, y);
			break;
		case 81:
			BagScreen.forwardClick(x, y);
			break;
		case 83:
			BagScreen.handleBagTabClick(x, y);
			BagScreen.handleBagPanelClick(x, y);
			break;
		case 84:
			BagScreen.handleBagTabClick(x, y);
			BagScreen.handleOpenPackClick(x, y);
			break;
		case 85:
			BagScreen.handleTouch(x, y);
			break;
		case 86:
			BagScreen.handleScrollTouch(x, y);
			break;
		case 87:
		case 88:
		case 89:
		case 90:
			BagScreen.handleSlotClick(x, y);
			BagScreen.handleSideClick(x, y);
			break;
		case 91:
			BagScreen.handleItemTouch(x, y);
			break;
		case 92:
			BagScreen.touchApplyTarget(x, y);
			break;
		case 96:
			BagScreen.touchEquipTarget(x, y);
			break;
		case 115:
			handleDownloadTouch(x, y);
			break;
		default: {
			int[] leftRect = buttonRects[0];
			int[] rightRect = buttonRects[1];
			handleButtonRect(leftRect, x, y, KEY_SOFT_LEFT);
			handleButtonRect(rightRect, x, y, KEY_SOFT_RIGHT);
			break;
		}
		}
	}

	/**
	 * Only the walking state follows drags, updating the touch point.
	 */
	public void pointerDragged(int x, int y) {
		switch (currentState) {
		case 7:
			GameEngine.setTouch(x, y);
			break;
		default:
			break;
		}
	}

	/**
	 * Rect 2 acts as soft left and rect 3 as soft right.
	 */
	static void handleConfirmTouch(int x, int y) {
		if (RenderCache.containsPoint(buttonRects[2], x, y)) {
			instance.keyPressed(KEY_SOFT_LEFT);
		} else if (RenderCache.containsPoint(buttonRects[3], x, y)) {
			instance.keyPressed(KEY_SOFT_RIGHT);
		}
	}

	/**
	 * Goes through keyPressed, so pause and popups still get the first look at the synthetic key.
	 */
	static void handleButtonRect(int[] rect, int x, int y, int keyCode) {
		if (RenderCache.containsPoint(rect, x, y)) {
			instance.keyPressed(keyCode);
		}
	}

	// 列表外的触摸：左右软键区和对话框的确定/返回区
	static void handleFourButtonTouch(int x, int y) {
		handleButtonRect(buttonRects[0], x, y, KEY_SOFT_LEFT);
		handleButtonRect(buttonRects[1], x, y, KEY_SOFT_RIGHT);
		handleConfirmTouch(x, y);
	}

	/**
	 * Ends every touch like a key release; 0 matches no key, so only the shared flags are cleared.
	 */
	public void pointerReleased(int x, int y) {
		keyReleased(0);
	}

	/**
	 * Draws the credits backdrop at layer 20000; while creditActive is false it starts script 10
	 * with argument 7 on every frame instead.
	 */
	public void drawCredits() {
		RenderCache.queuePixels(MapScene.viewX, MapScene.viewY, 640, 360, 9391895, 20000);
		if (creditActive) {
			creditDone = drawCreditText(creditTick);
		} else {
			GameEngine.instance.startScript((byte) 10, (byte) 7);
		}
		if (creditMode == 1) {
			// In mode 1 the roll pauses when the tick reaches a marker, that is at the end of each
			// 8-character column.
			for (int i = 0; i < creditMarkers.length; i++) {
				if (creditTick == creditMarkers[i]) {
					creditHighlight = true;
					break;
				}
			}
		}
		// Without a pause a new character is revealed every 6 frames.
		if (!creditHighlight && frameCounter % 6 == 0) {
			creditTick++;
		}
		// creditTimer counts every frame and is reset only when a pause ends, so a pause lasts at
		// most 21 frames and ends at once if the timer is already past 20.
		if (++creditTimer > 20 && creditHighlight) {
			creditTimer = 0;
			creditTick++;
			creditHighlight = false;
		}
	}

	public void drawCornerLabels(String topLeft, String bottomLeft, String bottomRight, int layer) {
		if (topLeft != null) {
			RenderCache.queueString(topLeft, MapScene.viewX + 2, MapScene.viewY + 2, (byte) 0, 16775337, layer);
		}
		if (bottomLeft != null) {
			RenderCache.queueString(bottomLeft, MapScene.viewX + 2, MapScene.viewY + 360 - 2, (byte) 2, 16775337, layer);
		}
		if (bottomRight != null) {
			RenderCache.queueString(bottomRight, MapScene.viewX + 640 - 2, MapScene.viewY + 360 - 2, (byte) 8, 16775337,
					layer);
		}
	}

	// 竖排逐字显示的字幕，每列 8 字
	static boolean drawCreditText(int count) {
		String text = "\u5982\u679c      \u6211\u662f\u90a3\u96e8\u6ef4\u7684\u8bdd\u2026\u90a3\u4e48      \u6211\u80fd\u591f\u50cf\u628a\u4e0d\u66fe\u4ea4\u6c47\u7684\u5929\u7a7a\u4e0e\u5927\u5730\u8fde\u63a5\u8d77\u6765\u90a3\u6837\u2026  \u628a\u67d0\u4eba\u7684\u5fc3\u4e32\u8054\u8d77\u6765\u5417?";
		// Once every character is shown the column stays for 43 more calls, then creditHold resets
		// and true tells the caller the roll is done.
		if (count > text.length() - 1) {
			creditHold++;
			count = text.length();
			if (creditHold > 42) {
				creditHold = 0;
				return true;
			}
		}
		int fullHeight = text.length() * charWidth;
		if (creditColumnHeight < fullHeight) {
			creditColumnHeight += 2;
		}
		// Character i goes to column i / 8 and row i % 8, 22 px apart: i = 10 gives x = 190 - 22 =
		// 168 and y = 20 + 44 = 64. Four black copies offset by 1 px outline the white glyph.
		for (int i = 0; i < count; i++) {
			RenderCache.setClipRect(MapScene.viewX + 190 + creditScrollX, MapScene.viewY + 20, fontHeight,
					creditColumnHeight, 11000);
			RenderCache.queueString(text.substring(i, i + 1), MapScene.viewX + 190 - i / 8 * 22 + 1,
					MapScene.viewY + 20 + i % 8 * 22, (byte) 0, 0, 11000);
			RenderCache.queueString(text.substring(i, i + 1), MapScene.viewX + 190 - i / 8 * 22 - 1,
					MapScene.viewY + 20 + i % 8 * 22, (byte) 0, 0, 11000);
			RenderCache.queueString(text.substring(i, i + 1), MapScene.viewX + 190 - i / 8 * 22,
					MapScene.viewY + 20 + i % 8 * 22 + 1, (byte) 0, 0, 11000);
			RenderCache.queueString(text.substring(i, i + 1), MapScene.viewX + 190 - i / 8 * 22,
					MapScene.viewY + 20 + i % 8 * 22 - 1, (byte) 0, 0, 11000);
			RenderCache.queueString(text.substring(i, i + 1), MapScene.viewX + 190 - i / 8 * 22,
					MapScene.viewY + 20 + i % 8 * 22, (byte) 0, 16777215, 11000);
		}
		// When the clip reaches 170 px it moves 22 px left to the next column and starts again
		// from height 0.
		if (creditColumnHeight == 170) {
			creditScrollX -= 22;
			creditColumnHeight = 0;
		}
		return false;
	}

	/**
	 * Fire moves the credit clip 190 px left, to the left edge of the view, and sets introStep to
	 * 48; soft right runs script 10 with argument 7.
	 */
	void handleCreditKey(int key) {
		switch (key) {
		case KEY_SOFT_RIGHT:
			GameEngine.instance.startScript((byte) 10, (byte) 7);
			break;
		case KEY_FIRE:
			introStep = 48;
			creditScrollX = -190;
			break;
		default:
			break;
		}
	}

	/**
	 * State 11: the confirm label sits over soft right and the cancel label over soft left,
	 * matching handleRestartConfirmKey.
	 */
	void drawRestartConfirm() {
		int left = MapScene.viewX;
		int top = MapScene.viewY;
		int width = 640;
		int height = 360;
		int layer = 10500;
		RenderCache.queueRect(left, top, width, height, true, (byte) 0, 0, layer);
		RenderCache.queueString("\u91cd\u65b0\u5f00\u59cb\u6e38\u620f", left + width / 2, top + height / 2 - 15, (byte) 3,
				16777215, layer);
		RenderCache.queueString("\u5c06\u5220\u9664\u5b58\u6863", left + width / 2, top + height / 2 + 15, (byte) 3,
				16777215, layer);
		RenderCache.queueString("\u662f", left + width - 5, top + height - 5, (byte) 8, 65280, layer);
		RenderCache.queueString("\u5426", left + 5, top + height - 5, (byte) 2, 16711680, layer);
	}

	/**
	 * Confirming clears GameEngine.patched, the reverse of the restart in handleGameOverKey;
	 * cancelling returns to the state left, usually the title menu.
	 */
	void handleRestartConfirmKey(int key) {
		switch (key) {
		case KEY_SOFT_RIGHT: {
			SaveManager.initStore();
			GameEngine.patched = false;
			game.scheduleState((byte) 4);
			setState(STATE_1);
			GameEngine.newGame = true;
			break;
		}
		case KEY_SOFT_LEFT:
			setState(previousState);
			break;
		default:
			break;
		}
	}

	/**
	 * Passes the text and modal flag straight to UiManager.showToast.
	 */
	static void showToast(String text, boolean modal) {
		UiManager.showToast(text, modal);
	}
}
