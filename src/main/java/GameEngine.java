/*
 * Keeps the game's shared state in static fields and runs the map mode: the bag, the definition
 * tables read from data streams, the npcs, the patrolling map enemies that start battles on
 * contact, screen effects, fades, camera shake, the touch controls, the poem-style dialog text and
 * the boss introduction page. The constructor registers the single instance and creates the
 * MapScene and BattleScene. loadPhase 1 to 3 then fill the tables and image banks, loadSceneData
 * builds a stage, and each frame tick() updates the world while renderFrame() queues draw calls
 * into RenderCache by priority. State changes are delayed through scheduleState, which runs a
 * Game$1 task on the shared Timer after GMIDlet.speed milliseconds. Bag entries are short[3]
 * arrays: [0] an in-use flag (1 free, 0 a worn artifact), [1] a packed kind and index key, [2] the
 * stack count.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
	/**
	 * Taken from GameCanvas.instance in the constructor, so the canvas has to exist before the
	 * engine is built.
	 */
	GameCanvas canvas;

	/**
	 * Created once in the constructor. postLoad and restartGame clear its fighters, and
	 * beginBattle builds a new battle on it.
	 */
	static BattleScene uiManager;
	/**
	 * Set by the constructor. loadNpcs hands it to every PlayerActor it creates, so no npcs can be
	 * loaded before an engine exists.
	 */
	public static GameEngine instance;

	// a new game was started from the cleared game (new game+): BattleScene.sumExp squares the exp
	// multiplier, and stage 23 gives back Prop.patchCount shards
	static boolean patched = false;

	/**
	 * One AbilityData per record read by loadTalents; each record's position in this array is
	 * stored in its abilityId.
	 */
	static AbilityData[] talents;

	Skill[] skills;

	static final byte onReset = 3;

	static final byte LEVEL_MAX = 14;

	/**
	 * Per-layer switches read by renderFrame (indexes 0 to 4) and by tick. loadSceneData turns
	 * every entry on again, so a hidden layer stays hidden only until the next stage load.
	 */
	static boolean[] layerVisible = new boolean[10];
	static final byte LAYER_MAP = 0;
	static final byte LAYER_SPRITE = 1;
	/**
	 * renderFrame and tick use this layer's switch to gate the map enemies (drawBombs and
	 * tickBombs), not the dialog text.
	 */
	static final byte LAYER_DIALOG = 2;
	static final byte LAYER_HUD = 3;
	static final byte LAYER_TOP = 4;

	static SubTask[] maps;
	/**
	 * resetScenes sets the type of every entry back to 0.
	 */
	static ItemDef[] scenes;

	/**
	 * The bag. Each element is a short[3] entry {in-use flag, packed key, count}; several entries
	 * can hold the same key when one stack is full.
	 */
	static Vector items = new Vector();

	/**
	 * Upper bound on the number of entries (stacks) in the bag, not on the number of pieces;
	 * hasSpace and addItem both measure free room against it.
	 */
	static final int ITEM_LIMIT = 999;
	/**
	 * Looked up by getDef and itemOf as kind 0; loadItemDefs stores each record's array position
	 * in its index field.
	 */
	static Prop[] itemDefs;
	/**
	 * Kind 1 definitions. loadEquips stores each record's array position in its weight field, and
	 * code such as tryEquip compares equipment slots against that value.
	 */
	static Equipment[] equipDefs;
	static Item[] crudeDefs;
	static Item[] otherDefs;

	/**
	 * Kind codes stored in the high bits of a packed key; getDef maps 0, 1, 2 and 3 to itemDefs,
	 * equipDefs, crudeDefs and otherDefs.
	 */
	static final byte KIND_ITEM = 0;
	static final byte KIND_EQUIP = 1;
	static final byte KIND_OTHER = 2;

	/**
	 * While true, map enemies never start a chase and a chasing one drops back to patrol.
	 * setBossActive sets it, clearBossState clears it, and loadSceneData switches npc 0 to sprite
	 * 29 when a load finds it set.
	 */
	static boolean bossActive;
	static final byte MAX_DIGITS = 10;
	/**
	 * Shared scratch list for every find method and for skillLevelIndices and activeSkillIds. Each
	 * clears it first and then copies it into a new short array, so a result array is never
	 * touched by a later call; indexes are stored as strings and parsed back.
	 */
	static Vector tempIndexList = new Vector();
	/**
	 * Filled by loadSkills; setupSkill copies one definition's fields into a unit's own Skill so
	 * the table is never changed by battle code.
	 */
	static Skill[] skillDefs;

	/**
	 * Built by loadNpcs, one PlayerActor per data row. resetScene sets it to null, so tickNpcs,
	 * drawNpcs and updateCurrentNpc check for null first.
	 */
	static PlayerActor[] npcs;
	public static MapScene map;
	/**
	 * Index into npcs of the actor the player controls; the camera, the touch and key input,
	 * placeNpc and the enemy chase target all use it.
	 */
	public static byte currentNpc;

	/**
	 * Stored as a byte. Several stage numbers are handled specially: 21 to 24 and 84 to 85 for
	 * enemy sprites, 23 for the returned shards, 75 and 77 for extra backgrounds, 48 to 60 and 77,
	 * 78, 80 for the map thumbnail.
	 */
	static byte currentStage = 0;

	/**
	 * Set by markBattleEnded and cleared by restoreState and loadSceneData.
	 */
	public static boolean battleEnded = false;

	/**
	 * addMoney keeps it at 0 or above.
	 */
	public static int money;

	/**
	 * addPotential keeps it at 0 or above; the sum is cast to short.
	 */
	public static short potential;

	/**
	 * Indexed by role id, which partyIds holds. loadRoles always creates three slots.
	 */
	public static BattleUnit[] roles;

	public static final byte PARTY_MAX = 3;
	/**
	 * Role ids of the current party, read from script data in restoreState; resumeMap, updateRoles
	 * and partyCountCap walk it.
	 */
	public static short[] partyIds;

	/**
	 * Passed to registerSprites as groups; the first byte of each row is a fighter index into
	 * PakLoader.counts.
	 */
	public static byte[][] partyData;
	public static String[] stringTable;
	/**
	 * One row per enemy of the next battle: [0] fighter index, [1] rate, [2] level.
	 * buildEnemyPlans fills it and resetScene sets it to null.
	 */
	public static byte[][] enemyPlans;
	public static String[] enemyNames;

	public static byte phaseState = 0;

	/**
	 * canUseItem reads it to refuse items: when true, items with flags 1 are refused; when false,
	 * items with flags 2 are. loadSceneData and resumeMap set it to false.
	 */
	static boolean inputFocus;
	/**
	 * Speed of the letterbox bars; updateBars moves barOffset by five times this value each frame
	 * and sets it to 0 when a bound is reached.
	 */
	static int barSpeed;
	/**
	 * How far the letterbox bars have slid in, kept between 0 and 50 by updateBars.
	 */
	int barOffset;
	static final int defaultLimit = 50;
	static boolean curtainFlag;

	static final int TILE_PIXELS = 64;
	static final int defaultSize = 8;

	/**
	 * Progress counter of the closing wipe; drawWipe adds 3 each frame.
	 */
	static int wipeCol;
	/**
	 * Progress counter of the opening wipe; drawWipe adds 3 each frame.
	 */
	static int wipeRow;

	/**
	 * 0 draws no wipe, 1 covers the screen, 2 uncovers it; setWipeMode picks 1 or 2 and resets
	 * both counters.
	 */
	static byte wipeMode;

	/**
	 * Source rectangles {x, y, width, height} in image 12 of bank 7, used by drawAura; the last
	 * two have zero size.
	 */
	static byte[][] auraClips = { { 0, 1, 22, 22 }, { 22, 0, 24, 24 }, { 46, 10, 0, 0 }, { 57, 10, 0, 0 } };

	/**
	 * Point the map camera follows. tick recomputes it from the current npc each frame unless
	 * cameraFixed is set, so a script can park the camera by setting both values and the flag.
	 */
	public static int npcCameraX;
	public static int npcCameraY;

	/**
	 * When true, tick leaves npcCameraX and npcCameraY as they are; loadSceneData sets it back to
	 * false.
	 */
	static boolean cameraFixed = false;

	/**
	 * handleKey returns at once while this is false, so neither the npc nor the menu keys react.
	 */
	static boolean inputEnabled = true;

	/**
	 * With npcSpawnY and npcSpawnDirection, -1 marks the spawn as unset; placeNpc only moves the
	 * npc when all three are set.
	 */
	static short npcSpawnX = -1;
	static short npcSpawnY = -1;
	static short npcSpawnDirection = -1;
	/**
	 * The visibility given to the npc by placeNpc together with the spawn point.
	 */
	static boolean npcSpawnVisible;

	/**
	 * Scratch list of sprite ids collected by registerSprites; emptied at the end of each call.
	 */
	static Vector scriptNames = new Vector();
	/**
	 * Makes loadSceneData load the stage scripts; enterStage and onRestart set it, and
	 * loadSceneData clears it.
	 */
	static boolean scriptPending;

	/**
	 * Frames left in the running screen effect. startEffect sets it to twice the duration,
	 * updateEffects lowers it and stops at 0; a negative value is never lowered, so that effect
	 * runs until it is replaced.
	 */
	static int effectTimer = 0;
	/**
	 * Either an RGB colour to blink or an effect number (6, 7, 8, 9, 16, 17) chosen in
	 * updateEffects.
	 */
	static int effectColor = 0;

	/**
	 * Effect requested for the next updateEffect call: -1 none, 1 to 4 map to fixed startEffect
	 * arguments, and the request is cleared once started.
	 */
	static int pendingEffect = -1;
	/**
	 * In effect 9 it puts the cover rectangle at priority 1000 instead of 10500; updateEffect
	 * clears it when it starts effect 9.
	 */
	static boolean effectOverlay = false;

	static boolean hudVisible;

	/**
	 * Width in pixels of the text shown so far by drawCounterText; it only grows there, one pixel
	 * per call.
	 */
	static int textCharCount = 0;
	/**
	 * Frames of camera shake left. tickCamera lowers a positive value each frame; a negative value
	 * is never lowered, so the shake continues until the value is changed.
	 */
	static int shakeTimer;
	/**
	 * Pixels added to and taken from viewY on alternate frames while shaking; it also widens the
	 * clamp on viewY by the same amount.
	 */
	static int shakeAmplitude = 2;

	/**
	 * When set, tickEndlessShake shakes the camera every frame regardless of shakeTimer.
	 */
	static boolean endlessShake = false;

	/**
	 * True while a touch lies inside the joystick circle; setTouch sets and clears it, and
	 * drawJoystick clears it when no key is held.
	 */
	static boolean touchActive = false;

	// virtual joystick
	static int touchX = 0;
	static int touchY = 0;
	/**
	 * Joystick centre in screen pixels, used by setTouch, drawScene and dirButtons.
	 */
	static int centerX = 158;
	static int centerY = 269;
	static int touchPosX = 0;
	static int touchPosY = 0;
	/**
	 * Starts at -1 and is not changed by this class.
	 */
	static int itemKindCount = -1;

	static final byte BUTTON_LEFT = 0;
	static final byte BUTTON_RIGHT = 1;
	static final byte BUTTON_UP = 2;
	static final byte BUTTON_DOWN = 3;

	/**
	 * Rectangles {x, y, width, height} for left, right, up and down in BUTTON_* order, computed
	 * once at class load from the centre: left at (97, 248) size 40 by 42, right at (179, 248), up
	 * at (137, 208) size 42 by 40, down at (137, 290). Later changes to centerX or centerY do not
	 * move them.
	 */
	static int[][] dirButtons = {
			{ centerX - 61, centerY - 21, 40, 42 },
			{ centerX + 21, centerY - 21, 40, 42 },
			{ centerX - 21, centerY - 61, 42, 40 },
			{ centerX - 21, centerY + 21, 42, 40 } };

	/**
	 * Save slot loadSceneData loads before building the stage; -1 means none, and it is reset to
	 * -1 after the load.
	 */
	static byte pendingLoadSlot = -1;
	/**
	 * Progress marker that loadSceneData raises from 0 to 12 as each loading step starts.
	 */
	static int loadStep = 0;
	/**
	 * RES_* option stored by applyRequest and loaded by loadCurrentRes once the scheduled state
	 * runs.
	 */
	byte resOption;

	// resource option ids, see resourceList(int)
	static final byte RES_HEAD = 0;
	static final byte RES_FACE = 1;
	static final byte RES_ITEM = 10;
	static final byte RES_COMMON = 11;
	static final byte RES_MENU = 12;
	static final byte RES_DIALOG = 13;
	static final byte RES_CHOOSE = 14;
	static final byte RES_ALL = 15;
	static final byte RES_MAP = 16;
	static final byte RES_UI = 17;
	static final byte RES_FIGHT = 20;
	static final byte RES_ITEM_INFO = 21;
	static final byte RES_EFFECT = 25;
	static final byte RES_EFFECT_EX = 26;
	static final byte RES_BATTLE = 26;
	static final byte RES_ROLE = 30;
	static final byte RES_STATUS = 35;
	static final byte RES_SKILL = 40;
	static final byte RES_ITEM_USE = 45;
	static final byte RES_ITEM_MENU = 46;
	static final byte RES_ITEM_EQUIP = 47;
	static final byte RES_WIPEOUT = 80;
	static final byte RES_SHOP = 81;
	static final byte RES_TRADE = 82;
	static final byte RES_SHOP_EX = 83;
	static final byte RES_LEVEL_UP = 110;
	static final byte RES_DESCRIBE = 111;
	static final byte RES_TITLE = 120;
	static final byte RES_SCENE = 121;
	static final byte RES_DECOR = 122;
	static final byte RES_BG = 123;
	static final byte RES_STAGE_77 = 124;
	static final byte RES_STAGE_75 = 125;

	/**
	 * Battles queued by queueEnemy as byte[3] {fighter, rate, level}; buildEnemyPlans drains this
	 * list together with pendingEnemyNames.
	 */
	private static Vector pendingEnemies = new Vector();
	/**
	 * Names in the same order as pendingEnemies, so both vectors must always grow and shrink
	 * together.
	 */
	private static Vector pendingEnemyNames = new Vector();

	static int spareCounter;
	/**
	 * Passed in by startBattleMap; a battle started by a map enemy counts as a boss battle when
	 * that enemy's group number is 2 or more.
	 */
	static boolean bossBattle;
	/**
	 * The animations that were running when a battle started. resumeMap puts this vector itself
	 * back as the active list instead of copying it.
	 */
	static Vector savedEffects = new Vector();

	/**
	 * One row of 12 shorts per map enemy: [0] enemy group (-1 means group 0), [1] and [2]
	 * position, [3] direction (0 up, 1 right, 2 down, 3 left), [4] state, [5] step or respawn
	 * counter, [6] chase divisor, [7] animation frame 0 or 1, [8] 1 when facing right, [9] saved
	 * patrol direction or -1, [10] and [11] home position.
	 */
	short[][] bombs;

	/**
	 * True from beginBattle until resumeMap or restartGame; while set, the map enemies neither
	 * move nor draw.
	 */
	static boolean inBattle;
	/**
	 * Stops the map enemies the same way inBattle does; loadSceneData clears it.
	 */
	static boolean bombsPaused;
	// the offset reset by the battle step (Game$1 type 7)
	static int viewOffset;
	// set while a script unit or a take-off/landing holds the player; nothing reads it
	static boolean inputBlocked;
	// set by GameCanvas around the scene and battle wipes
	static boolean transitioning;
	// colour inversion of the wipes and the loading text (off)
	static boolean invertColors;
	static boolean battlePending;
	static boolean eventPending;
	static boolean unusedFlag;
	// script op 56
	static boolean beginBattle;
	// script op 17
	static short bombFlag;
	// battle-script op 22
	static int eventParam;
	static int eventValue;
	// script op 25
	static int scriptParam;
	// "new game" was chosen (the type 4 step starts without pendingLoadSlot)
	static boolean newGame;
	// a save was chosen for loading (pendingLoadSlot is set)
	static boolean justLoaded;
	// the game has been cleared; state 14 then offers a new game (state 16)
	static boolean gameCleared;
	// the item list belongs to a shop, so it keeps the shop's state
	static boolean inShop;
	private static final byte GRID_ROWS = 12;
	private static final byte GRID_LIMIT = 31;
	private static final byte PAGE_SIZE = 4;
	private static final byte PAGE_LIMIT = 10;
	private static final byte MENU_ITEM = 0;
	private static final byte MENU_EQUIP = 1;
	private static final byte MENU_CRUDE = 2;
	private static final byte MENU_OTHER = 3;
	private static final byte MENU_SKILL = 4;
	private static final byte MENU_STATUS = 5;
	private static final byte MENU_TALENT = 6;
	private static final byte MENU_SYSTEM = 7;
	private static final byte MENU_SAVE = 8;
	private static final byte MENU_LOAD = 9;
	private static final byte MENU_TASK = 10;
	private static final byte MENU_SHOP = 11;
	private static final byte TAB_USE = 0;
	private static final byte TAB_EQUIP = 1;
	private static final byte TAB_DROP = 2;
	private static final byte TAB_BACK = 3;
	private static final byte SLOT_WEAPON = 0;
	private static final byte SLOT_ARMOR = 1;
	private static final byte SLOT_ACCESSORY = 2;
	private static final byte SLOT_ARTIFACT = 3;
	private static final short BOMB_RESPAWN = 450;
	static byte stackDefault = 99;
	private static final byte LIST_ROWS = 25;
	private static final byte LIST_COLS = 11;
	static final byte ACT_NONE = 0;
	static final byte ACT_MENU = 1;
	static final byte ACT_SHOP = 14;
	static final byte ACT_ITEM = 2;
	static final byte ACT_EQUIP = 3;
	static final byte ACT_SKILL = 4;
	static final byte ACT_STATUS = 5;
	static final byte ACT_TALENT = 6;
	static final byte ACT_TASK = 7;
	static final byte ACT_SAVE = 8;
	static final byte ACT_LOAD = 9;
	static final byte ACT_SYSTEM = 10;
	static final byte ACT_HELP = 11;
	static final byte ACT_EXIT = 12;
	static final byte ACT_FORGE = 13;

	/**
	 * Cleared by scheduleState just before a Game$1 task is put on the timer.
	 */
	static boolean timerDone;

	/**
	 * Sub-state handed on with the next scheduled state; startScript and applyRequest store it
	 * before scheduling so the timer task can read it.
	 */
	byte nextSubState;

	/**
	 * One Timer for the whole game; every scheduleState call puts another task on it.
	 */
	static Timer timer = new Timer();

	/**
	 * While true, drawScreenFade darkens one step every third frame; while false it brightens back
	 * to step 0.
	 */
	static boolean fadeDown = false;
	/**
	 * Selects the white table instead of the black one in drawScreenFade.
	 */
	static boolean fadeIn;
	/**
	 * Set by drawScreenFade while a white fade is showing; it raises the fade to priority 20000.
	 */
	static boolean flashOn = false;

	// black with rising alpha
	static int[] blackAlpha = { 0x000000, 0x11000000, 0x22000000,
			0x33000000, 0x44000000, 0x55000000, 0x66000000, 0x77000000,
			0x88000000, 0x99000000, 0xAA000000, 0xBB000000,
			0xCC000000, 0xDD000000, 0xEE000000, 0xFF000000 };
	// white with rising alpha
	static int[] whiteAlpha = { 0xffffff, 0x11ffffff, 0x22ffffff,
			0x33ffffff, 0x44ffffff, 0x55ffffff, 0x66ffffff, 0x77ffffff,
			0x88ffffff, 0x99ffffff, 0xAAffffff, 0xBBffffff,
			0xCCffffff, 0xDDffffff, 0xEEffffff, 0xFFffffff };

	/**
	 * Current index into blackAlpha or whiteAlpha, kept between 0 and 15.
	 */
	static int fadeStep = 0;
	static int yearBase = 1900;
	/**
	 * While true, drawRedFade jumps fadeIndex to 13; otherwise it fades back one step every third
	 * frame.
	 */
	static boolean fadeUp = false;
	/**
	 * Current index into redAlpha.
	 */
	static int fadeIndex = 0;
	// red with rising alpha
	static int[] redAlpha = { 0xff0000, 0x11ff0000, 0x22ff0000,
			0x33ff0000, 0x44ff0000, 0x55ff0000, 0x66ff0000, 0x77ff0000,
			0x88ff0000, 0x99ff0000, 0xAAff0000, 0xBBff0000,
			0xCCff0000, 0xDDff0000, 0xEEff0000, 0xFFff0000 };

	static short[] bonusShorts = { 0, 0, 0, 0 };

	static int[] offsetX = { -120, 120, -120, 120 };
	static int[] offsetY = { -160, 160, 160, -160 };

	static byte[] bonusBytes = { 0, 0, 0, 0 };

	static int stepDelay = 10;

	/**
	 * Turns the boss letterbox on or off; drawFadeLayer starts or resets the slide when it
	 * changes.
	 */
	static boolean bossFlashOn = false;
	/**
	 * Frames left in the boss letterbox slide: -1 idle, 70 at the start, lowered by 2 each frame,
	 * 0 when fully in.
	 */
	static int bossFlashCounter = -1;
	/**
	 * Distance in pixels the boss letterbox bars have slid in, 0 to 70.
	 */
	static int bossFlashPos = 0;
	/**
	 * Speed forced by a script; -1 lets applyGameSpeedFrom use the settings value.
	 */
	static short speedOverride = -1;
	/**
	 * Script waiting for a running animation (bars, wipe) to end; clearActiveScript calls
	 * loadString on it with activeScriptArg and then forgets it.
	 */
	static EventScript activeScript;
	static short activeScriptArg;

	/**
	 * Rows of {x, y, clip type, rise speed}, created by initSparks and set to null by unloadScene.
	 */
	short[][] sparks;

	/**
	 * Nine groups of text lines drawn by drawDialog, one string per line; dialogIndex picks the
	 * group. Group 6 has exactly the four lines that drawDialog's title layout draws; the other
	 * groups are drawn as vertical columns.
	 */
	static String[][] dialogLines = { { "\u5982\u679c  ", " \u6211\u662f\u90a3\u96e8\u6ef4\u7684\u8bdd\u3002\u3002 ",
			"\u90a3\u4e48  ", " \u6211\u80fd\u591f\u50cf\u628a  ",
			"\u4e0d\u66fe\u4ea4\u4f1a\u7684\u5929\u7a7a\u4e0e\u5927\u5730 ",
			" \u8fde\u63a5\u8d77\u6765\u90a3\u6837\u3002\u3002",
			"\u628a\u67d0\u4eba\u7684\u5fc3\u4e32\u8054\u8d77\u6765\u5417\uff1f" },
			{ "\u77e5\u9053\u5417\uff1f   ", "\u4e16\u4e0a\u6700\u8fdc\u7684\u8ddd\u79bb   ",
					" \u5e76\u975e\u751f\u6216\u6b7b   ", " \u4e5f\u975e\u6d77\u89d2\u5929\u6daf  ",
					"\u800c\u662f\u6211\u5728\u4f60\u8eab\u8fb9   ", " \u4f60\u5374\u4e0d\u77e5\u9053\u6211\u7231\u4f60\uff01" },
			{ "\u4ed7\u5251\u7ea2\u5c18\u900d\u9065\u6e38", " ", "\u628a\u9152\u9ad8\u6b4c\u8f7b\u7f57\u8896", " ",
					"\u9189\u89c2\u4eba\u4e16\u82b1\u6e85\u96e8", " ", "\u610f\u6c14\u51cc\u9704\u4e0d\u77e5\u6101" },
			{ "\u6325\u6cea\u522b\u75f4\u5fc3", " ", " \u53ea\u6028\u60c5\u957f\u5929\u672a\u601c", " ",
					"\u771f\u7231\u6c38\u4e0d\u6094", " ", " \u76fc\u541b\u5fc6\u6211\u5343\u767e\u4e16" },
			{ "\u5fc6\u56de\u76f8\u7231\u9699\u65e0\u95f4  ", "\u552f\u8ffd\u5fc6\u5c81\u5c81\u5e74\u5e74  ",
					"\u6052\u624b\u76f8\u643a\u6cea\u773c  ", "\u65ad\u6c34\u503e\u5c71\u524d  ",
					"\u65ad\u541b\u5fc3\u601d\u5ff5  ", "\u51e0\u5ea6\u604b\u5fc3\u70df\u96e8\u706d  ",
					"\u5948\u4f55\u60c5\u5b57\u6700\u65e0\u7f18  ", "\u6d41\u5e74\u83ab\u4f24\u5fc3\u5ff5  ",
					"\u5343\u5c71\u5c3d\u98de\u96ea  ", "\u5374\u72ec\u7559\u4e16\u95f4  " },
			{ "\u7384\u5929\u5e7b\u9f99\u5251  ", "\u4e0a\u53e4\u9752\u5e1d\u968f\u8eab\u6cd5\u5668  ",
					"\u4e09\u754c\u4e4b\u6218  ", "\u9752\u5e1d\u6301\u6b64\u5251\u529b\u632b\u5996\u3001\u9b54\u4e24\u65cf  ",
					"\u6b64\u540e\u9752\u5e1d\u5e7b\u706d  ",
					"\u5b83\u4e5f\u968f\u4e4b\u9668\u843d\u81f3\u53e4\u57df\u6df1\u5904  ",
					"\u6c89\u7761\u4e86\u5343\u767e\u4e07\u5e74  ",
					"\u53ea\u4e3a\u7b49\u5f85\u5b83\u7684\u4e3b\u4eba\u3002\u3002\u3002" },
			{ "  \u4e09\u751f\u60c5\u5b7d\uff0c", "  \u5bbf\u4e16\u8f6e\u56de\uff0c",
					" \u4e00\u5207\u56e0\u6211\u800c\u8d77\uff0c",
					"\u90a3\u4fbf\uff0c\u56e0\u6211\u800c\u7ec8\u5427\u2026\u2026" },
			{ "\u5f88\u591a\u5e74\u4ee5\u540e", "\u4ed9\u743c\u5bab\u4f9d\u7136\u6d41\u4f20\u7740",
					"\u8fd9\u4e48\u4e00\u4e2a\u4f20\u8bf4", "\u5165\u95e8\u5f1f\u5b50\u53e4\u4e91\u8f69",
					"\u521a\u521a\u52a0\u5165\u7684\u7b2c\u4e09\u5929",
					"\u5c31\u5728\u4ed9\u51b3\u53f0\u51fb\u8d25\u5185\u95e8\u5f1f\u5b50",
					"\u6210\u4e3a\u552f\u4e00\u4e00\u4e2a", "\u8fdb\u5165\u4ed9\u743c\u5723\u5bab\u4e0d\u5230\u4e09\u5929",
					"\u5c31\u664b\u7ea7\u5185\u95e8\u7684\u5f1f\u5b50\u3002\u3002\u3002" },
			{ "\u4ed7\u5251\u7ea2\u5c18\u900d\u9065\u6e38", "\u628a\u9152\u9ad8\u6b4c\u8f7b\u7f57\u8896",
					"\u9189\u89c2\u4eba\u4e16\u82b1\u6e85\u96e8", "\u610f\u6c14\u51cc\u9704\u4e0d\u77e5\u6101" } };
	/**
	 * drawDialog draws nothing and resets its position while this is false.
	 */
	static boolean dialogActive = false;
	/**
	 * Group of dialogLines being shown; a value past the last group stops drawing.
	 */
	static int dialogIndex = 1;
	/**
	 * Offset of the first text column from the view origin; later columns are drawn to its left.
	 */
	static int dialogOffsetX = 190;
	static int dialogOffsetY = 40;
	/**
	 * Line being revealed; earlier lines are drawn in full.
	 */
	static int dialogLineIndex = 0;
	/**
	 * Character of the current line revealed so far; at most the line length minus 1.
	 */
	static int dialogCharIndex = 0;
	/**
	 * Not changed by this class.
	 */
	static int dialogTimer = 0;
	/**
	 * Pixels the vertical text has been pushed right so the newest columns stay on screen; raised
	 * one per frame while more than seven columns are shown.
	 */
	static int dialogScroll = 0;
	/**
	 * Countdown for the first row of the title layout; the title delays count down one after
	 * another, and each is halved to index titleFade.
	 */
	static int titleDelay1 = 29;
	static int titleDelay2 = 29;
	static int titleDelay3 = 29;
	static int titleDelay4 = 35;
	/**
	 * Pixels the boss text has scrolled up; drawBossPage adds 5 per frame and restarts at 0 after
	 * each pass.
	 */
	static int creditOffset = 0;
	/**
	 * Line to jump to, plus one, when dialogWrap is set and a line finishes.
	 */
	static int dialogWrapIndex = 0;
	static boolean dialogWrap = false;
	/**
	 * Black cover masks for the title layout. Index 14 and higher are fully opaque, so a row whose
	 * delay starts at 29 or 35 (index 14 or 17) begins hidden and appears as its delay falls to 0.
	 */
	static int[] titleFade = { 0x00000000, 0x11000000, 0x22000000, 0x33000000, 0x44000000, 0x55000000,
			0x66000000, 0x77000000, 0x88000000, 0x99000000, 0xAA000000, 0xBB000000, 0xCC000000, 0xDD000000,
			0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000,
			0xFF000000, 0xFF000000 };
	/**
	 * Six rows of six strings for the boss page. buildBossText joins [0], [1] and [3] into the
	 * first paragraph, [4], [2] and [3] into the second, and puts [5] into the level line.
	 */
	static String[][] bossInfo = { { "\u7834\u654c\u6b62\u6218\u4e91\u96e8\u6708\u519b\u5203\u6b87\u9b42\u4e07\u5343\u8840\u529f\u80fd\uff1a\u666e\u901a\u653b\u51fb\u53ef\u989d\u5916\u653b\u51fb",
			"1", "2", "\u4e2a\u76ee\u6807", "\u5f3a\u5316\u540e\u666e\u901a\u653b\u51fb\u53ef\u989d\u5916\u653b\u51fb",
			"8" },
			{ "\u98ce\u8fc7\u697c\u5170\u6ee1\u5730\u4f24\u7ffc\u5c55\u4e5d\u6cc9\u68a6\u65ad\u80a0\u529f\u80fd\uff1a\u6bcf\u56de\u5408\u81ea\u52a8\u56de\u590d",
					"3", "6", "%\u7684\u8840\u6c14\u548c\u7cbe\u6c14",
					"\u5f3a\u5316\u540e\u6bcf\u56de\u5408\u81ea\u52a8\u56de\u590d", "16" },
			{ "\u6708\u7167\u6f20\u5317\u585e\u5916\u98de\u5f71\u7559\u94f6\u96ea\u7f00\u5bd2\u6885\u529f\u80fd\uff1a\u6218\u6597\u80dc\u5229\u53ef\u989d\u5916\u83b7\u5f97",
					"25", "50", "%\u7684\u7ecf\u9a8c",
					"\u5f3a\u5316\u540e\u6218\u6597\u80dc\u5229\u53ef\u989d\u5916\u83b7\u5f97", "24" },
			{ "\u58a8\u67d3\u5929\u4e0b\u534a\u58c1\u5c71\u9999\u6e32\u7ea2\u7c89\u5728\u6c5f\u5357\u529f\u80fd\uff1a\u589e\u52a0\u81ea\u8eab",
					"15", "30", "%\u95ea\u907f\u51e0\u7387", "\u5f3a\u5316\u540e\u589e\u52a0\u81ea\u8eab", "32" },
			{ "\u5929\u7eb5\u5f8b\u5c3a\u4e5d\u53e0\u97f5\u7f61\u70c8\u82cd\u9f99\u5343\u91cc\u5bfb\u529f\u80fd\uff1a\u81ea\u8eab\u6240\u6709\u5c5e\u6027\u4e0a\u5347",
					"5", "10", "%", "\u5f3a\u5316\u540e\u81ea\u8eab\u6240\u6709\u5c5e\u6027\u4e0a\u5347", "40" },
			{ "\u8e0f\u8d70\u71d5\u5c71\u5c3d\u98de\u96ea\u4e91\u4f34\u6d41\u98ce\u5343\u53e4\u7edd\u529f\u80fd\uff1a\u83b7\u5f97\u91d1\u94b1\u9556\u6280\u80fd\uff0c\u6bcf\u6b21\u6d88\u8017\u4e00\u5b9a\u7684\u91d1\u94b1\uff0c\u5bf9\u654c\u4eba\u9020\u6210\u5927\u91cf\u4f24\u5bb3",
					"", "", "", "\u5f3a\u5316\u540e\u91d1\u94b1\u9556\u6d88\u8017\u51cf\u5c11", "48" } };
	/**
	 * Selected boss row, or -1 when no boss page is shown; it also picks sprite 27 plus this
	 * value.
	 */
	static byte bossIndex = -1;
	/**
	 * Not changed by this class.
	 */
	static short bossType;
	/**
	 * Set after the boss text has scrolled through once; only then does the skip key work and the
	 * skip label appear.
	 */
	static boolean bossReady;
	/**
	 * Two rows of characters built by buildBossText and drawn by drawBossPage.
	 */
	static char[][] creditLines;
	/**
	 * Start positions and speeds of the drifting sprites on the boss page, one slot per sprite,
	 * made by initCredits.
	 */
	static int[] creditStartX;
	static int[] creditStartY;
	static int[] creditSpeedX;
	static int[] creditSpeedY;

	// packed item key: kind in the high bits, index in the low 10 bits
	public static short packItem(int kind, int id) {
		// The id must stay below 1024, or it runs into the kind bits. Example: kind 1, id 5 gives
		// 1029.
		return (short) ((kind << 10) | (id));
	}

	public static byte itemKindOf(int packed) {
		// An arithmetic shift, so 1029 gives kind 1.
		return (byte) ((packed) >> 10);
	}

	public static short itemIndexOf(int packed) {
		// Keeps the low 10 bits, so 1029 gives index 5.
		return (short) ((packed) & 0x03ff);
	}

	/**
	 * Adds up every stack with this kind and id, so split stacks count as one total.
	 */
	static short countOf(int kind, int id) {
		short total = 0;
		for (int i = 0; i < items.size(); i++) {
			short[] entry = (short[]) (items.elementAt(i));
			byte entryKind = itemKindOf(entry[1]);
			short entryId = itemIndexOf(entry[1]);
			if (entryKind == kind && entryId == id) {
				total += entry[2];
			}
		}
		return total;
	}

	/**
	 * Unpacks the entry and adds its whole count only if hasSpace agrees; nothing is added when
	 * there is no room, and no tip is shown for what was added.
	 */
	static boolean addEntryIfRoom(short[] entry, boolean notify) {
		byte kind = itemKindOf(entry[1]);
		short id = itemIndexOf(entry[1]);
		short count = entry[2];
		if (hasSpace(kind, id, count)) {
			addItem(kind, id, count, notify);
			return true;
		}
		return false;
	}

	/**
	 * Adds the item only after hasSpace has agreed, so a failed call leaves the bag unchanged and
	 * hasSpace has already shown its tip.
	 */
	static boolean addItemIfRoom(int kind, int id, int count, boolean notify) {
		if (hasSpace(kind, id, count)) {
			addItem(kind, id, count, notify);
			return true;
		}
		return false;
	}

	/**
	 * Room is counted in pieces: every unused entry slot can take a full stack, and each stack of
	 * the same item can take up to maxStack. Example: 998 entries, maxStack 99, 150 wanted; the
	 * empty slot gives 99, then a matching stack of 40 adds 59 to make 158, so it returns true.
	 * When the total stays short it shows a tip and returns false.
	 */
	static boolean hasSpace(int kind, int id, int count) {
		short maxStack = getDef(kind, id).maxStack;
		int size = items.size();
		int free = (ITEM_LIMIT - size) * maxStack;
		if (free >= count) {
			return true;
		}
		for (int i = 0; i < size; i++) {
			short[] entry = (short[]) (items.elementAt(i));
			byte entryKind = itemKindOf(entry[1]);
			short entryId = itemIndexOf(entry[1]);
			if (entryKind == kind && entryId == id) {
				free += (maxStack - entry[2]);
			}
			if (free >= count) {
				return true;
			}
		}
		GameCanvas.showTip(new String[] {
				"空间不足！"
		});
		return false;
	}

	/**
	 * Tops up existing stacks of the same item first, in bag order, then appends new stacks of up
	 * to maxStack each. Example: maxStack 99, a stack of 90 and 20 wanted; 9 go on the old stack
	 * and a new entry of 11 is added. Callers are expected to have checked hasSpace, because the
	 * loop stops after ITEM_LIMIT slots whatever is left.
	 */
	static void addItem(int kind, int id, int count, boolean notify) {
		int total = count;
		short maxStack = getDef(kind, id).maxStack;
		int slot = 0;
		while (slot < ITEM_LIMIT) {
			if (slot < items.size()) {
				short[] entry = (short[]) (items.elementAt(slot));
				byte entryKind = itemKindOf(entry[1]);
				short entryId = itemIndexOf(entry[1]);
				if (entryKind == kind && entryId == id) {
					// A full stack gives 0 here, so it is passed over without change.
					int add = Math.min(count, (maxStack - entry[2]));
					entry[2] += add;
					count -= add;
				}
			} else {
				// New stacks are appended at the end, which the next loop pass sees because the
				// bag size grew.
				int add = Math.min(count, maxStack);
				items.addElement(newItemEntry(kind, id, add));
				count -= add;
			}
			if (count != 0) {
				slot++;
				continue;
			}
			// The tip shows the amount asked for (total), not what each stack received.
			if (notify) {
				System.out.println("获得 #" + getDef(kind, id).gradeChar() + getDef(kind, id).name +
						"x" + total + "#A");
				if (kind == KIND_EQUIP) {
					// equipment is announced without a count
					GameCanvas.showTip(new String[] {
							"获得 #" + getDef(kind, id).gradeChar() + getDef(kind, id).name + "#A"
					});
				} else {
					GameCanvas.showTip(new String[] {
							"获得 #" + getDef(kind, id).gradeChar() +
									getDef(kind, id).name + "x" +
									total + "#A"
					});
				}
			}
			// Runs only once everything has been placed.
			MapLayer.onValueChange(kind, id, total);
			break;
		}
	}

	/**
	 * Every kind takes the default branch, so each new entry starts with the in-use flag 1 (free).
	 */
	public static short[] newItemEntry(int kind, int id, int count) {
		System.out.println("type = " + kind + ", id = " + id);
		switch (kind) {
			default:
				return new short[] {
						1, packItem(kind, id), (short) count
				};
		}
	}

	/**
	 * Walks backward and answers from the first matching stack it meets, which is the last one in
	 * the bag; other stacks of the item are not added in.
	 */
	public static boolean hasItemAtLeast(int kind, int id, int count) {
		short[] entry;
		byte entryKind;
		short entryId;
		for (int i = items.size() - 1; i >= 0; i--) {
			entry = (short[]) (items.elementAt(i));
			entryKind = itemKindOf(entry[1]);
			entryId = itemIndexOf(entry[1]);
			if (entryKind == kind && entryId == id) {
				if (entry[2] < count) {
					return false;
				} else {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Takes the whole amount from one stack, the last matching one. If that stack holds fewer,
	 * nothing changes and false is returned; an exact match removes the entry, so later indexes
	 * shift down by one.
	 */
	public static boolean removeItem(int kind, int id, int count) {
		short[] entry;
		byte entryKind;
		short entryId;
		for (int i = items.size() - 1; i >= 0; i--) {
			entry = (short[]) (items.elementAt(i));
			entryKind = itemKindOf(entry[1]);
			entryId = itemIndexOf(entry[1]);
			if (entryKind == kind && entryId == id) {
				if (entry[2] < count) {
					return false;
				} else if (entry[2] == count) {
					items.removeElementAt(i);
				} else {
					entry[2] = (short) Math.max(0, entry[2] -
							count);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Works on a bag index rather than a key; when the count would reach 0 or below the entry is
	 * removed, shifting later entries down.
	 */
	public static void reduceStack(int index, int count) {
		short[] entry = (short[]) (items.elementAt(index));
		if (entry[2] > count) {
			entry[2] = (short) (entry[2] - count);
		} else {
			items.removeElementAt(index);
		}
	}

	/**
	 * Returns bag indexes, in bag order, of every entry whose kind matches, empty stacks included.
	 */
	public static short[] findItemIndices(int kind) {
		tempIndexList.removeAllElements();
		for (int i = 0; i < items.size(); i++) {
			short[] entry = (short[]) (items.elementAt(i));
			byte entryKind = itemKindOf(entry[1]);

			if (entryKind == kind) {
				tempIndexList.addElement("" + i);
			}
		}
		int size = tempIndexList.size();
		short[] result = new short[size];
		for (int i = 0; i < size; i++) {
			result[i] = Short.parseShort((String) (tempIndexList.elementAt(i)));
		}
		return result;
	}

	/**
	 * Returns bag indexes of non-empty kind entries whose Prop.typeId is in types. Entries are
	 * looked up in itemDefs, so kind is expected to be KIND_ITEM.
	 */
	public static short[] findMatchingItems(int kind, byte[] types) {
		tempIndexList.removeAllElements();

		for (int i = 0; i < items.size(); i++) {
			short[] entry = (short[]) (items.elementAt(i));
			byte entryKind = itemKindOf(entry[1]);
			if (entry[2] < 1 ||
					entryKind != kind) {
				continue;
			}
			Prop prop = itemDefs[itemIndexOf(entry[1])];
			for (int j = 0; j < types.length; j++) {
				if (prop.typeId == types[j]) {
					tempIndexList.addElement("" + i);
					break;
				}
			}
		}
		int size = tempIndexList.size();
		short[] result = new short[size];
		for (int i = 0; i < size; i++) {
			result[i] = Short.parseShort((String) (tempIndexList.elementAt(i)));
		}
		return result;
	}

	/**
	 * Returns bag indexes of entries of this kind whose equipment type differs from type; entries
	 * are looked up in equipDefs.
	 */
	public static short[] findItemsNotAt(int kind, byte type) {
		tempIndexList.removeAllElements();
		for (int i = 0; i < items.size(); i++) {
			short[] entry = (short[]) (items.elementAt(i));
			if (itemKindOf(entry[1]) ==
					kind &&
					equipDefs[itemIndexOf(entry[1])].type != type) {
				tempIndexList.addElement("" + i);
			}
		}
		int size = tempIndexList.size();
		short[] result = new short[size];
		for (int i = 0; i < size; i++) {
			result[i] = Short.parseShort((String) (tempIndexList.elementAt(i)));
		}
		return result;
	}

	/**
	 * Returns bag indexes of equipment entries whose type is in types; each entry is added once
	 * even if its type repeats in types.
	 */
	public static short[] findKindOneItems(byte[] types) {
		tempIndexList.removeAllElements();
		for (int i = 0; i < items.size(); i++) {
			short[] entry = (short[]) (items.elementAt(i));
			if (itemKindOf(entry[1]) == KIND_EQUIP) {
				Equipment equip = equipDefs[itemIndexOf(entry[1])];
				for (int j = 0; j < types.length; j++) {
					if (equip.type == types[j]) {
						tempIndexList.addElement("" + i);
						break;
					}
				}
			}
		}
		int size = tempIndexList.size();
		short[] result = new short[size];
		for (int i = 0; i < size; i++) {
			result[i] = Short.parseShort((String) (tempIndexList.elementAt(i)));
		}
		return result;
	}

	/**
	 * Unlike the other find methods this lists definition indexes, not bag indexes: scope 0 gives
	 * item definitions by typeId, scope 1 equipment definitions by category, and any other scope
	 * an empty array.
	 */
	public static short[] findByScope(byte scope, byte[] types) {
		tempIndexList.removeAllElements();
		switch (scope) {
			case 0:
				tempIndexList = collectItemsByType(tempIndexList, types);
				break;

			case 1:
				tempIndexList = collectEquipByType(tempIndexList, types);
				break;

			default:
				break;
		}
		int size = tempIndexList.size();
		short[] result = new short[size];
		for (int i = 0; i < size; i++) {
			result[i] = Short.parseShort((String) (tempIndexList.elementAt(i)));
		}
		return result;
	}

	/**
	 * Skips definitions with a grade other than 0, with quality 5, or of category 3 with
	 * durability -1. weight holds the definition index, so the list holds equipDefs indexes; a
	 * type listed twice adds the same index twice.
	 */
	private static Vector collectEquipByType(Vector vector, byte[] types) {
		byte level = roles[0].level;
		for (int i = 0; i < equipDefs.length; i++) {
			Equipment equip = equipDefs[i];
			if ((equip.categoryOf() != 3 || equip.durability != -1) && equip.grade == 0 && equip.quality != 5) {
				for (int j = 0; j < types.length; j++) {
					if (equip.categoryOf() == types[j]) {
						vector.addElement("" + equip.weight);
					}
				}
			}
		}
		return vector;
	}

	/**
	 * Adds Prop.index, the definition's position in itemDefs, once for each matching entry in
	 * types.
	 */
	private static Vector collectItemsByType(Vector vector, byte[] types) {

		for (int i = 0; i < itemDefs.length; i++) {
			Prop prop = itemDefs[i];
			for (int j = 0; j < types.length; j++) {
				if (prop.typeId == types[j]) {
					vector.addElement("" + prop.index);
				}
			}
		}
		return vector;
	}

	/**
	 * The slot gets a fresh short[2] whose [0] is the equipment definition index and [1] is 0;
	 * recalcStats then applies it to the unit.
	 */
	public static void equipFromSlot(BattleUnit unit, int slot, short[] entry) {
		unit.equipment[slot] = new short[2];
		unit.equipment[slot][0] = itemIndexOf(entry[1]);
		unit.recalcStats();
	}

	/**
	 * Fails with a tip when the same definition already sits in the slot. An ordinary piece is
	 * taken out of the bag; an artifact stays in the bag and is only flagged as worn, and a copy
	 * already flagged fails with a tip. The old piece is then removed through unequip before the
	 * new one is put on.
	 */
	public static boolean tryEquip(BattleUnit unit, int slot, int index) {
		short[] entry = (short[]) (items.elementAt(index));
		Equipment equip = equipDefs[itemIndexOf(entry[1])];
		if (unit.equipment[slot] != null) {
			if (equip.weight == unit.equipment[slot][0]) {
				GameCanvas.showTip(new String[] {
						"已装备这件物品"
				});
				return false;
			}
		}
		if (equip.type != Equipment.DIVINE_TYPE) {
			// This may remove the entry from the bag, but entry is kept in a local variable, so
			// equipFromSlot can still read its key.
			reduceStack(index, 1);
		} else {
			// artifacts stay in the bag and are flagged as in use
			if (entry[0] == 0) {
				GameCanvas.showTip(new String[] {
						"物品正在使用中"
				});
				return false;
			} else {
				entry[0] = 0;
				items.removeElementAt(index);
				items.insertElementAt(entry, index);
			}
		}
		// Runs after the bag change, so a returned old piece may land in the slot the new piece
		// freed.
		unequip(unit, slot);
		equipFromSlot(unit, slot, entry);
		return true;
	}

	/**
	 * An empty slot returns before recalcStats. An ordinary piece goes back to the bag only if
	 * there is room; otherwise it stays equipped. An artifact's worn copy in the bag is freed, or
	 * a tip is shown and the slot is kept.
	 */
	public static void unequip(BattleUnit unit, int slot) {
		if (unit.equipment[slot] == null) {
			return;
		}
		Equipment equip = equipDefs[unit.equipment[slot][0]];
		short[] entry = new short[] {
				1, packItem(KIND_EQUIP, unit.equipment[slot][0]), 1
		};
		if (equip.type == Equipment.DIVINE_TYPE) {
			if (releaseWornArtifact(entry)) {
				unit.equipment[slot] = null;
			} else {
				GameCanvas.showTip(new String[] {
						"神器可用状态异常"
				});
			}
		} else if (addEntryIfRoom(entry, false)) {
			unit.equipment[slot] = null;
		}
		unit.recalcStats();
	}

	/**
	 * Matches the packed key of an entry flagged in use, so it frees the worn copy of that artifact.
	 */
	private static boolean releaseWornArtifact(short[] entry) {
		// Compares packed keys, so only a copy of the same artifact with flag 0 matches; the first
		// one found is freed.
		for (int i = 0; i < items.size(); i++) {
			short[] other = (short[]) (items.elementAt(i));
			if (other[1] ==
					entry[1] && other[0] == 0) {
				other[0] = 1;
				return true;
			}
		}
		return false;
	}

	/**
	 * Decodes entry[1] and looks the definition up by kind.
	 */
	public static Item itemOf(short[] entry) {
		return getDef(itemKindOf(entry[1]), itemIndexOf(entry[1]));
	}

	/**
	 * Maps kind 0 to 3 to itemDefs, equipDefs, crudeDefs and otherDefs; any other kind prints a
	 * message and returns null.
	 */
	public static Item getDef(int kind, int id) {
		switch (kind) {
			case 0:
				return itemDefs[id];
			case 1:
				return equipDefs[id];
			case 2:
				return crudeDefs[id];
			case 3:
				return otherDefs[id];
			default:
				System.out.println("no such kind item!");
				return null;
		}
	}

	/**
	 * Sets element 0 of every short array in the vector to 0; for bag entries that is the in-use
	 * flag.
	 */
	public static void resetCounts(Vector vector) {
		for (int i = 0; i < vector.size(); i++) {
			((short[]) (vector.elementAt(i)))[0] = 0;
		}
	}

	/**
	 * The balance never goes below 0, but the tip shows the full amount asked for. Example: 50
	 * held and -80 given leaves 0 and reports 80 lost.
	 */
	public static void addMoney(int amount) {
		money = Math.max(0, money + amount);
		GameCanvas.showTip(new String[] {
				(amount >= 0 ? "得到" : "失去") + "金钱" + Math.abs(amount) + "两"
		});
	}

	/**
	 * Clamped at 0 like money, then stored as a short.
	 */
	public static void addPotential(int amount) {
		potential = (short) Math.max(0, (potential +
				amount));
		GameCanvas.showTip(new String[] {
				(amount >= 0 ? "获得" : "失去") + Math.abs(amount) + "点潜力"
		});
	}

	/**
	 * Uses entry[1] directly as an itemDefs index. Flags 0 are never usable, 1 only while
	 * inputFocus is false, 2 only while it is true, and any other value always.
	 */
	public static boolean canUseItem(short[] entry) {
		Prop prop = itemDefs[entry[1]];
		if (prop.flags == 0) {
			return false;
		}
		if (inputFocus) {
			if (prop.flags == 1) {
				return false;
			}
		} else {
			if (prop.flags == 2) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Scales the base, adds the flat bonus, then scales again; integer division truncates at each
	 * step. Example: base 200, percent 50, bonus 10, extra 20 gives (100 + 10) * 120 / 100 = 132.
	 */
	static int scaleValue(int base, int percent, int bonus, int extraPercent) {
		return (base * percent / 100 + bonus) * (100 + extraPercent) / 100;
	}

	/**
	 * Uses entry[1] directly as an itemDefs index. Types 0 and 2 heal in the same way and type 3
	 * raises a lasting bonus picked by the item's index; other types do nothing.
	 */
	public static void applyItemEffect(short[] entry, BattleUnit unit) {
		Prop prop = itemDefs[entry[1]];
		switch (prop.typeId) {
			case 0: {
				// Percentage of the maximum plus a flat value, capped at the maximum. Example:
				// maxHp 500, 20 percent and 30 flat heal 130.
				int hpGain = unit.maxHp * prop.healPercent / 100 + prop.healValue;
				int mpGain = unit.maxMp * prop.mpPercent / 100 + prop.mpValue;
				unit.hp += hpGain;
				unit.hp = Math.min(unit.hp, unit.maxHp);
				unit.mp += mpGain;
				unit.mp = (short) Math.min(unit.mp,
						unit.maxMp);
				break;
			}
			case 2: {
				int hpGain = unit.maxHp * prop.healPercent / 100 + prop.healValue;
				int mpGain = unit.maxMp * prop.mpPercent / 100 + prop.mpValue;
				unit.hp += hpGain;
				unit.hp = Math.min(unit.hp, unit.maxHp);
				unit.mp += mpGain;
				unit.mp = (short) Math.min(unit.mp,
						unit.maxMp);
				break;
			}
			case 3: {
				// Items 18 to 23 each raise one bonus by healValue; any other index shows a tip
				// and returns before recalcStats.
				switch (prop.index) {
					case 18:
						unit.bonusAttack += prop.healValue;
						break;
					case 19:
						unit.bonusDefense += prop.healValue;
						break;
					case 20:
						unit.bonusHp += prop.healValue;
						break;
					case 21:
						unit.bonusMp += prop.healValue;
						break;
					case 22:
						unit.bonusDodge += prop.healValue;
						break;
					case 23:
						unit.bonusCrit += prop.healValue;
						break;
					default:
						GameCanvas.showTip(new String[] {
								"无任何效果"
						});
						return;
				}
				String[] statNames = {
						"攻击",
						"防御",
						"精",
						"神",
						"闪避",
						"暴击"
				};
				// Items 18 to 23 map to statNames 0 to 5. For the last two the number is printed
				// after a "0." prefix, so a healValue of 5 reads as 0.5.
				int stat = prop.index - 18;
				String suffix = "提高 ";
				switch (stat) {
					case 4:
					case 5:
						suffix = "提高   0.";
						break;
					default:
						break;
				}
				GameCanvas.showTip(new String[] {
						unit.name + " " + statNames[stat] + suffix + prop.healValue
				});
				unit.recalcStats();
				break;
			}
			default:
				break;
		}
	}

	// returns which cost the unit cannot pay: 0 mp, 1 rage, 2 hp, -1 none
	public static byte unpaidCost(BattleUnit unit) {
		// Checks mp, then rage, then hp, and returns the first cost that cannot be paid, so a unit
		// short of both mp and hp reports 0.
		if (unit.mp < unit.skill.mpCost) {
			return 0;
		}
		if (unit.getEnergy() < unit.skill.rageCost) {
			return 1;
		}
		if (unit.hp < unit.skill.hpCost) {
			return 2;
		}
		return -1;
	}

	/**
	 * Pays all three costs without checking them, so callers are expected to test unpaidCost
	 * first; mp and hp are then clamped at 0. The unit loses its action only when lossTurn is
	 * false.
	 */
	public static void applySkillEffect(BattleUnit unit) {
		unit.mp -= unit.skill.mpCost;
		unit.spendEnergy(unit.skill.rageCost);
		unit.hp -= unit.skill.hpCost;
		unit.mp = (short) Math.max(0, unit.mp);
		unit.hp = (short) Math.max(0, unit.hp);
		System.out.println("sk name = " + unit.skill.name +
				", loss turn = " + unit.skill.lossTurn);
		if (!unit.skill.lossTurn) {
			unit.canAct = false;
		}
	}

	public static void applyHitEffect(BattleUnit user, BattleUnit target) {
		// Only attack type 3 acts here: the calcDamage value is added as healing, capped at maxHp,
		// and the skill's status is cleared from the target.
		switch (user.skill.attackType) {
			case 3: {
				int heal = BattleScene.calcDamage(target, user.skill);
				target.hp += heal;
				target.hp = Math.min(target.hp,
						target.maxHp);
				target.clearStatus(user.skill.status);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Reuses the unit's Skill object if it has one and overwrites its fields from the definition
	 * entry[0]. prepare runs after every field is set. Without copyEffects the old effects array
	 * stays in place.
	 */
	public static void setupSkill(BattleUnit unit, short[] entry, boolean copyEffects) {
		if (unit.skill == null) {
			unit.skill = new Skill();
		}
		short id = entry[0];
		unit.skill.id = id;
		unit.skill.name = skillDefs[id].name;
		unit.skill.info = skillDefs[id].info;
		unit.skill.attackType = skillDefs[id].attackType;
		unit.skill.targetRange = skillDefs[id].targetRange;
		unit.skill.hitCount = skillDefs[id].hitCount;
		unit.skill.effectType = skillTypeOf(unit, id);
		unit.skill.power = skillDefs[id].power;
		unit.skill.targetType = skillDefs[id].targetType;
		unit.skill.icon = skillDefs[id].icon;
		unit.skill.element = skillDefs[id].element;
		unit.skill.buffChance = skillDefs[id].buffChance;
		unit.skill.buffTurns = skillDefs[id].buffTurns;
		unit.skill.status = skillDefs[id].status;
		unit.skill.mpCost = skillDefs[id].mpCost;
		unit.skill.rageCost = skillDefs[id].rageCost;
		unit.skill.hpCost = skillDefs[id].hpCost;
		unit.skill.lossTurn = skillDefs[id].lossTurn;
		unit.skill.levelReq = skillDefs[id].levelReq;
		unit.skill.prepare();
		if (copyEffects) {
			copySkillVectors(unit, entry);
		}
		afterSkill(unit, entry);
	}

	// the first three skills change their effect with the refine level of the artifact
	public static byte skillTypeOf(BattleUnit unit, int id) {
		// Skills 0, 1 and 2 take their type from the refine level of the artifact ID_BASE in slot
		// 5: no artifact there (-1) gives 4, refineStage 0 gives 5, 1 gives 6 and 2 gives 7.
		if (id != 0 && id != 1 && id != 2) {
			return skillDefs[id].effectType;
		}
		return (new byte[] {
				4, 5, 6, 7
		})[equipLevel(unit, Equipment.ID_BASE) + 1];
	}

	/**
	 * Copies every row element by element, so later changes to the unit's effects leave skillDefs
	 * untouched.
	 */
	public static void copySkillVectors(BattleUnit unit, short[] entry) {
		short id = entry[0];
		unit.skill.effects = new short[skillDefs[id].effects.length][];
		for (int i = 0; i < unit.skill.effects.length; i++) {
			unit.skill.effects[i] = new short[skillDefs[id].effects[i].length];
			for (int j = 0; j < unit.skill.effects[i].length; j++) {
				unit.skill.effects[i][j] = skillDefs[id].effects[i][j];
			}
		}
	}

	public static void afterSkill(BattleUnit unit, short[] entry) {
	}

	/**
	 * Returns 1 to length minus 1, so index 0 is always left out; the contents of learnedSkills
	 * are not read.
	 */
	static short[] skillLevelIndices(BattleUnit unit) {
		tempIndexList.removeAllElements();
		if (unit.learnedSkills != null) {
			for (int i = 0; i < unit.learnedSkills.length; i++) {
				if (i > 0) {
					tempIndexList.addElement("" + i);
				}
			}
		}
		int size = tempIndexList.size();
		short[] result = new short[size];
		for (int i = 0; i < size; i++) {
			result[i] = Short.parseShort((String) (tempIndexList.elementAt(i)));
		}
		return result;
	}

	/**
	 * Collects talent.value for each ability of kind 15 whose frame flag is above 0.
	 */
	static short[] activeSkillIds(BattleUnit unit) {
		tempIndexList.removeAllElements();
		for (int i = 0; i < unit.actions.length; i++) {
			AbilityData talent = unit.actions[i];
			if (unit.frameFlags[talent.index] > 0 && talent.kind == 15) {
				short value = talent.value;
				tempIndexList.addElement(new String(value + ""));
			}
		}
		int size = tempIndexList.size();
		short[] result = new short[size];
		for (int i = 0; i < size; i++) {
			result[i] = Short.parseShort((String) (tempIndexList.elementAt(i)));
		}
		return result;
	}

	/**
	 * The MapScene gets a 640 by 360 view, matching the screen size the drawing code uses
	 * elsewhere.
	 */
	public GameEngine() {
		instance = this;
		canvas = GameCanvas.instance;
		map = new MapScene(this, 640, 360);
		uiManager = new BattleScene(this);
	}

	/**
	 * Clears the spawn point, money, potential, tasks and bag, then reads the stage, game speed,
	 * current npc and party from script data through the Clock globals. Clock.clearCounters runs
	 * before those reads. Item 27 of kind 0 is then given once, with no tip.
	 */
	static void restoreState(short[] data) {
		npcSpawnX = -1;
		npcSpawnY = -1;
		npcSpawnDirection = -1;
		battleEnded = false;
		money = 0;
		potential = 0;
		MapLayer.activeTasks.removeAllElements();
		items.removeAllElements();

		Clock.clearCounters();
		currentStage = (byte) Script.getInt(data[0], Clock.globalStrings, Clock.globalInts);
		GMIDlet.speed = (short) Script.getInt(data[1], Clock.globalStrings, Clock.globalInts);
		currentNpc = (byte) Script.getInt(data[2], Clock.globalStrings, Clock.globalInts);
		partyIds = Script.getShorts(data[3], Clock.globalTable);

		MapScene.loadStep = 0;
		addItemIfRoom(0, 27, 1, false);
	}

	/**
	 * The three phases are run in order through loadPhase1 to loadPhase3. Each step is wrapped in
	 * logLoading start and end calls. A failure in Clock.loadGlobal is printed and loading goes
	 * on.
	 */
	void loadPhase(int phase) {
		switch (phase) {
			case 1:
				GameCanvas.logLoading("数据库", false);
				PakLoader.loadDatabase();
				GameCanvas.logLoading("数据库", true);
				GameCanvas.logLoading("技能", false);
				loadSkills();
				GameCanvas.logLoading("技能", true);
				RenderCache.loadAllImages(6);
				GameCanvas.logLoading("face图片", false);
				RenderCache.loadNamedImages(10, new String[] {
						"0"
				});
				PakLoader.loadFaces(new String[] {
						"0"
				});
				GameCanvas.logLoading("face图片", true);
				GameCanvas.logLoading("other图片", false);
				RenderCache.loadAllImages(7);
				GameCanvas.logLoading("other图片", true);
				GameCanvas.logLoading("存档", false);
				// The save records are created if needed, then both slots and the settings are
				// read without starting a game.
				SaveManager.ensureRecords();
				SaveManager.loadSlot(0, false);
				SaveManager.loadSlot(1, false);
				SaveManager.loadSettings();
				GameCanvas.logLoading("存档", true);
				break;
			case 2: {
				MapScene.itemTable = PakLoader.loadShortGrid("/data/Def_Obj.dat");
				GameCanvas.logLoading("UI", false);
				BagScreen.loadGameInfo();
				GameCanvas.logLoading("UI", true);
				try {
					GameCanvas.logLoading("全局事件", false);
					Clock.loadGlobal();
					GameCanvas.logLoading("全局事件", true);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				GameCanvas.logLoading("特效组", false);
				loadEffectGroups();
				GameCanvas.logLoading("特效组", true);
				RenderCache.loadNamedImages(0, resourceList(RES_UI));
				GameCanvas.logLoading("UI图片", false);
				RenderCache.loadAllImages(9);
				GameCanvas.logLoading("UI图片", true);
			}
				break;
			case 3:
				GameCanvas.logLoading("head图片", false);
				RenderCache.loadAllImages(5);
				GameCanvas.logLoading("head图片", true);
				GameCanvas.logLoading("效果数据", false);
				PakLoader.loadEffects();
				GameCanvas.logLoading("效果数据", true);
				GameCanvas.logLoading("效果图片", false);
				RenderCache.loadAllImages(3);
				GameCanvas.logLoading("效果图片", true);
				GameCanvas.logLoading("装饰物", false);
				RenderCache.loadAllImages(2);
				GameCanvas.logLoading("装饰物", true);
				GameCanvas.logLoading("BG", false);
				RenderCache.loadNamedImages(1, resourceList(RES_BG));
				GameCanvas.logLoading("BG", true);
				break;
			default:
				break;
		}
	}

	/**
	 * The bars slide by barSpeed times 5 pixels per frame. Example: speed 1 from 0 reaches 50 in
	 * 10 frames, stops there, and resumes the waiting script. Both bars are queued every frame,
	 * also while still.
	 */
	public void updateBars() {
		barOffset += barSpeed * 5;
		if (barOffset < 0) {
			barOffset = 0;
			barSpeed = 0;
			clearActiveScript();
		} else if (barOffset > 50) {
			barOffset = 50;
			barSpeed = 0;
			clearActiveScript();
		}

		// top bar
		RenderCache.queueImage(7, 9, MapScene.viewX, MapScene.viewY - 73 + barOffset, (byte) 0, (byte) 3, 10500);
		// bottom bar
		RenderCache.queueImage(7, 9, MapScene.viewX, MapScene.viewY + 360 - barOffset, (byte) 0, (byte) 0, 10500);
	}

	/**
	 * Opening starts the uncover wipe with a wipeDelay of 10; closing starts the cover wipe with a
	 * wipeDelay of 1000.
	 */
	static void setWipeMode(boolean opening) {
		if (opening) {
			wipeMode = 2;
			wipeCol = 0;
			wipeRow = 0;
			MapScene.wipeDelay = 10;
		} else {
			wipeMode = 1;
			wipeCol = 0;
			wipeRow = 0;
			MapScene.wipeDelay = 1000;
		}
	}

	/**
	 * Covers the view with an 11 by 6 grid of 64 pixel cells, each drawn as a square whose size
	 * depends on its diagonal col + row, so the wipe sweeps from the top left. Cover example after
	 * 10 frames (wipeCol 30): cell (0,0) is 60 and cell (10,5) is 45. A cover wipe ends after 26
	 * frames when wipeCol passes 75 and stays drawn; an uncover wipe ends after 24 frames and
	 * switches itself off.
	 */
	static void drawWipe(int pri) {
		if (wipeMode == 0) {
			return;
		}
		int cols = 11;
		int rows = 6;
		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows; row++) {
				int size;
				if (wipeMode == 1) {
					size = Math.max(-(col + row) + wipeCol * 2, 0);
				} else {
					size = Math.max((col + row) - wipeRow * 2 + 64, 0);
				}
				RenderCache.queueRect(MapScene.viewX + col * 64, MapScene.viewY + row * 64, size, size, true, (byte) 0, 0, pri);
			}
		}
		switch (wipeMode) {
			case 1:
				wipeCol += 2;
				if (++wipeCol > cols + 64) {
					clearActiveScript();
				}
				break;
			case 2:
				wipeRow += 2;
				if (++wipeRow > rows + 64) {
					clearActiveScript();
					wipeMode = 0;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The map is drawn first and the overlays last; within a frame RenderCache priorities decide
	 * the final stacking. The letterbox, wipe, fades, boss bars and dialog are queued every frame,
	 * whatever the layer switches say.
	 */
	public void renderFrame(Graphics graphics) {

		map.clearScreen(graphics);
		if (layerVisible[LAYER_MAP]) {
			map.render(graphics);
		}
		if (layerVisible[LAYER_SPRITE]) {
			drawNpcs(graphics);
		}
		if (layerVisible[LAYER_DIALOG]) {
			if (Clock.running) {
				drawBombs();
			}
		}
		if (layerVisible[LAYER_HUD]) {
			AnimationScheduler.runScripts();
			AnimationScheduler.processAnimations();
		}
		if (layerVisible[LAYER_TOP]) {
			map.drawQueuedSprites();
		}
		drawScene(graphics, MapScene.viewX, MapScene.viewY);
		updateBars();
		drawWipe(6500);
		drawScreenFade();
		drawRedFade();
		applyGameSpeed();
		drawBossFlash();
		drawDialog();
		// Runs every frame, so a speed set by the script overrides the settings value only while
		// speedOverride is set.
		applyGameSpeedFrom();
	}

	/**
	 * Draws the glow around a target.
	 *
	 * @param x
	 * @param y
	 * @param hit true for an attack hit, false for a buff
	 * @param pri
	 */
	public static void drawAura(int x, int y, boolean hit, int pri) {
		// Queues three clips at priority pri; a buff uses the same clips raised 2 pixels higher
		// than a hit.
		if (hit) {
			RenderCache.queueImageBytes(7, 12, x, y, auraClips[1], (byte) 2, (byte) 0, pri);
			RenderCache.queueImageBytes(7, 12, x + 1, y - 1, auraClips[0], (byte) 2, (byte) 0, pri);
			RenderCache.queueImageBytes(7, 12, x + 7, y - 5, auraClips[3], (byte) 2, (byte) 0, pri);
		} else {
			RenderCache.queueImageBytes(7, 12, x, y, auraClips[1], (byte) 2, (byte) 0, pri);
			RenderCache.queueImageBytes(7, 12, x + 1, y - 3, auraClips[0], (byte) 2, (byte) 0, pri);
			RenderCache.queueImageBytes(7, 12, x + 7, y - 7, auraClips[3], (byte) 2, (byte) 0, pri);
		}
	}

	/**
	 * The clock runs only while not paused; the camera follows the current npc unless
	 * cameraFixed holds it fixed.
	 */
	public void tick() {

		// Script time advances only while no popup is open; the npcs, the enemies and the camera
		// keep running.
		if (GameCanvas.currentPopupType == 0) {
			Clock.updateScene();
		}
		if (layerVisible[LAYER_DIALOG]) {
			tickBombs();
		}
		tickNpcs();
		if (!cameraFixed) {
			// Follows the middle of the sprite; the y value is lifted by half a tile and lowered
			// by half the sprite height.
			npcCameraX = npcs[currentNpc].posX + npcs[currentNpc].spriteWidth / 2;
			npcCameraY = npcs[currentNpc].posY - MapScene.tileHeight / 2 + npcs[currentNpc].spriteHeight / 2;
		}
		map.followTarget(npcCameraX, npcCameraY);
		// Shake runs after the follow, so its offset is added to the followed position.
		tickCamera();
		updateEffect();
		tickEndlessShake();
	}

	// state 13 (the wipe into a newly loaded scene) runs the map as state 7 does
	public void advanceBattle() {
		// Runs the full map tick.
		tick();
	}

	public void tickNpcs() {
		if (npcs != null) {
			for (int i = 0; i < npcs.length; i++) {
				npcs[i].update();
			}
		}
	}

	public void drawNpcs(Graphics graphics) {
		if (npcs != null) {
			for (int i = 0; i < npcs.length; i++) {
				npcs[i].draw();
			}
		}
	}

	/**
	 * Returns the first visible npc, other than self, whose anchored sprite rectangle overlaps the
	 * given one. Disabled npcs count only when their sprite type is 9. With one npc or a stopped
	 * clock there is never a hit.
	 */
	public static int findNpcHit(int self, int x, int y, int w, int h) {
		if (npcs.length <= 1 ||
				!Clock.running) {
			return -1;
		}
		for (int i = 0; i < npcs.length; i++) {
			if (i == self || !npcs[i].visible) {
				continue;
			}
			if (!npcs[i].enabledFlag) {
				if (npcs[i].spriteType != 9) {
					continue;
				}
			}
			if (RenderCache.rectIntersects(x, y, w, h, npcs[i].anchorX, npcs[i].anchorY, npcs[i].spriteWidth, npcs[i].spriteHeight)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The key is not used; the current npc is simply stopped.
	 */
	public void updateCurrentNpc(int key) {

		if (npcs == null) {
			return;
		}
		npcs[currentNpc].stop();
	}

	public static void onTouchKeys(int x, int y) {

		// Key codes for touch buttons 0 to 6; button 1 opens state 93 instead of sending its key.
		int[] keys = {
				57, -7, -6, -7, 55, 48, 42
		};
		int[][] rects = new int[7][];
		int[] slots = {
				0, 1, 2, 3, 4, 5,
				7
		};
		for (int i = 0; i < rects.length; i++) {
			// Buttons sit in two columns 512 pixels apart and rows 66 pixels apart; slot 6 is
			// skipped. Example: the last button uses slot 7, giving a 108 by 64 box at (520, 207),
			// matching the images drawScene places one pixel to the right and below.
			rects[i] = new int[] {
					8 + slots[i] % 2 * 512,
					9 + slots[i] / 2 * 66, 108, 64
			};
			if (RenderCache.containsPoint(rects[i], x,
					y)) {
				System.out.println("play touch i = " + i);
				if (i == 1) {
					GameCanvas.setState((byte) 93);
				} else {
					GameCanvas.instance.keyPressed(keys[i]);
				}
			}
		}
		// The round button sends key -5.
		GameCanvas.handleButtonRect(new int[] {
				436,
				252,
				58, 57
		}, x, y, -5);
	}

	/**
	 * Ignored while the clock is stopped or input is off. The npc gets every key first, and while
	 * it is interacting the menu keys below are ignored.
	 */
	public void handleKey(int key) {

		if (!Clock.running ||
				!inputEnabled) {
			return;
		}
		npcs[currentNpc].handleKey(key);
		if (npcs[currentNpc].interacting) {
			return;
		}
		switch (key) {
			case -7:
				// Script event 12 unlocks this key's script (state 9, sub-state 59); until then a
				// tip is shown, and in demo mode nothing happens.
				if (Script.events[12] == 0) {
					GameCanvas.showTip(new String[] {
							"#D聚宝轩暂未开放！"
					});
					break;
				}
				if (!GameCanvas.demoMode) {
					startScript((byte) 9, (byte) 59);
				}
				break;

			case -6:
				// Script event 2 unlocks the menu (state 9, sub-state 3).
				if (Script.events[2] == 0) {
					GameCanvas.showTip(new String[] {
							"#D菜单暂未开放！"
					});
					break;
				}
				startScript((byte) 9, (byte) 3);
				break;

			case 42:
				// The map thumbnail needs event 34 set to 1, a stage outside 48 to 60 and other
				// than 77, 78 and 80, and a grid built by MapScene.initGrid; otherwise a tip
				// explains why not.
				if (Script.events[34] != 1) {
					GameCanvas.showTip(new String[] {
							"功能暂未开启"
					});
					return;
				}
				if (currentStage >= 48 && currentStage <= 60) {
					GameCanvas.showTip(new String[] {
							"当前关卡没有缩略图"
					});
					return;
				}
				switch (currentStage) {
					case 77:
					case 78:
					case 80:
						GameCanvas.showTip(new String[] {
								"当前关卡没有缩略图"
						});
						return;
					default:
						MapScene.initGrid();
						if (MapScene.grid != null) {
							GameCanvas.setState((byte) 47);
							break;
						}
						GameCanvas.showTip(new String[] {
								"当前关卡没有缩略图"
						});
						break;
				}
				break;

			case 57:
				// Shows the task list with the active tasks.
				BagScreen.setItems(MapLayer.activeTasks, MapLayer.findTasks(BagScreen.hintShown), true);
				BagScreen.showCharacterHint();
				break;

			default:
				break;
		}
	}

	/**
	 * Moves the current npc to the stored spawn point, sets all four of its direction fields to
	 * the stored direction, and makes that its home.
	 */
	public void placeNpc() {
		if (npcs == null) {
			return;
		}
		if (npcSpawnX == -1 ||
				npcSpawnY == -1 ||
				npcSpawnDirection == -1) {
			return;
		}
		npcs[currentNpc].posX = npcSpawnX;
		npcs[currentNpc].posY = npcSpawnY;
		npcs[currentNpc].direction = (npcs[currentNpc].lastDirection =
				npcs[currentNpc].currentDirection = npcs[currentNpc].inputDirection = npcSpawnDirection);
		npcs[currentNpc].visible = npcSpawnVisible;
		npcs[currentNpc].resetHome();
	}

	/**
	 * Values are cast to short, so -1 in any of the three marks the spawn as unset for placeNpc.
	 */
	public static void setNpcSpawn(int x, int y, int direction, boolean visible) {
		npcSpawnX = (short) x;
		npcSpawnY = (short) y;
		npcSpawnDirection = (short) direction;
		npcSpawnVisible = visible;
	}

	/**
	 * npcs is cleared first, so null data leaves no npcs at all; each npc gets its index and one
	 * data row.
	 */
	public static void loadNpcs(short[][] data) {
		npcs = null;

		if (data == null) {

			System.out.println("Load npc Data Fail");
			return;
		}

		npcs = new PlayerActor[data.length];
		for (int i = 0; i < npcs.length; i++) {
			npcs[i] = new PlayerActor(instance, i);
			npcs[i].loadConfig(data[i]);
		}
	}

	/**
	 * Loads the sprite images and data for sprite 29 (the boss look used by loadSceneData), the
	 * stage extras, and every npc sprite type, each once.
	 */
	public static void reloadNpcs() {
		Vector vector = new Vector();
		vector.addElement("29");
		Vector ids = extraStageIds(vector);
		for (int i = 0; i < npcs.length; i++) {
			String id = "" + npcs[i].spriteType;
			if (!ids.contains(id)) {
				ids.addElement(id);
			}
		}
		String names[] = new String[ids.size()];
		ids.copyInto(names);
		RenderCache.ensureImagesLoaded(8, names);
		PakLoader.loadSprites(names);
	}

	/**
	 * Stages 21 to 24 need sprites 17 and 20, and stages 84 and 85 need 56: the same sets
	 * bombTypeOf picks for the map enemies.
	 */
	static Vector extraStageIds(Vector vector) {
		if ((currentStage > 20) &&
				(currentStage < 25)) {
			vector.addElement("17");
			vector.addElement("20");
		} else if ((currentStage == 84) ||
				(currentStage == 85)) {
			vector.addElement("56");
		}
		return vector;
	}

	/**
	 * Collects the sprite id (field 0 of each fighter record) for the party, the group leaders and
	 * every map enemy, each once. It then loads bank 4 images and fighter data, and empties the
	 * list so the next call starts afresh.
	 */
	static void registerSprites(short[] fighters, byte[][] groups, short[] enemies) {

		if (fighters != null) {
			for (int i = 0; i < fighters.length; i++) {
				String id = "" + PakLoader.counts[fighters[i]][0];
				if (!scriptNames.contains(id)) {
					scriptNames.addElement(id);
				}
			}
		}
		if (groups != null) {
			for (int i = 0; i < groups.length; i++) {
				String id = "" + PakLoader.counts[groups[i][0]][0];
				if (!scriptNames.contains(id)) {
					scriptNames.addElement(id);
				}
			}
		}
		if (map.enemyList != null) {
			for (int i = 0; i < map.enemyList.length; i++) {
				for (int j = 0; j < map.enemyList[i].length; j++) {
					String id = "" + PakLoader.counts[map.enemyList[i][j]][0];
					if (!scriptNames.contains(id)) {
						scriptNames.addElement(id);
					}
				}
			}
		}

		String[] names = new String[scriptNames.size()];
		scriptNames.copyInto(names);
		RenderCache.ensureImagesLoaded(4, names);
		PakLoader.loadFighters(names);
		scriptNames.removeAllElements();
	}

	/**
	 * Only records the stage and switches the canvas to state 14; the scripts are loaded later by
	 * loadSceneData because scriptPending is set.
	 */
	public static void enterStage(int stage) {
		GameCanvas.setState((byte) 14);
		scriptPending = true;
		currentStage = (byte) stage;
		EventScript.pendingSet = false;
	}

	// each battle frame: a screen effect asked for by a battle-time script starts here, as tick()
	// does on the map
	void updateBattle() {
		// Lets a battle start a requested screen effect, in the same way tick does on the map.
		updateEffect();
	}

	/**
	 * Turns a requested effect into a startEffect call and clears the request. Example: request 4
	 * starts effect 17 (the red blink) for 12 frames; request 3 clears effectOverlay first.
	 */
	void updateEffect() {
		if (pendingEffect == -1) {
			return;
		}
		if (pendingEffect == 1) {
			startEffect(6, 6);
			pendingEffect = -1;
			return;
		}
		if (pendingEffect == 2) {
			startEffect(7, 10);
			pendingEffect = -1;
			return;
		}
		if (pendingEffect == 3) {
			effectOverlay = false;
			startEffect(20, 9);
			pendingEffect = -1;
			return;
		}
		if (pendingEffect == 4) {
			startEffect(6, 11);
			pendingEffect = -1;
			return;
		}
	}

	// colors, or effect ids for values below 0x100
	static void startEffect(int duration, int colorIndex) {
		// Indexes 0 to 5 are colours; 6 to 11 are effect numbers. Example: startEffect(2, 0) gives
		// 4 frames of white blinking.
		int[] colors = {
				0xffffff, 0xff0000,
				0xff, 0xffff00, 0xff00, 0,
				6, 7, 8, 9, 16, 17
		};
		effectTimer = duration * 2;
		effectColor = colors[colorIndex];
	}

	/**
	 * The timer is lowered before drawing. For a blink with the timer at 4, the screen is covered
	 * at 2 and at 0, so it flashes twice.
	 */
	static void updateEffects() {
		if (effectTimer == 0) {
			return;
		}
		if (effectTimer > 0) {
			effectTimer--;
		}
		switch (effectColor) {
			case 6:
				return;

			case 7: {
				int[] frames = {
						-1, 1, 0, -2, 3, 3, 3, 2, -2, -1
				};
				// Step 0 is the first frame drawn after the timer falls to the table length.
				int step = frames.length - effectTimer;
				if (step >= frames.length) {
					return;
				}
				int viewY = MapScene.viewY;
				int x;
				int trans;
				switch (frames[step]) {
					case 0:
					case 1:
						x = MapScene.viewX + 640;
						trans = 6;
						break;
					default:
						x = MapScene.viewX;
						trans = 0;
						break;
				}

				RenderCache.queueRect(MapScene.viewX, MapScene.viewY, 640, 360, true, (byte) 0,
						(frames[step] == -2 ? 0xffffff : 0), 6500);
				if (frames[step] >= 0) {
					RenderCache.queueTileRows(3, 45, PakLoader.effectFrames[3], PakLoader.effectClips[3], x, viewY,
							frames[step], false, (byte) trans, 6501);
				}
				break;
			}

			case 8:
				// rain drops
				for (int i = 0; i < MapScene.particleLen.length; i++) {
					int x = MapScene.particleX[i];
					int y = MapScene.particleY[i] + RenderCache.randomBetween(-1, 0);
					RenderCache.queueImageBytes(7, 6, x, y, MapScene.leafFrames[GameCanvas.frameCounter % 4 / 2],
							(byte) 4, (byte) 0, 3000);
					if (y + MapScene.particleLen[i] <= MapScene.particleEndX[i]) {
						x = MapScene.viewX + RenderCache.randomBetween(-100, 320);
						y = MapScene.viewY + 340;
						MapScene.particleEndX[i] = MapScene.viewY +
								RenderCache.randomBetween(-50, -20);
					} else {
						y--;
					}
					MapScene.particleX[i] = x;
					MapScene.particleY[i] = y;
				}
				break;

			case 9: {
				int[] frames = {
						-2, -2, -2, -3, -2,
						-2, -2, -2, -2, -2,
						-2, -2, -2, 0, 0,
						1, 1, 2, 2, 3, 3,
						4, 4, 5, 5, 6, 6, 7,
						7, 8, 8, -2, -2, -2,
						-2, -2, -2, -2, -2
				};
				// With startEffect(20, 9) the timer starts at 40 and is 39 at the first draw, so
				// step 0 is the first of the 39 entries and the effect ends on the last.
				int step = frames.length - effectTimer;
				if (step < frames.length && step >= 0) {
					int viewY = MapScene.viewY;
					int x;
					switch (frames[step]) {
						case 0:
							x = MapScene.viewX - 70 + 7;
							break;
						case 1:
							x = MapScene.viewX - 110 + 7;
							break;
						case 3:
							x = MapScene.viewX + 70;
							break;
						case 4:
							x = MapScene.viewX + 3;
							break;
						case 5:
						case 6:
						case 7:
							x = MapScene.viewX;
							break;
						case 8:
							x = MapScene.viewX - 52;
							break;
						default:
							x = MapScene.viewX;
							break;
					}

					// Entries 0, 1 and 3 turn the cover white; the rest keep it black.
					int color = 0;
					if (((frames[step] >= 0) && (frames[step] < 2)) ||
							(frames[step] == 3)) {
						color = 0xffffff;
					}

					RenderCache.queueRect(MapScene.viewX, MapScene.viewY, 640, 360, true, (byte) 0, color,
							effectOverlay ? 1000 : 10500);
					// Steps 13 to 16 slide image 7 of bank 7 right in 60 pixel moves.
					if ((step > 12) && (step < 17)) {
						RenderCache.queueImage(7, 7, MapScene.viewX - 640 + ((step - 13) * 60),
								MapScene.viewY, (byte) 0, (byte) 0, 11000);
					}
					// Entry -3 starts effect animation 45 at the view centre once.
					if (frames[step] == -3) {
						AnimationScheduler.playEffect(MapScene.viewX + 320 + 7, MapScene.viewY + 180 - 46, 45, 0, 11000);
					}
					if (frames[step] >= 0) {
						RenderCache.queueTileRows(3, 46, PakLoader.effectFrames[46], PakLoader.effectClips[46],
								x + 200, viewY + 180 - 68, frames[step], false, (byte) 0, 11001);
					}
					if (frames[step] == 10) {
						effectOverlay = false;
					}
					break;
				}
				return;
			}

			case 16: {
				int[] frames = {
						-1, -2, -2, -2, -2,
						-2, -2, -2, -2, -2,
						-2, -2, -2
				};
				int step = frames.length - effectTimer;
				if (step >= frames.length) {
					return;
				}
				RenderCache.queueRect(MapScene.viewX, MapScene.viewY, 640, 360,
						true, (byte) 0, 0, 6500);
				// The first step starts animation 45; the rest only keep the screen black.
				if (frames[step] == -1) {
					AnimationScheduler.playEffect(MapScene.viewX + 320 + 7, MapScene.viewY + 180 - 46, 45, 0, 20000);
				}
				break;
			}

			case 17:
				// Every third frame, whatever the timer says.
				if (GameCanvas.frameCounter % 3 == 0) {
					RenderCache.queueRect(MapScene.viewX, MapScene.viewY, MapScene.screenWidth, MapScene.screenHeight,
							true, (byte) 0, 0xff0000, 6499);
				}
				break;

			default:
				// blink the screen in effectColor
				if (effectTimer % 2 == 0) {
					RenderCache.queueRect(MapScene.viewX, MapScene.viewY, MapScene.screenWidth, MapScene.screenHeight,
							true, (byte) 0, effectColor, 6500);
				}
				break;
		}
	}

	/**
	 * Reveals the text one pixel column per call through the clip width, up to length times
	 * charWidth. The width is kept in textCharCount and only ever grows here.
	 */
	static void drawCounterText(String text, int x, int y, int pri) {
		int width = text.length() * GameCanvas.charWidth;
		if (textCharCount < width) {
			textCharCount++;
		}
		RenderCache.setClipRect(x, y, textCharCount, GameCanvas.fontHeight, pri);
		RenderCache.queueString(text, x, y, (byte) 0, 0, pri);
	}

	/**
	 * Example with amplitude 2: viewY moves +2 and -2 on alternate frames and is kept between -2
	 * and the map height minus the screen height plus 2.
	 */
	static void tickCamera() {
		if (shakeTimer == 0) {
			return;
		}
		if (shakeTimer > 0) {
			shakeTimer--;
		}
		MapScene.viewY += cameraStep();
		MapScene.viewY = (short) Math.max(MapScene.viewY, -shakeAmplitude);
		MapScene.viewY = (short) Math.min(MapScene.viewY,
				MapScene.mapDims[1] * MapScene.tileHeight - MapScene.screenHeight + shakeAmplitude);
	}

	// alternates up and down every frame
	public static int cameraStep() {
		// Even frames give +shakeAmplitude and odd frames -shakeAmplitude.
		return ((GameCanvas.frameCounter % 2) == 0) ? shakeAmplitude : -shakeAmplitude;
	}

	/**
	 * Same movement and clamp as tickCamera, but with no timer.
	 */
	static void tickEndlessShake() {

		if (!endlessShake) {
			return;
		}
		MapScene.viewY += cameraStep();
		MapScene.viewY = (short) Math.max(MapScene.viewY, -shakeAmplitude);
		MapScene.viewY = (short) Math.min(MapScene.viewY,
				MapScene.mapDims[1] * MapScene.tileHeight - MapScene.screenHeight + shakeAmplitude);
	}

	/**
	 * Maps shorter than 360 pixels get their banner pushed down to centre them. Example: a 300
	 * pixel map gives an offset of 30. In state 7 with the clock running, the speed gauge is
	 * drawn, and once script event 2 is set the touch buttons, joystick and round button are drawn
	 * too.
	 */
	void drawScene(Graphics graphics, int x, int y) {

		int offset = (MapScene.mapPixelHeight < 360) ? ((360 -
				MapScene.mapPixelHeight) / 2)
				: 0;
		map.drawTextBanner(x, y + offset);
		if ((GameCanvas.currentState == 7) &&
				Clock.running) {
			RenderCache.queueImage(9, 89, x, y + 360, (byte) 2, (byte) 3, 10500);
			RenderCache.queueImageGrid(9, 88, x + 13, (y + 360) - 12, 3, 1,
					BattleScene.speedIndex, 0, (byte) 2, (byte) 0, 10500);

			int layer = 10600;

			int[] slots = {
					0, 1, 2, 3, 4, 5, 7
			};
			if (Script.events[2] == 1) {
				for (int i = 0; i < slots.length; i++) {
					RenderCache.queueImage(9, 97, x + slots[i] % 2 * 512 + 9, y + slots[i] / 2 * 66 + 8,
							(byte) 0, (byte) 0, layer);
					// Picks the label cell for button i from a 2 by 4 grid, so labels follow
					// button order rather than slot.
					RenderCache.queueImageGrid(9, 91, x + slots[i] % 2 * 512 + 9 + 12, y + slots[i] / 2 * 66 + 8 + 14,
							2, 4, i % 2, i / 2, (byte) 0, (byte) 0, layer);
				}
				// joystick
				drawJoystick(x + centerX, y + centerY, layer);

				RenderCache.queueImage(9, 94, x + 468 - 55, y + 230, (byte) 0, (byte) 0, layer);

				RenderCache.queueImageRegion(9, 95, x + 490 - 55, y + 251, 59, 0, 59, 57,
						(byte) 0, (byte) 0, layer);
				return;
			}
		}
	}

	/**
	 * The base is centred on the given point. The knob is drawn at the last touch inside the
	 * circle, and it disappears once no key is held.
	 */
	void drawJoystick(int x, int y, int pri) {
		Image image = RenderCache.getImage(9, 93);
		int width = image.getWidth();
		int height = image.getHeight();
		RenderCache.queueImage(9, 93, x - width / 2, y - height / 2, (byte) 0, (byte) 0, pri);
		if (!GameCanvas.keyHeld) {
			touchActive = false;
		}
		Image knob = RenderCache.getImage(9, 96);
		int knobWidth = knob.getWidth();
		int knobHeight = knob.getHeight();
		if (touchActive) {
			RenderCache.queueImage(9, 96, (MapScene.viewX + touchPosX) - knobWidth / 2,
					(MapScene.viewY + touchPosY) - knobHeight / 2, (byte) 0, (byte) 0, pri);
		}
	}

	/**
	 * Removes a dead zone and keeps the sign. Example: 7 with a dead zone of 3 gives 4, and -2
	 * gives 0.
	 */
	int clampStep(int value, int deadZone) {
		if (Math.abs(value) <= deadZone) {
			return 0;
		}
		if (value > 0) {
			return value - deadZone;
		} else if (value < 0) {
			return value + deadZone;
		}
		return 0;
	}

	/**
	 * Inside a 100 pixel radius of the centre the touch moves the knob and presses one direction
	 * key for the stronger axis; an exact diagonal presses none. Example: (200, 250) gives dx 42
	 * and dy -19, so key -4 is pressed. A touch outside releases keys once if the joystick was
	 * active.
	 */
	static void setTouch(int x, int y) {
		touchX = x;
		touchY = y;
		int dx = x - centerX;
		int dy = y - centerY;

		int radius = 100;
		if (radius * radius > ((dx * dx) +
				(dy * dy))) {
			touchPosX = x;
			touchPosY = y;
			touchActive = true;
			if (dy < 0 && Math.abs(dx) < Math.abs(dy)) {
				GameCanvas.instance.keyPressed(-1);
			}
			if (dy > 0 && Math.abs(dx) < Math.abs(dy)) {
				GameCanvas.instance.keyPressed(-2);
			}
			if (dx > 0 && Math.abs(dy) < Math.abs(dx)) {
				GameCanvas.instance.keyPressed(-4);
			}
			if (dx < 0 && Math.abs(dy) < Math.abs(dx)) {
				GameCanvas.instance.keyPressed(-3);
			}
		} else {
			if (touchActive) {
				GameCanvas.instance.keyReleased(0);
			}
			touchActive = false;
		}
	}

	/**
	 * Drops the npcs, enemy plans, scene scripts, animations and bank 8 images. The stage 75 and
	 * 77 backgrounds are kept only while that stage is current.
	 */
	void resetScene() {
		npcs = null;
		enemyPlans = null;

		Clock.unloadScene();
		AnimationScheduler.activeAnimations.removeAllElements();
		RenderCache.clearBank(8);

		if (currentStage != 75) {
			RenderCache.removeImages(1, resourceList(RES_STAGE_75));
		}
		if (currentStage != 77) {
			RenderCache.removeImages(1, resourceList(RES_STAGE_77));
		}
		RenderCache.removeImages(0, resourceList(RES_MAP));

		PakLoader.unloadSprites();
	}

	/**
	 * Sets up a stage in a fixed order. A pending save is loaded first so its stage and spawn are
	 * used; the stage scripts load before the npc is placed; sprites load before the scripts run;
	 * and the view is centred only after the scripts have finished.
	 */
	public void loadSceneData() {
		RenderCache.depthBuckets = new short[RenderCache.depthThresholds.length][100];
		if (pendingLoadSlot >= 0) {
			SaveManager.loadSlot(pendingLoadSlot, true);
			pendingLoadSlot = -1;
		}
		loadStep = 0;
		bombsPaused = false;
		map.scrollOffset = 0;
		map.locked = false;
		battleEnded = false;
		MapScene.setViewOrigin(0, 0);
		loadStep = 1;

		phaseState = 0;

		cameraFixed = false;
		BattleScene.preemptive = false;
		MapScene.wipeDelay = 10;

		BattleScene.canEscape = true;

		GameCanvas.frameCounter = 0;

		loadStep = 2;
		currentNpc = 0;
		inputFocus = false;

		for (int i = 0; i < layerVisible.length; i++) {
			layerVisible[i] = true;
		}
		if (scriptPending) {
			GameCanvas.logLoading("脚本" + currentStage, false);
			try {
				Clock.loadScene(currentStage);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			GameCanvas.logLoading("脚本" + currentStage, true);
			scriptPending = false;
		}

		loadStep = 3;
		placeNpc();

		loadStep = 4;
		map.initScene();

		loadStep = 5;
		// Plays the track numbered by MapScene.loadStep, which restoreState sets to 0.
		Music.play(MapScene.loadStep, -1);

		loadStep = 6;
		MapScene.loadSpriteImages(0);

		loadStep = 7;
		initBombs();

		loadStep = 8;
		scriptPending = false;
		reloadNpcs();

		loadStep = 9;
		Clock.runScripts();

		loadStep = 10;
		// Spins on this thread until the main script reports it is done.
		while (!Clock.isMainDone()) {
		}

		if (bossActive) {
			setBossActive();
			npcs[0].setSpriteType(29);
		}
		loadStep = 11;
		// The party, group and enemy sprites are loaded after the scripts so the spawn table set
		// by them is included.
		registerSprites(partyIds, partyData, map.spawnTable);

		loadStep = 12;
		map.centerViewOn(npcs[currentNpc].posX + 8, npcs[currentNpc].posY - 8);

		System.out.println("关卡载入完成！");
		afterLoad();
	}

	/**
	 * In a new game plus, entering stage 23 adds Prop.patchCount kind 0 item 33 once; -1 then
	 * marks them as given, and BagScreen.handleSaveCommand(-5, true) is called.
	 */
	void afterLoad() {
		if (patched && currentStage == 23) {
			if (Prop.patchCount != -1) {
				System.out.println("Consumable.PATCH_NUM = " + Prop.patchCount);
				addItemIfRoom(0, 33, Prop.patchCount, false);
				Prop.patchCount = -1;
				BagScreen.handleSaveCommand(-5, true);
			}
			return;
		}
	}

	/**
	 * Queues a filled ellipse centred on (x, y).
	 */
	static void drawGroundShadow(int x, int y, int w, int h, int color, int pri) {
		RenderCache.queueArc(x - w / 2, y - h / 2, w, h, 0, 360, true, (byte) 0, color, pri);
	}

	/**
	 * Always schedules state 13 with the given sub-state and resource option.
	 */
	void requestAction(byte subState, byte option) {
		applyRequest((byte) 13, subState, option);
	}

	/**
	 * Both values are stored before the timer task is scheduled, so the task sees them when it
	 * runs.
	 */
	public void applyRequest(byte state, byte subState, byte option) {
		this.nextSubState = subState;
		this.resOption = option;
		scheduleState(state);
	}

	/**
	 * An option with no list fails with a message. Every option except 80 also loads the
	 * RES_COMMON images into bank 9.
	 */
	static boolean loadUiRes(int option) {
		String[] names = resourceList(option);
		if (names.length < 1) {
			System.out.println("Engine(loadUIRes) : miss resourse option >> value = " + option);
			return false;
		}

		switch (option) {
			case 80:
				break;

			default:
				names = RenderCache.concatArrays(names, resourceList(RES_COMMON));
				break;
		}

		return RenderCache.ensureImagesLoaded(9, names);
	}

	/**
	 * Lists the bank image names for each RES_* option; 81 and 83 share a list. An unknown option
	 * prints a message and returns an empty array, which loadUiRes treats as failure.
	 */
	static String[] resourceList(int option) {
		switch (option) {
			case 0:
				return new String[] {
						"6", "7", "8", "9"
				};
			case 1:
				return new String[] {
						"0", "1", "2", "3", "4", "5"
				};
			case 10:
				return new String[] {
						"41", "61", "76", "77", "68", "42", "16", "17"
				};
			case 11:
				return new String[] {
						"41", "61", "76", "77", "68", "3", "4", "8",
						"11", "15", "27", "29", "42", "16", "17",
						"73", "71", "18", "12", "13", "0", "72",
						"84"
				};
			case 12:
				return new String[] {
						"12", "13", "53", "54"
				};
			case 13:
				return new String[] {
						"37", "38", "36", "35"
				};
			case 14:
				return new String[] {
						"57", "58", "59", "60", "53", "54", "55", "51",
						"2", "6", "62", "10", "11", "63", "65", "70",
						"18"
				};
			case 15:
				return new String[] {
						"0", "1", "3", "4", "5", "7", "8", "9", "12", "13", "14", "15", "20", "21", "22",
						"23", "24", "25", "26", "27", "28", "29", "30", "31", "32", "33", "34", "35", "36", "37", "38",
						"39", "40", "43", "44", "45", "46", "47", "48", "49", "50", "52", "56", "67", "69", "74", "75",
						"78"
				};
			case 16:
				return new String[] {
						"4"
				};
			case 17:
				return new String[] {
						"0", "1", "2", "3", "5", "6", "7", "8", "9", "10",
						"11", "12", "13", "14", "15", "16", "17"
				};
			case 20:
				return new String[] {
						"0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
						"10", "11", "12", "13", "14", "16", "17", "18",
						"49", "46", "81", "65", "56", "75", "34", "33",
						"32", "74", "22", "45", "39"
				};
			case 21:
				return new String[] {
						"30", "36"
				};
			case 25:
				return new String[] {
						"0", "1", "19", "39", "21", "22", "20", "3", "16",
						"17", "18", "12", "13", "49", "9", "15", "10", "46",
						"33", "34", "51", "2", "65", "6", "43", "45"
				};
			case 30:
				return new String[] {
						"0", "1", "2", "9", "26", "46", "49", "25", "10", "18",
						"39", "23", "24", "44", "16", "17", "15", "12", "13",
						"46", "65"
				};
			case 35:
				return new String[] {
						"0", "1", "2", "10", "12", "13", "16", "17", "18", "25",
						"39", "44", "46", "65", "49", "65", "69", "78", "79"
				};
			case 40:
				return new String[] {
						"0", "1", "12", "13", "16", "17", "15", "24", "27",
						"18", "30", "39", "46", "49", "10"
				};
			case 45:
				return new String[] {
						"0", "18", "39", "12", "13", "31", "32", "16", "17"
				};
			case 46:
				return new String[] {
						"0", "18", "16", "17"
				};
			case 47:
				return new String[] {
						"67", "16", "17", "0", "18", "70"
				};
			case 80:
				return new String[] {
						"12", "13", "15", "25", "26", "44",
						"46", "52", "54", "61", "62", "64"
				};
			case 81:
			case 83:
				return new String[] {
						"3", "10", "11", "12", "13", "15", "25",
						"43", "45", "46", "52", "54", "61", "62", "64"
				};
			case 82:
				return new String[] {
						"12", "13", "15", "25", "26", "44",
						"46", "52", "54", "61", "62", "64"
				};
			case 110:
				return new String[] {
						"18", "22", "36", "69"
				};
			case 111:
				return new String[] {
						"18", "21", "36", "69"
				};
			case 120:
				return new String[] {
						"0", "6", "7", "8", "9", "12", "13", "16", "27",
						"28", "33", "34", "35", "36", "37", "38", "39",
						"40", "41", "42"
				};
			case 121:
				return new String[] {
						"1", "2", "3", "4", "5", "10", "11", "14", "15",
						"17", "18", "19", "20", "21", "22", "23", "24",
						"25", "26", "29", "30", "31", "32", "47", "48",
						"49", "50", "51", "52", "53", "54", "55", "56",
						"57", "58"
				};
			case 122:
				return new String[] {
						"0", "1", "2", "4", "6", "7", "8", "9", "10", "11",
						"12", "13", "14", "16", "17", "18", "19", "20", "21",
						"23", "24", "25", "26", "27", "29", "31", "33", "34",
						"35", "36", "37", "38", "39", "40", "", "", "", "",
						"", "", "", "", "", ""
				};
			case 123:
				return new String[] {
						"1", "2", "4", "5", "6", "7", "8", "9", "10", "11",
						"12", "13", "14", "16"
				};
			case 124:
				return new String[] {
						"3"
				};
			case 125:
				return new String[] {
						"15"
				};
			default:
				System.out.println("Engine : miss resourse option >> value = " + option);
				return new String[0];
		}
	}

	/**
	 * npc 0's ticks are set to 30, a value tickBombs counts as a cooldown once it falls into 0 to
	 * 28. The current position and facing are stored as the spawn, so the next load puts the npc
	 * back there.
	 */
	public void postLoad() {
		npcs[0].ticks = 30;
		setNpcSpawn(npcs[currentNpc].posX, npcs[currentNpc].posY,
				npcs[currentNpc].lastDirection,
				npcs[currentNpc].visible);
		uiManager.clearFighters();
		BattleScene.changeState((byte) -1);
	}

	/**
	 * Party members at 0 hp or below get 1 hp. The animations saved when the battle started become
	 * the active list again.
	 */
	public void resumeMap() {
		inputFocus = false;
		map.centerViewOn(npcs[currentNpc].posX + 8, npcs[currentNpc].posY - 8);
		Music.play(MapScene.loadStep, -1);

		for (int i = 0; i < partyIds.length; i++) {
			if (roles[partyIds[i]].hp <= 0) {
				roles[partyIds[i]].hp = 1;
			}
		}
		AnimationScheduler.activeAnimations = savedEffects;
		inBattle = false;
	}

	/**
	 * Every value is cast to byte, so fighter, rate and level must lie within -128 to 127.
	 */
	public static void queueEnemy(int fighter, int rate, int level, String name) {
		pendingEnemies.addElement(new byte[] {
				(byte) fighter, (byte) rate,
				(byte) level
		});
		pendingEnemyNames.addElement(new String(name));
	}

	/**
	 * The rectangle reaches 20 pixels past the top and bottom of the view.
	 */
	static void fillView(int color, int pri) {
		RenderCache.queueRect(MapScene.viewX, MapScene.viewY - 20, MapScene.screenWidth, MapScene.screenHeight + 40,
				true, (byte) 0, color, pri);
	}

	/**
	 * Any popup is closed and npc 0's counters are set to 30 (see tickBombs). The enemy plans are
	 * built and the battle flags stored before the canvas goes to state 20. The running animations
	 * are copied into savedEffects and cleared, and a short white blink marks the start.
	 */
	public static void startBattleMap(boolean fromMap, boolean canFlee, boolean preemptive, boolean bossBattle) {

		if (GameCanvas.currentPopupType != 0) {
			GameCanvas.currentPopupType = 0;
		}
		npcs[0].ticks = 30;
		npcs[0].idleCounter = 30;
		buildEnemyPlans(fromMap);
		npcs[currentNpc].stop();

		BattleScene.canEscape = canFlee;
		BattleScene.preemptive = preemptive;
		GameEngine.bossBattle = bossBattle;
		GameCanvas.setState((byte) 20);
		savedEffects.removeAllElements();
		for (int i = 0; i < AnimationScheduler.activeAnimations.size(); i++) {
			savedEffects.addElement(AnimationScheduler.activeAnimations.elementAt(i));
		}
		AnimationScheduler.activeAnimations.removeAllElements();
		Music.play(Music.trackBattle, -1);
		if (fromMap) {
			BattleScene.selectedTarget = -1;
		}
		startEffect(2, 0);
	}

	/**
	 * A map battle gets one plan per spawn table entry with rate 100 and the map's enemy level,
	 * named from pakNames. Otherwise the queued enemies are copied in order and both queues are
	 * emptied.
	 */
	static void buildEnemyPlans(boolean fromMap) {
		if (fromMap) {
			int length = map.spawnTable.length;
			enemyPlans = new byte[length][3];
			enemyNames = new String[length];
			for (int i = 0; i < enemyPlans.length; i++) {
				enemyPlans[i][0] = (byte) map.spawnTable[i];
				enemyPlans[i][1] = 100;
				enemyPlans[i][2] = map.enemyLevel;
				enemyNames[i] = PakLoader.pakNames[map.spawnTable[i]];
			}
			return;
		}
		int size = pendingEnemies.size();
		enemyPlans = new byte[size][3];
		enemyNames = new String[size];
		for (int i = 0; i < size; i++) {
			byte[] plan = (byte[]) (pendingEnemies.elementAt(i));
			enemyPlans[i][0] = plan[0];
			enemyPlans[i][1] = plan[1];
			enemyPlans[i][2] = plan[2];
			enemyNames[i] = (String) (pendingEnemyNames.elementAt(i));
		}
		pendingEnemies.removeAllElements();
		pendingEnemyNames.removeAllElements();
	}

	static int partyCountCap() {
		// Picks a number between the party size and twice it, as randomBetween allows, capped at
		// 5. Example: 3 members give 3 to 6, so at most 5.
		return Math.min(5, RenderCache.randomBetween(partyIds.length,
				partyIds.length * 2));
	}

	/**
	 * Enemy rows come from bomb.pak under the two-digit stage id, so stage 7 reads entry "07".
	 * Each enemy starts patrolling with its step counter at 6, a random animation phase, and no
	 * saved direction.
	 */
	public void initBombs() {
		bombs = null;
		short[][] data = PakLoader.loadEntryGrid("/data/bomb.pak",
				("" + (MapScene.stageId < 10 ? "0" : "") +
						MapScene.stageId));
		if (data == null) {
			System.out.println("关卡: " + MapScene.stageId + " 敌人未载入！");
			return;
		}
		bombs = new short[data.length][12];
		for (int i = 0; i < bombs.length; i++) {
			bombs[i][0] = data[i][0];
			bombs[i][1] = data[i][1];
			bombs[i][2] = data[i][2];
			// home position
			bombs[i][10] = bombs[i][1];
			bombs[i][11] = bombs[i][2];
			bombs[i][3] = data[i][3];
			bombs[i][4] = 1;
			bombs[i][5] = 6;
			bombs[i][7] = (short) RenderCache.randomUpTo(2);
			bombs[i][8] = 0;
			bombs[i][9] = -1;
		}
	}

	/**
	 * Integer division gives the move per step. When both parts come out 0, (1, 1) is used so the
	 * mover still advances. Example: from (0, 0) to (20, -7) in 10 steps gives (2, 0).
	 */
	public static short[] stepVector(int x1, int y1, int x2, int y2, int steps) {
		short[] step = new short[2];
		step[0] = (short) ((x2 - x1) / steps);
		step[1] = (short) ((y2 - y1) / steps);
		if (step[0] == 0 &&
				step[1] == 0) {
			step[0] = 1;
			step[1] = 1;
		}
		return step;
	}

	// bomb states: 0 idle, 1 patrol, 2 chase, 3 waiting to respawn
	public void tickBombs() {
		// Enemies follow the centre of the current npc, 8 pixels right of and 8 above its
		// position.
		if (bombs == null || inBattle || bombsPaused) {
			return;
		}
		int px = npcs[currentNpc].posX + 8;
		int py = (npcs[currentNpc].posY - 8);
		for (int i = 0; i < bombs.length; i++) {
			if (bombs[i][4] == 3) {
				// The counter is not reset on entering this state, so the wait runs from the old
				// step count up to 450 frames. It keeps counting while the clock is stopped, but
				// the return home waits for the clock.
				if (++bombs[i][5] >= BOMB_RESPAWN && Clock.running) {
					bombs[i][1] = bombs[i][10];
					bombs[i][2] = bombs[i][11];
					bombs[i][4] = 1;
					bombs[i][5] = 0;
					bombs[i][3] = bombs[i][9];
					bombs[i][9] = -1;
				}
				continue;
			}
			switch (bombs[i][4]) {
				case 0:
					if (Math.abs(bombs[i][1] - px) < 31 &&
							Math.abs(bombs[i][2] - py) < 31 &&
							!bossActive) {
						bombs[i][4] = 2;
						bombs[i][6] = 10;
					}
					break;

				case 1: {
					// Direction 1 moves right, 3 left, 2 down, 0 up, each by 4 pixels per frame.
					int dx = bombs[i][3] == 1 ? 1 : bombs[i][3] == 3 ? -1 : 0;
					int dy = bombs[i][3] == 2 ? 1 : bombs[i][3] == 0 ? -1 : 0;
					if (dx > 0) {
						bombs[i][8] = 1;
					}
					if (dx < 0) {
						bombs[i][8] = 0;
					}
					bombs[i][1] += 4 * dx;
					bombs[i][2] += 4 * dy;
					// After 13 frames the direction flips through XOR 2, turning 0 and 2 into each
					// other and 1 and 3 into each other. Example: the first turn comes 7 frames
					// after initBombs, which starts the counter at 6.
					if (++bombs[i][5] > 12) {
						bombs[i][5] = 0;
						bombs[i][3] ^= 2;
					}
					if (Math.abs(bombs[i][1] - px) < 31 &&
							Math.abs(bombs[i][2] - py) < 31 &&
							!bossActive) {
						bombs[i][4] = 2;
						bombs[i][6] = 10;
					}
					break;
				}

				case 2:
					// While npc 0's idle counter or ticks lie in 0 to 28, or a boss is active, the
					// chaser drops back to patrol. The return also skips the remaining enemies for
					// this frame.
					if ((npcs[0].idleCounter >= 0 &&
							npcs[0].idleCounter <= 28) ||
							bossActive ||
							(npcs[0].ticks >= 0 &&
									npcs[0].ticks <= 28)) {
						bombs[i][4] = 1;
						return;
					}

					if (Math.abs(bombs[i][1] - px) < 31 &&
							Math.abs(bombs[i][2] - py) < 31) {
						// The divisor falls by one each frame down to 1, so the chase speeds up.
						// Example: 20 pixels away with divisor 10 moves 2; the next frame divides
						// by 9.
						short[] step = stepVector(bombs[i][1], bombs[i][2],
								px, py, bombs[i][6]);
						// The patrol direction is saved only once, and state 3 restores it on
						// respawn.
						if (bombs[i][9] == -1) {
							bombs[i][9] = bombs[i][3];
						}
						bombs[i][3] = directionTo(bombs[i][1], bombs[i][2],
								px, py);
						if (bombs[i][6] > 1) {
							bombs[i][6]--;
						}
						if (step[0] > 0) {
							bombs[i][8] = 1;
						}
						if (step[0] < 0) {
							bombs[i][8] = 0;
						}
						bombs[i][1] += step[0];
						bombs[i][2] += step[1];
						// A battle starts only when the enemy is within 4 pixels on both axes, the
						// canvas is in state 7, and the player stands still at its anchor. The
						// enemy then waits to respawn, and groups 2 and above count as boss
						// battles.
						if (Math.abs(bombs[i][1] - px) < 5 &&
								Math.abs(bombs[i][2] - py) < 5 &&
								GameCanvas.currentState == 7 &&
								npcs[currentNpc].posX == npcs[currentNpc].anchorX &&
								npcs[currentNpc].posY == (npcs[currentNpc].anchorY + 1)) {
							bombs[i][4] = 3;
							short group = (bombs[i][0] ==
									-1 ?
									0
									: bombs[i][0]);
							if (Clock.running) {
								map.spawnTable = map.enemyList[group];
								GameCanvas.currentPopupType = 0;
								GameCanvas.popupFrame = 0;
								if (GameCanvas.tipQueue.size() > 0) {
									GameCanvas.tipQueue.removeElementAt(0);
								}
								startBattleMap(true, true, false, bombs[i][0] >= 2);
							}
						}
						break;
					}
					bombs[i][4] = 1;
					break;

				default:
					break;
			}
			// The animation frame flips between 0 and 1 every frame.
			if (++bombs[i][7] >= 2) {
				bombs[i][7] = 0;
			}
		}
	}

	/**
	 * Horizontal difference wins over vertical. The same point gives 0 (up).
	 */
	private short directionTo(int x1, int y1, int x2, int y2) {
		if (x1 < x2) {
			return 1;
		}
		if (x1 > x2) {
			return 3;
		}
		if (y1 < y2) {
			return 2;
		}
		return 0;
	}

	/**
	 * Enemies waiting to respawn are not drawn. Shadows use priority 30, and sprites use y + 1000
	 * so the priority rises with the y position.
	 */
	public void drawBombs() {
		if (bombs == null || inBattle || bombsPaused) {
			return;
		}
		for (int i = 0; i < bombs.length; i++) {

			if (bombs[i][4] == 3) {
				continue;
			}
			drawGroundShadow(bombs[i][1], bombs[i][2], 14, 6, 0, 30);
			if (isBombStage(currentStage)) {
				drawBombSprite(bombs[i][3], bombs[i][1] - 11, bombs[i][2], bombs[i][2] + 1000);
			} else {
				// Other stages cut image 0 of bank 7 into 20 pixel wide frames by the animation
				// frame; the transform is 1 when the enemy faces right.
				RenderCache.queueImageRegion(7, 0, bombs[i][1] - 11, bombs[i][2] - 4, (20 * bombs[i][7]), 0, 21,
						41,
						(byte) 2, bombs[i][8] == 0 ? (byte) 0 : (byte) 1,
						bombs[i][2] + 1000);
			}
		}
	}

	/**
	 * True for stages 21 to 24, 84 and 85, the stages where bombTypeOf picks a sprite.
	 */
	private boolean isBombStage(int stage) {
		if (stage >= 21 && stage <= 24) {
			return true;
		}
		if (stage != 84 &&
				stage != 85) {
			return false;
		}
		return true;
	}

	/**
	 * Picks the frame list by sprite type and direction and moves on one entry every 3 frames.
	 * Example: frame counter 10 with type 20 gives 10 / 3 % 4 = 3, so frame 5. When the sprite
	 * data is not loaded, the type is printed instead.
	 */
	private void drawBombSprite(int direction, int x, int y, int pri) {
		int bombType = bombTypeOf(direction);
		int[] frames = new int[0];
		int frame = 0;
		boolean flip = false;

		switch (bombType) {
			case 17:
				if (direction == 0) {
					frames = new int[] {
							4, 5
					};
					break;
				}
				frames = new int[] {
						0, 1
				};
				break;
			case 20:
				flip = (direction == 1);
				frames = new int[] {
						6, 5, 7, 5
				};
				break;
			case 56:
				switch (direction) {
					case 0:
						frames = new int[] {
								10, 9, 11, 9
						};
						break;
					case 1:
						flip = true;
						frames = new int[] {
								5, 4, 6, 4
						};
						break;
					case 2:
						frames = new int[] {
								2, 1, 3, 1
						};
						break;
					case 3:
						frames = new int[] {
								5, 4, 6, 4
						};
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}

		frame = frames[GameCanvas.frameCounter / 3 % frames.length];
		if (PakLoader.spriteFrames[bombType] != null &&
				PakLoader.spriteClips[bombType] != null) {
			RenderCache.queueTileRows(8, bombType, PakLoader.spriteFrames[bombType], PakLoader.spriteClips[bombType],
					x, y, frame, flip, (byte) 2, pri);
			return;
		}
		System.out.println("bomb = " + bombType);
	}

	/**
	 * Stages 21 to 24 use sprite 17 for up and down and 20 for left and right; stages 84 and 85
	 * use 56 for all directions; anything else gives 0.
	 */
	private int bombTypeOf(int direction) {
		int type = 0;
		if (currentStage >= 21 &&
				currentStage <= 24) {
			switch (direction) {
				case 0:
				case 2:
					type = 17;
					break;
				case 1:
				case 3:
					type = 20;
					break;
				default:
					break;
			}
		} else if (currentStage == 84 ||
				currentStage == 85) {
			type = 56;
		}
		return type;
	}

	/**
	 * Reads a short count, then one record per equipment: UTF-8 strings prefixed by a short
	 * length, then bytes and shorts in fixed order. Artifacts get sockets equal to three times
	 * their distance from ID_BASE and refine stage 0. An error prints a message and leaves the
	 * later entries null.
	 */
	static void loadEquips(DataInputStream dis) {
		try {
			short equipCount = dis.readShort();

			equipDefs = new Equipment[equipCount];
			for (int i = 0; i < equipDefs.length; i++) {
				equipDefs[i] = new Equipment();
				equipDefs[i].weight = (short) i;

				short nameLength = dis.readShort();
				byte[] nameBytes = new byte[nameLength];
				dis.readFully(nameBytes);
				equipDefs[i].name = new String(nameBytes, "UTF-8");

				short descLength = dis.readShort();
				byte[] descBytes = new byte[descLength];
				dis.readFully(descBytes);
				equipDefs[i].description = new String(descBytes, "UTF-8");

				equipDefs[i].type = dis.readByte();
				equipDefs[i].quality = dis.readByte();
				equipDefs[i].level = dis.readByte();
				equipDefs[i].lowAttack = dis.readShort();
				equipDefs[i].highAttack = dis.readShort();
				equipDefs[i].defense = dis.readShort();
				equipDefs[i].precision = dis.readShort();
				equipDefs[i].spirit = dis.readShort();
				equipDefs[i].dodge = dis.readShort();
				equipDefs[i].crit = dis.readShort();
				equipDefs[i].spareByte = dis.readByte();
				equipDefs[i].immortalPower = dis.readShort();
				equipDefs[i].icon = dis.readShort();
				equipDefs[i].divinePower = dis.readShort();
				equipDefs[i].durability = dis.readShort();
				equipDefs[i].rank = dis.readByte();
				equipDefs[i].grade = dis.readByte();

				// artifacts
				if (equipDefs[i].type == Equipment.DIVINE_TYPE) {
					equipDefs[i].sockets = (equipDefs[i].weight - Equipment.ID_BASE) * 3;
					equipDefs[i].refineStage = 0;
				}
			}
			return;
		} catch (Exception exception) {
			System.out.println("equipment data error!");
		}
	}

	/**
	 * Prints every equipment definition to the console.
	 */
	static void printEquips() {
		for (int i = 0; i < equipDefs.length; i++) {
			System.out.println("-----------装备 " + i + " -----------------");
			System.out.println("equip[" + i + "].name:" + equipDefs[i].name);
			System.out.println("equip[" + i + "].type:" + equipDefs[i].type);
			System.out.println("equip[" + i + "].quality:" + equipDefs[i].quality);
			System.out.println("equip[" + i + "].level:" + equipDefs[i].level);
			System.out.println("equip[" + i + "].atk_lower:" + equipDefs[i].lowAttack);
			System.out.println("equip[" + i + "].atk_upper:" + equipDefs[i].highAttack);
			System.out.println("equip[" + i + "].def:" + equipDefs[i].defense);
			System.out.println("equip[" + i + "].addHp:" + equipDefs[i].precision);
			System.out.println("equip[" + i + "].addMp:" + equipDefs[i].spirit);
			System.out.println("equip[" + i + "].miss:" + equipDefs[i].dodge);
			System.out.println("equip[" + i + "].critical:" + equipDefs[i].crit);
			System.out.println("equip[" + i + "].imm:" + equipDefs[i].spareByte);
			System.out.println("equip[" + i + "].power:" + equipDefs[i].dodge);
			System.out.println("equip[" + i + "].price:" + equipDefs[i].crit);
			System.out.println("equip[" + i + "].updataPrice:" + equipDefs[i].spareByte);
			System.out.println("equip[" + i + "].updataIndex:" + equipDefs[i].dodge);
			System.out.println("equip[" + i + "].icon:" + equipDefs[i].crit);
			System.out.println("equip[" + i + "].suit:" + equipDefs[i].spareByte);
		}
	}

	/**
	 * Each suit holds three pairs of (attribute byte, value short) in suitAttrs; labels gives the
	 * names of attributes 1 to 8.
	 */
	static void loadSuits(DataInputStream dis) {
		try {
			short suitCount = dis.readShort();
			PakLoader.unusedNames = new String[suitCount];
			PakLoader.suitAttrs = new short[suitCount][6];
			PakLoader.labels = new String[] {
					"精", "神", "怒", "攻击", "防御",
					"闪避", "暴击", "抗性"
			};

			for (int i = 0; i < PakLoader.unusedNames.length; i++) {
				short nameLength = dis.readShort();
				byte[] name = new byte[nameLength];
				dis.readFully(name);
				PakLoader.unusedNames[i] = new String(name, "UTF-8");

				PakLoader.suitAttrs[i][0] = dis.readByte();
				PakLoader.suitAttrs[i][1] = dis.readShort();
				PakLoader.suitAttrs[i][2] = dis.readByte();
				PakLoader.suitAttrs[i][3] = dis.readShort();
				PakLoader.suitAttrs[i][4] = dis.readByte();
				PakLoader.suitAttrs[i][5] = dis.readShort();
			}
			return;
		} catch (Exception exception) {
			System.out.println("suit data error!");
		}
	}

	/**
	 * Reads a short count, then per deity a type byte, a length-prefixed UTF-8 name, a short value
	 * and two bytes.
	 */
	static void loadDeities(DataInputStream dis) {
		try {
			short deityCount = dis.readShort();
			PakLoader.entities = new Deity[deityCount];
			for (int i = 0; i < deityCount; i++) {
				PakLoader.entities[i] = new Deity();
				PakLoader.entities[i].type = dis.readByte();

				short nameLength = dis.readShort();
				byte nameBytes[] = new byte[nameLength];
				dis.readFully(nameBytes);
				PakLoader.entities[i].name = new String(nameBytes, "UTF-8");
				PakLoader.entities[i].value = dis.readShort();
				PakLoader.entities[i].level = dis.readByte();
				PakLoader.entities[i].grade = dis.readByte();
			}
			return;
		} catch (Exception exception) {
			System.out.println("deity data error!");
		}
	}

	// sums the suit bonuses for the given number of worn pieces
	static int[] suitBonuses(int suitId, int pieceCount) {
		// Adds pairs 0 to pieceCount minus 1; attribute k adds to slot k minus 1 and attribute 0
		// adds nothing. Example: attrs {4, 10, 7, 5, 0, 0} with two pieces give bonuses[3] = 10
		// and bonuses[6] = 5. pieceCount can be at most 3.
		int[] bonuses = new int[8];
		for (int i = 0; i < bonuses.length; i++) {
			bonuses[i] = 0;
		}
		short[] attrs = PakLoader.suitAttrs[suitId];
		for (int i = pieceCount - 1; i >= 0; i--) {
			short attr = attrs[i * 2];
			short value = attrs[i * 2 + 1];

			if (attr != 0) {
				bonuses[attr - 1] += value;
			}
		}
		return bonuses;
	}

	/**
	 * Reads a short count, then per item two length-prefixed UTF-8 strings and fixed fields; a
	 * bound byte of 1 sets bound. An error prints a message and leaves later entries null.
	 */
	static void loadItemDefs(DataInputStream dis) {
		try {
			short itemCount = dis.readShort();

			itemDefs = new Prop[itemCount];
			for (int i = 0; i < itemDefs.length; i++) {
				itemDefs[i] = new Prop();
				itemDefs[i].index = i;
				short nameLength = dis.readShort();
				byte[] nameBytes = new byte[nameLength];
				dis.readFully(nameBytes);
				itemDefs[i].name = new String(nameBytes, "UTF-8");

				short descLength = dis.readShort();
				byte[] descBytes = new byte[descLength];
				dis.readFully(descBytes);
				itemDefs[i].description = new String(descBytes, "UTF-8");

				itemDefs[i].quality = dis.readByte();
				itemDefs[i].typeId = dis.readByte();
				itemDefs[i].category = dis.readByte();
				itemDefs[i].flags = dis.readByte();
				itemDefs[i].healPercent = dis.readByte();
				itemDefs[i].healValue = dis.readShort();
				itemDefs[i].mpPercent = dis.readByte();
				itemDefs[i].mpValue = dis.readShort();
				itemDefs[i].buffValue = dis.readByte();
				byte boundFlag = dis.readByte();
				itemDefs[i].bound = boundFlag == 1;
				itemDefs[i].durability = dis.readByte();
				itemDefs[i].tier = dis.readByte();
				itemDefs[i].icon = dis.readShort();
				itemDefs[i].rank = dis.readByte();
			}
			return;
		} catch (Exception exception) {
			System.out.println("item data error!");
		}
	}

	/**
	 * Reads a short count, then per entry a length-prefixed UTF-8 name, a short icon and a byte
	 * rank.
	 */
	static void loadOtherDefs(DataInputStream dis) {
		try {
			short otherCount = dis.readShort();
			otherDefs = new Item[otherCount];
			for (int i = 0; i < otherDefs.length; i++) {
				otherDefs[i] = new Item();

				short nameLength = dis.readShort();
				byte nameBytes[] = new byte[nameLength];
				dis.readFully(nameBytes);
				otherDefs[i].name = new String(nameBytes, "UTF-8");
				otherDefs[i].icon = dis.readShort();
				otherDefs[i].rank = dis.readByte();
			}
			return;
		} catch (Exception exception) {
			System.out.println("other data error!");
		}
	}

	/**
	 * Each per-level table is a comma-separated UTF-8 string expanded to levelCount values. Only
	 * IOException is caught, so a bad number ends the load with a NumberFormatException.
	 */
	static void loadTalents(DataInputStream dis) {
		try {
			short talentCount = dis.readShort();
			talents = new AbilityData[talentCount];
			for (int i = 0; i < talentCount; i++) {
				AbilityData talent = new AbilityData();
				// the definition index, which BattleUnit looks abilities up by
				talent.abilityId = (byte) i;
				byte[] nameBytes = new byte[dis.readShort()];
				dis.readFully(nameBytes);
				talent.name = new String(nameBytes, "UTF-8");
				byte[] descBytes = new byte[dis.readShort()];
				dis.readFully(descBytes);
				talent.description = new String(descBytes, "UTF-8");
				talent.kind = dis.readByte();
				talent.value = dis.readByte();
				talent.levelCount = dis.readByte();
				byte[] shortStatsBytes = new byte[dis.readShort()];
				dis.readFully(shortStatsBytes);
				talent.shortStats = parseTalentShorts(Script.split(new String(shortStatsBytes, "UTF-8"), ","), talent.levelCount);
				byte[] byteStatsBytes = new byte[dis.readShort()];
				dis.readFully(byteStatsBytes);
				talent.byteStats = parseTalentBytes(Script.split(new String(byteStatsBytes, "UTF-8"), ","), talent.levelCount);
				byte[] shortLevelsBytes = new byte[dis.readShort()];
				dis.readFully(shortLevelsBytes);
				talent.shortLevels = parseTalentShorts(Script.split(new String(shortLevelsBytes, "UTF-8"), ","), talent.levelCount);
				byte[] byteLevelsBytes = new byte[dis.readShort()];
				dis.readFully(byteLevelsBytes);
				talent.byteLevels = parseTalentBytes(Script.split(new String(byteLevelsBytes, "UTF-8"), ","), talent.levelCount);
				byte[] valuesBytes = new byte[dis.readShort()];
				dis.readFully(valuesBytes);
				talent.talentValues = parseTalentShorts(Script.split(new String(valuesBytes, "UTF-8"), ","), talent.levelCount);
				byte[] longStatsBytes = new byte[dis.readShort()];
				dis.readFully(longStatsBytes);
				talent.longStats = parseTalentShorts(Script.split(new String(longStatsBytes, "UTF-8"), ","), talent.levelCount);
				talent.maxLevel = dis.readByte();
				talent.minLevel = dis.readByte();
				talent.kindCode = dis.readByte();
				talent.group = dis.readByte();
				talent.priority = dis.readByte();
				talents[i] = talent;
			}
			return;
		} catch (IOException exception) {
			System.out.println("talent data exception!");
		}
	}

	// one value is repeated for every level, otherwise one value per level
	private static byte[] parseTalentBytes(String[] parts, int count) {
		// Example with 4 levels: "3" gives {3, 3, 3, 3}, "1,2,3,4" gives the list as it is, and
		// "1,2" prints the parts and gives null.
		if (parts[0].equals("null")) {
			return null;
		}
		byte[] result = new byte[count];
		if (parts.length == 1) {
			for (int i = 0; i < count; i++) {
				result[i] = Byte.parseByte(parts[0]);
			}
			return result;
		}
		if (parts.length == count) {
			for (int i = 0; i < parts.length; i++) {
				result[i] = Byte.parseByte(parts[i]);
			}
			return result;
		}
		System.out.println("------------initTalentBytes error!!!");
		for (int i = 0; i < parts.length; i++) {
			System.out.println("str[" + i + "] = " + parts[i]);
		}
		return null;
	}

	/**
	 * Works like parseTalentBytes but yields shorts: the text "null" gives null, one value is
	 * repeated, a full list is kept, and any other length gives null.
	 */
	private static short[] parseTalentShorts(String[] parts, int count) {
		if (parts[0].equals("null")) {
			return null;
		}
		short[] result = new short[count];
		if (parts.length == 1) {
			for (int i = 0; i < count; i++) {
				result[i] = Short.parseShort(parts[0]);
			}
			return result;
		}
		if (parts.length == count) {
			for (int i = 0; i < parts.length; i++) {
				result[i] = Short.parseShort(parts[i]);
			}
			return result;
		}
		System.out.println("------------initTalentShorts error!!!");
		for (int i = 0; i < parts.length; i++) {
			System.out.println("str[" + i + "] = " + parts[i]);
		}
		return null;
	}

	/**
	 * Same layout as loadOtherDefs. The stream is closed after reading.
	 */
	static void loadCrudeDefs(DataInputStream dis) {
		try {
			short crudeCount = dis.readShort();
			crudeDefs = new Item[crudeCount];
			for (int i = 0; i < crudeDefs.length; i++) {
				crudeDefs[i] = new Item();
				byte[] nameBytes = new byte[dis.readShort()];
				dis.readFully(nameBytes);
				crudeDefs[i].name = new String(nameBytes, "UTF-8");
				crudeDefs[i].icon = dis.readShort();
				crudeDefs[i].rank = dis.readByte();
			}
			dis.close();
			return;
		} catch (Exception exception) {
			System.out.println("crude data error!");
		}
	}

	/**
	 * Each group starts with a short that is read and dropped, then its effects. In each effect
	 * the first value is kept raw and the rest pass through Skill.decodeParam. A missing file
	 * prints a message; a read error ends loading quietly.
	 */
	public void loadEffectGroups() {
		DataInputStream dis = RenderCache.openResource("/data/eftGroup.dat");
		try {
			if (dis == null) {
				System.out.println("loadScript : 'eftGroup.dat' not found !!!");
				return;
			}
			short groupCount = dis.readShort();
			PakLoader.effectGroups = new short[groupCount][][];
			for (int i = 0; i < groupCount; i++) {
				dis.readShort();
				short effectCount = dis.readShort();
				PakLoader.effectGroups[i] = new short[effectCount][];
				for (int j = 0; j < effectCount; j++) {
					short len = dis.readShort();
					PakLoader.effectGroups[i][j] = new short[len];
					PakLoader.effectGroups[i][j][0] = dis.readShort();
					for (int k = 1; k < len; k++) {
						PakLoader.effectGroups[i][j][k] = (short) Skill.decodeParam(dis.readShort());
					}
				}
			}
			dis.close();
			return;
		} catch (IOException e) {
		}
	}

	/**
	 * Reads, in order, every skill's frames and effects, the names, the experience table and the
	 * learn table. Only then does init run on each skill, once every table is filled.
	 */
	static void loadSkills() {
		DataInputStream dis = RenderCache.openResource("/data/skill.dat");
		try {
			if (dis == null) {
				return;
			}
			short skillCount = dis.readShort();
			System.out.println("*************init skill len: " + skillCount);
			skillDefs = new Skill[skillCount];

			for (int i = 0; i < skillCount; i++) {
				skillDefs[i] = new Skill();

				short frameCount = dis.readShort();
				skillDefs[i].frames = new short[frameCount];
				for (int j = 0; j < frameCount; j++) {
					skillDefs[i].frames[j] = dis.readShort();
				}

				short effectCount = dis.readShort();
				skillDefs[i].effects = new short[effectCount][];
				for (int j = 0; j < effectCount; j++) {
					short len = dis.readShort();
					skillDefs[i].effects[j] = new short[len];
					skillDefs[i].effects[j][0] = dis.readShort();
					for (int k = 1; k < len; k++) {
						skillDefs[i].effects[j][k] = (short) Skill.decodeParam(dis.readShort());
					}
				}
			}
			// skill names
			short nameCount = dis.readShort();
			Skill.names = new String[nameCount];
			for (int i = 0; i < nameCount; i++) {
				byte[] nameBytes = new byte[dis.readShort()];
				dis.readFully(nameBytes);
				Skill.names[i] = new String(nameBytes, "UTF-8");
			}

			short expCount = dis.readShort();
			Skill.expTable = new int[expCount];
			for (int i = 0; i < expCount; i++) {
				Skill.expTable[i] = dis.readInt();
			}

			short learnCount = dis.readShort();
			Skill.learnTable = new short[learnCount][];
			for (int i = 0; i < learnCount; i++) {
				short rowLength = dis.readShort();
				Skill.learnTable[i] = new short[rowLength];
				for (int j = 0; j < rowLength; j++) {
					Skill.learnTable[i][j] = dis.readShort();
				}
			}

			for (int i = 0; i < skillDefs.length; i++) {
				skillDefs[i].init(i);
			}

			dis.close();
			return;
		} catch (IOException e) {
		}
	}

	/**
	 * Every role gets six comma-separated lists of equipment type numbers.
	 */
	static void loadRoleEquipTypes(DataInputStream dis) {
		try {
			PakLoader.roleEquipTypes = new byte[dis.readShort()][][];
			for (int i = 0; i < PakLoader.roleEquipTypes.length; i++) {
				PakLoader.roleEquipTypes[i] = new byte[6][];
				for (int j = 0; j < PakLoader.roleEquipTypes[i].length; j++) {
					byte[] listBytes = new byte[dis.readShort()];
					dis.readFully(listBytes);
					String[] parts = Script.split(new String(listBytes, "UTF-8"), ",");
					PakLoader.roleEquipTypes[i][j] = new byte[parts.length];
					for (int k = 0; k < parts.length; k++) {
						PakLoader.roleEquipTypes[i][j][k] = (byte) Script.getInt(parts[k]);
					}
				}
			}
			return;
		} catch (Exception exception) {
			System.out.println("roleEquipType data error!");
		}
	}

	/**
	 * Each fighter has a name, an optional comma list stored in palette, twelve numeric fields in
	 * counts, a size, and an optional comma list stored in colors. The text "null" leaves a list
	 * null. counts[i][0] is the sprite id registerSprites loads.
	 */
	static void loadFighters(DataInputStream dis) {
		try {
			short fighterCount = dis.readShort();
			PakLoader.pakNames = new String[fighterCount];
			PakLoader.palette = new byte[fighterCount][];
			PakLoader.sizes = new int[fighterCount];
			PakLoader.colors = new byte[fighterCount][];
			PakLoader.counts = new int[fighterCount][12];
			for (int i = 0; i < fighterCount; i++) {
				byte[] nameBytes = new byte[dis.readShort()];
				dis.readFully(nameBytes);
				PakLoader.pakNames[i] = new String(nameBytes, "UTF-8");
				byte[] skillListBytes = new byte[dis.readShort()];
				dis.readFully(skillListBytes);
				String skillList = new String(skillListBytes, "UTF-8");
				if (!skillList.equals("null")) {
					String[] parts = Script.split(skillList, ",");
					PakLoader.palette[i] = new byte[parts.length];
					for (int j = 0; j < parts.length; j++) {
						PakLoader.palette[i][j] = (byte) Script.getInt(parts[j]);
					}
				} else {
					PakLoader.palette[i] = null;
				}
				PakLoader.counts[i][0] = dis.readByte();
				PakLoader.counts[i][1] = dis.readByte();
				PakLoader.sizes[i] = dis.readInt();
				PakLoader.counts[i][2] = dis.readShort();
				PakLoader.counts[i][3] = dis.readShort();
				PakLoader.counts[i][4] = dis.readShort();
				PakLoader.counts[i][5] = dis.readShort();
				PakLoader.counts[i][6] = dis.readShort();
				PakLoader.counts[i][7] = dis.readShort();
				PakLoader.counts[i][8] = dis.readByte();
				PakLoader.counts[i][9] = dis.readInt();
				PakLoader.counts[i][10] = dis.readShort();
				byte[] dropListBytes = new byte[dis.readShort()];
				dis.readFully(dropListBytes);
				String dropList = new String(dropListBytes, "UTF-8");
				if (!dropList.equals("null")) {
					String[] parts = Script.split(dropList, ",");
					PakLoader.colors[i] = new byte[parts.length];
					for (int j = 0; j < parts.length; j++) {
						PakLoader.colors[i][j] = (byte) Script.getInt(parts[j]);
					}
				} else {
					PakLoader.colors[i] = null;
				}
				PakLoader.counts[i][11] = dis.readByte();
			}
			return;
		} catch (Exception exception) {
			System.out.println("fighter data error!");
		}
	}

	/**
	 * Every formula is exactly seven bytes.
	 */
	static void loadFormulas(DataInputStream dis) {
		try {
			PakLoader.flags = new byte[dis.readShort()][];
			int formulaLength = 7;
			for (int i = 0; i < PakLoader.flags.length; i++) {
				PakLoader.flags[i] = new byte[formulaLength];
				for (int j = 0; j < PakLoader.flags[i].length; j++) {
					PakLoader.flags[i][j] = dis.readByte();
				}
			}
			return;
		} catch (Exception exception) {
			System.out.println("formula data error!");
		}
	}

	/**
	 * The role data is {role index, 100, level}, as built by loadRoles.
	 */
	static void setRole(int index, byte[] data, String name) {
		roles[index] = new BattleUnit();
		roles[index].init(data, name);
	}

	public void clearRole(int index) {
		roles[index] = null;
	}

	/**
	 * Always makes three slots, so at most three names are expected. Each role is built from its
	 * index and level, and then its abilities are printed.
	 */
	static void loadRoles(String[] names, short[] levels) {
		roles = new BattleUnit[3];
		for (int i = 0; i < names.length; i++) {
			setRole(i, new byte[] {
					(byte) i, 100, (byte) levels[i] }, names[i]);
		}
		for (int i = 0; i < names.length; i++) {
			BattleUnit unit = roles[i];
			for (int j = 0; j < unit.actions.length; j++) {
				System.out.println("f id = " + unit.actions[j].abilityId + ", name = " + unit.actions[j].name);
			}
		}
	}

	/**
	 * Levels come in blocks of 10; each block costs 5 more per level than the one before, starting
	 * at 35, plus a base of 85. Example: level 23 gives 350 + 400 for two full blocks, plus 3 * 45
	 * + 85 = 220, for 970.
	 */
	public static int expForLevel(int level) {
		int blockSize = 10;
		int baseStep = 35;
		int stepGrowth = 5;
		byte blocks = (byte) (level / blockSize);
		short perLevel = (short) (blocks * stepGrowth + baseStep);
		int total = 0;
		int base = 85;
		for (int i = 1; i < blocks + 1; i++) {
			total += blockSize * ((i - 1) * stepGrowth + baseStep);
		}
		return total + ((level - blocks * blockSize) * perLevel + base);
	}

	/**
	 * 2.5 times expForLevel, truncated. Example: level 23 gives 970 * 25 / 10 = 2425.
	 */
	public static int expNeeded(int level) {
		return expForLevel(level) * 25 / 10;
	}

	/**
	 * Tier is level / 10 and the step count is the last digit. Both tables have nine entries, so
	 * levels up to 89 are covered. Example: level 23 gives 250 + 50 * 3 = 400.
	 */
	public static int expGainOf(int level) {
		int type = level / 10;
		int value = level % 10;
		return baseExp(type) + stepExp(type) * value;
	}

	private static int baseExp(int tier) {
		return new int[] {
				8, 80, 250, 1200, 10000,
				38000, 100000, 210000, 640000
		}[tier];
	}

	private static int stepExp(int tier) {
		return new int[] {
				4, 5, 50, 300, 1000, 2000, 2000, 10000, 40000
		}[tier];
	}

	/**
	 * Experience per enemy as a share of expNeeded, then rounded to a step that fits its size.
	 * Example: level 23 gives 40000 / 2425 = 16, a two-digit number, rounded to a step of 2, so
	 * 16.
	 */
	public static int expPerEnemy(int level) {
		int exp = expGainOf(level) * 100 / expNeeded(level);
		return roundTo(exp, roundStep(exp));
	}

	/**
	 * Three digits round to 5, four to 10, five to 50, six to 100, anything else to 2.
	 */
	private static int roundStep(int value) {
		switch (RenderCache.digitCount(value)) {
			case 3:
				return 5;
			case 4:
				return 10;
			case 5:
				return 50;
			case 6:
				return 100;
			default:
				return 2;
		}
	}

	/**
	 * Rounds the magnitude half up and restores the sign. Example: 17 with step 2 gives 8 steps
	 * plus one for the remainder, so 18. Zero stays 0.
	 */
	private static int roundTo(int value, int step) {
		int abs = Math.abs(value);
		return (abs / step + (abs % step * 2 >= step ? 1 : 0)) * step * (value > 0 ? 1 : -1);
	}

	/**
	 * Prints the experience tables for levels 1 to 70.
	 */
	public static void debugExp() {
		for (int i = 1; i < 71; i++) {
			System.out.println("经验值[" + i + "]:" + expGainOf(i));
			System.out.println("战斗场次100倍[" + i + "]:" + expForLevel(i));
			System.out.println("杀怪数量100倍[" + i + "]:" + expNeeded(i));
			System.out.println("单个怪经验[" + i + "]:" + expPerEnemy(i));
		}
	}

	/**
	 * Only an npc in action state -2 is reset.
	 */
	public static void resetNpcState() {
		if (npcs[currentNpc].actionState == -2) {
			npcs[currentNpc].setNextAction(-1);
			npcs[currentNpc].overlayMode = 0;
		}
	}

	/**
	 * Switches to state 14 straight away and marks the battle as ended.
	 */
	public static void markBattleEnded() {
		GameCanvas.setState((byte) 14);
		battleEnded = true;
	}

	// full hp and mp for the listed roles before a lost battle is retried
	static void reviveParty(short[] ids) {
		// Every listed role is healed fully.
		for (int i = 0; i < ids.length; i++) {
			roles[ids[i]].healFully();
		}
	}

	/**
	 * Resets the script state of every listed role.
	 */
	static void refreshRoles(short[] ids) {
		for (int i = 0; i < ids.length; i++) {
			roles[ids[i]].resetScript();
		}
	}

	/**
	 * States other than 9 and 10 first put the canvas in state 1 at once; the requested state
	 * follows after the timer delay.
	 */
	public void startScript(byte state, byte subState) {
		if (state != 9 && state != 10) {
			GameCanvas.setState((byte) 1);
		}
		this.nextSubState = subState;
		scheduleState(state);
	}

	// switches state after the game speed delay
	public void scheduleState(byte state) {
		// Game$1 receives this engine and the target state. The delay is GMIDlet.speed, which
		// applyGameSpeedFrom sets every frame.
		timerDone = false;
		timer.schedule(new Game$1(this, state), GMIDlet.speed);
	}

	/**
	 * Loads the images for the option stored by applyRequest.
	 */
	public boolean loadCurrentRes() {
		return loadUiRes(resOption);
	}

	/**
	 * Puts npc 0 back to sprite 0 with no overlay and no countdown, and lets the map enemies chase
	 * again.
	 */
	public static void clearBossState() {
		npcs[0].overlayMode = 0;
		npcs[0].setSpriteType(0);
		npcs[0].countdownValue = 0;
		bossActive = false;
	}

	/**
	 * Turns the npc 0 overlay off and stops the enemies from chasing.
	 */
	public static void setBossActive() {
		npcs[0].overlayMode = 0;
		bossActive = true;
	}

	/**
	 * Loads the RES_MAP images into bank 0 again before postLoad.
	 */
	public void reloadUi() {
		RenderCache.ensureImagesLoaded(0, resourceList(RES_MAP));
		postLoad();
	}

	public void reloadRes() {
		RenderCache.removeImages(0, resourceList(RES_MAP));
	}

	/**
	 * The step before battle state 22: the battle background is loaded, the fighters are built
	 * and their images loaded.
	 */
	public void beginBattle() {
		// The flag is set first so the map enemies stop at once.
		inBattle = true;
		RenderCache.ensureImagesLoaded(0, resourceList(RES_MAP));
		uiManager.initBattle();
		BattleScene.loadFighterImages();
	}

	public void loadAllScripts() {
	}

	/**
	 * The old scene is unloaded before the new one is built.
	 */
	public void enterGame() {
		resetScene();
		loadSceneData();
	}

	/**
	 * Recalculates the party and resets the scene types before reloading the global data. A
	 * failure there is printed and loading continues.
	 */
	public void onRestart() {
		gameCleared = false;
		RenderCache.clearBank(6);
		recoverParty();
		try {
			Clock.loadGlobal();
		} catch (Exception e) {
			System.out.println("init exception");
		}
		// the stage set by the global data or the save has to load its scripts
		scriptPending = true;
		loadSceneData();
	}

	/**
	 * Unloads the scene and reloads the bank 6 images.
	 */
	public void leaveScene() {
		resetScene();
		RenderCache.loadAllImages(6);
	}

	public void loadPhase1() {
		loadPhase(1);
	}

	public void loadPhase2() {
		loadPhase(2);
	}

	public void loadPhase3() {
		loadPhase(3);
	}

	public void loadDownloadImages() {
		RenderCache.loadAllImages(11);
	}

	public void unloadDownloadImages() {
		RenderCache.clearBank(11);
	}

	/**
	 * Leaves battle mode and clears the fighters and loader data before unloading the scene.
	 */
	public void restartGame() {
		inBattle = false;
		uiManager.clearFighters();
		PakLoader.reset();
		resetScene();
		RenderCache.loadAllImages(6);
	}

	/**
	 * Loads the sprites for the party, groups and current spawn table again.
	 */
	public void reloadFighterSprites() {
		registerSprites(partyIds, partyData, map.spawnTable);
	}

	public static void drawScreenFade() {
		// The step changes only on every third frame. Example: from 0 with fadeDown set, the
		// screen is fully covered after 15 steps, 45 frames. Step 0 is fully transparent, yet the
		// rectangle is still queued every frame.
		if (fadeStep + 1 < blackAlpha.length &&
				fadeDown &&
				GameCanvas.frameCounter % 3 == 0) {
			fadeStep++;
		}
		if (fadeStep > 0 &&
				!fadeDown &&
				GameCanvas.frameCounter % 3 == 0) {
			fadeStep--;
		}
		// A white fade that is showing goes to priority 20000; otherwise priority 10500 is used.
		if (fadeStep > 0 && fadeIn) {
			flashOn = true;
		} else {
			flashOn = false;
		}
		RenderCache.queuePixels(MapScene.viewX, MapScene.viewY, 640, 360,
				fadeIn ? whiteAlpha[fadeStep] : blackAlpha[fadeStep], flashOn ? 20000 : 10500);
	}

	public static void drawRedFade() {
		// With fadeUp set the index jumps to 13 on the next third frame; without it, it falls by
		// one every third frame until 0.
		if (fadeIndex + 1 < redAlpha.length &&
				fadeUp &&
				GameCanvas.frameCounter % 3 == 0) {
			fadeIndex = 13;
		}
		if (fadeIndex > 0 &&
				!fadeUp &&
				GameCanvas.frameCounter % 3 == 0) {
			fadeIndex--;
		}
		RenderCache.queuePixels(MapScene.viewX, MapScene.viewY, 640, 360, redAlpha[fadeIndex], 10500);
	}

	public static void applyGameSpeed() {
	}

	/**
	 * Starts the slide by setting the counter to 70 when the flash is on. Turning it off resets
	 * both counter and position. Once the bars are fully in and the flash is on, it changes
	 * nothing.
	 */
	static void drawFadeLayer() {
		if (bossFlashPos == 70 &&
				bossFlashOn) {
			return;
		}
		if (!bossFlashOn) {
			bossFlashCounter = -1;
			bossFlashPos = 0;
			return;
		}
		if (bossFlashOn) {
			bossFlashCounter = 70;
		}
	}

	/**
	 * The bars slide in 2 pixels per frame while the counter falls from 70, so they reach 70
	 * pixels after 35 frames. Then the full bars are drawn each frame until the flash is turned
	 * off, which puts the counter back to -1 and the position to 0.
	 */
	public static void drawBossFlash() {
		if (bossFlashCounter == -1) {
			drawFadeLayer();
			return;
		}
		if (bossFlashCounter == 0) {
			RenderCache.queueImage(7, 9, MapScene.viewX, MapScene.viewY, (byte) 0, (byte) 3, 10500);
			RenderCache.queueImage(7, 9, MapScene.viewX, MapScene.viewY + 360 - 70, (byte) 0, (byte) 0, 10500);
			bossFlashPos = 70;
			drawFadeLayer();
		}
		if (bossFlashCounter > 0) {
			bossFlashCounter -= 2;
			bossFlashPos += 2;
		}
		// top bar
		RenderCache.queueImage(7, 9, MapScene.viewX, MapScene.viewY - 73 + bossFlashPos, (byte) 0, (byte) 3, 10500);
		// bottom bar
		RenderCache.queueImage(7, 9, MapScene.viewX, MapScene.viewY + 360 - bossFlashPos, (byte) 0, (byte) 0, 10500);
	}

	/**
	 * Runs every frame, so the speed goes back to the settings value as soon as speedOverride
	 * returns to -1.
	 */
	public static void applyGameSpeedFrom() {
		if (speedOverride != -1) {
			GMIDlet.speed = speedOverride;
		} else {
			GMIDlet.speed = Settings.speeds[Settings.speedIndex];
		}
	}

	/**
	 * Stores the script and its argument so clearActiveScript can resume it when the animation
	 * ends.
	 */
	static void setActiveScript(EventScript script, short arg) {
		activeScript = script;
		activeScriptArg = arg;
	}

	/**
	 * Resumes the waiting script at most once, since it is cleared right after; later calls do
	 * nothing.
	 */
	static void clearActiveScript() {
		if (activeScript != null) {
			activeScript.loadString(activeScriptArg);
			activeScript = null;
		}
	}

	/**
	 * Calls addItem directly, without hasSpace, to give 10000 money, 99 each of equipment 0 to 29
	 * and 99 each of items 0 to 9.
	 */
	public void debugGiveItems() {
		addMoney(10000);
		for (int i = 0; i < 30; i++) {
			addItem(1, i, 99, true);
		}
		for (int i = 0; i < 10; i++) {
			addItem(0, i, 99, true);
		}
	}

	/**
	 * slot is a party position. Usage 2 items are refused outside battle, and healing is refused when
	 * every stat it restores is already full.
	 */
	public static boolean canUseOnBattler(byte slot, short[] entry) {
		// Uses entry[1] directly as an itemDefs index.
		Prop prop = itemDefs[entry[1]];
		if (prop.flags == 2) {
			GameCanvas.showTip(new String[] {
					"必须在战斗中使用"
			});
			return false;
		}
		// slot indexes partyIds, which gives the role id.
		BattleUnit unit = roles[partyIds[slot]];
		switch (prop.typeId) {
			case 0: {
				boolean healNeed = false;
				boolean mpHealNeed = false;
				boolean hpFull = unit.hp == unit.maxHp;
				boolean mpFull = unit.mp == unit.maxMp;
				if (prop.healPercent > 0 || prop.healValue > 0) {
					healNeed = true;
				}
				if (prop.mpPercent > 0 || prop.mpValue > 0) {
					mpHealNeed = true;
				}
				// An item that restores both stats is refused only when both are full; an item
				// that restores one is refused when that one is full.
				if (healNeed && mpHealNeed) {
					if (hpFull && mpFull) {
						GameCanvas.showTip(new String[] {
								unit.name + "无须使用"
						});
						return false;
					}
				} else if (mpHealNeed) {
					if (mpFull) {
						GameCanvas.showTip(new String[] {
								unit.name + "无须使用"
						});
						return false;
					}
				} else if (healNeed) {
					if (hpFull) {
						GameCanvas.showTip(new String[] {
								unit.name + "无须使用"
						});
						return false;
					}
				}
				break;
			}
			case 2:
				if (unit.hp == unit.maxHp) {
					GameCanvas.showTip(new String[] {
							"无须使用"
					});
					return false;
				}
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Uses the first motion list of the effect, one motion per game frame in turn; motion values 3
	 * and 5 are negated as the x and y offsets, and value 0 picks the frame.
	 */
	public static void drawEffectFrame(int effect, int x, int y, int pri) {
		byte[][] motions = PakLoader.effectMotions[effect][0];

		int frame = GameCanvas.frameCounter % motions.length;
		int dx = RenderCache.readMotionValue(motions[frame], 3) * -1;
		int dy = RenderCache.readMotionValue(motions[frame], 5) * -1;
		int anim = RenderCache.readMotionValue(motions[frame], 0);
		RenderCache.queueTileRows(3, effect, PakLoader.effectFrames[effect], PakLoader.effectClips[effect],
				x + dx, y + dy, anim, false, (byte) 2, pri);
	}

	/**
	 * Creates 12 sparks at random points inside the box.
	 */
	public void initSparks(int x, int y, int w, int h) {
		sparks = new short[12][4];
		for (int i = 0; i < sparks.length; i++) {
			initSpark(i, x, y, w, h);
		}
	}

	/**
	 * Random position inside the box, clip type 0 to 2, and rise speed from 2 to 4.
	 */
	public void initSpark(int index, int x, int y, int w, int h) {
		sparks[index][0] = (short) RenderCache.randomBetween(x, x + w);
		sparks[index][1] = (short) RenderCache.randomBetween(y, y + h);
		// type
		sparks[index][2] = (short) RenderCache.randomUpTo(2);
		// speed
		sparks[index][3] = (short) RenderCache.randomBetween(2, 4);
	}

	/**
	 * Only the sparks are dropped.
	 */
	public void unloadScene() {
		sparks = null;
	}

	/**
	 * Each spark rises by its speed and is respawned in the box once it reaches the top edge y.
	 * The clips for types 0 to 2 grow in size.
	 */
	public void tickSparks(int x, int y, int w, int h, int pri) {
		byte[][] clips = {
				{ 0, 0, 5, 7 }, { 5, 0, 5, 9 }, { 10, 0, 7, 11 }
		};
		for (int i = 0; i < sparks.length; i++) {
			sparks[i][1] -= sparks[i][3];
			if (sparks[i][1] <= y) {
				initSpark(i, x, y, w, h);
			}
			RenderCache.queueImageBytes(9, 82, sparks[i][0], sparks[i][1], clips[sparks[i][2]], (byte) 2, (byte) 0, pri);
		}
	}

	/**
	 * Stops and resets the reveal when the group does not exist, the character index is past the
	 * line, or the dialog is off. Group 6 is drawn as a four-row title; every other group as
	 * vertical columns.
	 */
	static void drawDialog() {
		if (dialogIndex >= dialogLines.length ||
				dialogLines[dialogIndex] == null ||
				dialogCharIndex >= dialogLines[dialogIndex][dialogLineIndex].length() ||
				!dialogActive) {
			dialogLineIndex = 0;
			dialogCharIndex = 0;
			dialogScroll = 0;
			return;
		}

		int charGap = 4;
		int columnGap = 10;
		int charDelay = 4;
		int textX = MapScene.viewX + dialogOffsetX;
		int textY = MapScene.viewY + dialogOffsetY;
		if (dialogIndex == 3) {
			RenderCache.queuePixels(MapScene.viewX, MapScene.viewY, 640, 360, 0x88000000, 6500);
		}
		// Groups 3 and 4 reveal a character every 10 frames and group 2 every 8; the rest every 4.
		// Group 3 also dims the screen.
		if (dialogIndex == 3 ||
				dialogIndex == 4) {
			charDelay = 10;
		}
		if (dialogIndex == 2) {
			charDelay = 8;
		}
		if (dialogIndex != 6) {
			// vertical text, one column per line
			for (int line = 0; line <= dialogLineIndex; line++) {
				// Lines are columns 24 pixels apart going left, and characters run down fontHeight
				// plus 4 apart. Earlier lines are drawn in full; the current line only up to
				// dialogCharIndex.
				for (int ch = 0; ch <= (line < dialogLineIndex ? dialogLines[dialogIndex][line].length() - 1 : dialogCharIndex); ch++) {
					RenderCache.queueOutlinedString(
							dialogLines[dialogIndex][line].substring(ch, ch + 1), textX - line *
									(columnGap + 14) +
									dialogScroll,
							textY +
									ch *
											(charGap + GameCanvas.fontHeight),
							(byte) 0,
							RenderCache.charColor('H'), 16777215, 11000);
				}
			}
			if (textX - dialogLineIndex * (columnGap + 14) + dialogScroll < (textX - 7 * (columnGap + 14))) {
				dialogScroll++;
			}
		} else {

			// The four row delays count down one after another, so each title row appears after
			// the row above has finished.
			if (titleDelay1 > 0) {
				titleDelay1--;
				titleDelay4 = 35;
			}
			if (titleDelay1 == 0 && titleDelay2 > 0) {
				titleDelay1 = 0;
				titleDelay2--;
			}
			if (titleDelay2 == 0 && titleDelay3 > 0) {
				titleDelay2 = 0;
				titleDelay3--;
			}
			if (titleDelay3 == 0 && titleDelay4 > 0) {
				titleDelay3 = 0;
				titleDelay4--;
			}

			RenderCache.queuePixels(MapScene.viewX, textY, 240, 23, titleFade[titleDelay1 / 2], 1000);
			RenderCache.queuePixels(MapScene.viewX, textY + 23, 240, 23, titleFade[titleDelay2 / 2], 1000);
			RenderCache.queuePixels(MapScene.viewX, textY + 46, 240, 23, titleFade[titleDelay3 / 2], 1000);
			RenderCache.queuePixels(MapScene.viewX, textY + 69, 240, 23, titleFade[titleDelay4 / 2], 1000);
			RenderCache.queueOutlinedString(dialogLines[dialogIndex][0], textX + 30, textY, (byte) 0, RenderCache.charColor('Q'), 653300, 300);
			RenderCache.queueOutlinedString(dialogLines[dialogIndex][1], textX + 30, textY + 23, (byte) 0, RenderCache.charColor('Q'), 653300, 300);
			RenderCache.queueOutlinedString(dialogLines[dialogIndex][2], textX + 20, textY + 46, (byte) 0, RenderCache.charColor('Q'), 653300, 300);
			RenderCache.queueOutlinedString(dialogLines[dialogIndex][3], textX, textY + 69, (byte) 0, RenderCache.charColor('Q'), 653300, 300);
		}
		// Each step waits charDelay frames; the line moves on after its last character is shown.
		if (GameCanvas.frameCounter % charDelay == 0 &&
				dialogCharIndex + 1 < dialogLines[dialogIndex][dialogLineIndex]
						.length()) {
			dialogCharIndex++;
		}
		if (GameCanvas.frameCounter % charDelay == 0 &&
				dialogCharIndex == dialogLines[dialogIndex][dialogLineIndex]
						.length() - 1 &&
				dialogLineIndex + 1 < dialogLines[dialogIndex].length) {
			if (dialogWrap) {
				dialogLineIndex = dialogWrapIndex - 1;
			} else {
				dialogLineIndex++;
			}
			dialogCharIndex = 0;
		}
	}

	/**
	 * Recalculates the stats of every party member.
	 */
	public static void updateRoles() {
		for (int i = 0; i < partyIds.length; i++) {
			roles[partyIds[i]].recalcStats();
		}
	}

	/**
	 * Resets the scroll, builds the text and 50 drifting sprites, then shows the boss page in
	 * state 49.
	 */
	static void startBoss(byte index) {
		bossIndex = index;
		creditOffset = 0;
		bossReady = false;
		buildBossText();
		initCredits(50);
		GameCanvas.setState((byte) 49);
	}

	/**
	 * Builds the two paragraphs and the level line from bossInfo, pads each paragraph with
	 * padString to 7, and splits the result into two character rows.
	 */
	static void buildBossText() {
		byte type = equipDefs[bossIndex + 2].type;
		String baseText = bossInfo[bossIndex][0] + bossInfo[bossIndex][1] +
				bossInfo[bossIndex][3];
		String enhancedText = bossInfo[bossIndex][4] + bossInfo[bossIndex][2] +
				bossInfo[bossIndex][3];
		String levelText = "建议挑战等级为" + bossInfo[bossIndex][5] + "级";
		String text = "#D" + RenderCache.padString(baseText, 7) + RenderCache.padString(enhancedText, 7) + levelText;
		creditLines = new char[2][];
		BagScreen.parseColoredText(text, creditLines);
	}

	/**
	 * Draws nothing unless a boss row is selected.
	 */
	static void drawBoss() {
		if (bossIndex == -1) {
			return;
		}
		updateCredits();
		drawBossPage();
	}

	/**
	 * The text scrolls up 5 pixels per frame inside a 200 by 150 clip, seven characters per row.
	 * Example: 70 characters give (10 + 1) * 25 + 130 = 405 pixels, so a pass takes 81 frames.
	 * After the first pass the skip label shows.
	 */
	static void drawBossPage() {
		int x = MapScene.viewX;
		int y = MapScene.viewY;
		int width = 640;
		int height = 360;
		int pri = 10500;
		RenderCache.queueRect(x, y, width, height, true, (byte) 0, 0, pri);
		RenderCache.queueImage(1, 8, x + width / 2, y + 100, (byte) 4, (byte) 0, pri);
		RenderCache.queueTileRows(8, 27 + bossIndex,
				PakLoader.spriteFrames[27 + bossIndex],
				PakLoader.spriteClips[27 + bossIndex],
				x + width / 2 - 15,
				y + GameCanvas.frameCounter / 4 % 3 + 110,
				0,
				false,
				(byte) 2,
				pri);
		RenderCache.setClipRect(x + 90, y + 190, 200, 150, pri + 1);
		RenderCache.queueChars(
				creditLines,
				x + (640 - 7 * GameCanvas.charWidth) / 2,
				y + 360 - creditOffset,
				GameCanvas.charWidth + 1,
				GameCanvas.fontHeight + 2,
				7,
				(byte) 0,
				pri + 2);
		creditOffset += 5;
		if (creditOffset >= (creditLines[0].length / 7 + 1) * 25 + 130) {
			creditOffset = 0;
			bossReady = true;
		}
		if (bossReady) {
			RenderCache.queueString("跳过", x + 15, y + 360 - 15, (byte) 2, 16777215, pri);
		}
	}

	/**
	 * Key -6 leaves the page for state 7, but only after the text has scrolled through once.
	 */
	public static void handleBossKey(int key) {
		switch (key) {
			case -6:
				if (bossReady) {
					bossIndex = -1;
					GameCanvas.setState((byte) 7);
				}
				return;
			default:
				return;
		}
	}

	/**
	 * Sprites start from one screen width left of the view plus up to 480 pixels, and 40 to 160
	 * pixels above the view bottom. Each moves right 1 to 10 and up 3 to 5 pixels per frame.
	 */
	private static void initCredits(int size) {
		creditStartX = new int[size];
		creditStartY = new int[size];
		creditSpeedX = new int[size];
		creditSpeedY = new int[size];
		for (int i = 0; i < size; i++) {
			creditStartX[i] = MapScene.viewX - MapScene.screenWidth +
					RenderCache.randomBetween(0, 480);
			creditStartY[i] = MapScene.viewY + MapScene.screenHeight -
					RenderCache.randomBetween(40, 160);
			creditSpeedX[i] = RenderCache.randomBetween(1, 10);
			creditSpeedY[i] = RenderCache.randomBetween(3, 5);
		}
	}

	/**
	 * Each sprite cycles three clips every 5 frames, offset by its index. Once it would leave the
	 * top or right edge of the view, it restarts on the left.
	 */
	private static void updateCredits() {
		for (int i = 0; i < creditSpeedY.length; i++) {
			int x = creditStartX[i];
			int y = creditStartY[i];
			RenderCache.queueImageBytes(1, 7, x, y,
					(new byte[][] {
							{ 0, 0, 9, 9 }, { 0, 10, 10, 10 },
							{ 0, 20, 11, 11 }
					})[(GameCanvas.frameCounter / 5 + i) % 3],
					(byte) 2, (byte) 1, 10501);
			int newX;
			int newY;
			if (y + creditSpeedY[i] > MapScene.viewY && x + creditSpeedX[i] < MapScene.viewX + MapScene.screenWidth) {
				newX = x + creditSpeedX[i];
				newY = y - creditSpeedY[i];
			} else {
				newX = MapScene.viewX - MapScene.screenWidth + RenderCache.randomBetween(0, 480);
				newY = MapScene.viewY + MapScene.screenHeight - RenderCache.randomBetween(0, 160);
			}
			creditStartX[i] = newX;
			creditStartY[i] = newY;
		}
	}

	/**
	 * Refine level of an equipment when it sits in the refine slot.
	 *
	 * @param unit
	 * @param equipId
	 */
	static byte equipLevel(BattleUnit unit, int equipId) {
		// Gives the refine stage only when slot 5 holds exactly this equipment; an empty slot 5,
		// another piece or no equipment array gives -1.
		if (unit.equipment == null) {
			return -1;
		}
		byte level = -1;
		if (unit.equipment[5] != null &&
				unit.equipment[5][0] == equipId) {
			level = equipDefs[equipId].refineStage;
		}
		return level;
	}

	/**
	 * Recalculates the party and then resets the scene types.
	 */
	void recoverParty() {
		updateRoles();
		resetScenes();
	}

	/**
	 * Sets the type of every entry in scenes to 0.
	 */
	void resetScenes() {
		for (int i = 0; i < scenes.length; i++) {
			scenes[i].type = 0;
		}
	}

}
