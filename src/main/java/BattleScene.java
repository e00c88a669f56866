/*
 * Runs a turn-based battle on twelve screen slots: initBattle fills the shared static fighters
 * array from party members, enemy plans and partyData, then update and draw advance the state
 * machine each frame. update handles only STATE_IDLE, STATE_SELECT and STATE_MENU, while draw also
 * drives logic: doAction, endBattle, winBattle and showWin run from it, so both must run every
 * frame for the battle to progress. Team turns follow a TURN_ORDER row picked by speedIndex, with
 * turnIndex walking the row and currentTurn naming the team whose fighters may act. Key input
 * (onKey) and touch input (handleMenuInput) move between the command, target, item and skill
 * states, and phaseCounter, actorIndex and targetIndex are shared by nearly every method.
 */
import java.util.Vector;

// 战斗系统引擎
public final class BattleScene {
	private static final int SCREEN_WIDTH = 640;
	private static final int SCREEN_HEIGHT = 360;
	/**
	 * Values for state. changeState stores the old value in previousState, which STATE_ACTION
	 * reads to go back on cancel and to decide what a confirm does.
	 */
	public static final byte STATE_NONE = -1;
	public static final byte STATE_IDLE = 0;
	public static final byte STATE_SELECT= 1;
	public static final byte STATE_TARGET= 2;
	public static final byte STATE_ACTION = 3;
	public static final byte STATE_MENU = 4;
	public static final byte STATE_ITEM = 5;
	public static final byte STATE_SKILL = 6;
	public static final byte STATE_EQUIP = 7;
	public static final byte STATE_ESCAPE = 8;
	public static final byte STATE_LOSE = 9;
	public static final byte STATE_WIN = 10;
	public static final byte STATE_RESULT = 11;
	public static final byte STATE_REWARD = 12;
	public static final byte STATE_DELAY = 13;
	public static final byte STATE_END = 14;
	
	/**
	 * Slot 6 is where the twelve ENEMY_POSITIONS slots split into 0..5 (left) and 6..11 (right).
	 */
	public static final byte TARGET_ENEMY_SIDE = 6;
	
	public static final short POS_135 = 135;
	public static final short POS_180 = 180;
	public static final short POS_225 = 225;
	public static final short POS_150 = 150;
	public static final short POS_190 = 190;
	public static final short POS_230 = 230;
	public static final short POS_170 = 170;
	public static final short POS_210 = 210;
	public static final short POS_250 = 250;
	
	/**
	 * Three points on a single row at y 190, spaced 140 px apart.
	 */
	public static final int[][] ALLY_POSITIONS = {
		{180,POS_190}, {320,POS_190}, {460,POS_190}};
	/**
	 * Twelve slot coordinates indexed by positionIndex. Slots 0..5 have x 135..225 and slots 6..11
	 * have x 460..505, and y rises by 20 per slot, from 150 to 250, within each half. initFighter
	 * copies a slot's point into posX/posY, fighterAtSlot bounds slots by this length, and
	 * drawFlag and drawChoices shift markers by +30 or -30 depending on which half a slot is in.
	 */
	public static final int[][] ENEMY_POSITIONS = {{POS_180,POS_150}, {POS_135,POS_170}, {POS_225,POS_190}, {POS_180,POS_210}, {POS_225,POS_230}, {POS_135,POS_250}, {460,POS_150}, {505,POS_170}, {460,POS_190}, {460,POS_210}, {460,POS_230}, {505,POS_250} };
	
	/**
	 * Direction codes for applyAction and findCursorSlot. Only ROW_FRONT (one slot back) and
	 * ROW_BACK (one slot on) move the target cursor.
	 */
	public static final byte ROW_FRONT = 0;
	public static final byte ROW_MID = 1;
	public static final byte ROW_BACK = 2;
	public static final byte ROW_LEFT = 3;
	public static final byte ROW_RIGHT = 4;
	public static final byte ROW_ALL = 5;
	
	/**
	 * Set by advanceBanner through pickSpeedBase to 6 or 7 before each turn change; -1 until the
	 * first one.
	 */
	public static int baseSpeed = -1;
    /**
     * Row of TURN_ORDER in use; computeSpeedIndex keeps it within 0..11. It is static, so
     * initBattle starts a battle with the row left from the previous one.
     */
    public static int speedIndex = 1;
	private static int turnIndex = 0;
	/**
	 * Each row is a repeating pattern of which team acts next, 0 for KIND_ALLY and 1 for
	 * KIND_ENEMY. Low rows favour team 0 and high rows team 1; row 0 gives team 0 four turns for
	 * every one of team 1, row 6 alternates starting with 0, and row 11 gives team 1 three turns
	 * for each one of team 0. drawHud shows the next seven entries.
	 */
	public static final byte[][] TURN_ORDER = { { 0, 0, 0, 0, 1 },
			{ 0, 0, 0, 0, 1, 0, 0, 0, 1 }, { 0, 0, 0, 1 },
			{ 0, 0, 0, 1, 0, 0, 1 }, { 0, 0, 1 }, { 0, 0, 1, 0, 1 }, { 0, 1 },
			{ 1, 0 }, { 1, 1, 0, 1, 0 }, { 1, 1, 0 }, { 1, 1, 1, 0, 1, 1, 0 },
			{ 1, 1, 1, 0 } };

	/**
	 * With percentage 30, a roll below 30 sets MODE_FIRST and anything else sets MODE_THIRD; this
	 * method never picks MODE_SECOND.
	 */
	public static void rollTargetMode(int percentage) {
		targetMode = RenderCache.randomUpTo(99) < percentage ? MODE_FIRST : MODE_THIRD;
	}

    /**
     * Team whose fighters may act now, always an entry of TURN_ORDER[speedIndex];
     * findReadyFighter, allOtherActed and markNonCurrentActed compare it with fighter.team.
     */
    static int currentTurn = 0;
	public static final byte MODE_FIRST = 0;
	public static final byte MODE_SECOND = 1;
	public static final byte MODE_THIRD = 2;
	public static byte targetMode = 0;
	/**
	 * Shared by all static helpers; clearFighters sets it to null, and most methods index it
	 * without a null check, so initBattle or addFighter must have filled it first.
	 */
	public static BattleUnit[] fighters;

	/**
	 * Reused for several things: the idle countdown, the message timer in handleAction, the target
	 * cursor slot in STATE_ACTION, and the slide-in step (capped at 3) in drawReward and
	 * drawLevelUp. changeState does not reset it, so each caller sets it.
	 */
	private static int phaseCounter = 0;
	public static int roundCount = 0;
	public static int selectedTarget = 0;
	public static byte state = 0;
	private static byte previousState = 0;
	/**
	 * Set by decideResult: -1 while both sides stand, 0 on defeat, 1 on victory and 2 when
	 * battleOver is set.
	 */
	public static byte battleResult;
	static boolean canEscape;
	static boolean bossBattle;
	static boolean preemptive;
	// 战败后复活全队并返回地图，而不是进入失败画面
	static boolean retryAllowed;
	// 战斗结束时的结果，GameCanvas 退出战斗时读取（0 为战败）
	static byte endResult;
	static boolean alwaysHit;

	/**
	 * While true, doAction hands allied actors to performAction, which makes them choose skills
	 * like enemies, and drawTop flashes a label. Only key 48 changes it.
	 */
	private static boolean paused;
	/**
	 * Index into fighters of the unit taking its turn, chosen by findReadyFighter; endBattle and
	 * resetTurn set it back to 0.
	 */
	static byte actorIndex = 0;
	static byte lastAction = -1;
	static boolean battleOver = false;
	/**
	 * The banner runs while showingBanner is true: drawHud counts bannerTick up each frame and
	 * clears both once the tick passes 9, which lets advanceBanner continue.
	 */
	boolean showingBanner = false;
	byte bannerTick = 0;
	/**
	 * Makes advanceBanner recompute speed and the next actor only once per banner, instead of on
	 * every frame it waits.
	 */
	boolean pausedByTurn = false;
	/**
	 * A fighters index, not a slot; chooseTargets always puts fighters[targetIndex] first in the
	 * target list.
	 */
	private static byte targetIndex;
	static boolean active = true;
	static final byte ACTION_ATTACK = 0;
	static final byte ACTION_GUARD = 1;
	static final byte ACTION_ITEM = 2;
	static final byte ACTION_FLEE = 3;
	String message;
	final static short PANEL_OFFSET = 192;
	static byte lastSkill = -1;
	static boolean[] flags;
	
	public static final byte KIND_ALLY = 0;
	public static final byte KIND_ENEMY = 1;
	public static final byte KIND_BOTH = 2;
	/**
	 * Row 0 holds the x shift and row 1 the y shift of a floating number for each of its nine
	 * frames; the row length is also the default lifetime in drawEffects.
	 */
	byte[][] floatOffsets = {{0,0,0,0,0,0,0,0,0},{0,-12,-18,-26,-30,-32,-35,-35,-35}};
	
	/**
	 * Holds int[] popups added by addEffect and drained by drawEffects; initBattle empties it so
	 * popups from the previous battle do not carry over.
	 */
	static Vector pendingEffects = new Vector();
	public static final byte ANIM_IDLE = 0;
	public static final byte ANIM_HIT = 1;
	public static final byte ANIM_CAST = 2;
	public static final byte ANIM_DEAD = 3;
	public static final byte ANIM_HURT = 4;
	public static final byte ANIM_DOWN = 5;
	public static final byte ANIM_VICTORY = 6;
	/**
	 * Selected command, 0..4, in the grid drawn by drawStatusGrid.
	 */
	public static int menuIndex;
	/**
	 * Static so static helpers such as applyBuff can reach game data; each new BattleScene
	 * replaces it.
	 */
	static GameEngine game;
	GameCanvas app;
	/**
	 * The first allied command screen since this class was loaded opens tutorial 2 in STATE_DELAY,
	 * then this is cleared for good.
	 */
	static boolean firstRun = true;
	/**
	 * Indexed by modelId in drawFighterPanel, so a modelId outside 0..3 cannot be drawn there.
	 */
	static int[][] PORTRAIT_REGIONS = { { 0, 0, 98, 130 }, { 0, 0, 98, 130 },
			{ 0, 0, 88, 110 }, { 0, 0, 0, 0 } };
	int selectPos;
	boolean hoverFlag;
	/**
	 * changeState resets it to 0. grantReward and showWin treat 0 as their first frame, and input
	 * in STATE_RESULT waits until it reaches 3.
	 */
	static int stepCounter;
	/**
	 * Static totals for the reward screen: sumMoney and sumExp set them, then collectDrops adds
	 * the values of consumed drop sets.
	 */
	static int money;
	static int exp;
	/**
	 * Entries are {kind, id, count}, where kind 0 looks up game.itemDefs and kind 1
	 * game.equipDefs.
	 */
	int[][] rewards;
	/**
	 * Picks the backdrop in drawBackground: 0 draws an image, while 1 and 2 fill the view with 0
	 * and 0xffffff.
	 */
	static byte battleMode;
	String lastName;
	int lastLevel;
	static final byte ATTR_LIMIT = 6;
	static final byte ATTR_STEP = 1;
    EventScript callback;
    short callbackArg;

	/**
	 * Stores the engine in the static game field, so every instance and static helper shares the
	 * last engine passed in.
	 */
	public BattleScene(GameEngine engine) {
		game = engine;
		app = GameCanvas.instance;
	}

	public void clearFighters() {
		fighters = null;
	}

	/**
	 * Also zeroes stepCounter, so any state that counts frames with it starts from 0.
	 */
	public static void changeState(byte nextState) {
		previousState = state;
		state = nextState;
		stepCounter = 0;
	}

	/**
	 * Each entry holds {source index, kind, slot}. Kind 0 is party members, kind 1 is enemyPlans
	 * enemies, and kind 2 is partyData units, which are always put at slot 6. Party slots are
	 * shifted by 6 so allies sit in the right half of ENEMY_POSITIONS (6..11) and enemies in the
	 * left half (0..5).
	 */
	public void initBattle() {
		// Entries are collected first and the BattleUnit objects are built afterwards, so the
		// array is sized exactly once.
		Vector entries = new Vector();
		byte[] turnOrder = null;
		if (game.partyIds != null) {
			for (int i = 0; i < game.partyIds.length; i++) {
				// The same order is rebuilt on every pass and indexed by i. Three party members
				// get slots 3, 1 and 5, shifted to 9, 7 and 11; three enemies get 1, 3 and 5.
				// buildTurnOrder covers only counts 1 to 6.
				turnOrder = buildTurnOrder(game.partyIds.length, 0);
				entries.addElement(new byte[] { (byte) i, 0,
						(byte) (turnOrder[i] + 6) });
			}
		}
		if (game.enemyPlans != null) {
			for (int i = 0; i < game.enemyPlans.length; i++) {
				turnOrder = buildTurnOrder(game.enemyPlans.length, 1);
				entries.addElement(new byte[] { (byte) i, 1, turnOrder[i] });
			}
		}
		if (game.partyData != null) {
			for (int i = 0; i < game.partyData.length; i++) {
				entries.addElement(new byte[] { (byte) i, 2, 6 });
			}
		}
		// Party entries are the role objects from game.roles, not copies, so what initFighter
		// resets on them (status effects, acted, position) stays on those roles after the battle.
		// Enemy and partyData units are built new here.
		fighters = new BattleUnit[entries.size()];
		for (int i = 0; i < entries.size(); i++) {
			byte[] entry = (byte[]) entries.elementAt(i);
			byte source = entry[0];
			byte kind = entry[1];
			byte position = entry[2];
			switch (kind) {
			case 0:
				fighters[i] = game.roles[game.partyIds[source]];
				break;
			case 1:
				fighters[i] = new BattleUnit();
				fighters[i].init(game.enemyPlans[source],
						game.enemyNames[source]);
				break;
			case 2:
				fighters[i] = new BattleUnit();
				fighters[i].init(game.partyData[source],
						game.stringTable[source]);
				break;
			}
			initFighter(fighters[i], kind, position);
		}
		pendingEffects.removeAllElements();
		game.battleEnded = false;
		paused = false;
		game.inputFocus = true;
		menuIndex = 0;
		phaseCounter = 0;
		turnIndex = 0;
		// The first team to act comes from entry 0 of the current row, so with the starting
		// speedIndex of 1 team 0 acts first.
		currentTurn = TURN_ORDER[speedIndex][turnIndex];
		battleOver = false;
		active = true;
	}

	/**
	 * Resets the per-battle fields and places the unit at its slot. The random frameIndex keeps
	 * idle animations from playing in step. waitTime is not touched here; setupFighter zeroes it.
	 */
	private static void initFighter(BattleUnit fighter, int team, int position) {
		fighter.statusEffects = new short[10][2];
		fighter.killCount = 0;
		fighter.team = (byte) team;
		fighter.positionIndex = (byte) position;
		fighter.posX = ENEMY_POSITIONS[position][0];
		fighter.posY = ENEMY_POSITIONS[position][1];
		System.out.println(new StringBuffer().append("f name = ").append(fighter.name).append(", loc = ").append(position).toString());
		fighter.setActionState(ANIM_IDLE);
		fighter.frameIndex = RenderCache.randomUpTo(8);
		fighter.acted = false;
		fighter.resetScript();
	}

	/**
	 * Gives the slot within one half for each of count fighters; counts outside 1..6 return null.
	 * With three units, team 0 puts its first unit in the middle (slot 3), while enemies fill
	 * slots 1, 3 and 5 in order.
	 */
	private static byte[] buildTurnOrder(int count, int team) {
		byte[] order = null;
		switch (count) {
		case 1:
			order = new byte[] { 3 };
			break;
		case 2:
			order = new byte[] { 1, 5 };
			break;
		case 3:
			order = team == KIND_ENEMY ? new byte[] { 1, 3, 5 } : new byte[] { 3, 1, 5 };
			break;
		case 4:
			order = new byte[] { 1, 2, 4, 5 };
			break;
		case 5:
			order = new byte[] { 1, 2, 3, 4, 5 };
			break;
		case 6:
			order = new byte[] { 0, 2, 4, 1, 3, 5 };
			break;
		}
		return order;
	}

	/**
	 * Maps 1..3 to 5, 4..5 to 6, 6..7 to 7 and 8 to 8; any other count, including 0, gives 9.
	 */
	private static int turnLength(int count) {
		switch (count) {
		case 1: case 2: case 3:
			return 5;
		case 4: case 5:
			return 6;
		case 6: case 7:
			return 7;
		case 8:
			return 8;
		}
		return 9;
	}

	/**
	 * Draws four corner pieces, then up to seven turn icons read from TURN_ORDER starting at
	 * turnIndex and wrapping around the row. Each icon sits 22 px left of the previous one; at m 0
	 * the x is 570 plus x. During a banner the icons slide by -18 + 2 × bannerTick, from -16 at
	 * tick 1 to 0 at tick 9, and the seventh icon is dropped. bannerTick is advanced here, so the
	 * banner lasts ten draw calls.
	 */
	private void drawHud(int x, int y, int z) {
		RenderCache.queueImageRegion(0, 12, 558 + x, 38 + y, 70, 0,
				8, 8, (byte) 2, (byte) 0, z + 1);
		RenderCache.queueImageRegion(0, 12, 575 + x, 38 + y, 70, 0,
				8, 8, (byte) 2, (byte) 1, z + 1);
		RenderCache.queueImageRegion(0, 12, 558 + x, y + 54, 70, 0,
				8, 8, (byte) 2, (byte) 2, z + 1);
		RenderCache.queueImageRegion(0, 12, x + 575, y + 54, 70, 0,
				8, 8, (byte) 2, (byte) 3, z + 1);
		if (showingBanner && ++bannerTick > 9) {
			showingBanner = false;
			bannerTick = 0;
		}
		for (int m = 0; m < 7; m++) {
			if (showingBanner && m == 6) {
				return;
			}
			if (turnIndex + m != -1) {
				// Icon 0 (team 0) is a 17×20 region at x 0 and icon 1 (team 1) a 13×20 region at x
				// 57, picked by the team value in the row.
				byte[][] spec = { { 0, 0, 17, 20 }, { 57, 0, 13, 20 } };
				RenderCache.queueImageBytes(0, 12, x + 640 - 22
						* (m + 1) + (showingBanner ? -18 + bannerTick * 2 : 0)
						+ -48, 42 + y,
						spec[TURN_ORDER[speedIndex][(turnIndex + m)
								% TURN_ORDER[speedIndex].length]],
						(byte) 4, (byte) 0, z);
			}
		}
	}

	/**
	 * True when every fighter is either marked as acted or at 0 hp. An empty fighters
	 * array is also true.
	 */
	private boolean allActed() {
		for (int m = 0; m < fighters.length; m++) {
			if (!fighters[m].acted && fighters[m].hp > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when no living fighter has its acted flag set.
	 */
	private boolean allFinished() {
		for (int m = 0; m < fighters.length; m++) {
			if (fighters[m].acted && fighters[m].hp > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Looks only at fighters on currentTurn; true once every living member of that team has acted,
	 * and true when the team has no fighters.
	 */
	private boolean allOtherActed() {
		for (int m = 0; m < fighters.length; m++) {
			if (fighters[m].team == currentTurn) {
				if (!fighters[m].acted && fighters[m].hp > 0) {
					return false;
				}
			}
		}
		return true;
	}

	private void clearActed() {
		for (int m = 0; m < fighters.length; m++) {
			fighters[m].acted = false;
		}
	}

	/**
	 * After a team switch, only fighters on currentTurn can be picked by findReadyFighter. When
	 * they finish, allActed becomes true, which triggers the full-round reset in nextTurn.
	 */
	private void markNonCurrentActed() {
		for (int m = 0; m < fighters.length; m++) {
			if (fighters[m].team != currentTurn) {
				fighters[m].acted = true;
			} else {
				fighters[m].acted = false;
			}
		}
	}

	/**
	 * Called from update in STATE_SELECT when the battle is undecided and no fighter is active.
	 * The order matters: speed is picked before nextTurn because nextTurn reads
	 * TURN_ORDER[speedIndex], and nextTurn runs before findReadyFighter because it sets
	 * currentTurn and the acted flags. When nextTurn starts a banner, this returns on each frame
	 * until drawHud ends it.
	 */
	private void advanceBanner() {
		if (!active) {
			return;
		}
		if (actorIndex != -1) {
			if (!pausedByTurn) {
				pausedByTurn = true;
				baseSpeed = pickSpeedBase();
				speedIndex = computeSpeedIndex();
				nextTurn();
				actorIndex = findReadyFighter();
			}
			if (showingBanner) {
				return;
			}
			pausedByTurn = false;
			// Clears every fighter's flagState before the next actor's menu phase.
			for (int m = 0; m < fighters.length; m++) {
				fighters[m].flagState = 0;
			}
			// STATE_MENU makes update call handleAction, and phaseCounter 0 makes handleAction
			// start with its status check.
			changeState(STATE_MENU);
			menuIndex = 0;
			phaseCounter = 0;
			// Marking the actor as acted now lets allActed and allOtherActed count this fighter
			// once its action ends.
			fighters[actorIndex].acted = true;
		} else {
			showingBanner = true;
			pausedByTurn = true;
		}
	}

	private int pickSpeedBase() {
		// Reads GameEngine.bossBattle, not the bossBattle field of this class.
		if (GameEngine.bossBattle) {
			return 7;
		}
		return 6;
	}

	/**
	 * The row is baseSpeed + maxHurt(enemy) - maxHurt(ally), clamped to 0..11. With base 6, an
	 * enemy value of 0 and an ally value of 1 this gives 5, the row {0,0,1,0,1}. With both values
	 * equal, a normal battle uses row 6 {0,1} and a boss battle row 7 {1,0}.
	 */
	private int computeSpeedIndex() {
		int enemySpeed = baseSpeed;
		int ownSpeed = maxHurt(KIND_ALLY);
		int bonus = maxHurt(KIND_ENEMY) - ownSpeed;
		System.out.println(new StringBuffer().append("enemySpeed = ").append(bonus).append(", ownSpeed = ").append(ownSpeed).toString());
		bonus += enemySpeed;
		return Math.max(
				Math.min(TURN_ORDER.length - 1, bonus), 0);
	}

	/**
	 * Because of the break, only the first fighter of the team in array order counts. Its value is
	 * (statusEffects[4][1] - statusEffects[5][1]) / 50, with each term floored at 0 by the zero
	 * start; for example 120 and 20 give 2, and 0 and 70 give -1. A team with no fighters gives 0.
	 */
	private int maxHurt(int team) {
		short maxShield = 0;
		short maxPower = 0;
		for (int m = 0; m < fighters.length; m++) {
			BattleUnit f = fighters[m];
			if (f.team != team) {
				continue;
			}
			if (f.statusEffects[4][1] > maxShield) {
				maxShield = f.statusEffects[4][1];
			}
			if (f.statusEffects[5][1] > maxPower) {
				maxPower = f.statusEffects[5][1];
			}
			break;
		}
		return (maxShield - maxPower) / 50;
	}

	/**
	 * When everyone has acted, this advances turnIndex (wrapping to 0), clears every acted flag,
	 * starts a banner and ticks status effects, which is the only place they tick. When only the
	 * current team is done, it advances and marks the other team acted without ticking. Otherwise
	 * it keeps the position but takes it modulo the row length, because speedIndex may have
	 * switched to a shorter row; index 6 of row 1 becomes 0 in the two-entry row 6.
	 */
	public void nextTurn() {
		if (allActed()) {
			turnIndex = turnIndex + 1 >= TURN_ORDER[speedIndex].length ? 0
					: ++turnIndex;
			currentTurn = TURN_ORDER[speedIndex][turnIndex];
			clearActed();
			showingBanner = true;
			for (int m = 0; m < fighters.length; m++) {
				fighters[m].tickStatusEffects();
			}
		} else if (allOtherActed()) {
			turnIndex = turnIndex + 1 >= TURN_ORDER[speedIndex].length ? 0
					: ++turnIndex;
			currentTurn = TURN_ORDER[speedIndex][turnIndex];
			markNonCurrentActed();
			showingBanner = true;
		} else {
			turnIndex %= TURN_ORDER[speedIndex].length;
			currentTurn = TURN_ORDER[speedIndex][turnIndex];
		}
	}

	/**
	 * Picks by array order, so party members, who initBattle adds first, come before enemies of
	 * the same team. When no fighter qualifies, it resets the map view origin to 0,0 and returns
	 * -1.
	 */
	public byte findReadyFighter() {
		for (int m = 0; m < fighters.length; m++) {
			if (!fighters[m].acted && fighters[m].isAlive()
					&& !fighters[m].scriptRunning
					&& fighters[m].team == currentTurn) {
				return (byte) m;
			}
		}
		MapScene.setViewOrigin(
				0, 0);
		return -1;
	}

	/**
	 * update waits while this is true before it changes turns or ends the battle, so animations
	 * finish first.
	 */
	public static boolean hasActiveAction() {
		for (int m = 0; m < fighters.length; m++) {
			if (fighters[m].active) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The range decides the list: 0, 1, 4 and 8 hit only fighters[targetIndex]; 3 hits all living
	 * allies; 5 and 6 hit up to 2 or 3 enemies, the first being targetIndex; 7 hits all living
	 * enemies; and 9 hits every living fighter. Any other range, such as 2, leaves targets null.
	 */
	private static void chooseTargets(BattleUnit unit) {
		unit.targets = null;
		switch (unit.skill.targetRange) {
		case 0: case 1: case 4: case 8:
			unit.targets = new BattleUnit[1];
			unit.targets[0] = fighters[targetIndex];
			break;
		case 3:
			pickNTargets(unit, allyTypes(unit.team));
			break;
		case 5:
			pickTargets(unit, enemyTypes(unit.team),2);
			break;
		case 6:
			pickTargets(unit, enemyTypes(unit.team), 3);
			break;
		case 7:
			pickNTargets(unit, enemyTypes(unit.team));
			break;
		case 9:
			pickNTargets(unit, new byte[] { 0, 1, 2 });
			break;
		}
	}

	/**
	 * The array size is min(maxTargets, living matches); with maxTargets 3 and two living enemies
	 * it holds 2. Slot 0 is fixed and the rest are drawn at random with retries until distinct, so
	 * targetIndex must name one of the counted living matches for enough other candidates to
	 * exist.
	 */
	private static void pickTargets(BattleUnit unit, byte[] teams, int maxTargets) {
		unit.targets = new BattleUnit[Math.min(maxTargets,
				countMatching(teams))];
		unit.targets[0] = fighters[targetIndex];
		byte[] used = new byte[unit.targets.length];
		for (int m = 0; m < used.length; m++) {
			used[m] = -1;
		}
		used[0] = targetIndex;
		for (int m = 1; m < unit.targets.length;) {
			byte idx = (byte) RenderCache.randomUpTo(fighters.length - 1);
			if (fighters[idx].isAlive()
					&& matchesAny(fighters[idx], teams)
					&& isUnusedSlot(used, idx, m)) {
				unit.targets[m] = fighters[idx];
				used[m] = idx;
				m++;
			}
		}
	}

	/**
	 * Checks only the first upto entries, so slots not yet filled are ignored.
	 */
	private static boolean isUnusedSlot(byte[] used, int idx, int upto) {
		for (int m = 0; m < upto; m++) {
			if (used[m] == idx)
				return false;
		}
		return true;
	}

	/**
	 * Walks fighters once, resuming after the last hit, so each living match appears exactly once
	 * and in array order.
	 */
	private static void pickNTargets(BattleUnit unit, byte[] teams) {
		int firstIdx = 0;
		unit.targets = new BattleUnit[countMatching(teams)];
		for (int m = 0; m < unit.targets.length; m++) {
			boolean found = false;
			for (int n = firstIdx; n < fighters.length; n++) {
				for (int t = 0; t < teams.length; t++) {
					if (fighters[n].team == teams[t]
							&& fighters[n].isAlive()) {
						unit.targets[m] = fighters[n];
						found = true;
						break;
					}
				}
				if (found) {
					firstIdx = n + 1;
					break;
				}
			}
		}
	}

	/**
	 * Counts a fighter once for each team entry it matches; every caller passes team lists without
	 * repeats.
	 */
	private static byte countMatching(byte[] teams) {
		byte count = 0;
		for (int m = 0; m < fighters.length; m++) {
			for (int t = 0; t < teams.length; t++) {
				if (fighters[m].team == teams[t]
						&& fighters[m].isAlive()) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Teams 0 and 2 are on the same side, so both face team 1 and team 1 faces both; any other
	 * team gives null.
	 */
	private static byte[] enemyTypes(int team) {
		switch (team) {
		case 0: case 2:
			return new byte[] { 1 };
		case 1:
			return new byte[] { 0, 2 };
		}
		return null;
	}

	private static byte[] allyTypes(int team) {
		switch (team) {
		case 0: case 2:
			return new byte[] { 0, 2 };
		case 1:
			return new byte[] { 1 };
		}
		return null;
	}

	/**
	 * Checks a single team value, so a call with KIND_ALLY ignores team-2 units.
	 */
	public boolean noneOfType(byte team) {
		for (int m = 0; m < fighters.length; m++) {
			if (fighters[m].team == team && fighters[m].isAlive()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The order of the checks matters: battleOver overrides both wipes, and the enemy wipe is
	 * tested before the party wipe, so if both sides fall at once the result is a victory (1).
	 */
	private void decideResult() {
		if (battleOver) {
			battleResult = 2;
		} else if (noneOfType(KIND_ENEMY)) {
			battleResult = 1;
		} else if (noneOfType(KIND_ALLY)) {
			battleResult = 0;
		} else {
			battleResult = -1;
		}
	}

	/**
	 * The automatic path for enemies, team-2 units and allies when paused is set. chooseSkill must
	 * run first because it sets both the skill and targetIndex, which chooseTargets reads. Setting
	 * scriptRunning and turnPhase 0 starts the action script, and STATE_SELECT waits for it to
	 * finish.
	 */
	private void performAction(BattleUnit actor) {
		chooseSkill(actor);
		chooseTargets(actor);
		actor.scriptRunning = true;
		actor.turnPhase = 0;
		changeState(STATE_SELECT);
	}

	/**
	 * skillPattern 1 picks any learned skill at random. Type 2 cycles on killCount % 10: 2 gives
	 * skill 3, 5 and 9 give skill 1 or 2, and every other remainder gives skill 0. Type 3 cycles
	 * on killCount % 6: 2 gives skill 2, 5 gives skill 1, and the rest give skill 0.
	 */
	private void chooseSkill(BattleUnit actor) {
		// Any other skillPattern keeps skill 0. Pattern 2 can pick index 3, so its units need at
		// least four learned skills; pattern 3 needs three.
		byte skillIdx = 0;
		int roll = 0;
		switch (actor.skillPattern) {
		case 1:
			skillIdx = (byte) RenderCache.randomBetween(0,
					actor.learnedSkills.length - 1);
			break;
		case 2:
			roll = actor.killCount % 10;
			if ((roll < 0 || roll > 1) && (roll < 3 || roll > 4)
					&& (roll < 6 || roll > 8)) {
				if (roll == 5 || roll == 9) {
					skillIdx = (byte) RenderCache.randomBetween(1, 2);
				} else if (roll == 2) {
					skillIdx = 3;
				}
			} else {
				skillIdx = 0;
			}
			break;
		case 3:
			roll = actor.killCount % 6;
			if ((roll < 0 || roll > 1) && (roll < 3 || roll > 4)) {
				if (roll == 2) {
					skillIdx = 2;
				} else if (roll == 5) {
					skillIdx = 1;
				}
			} else {
				skillIdx = 0;
			}
			break;
		}
		GameEngine.setupSkill(actor,
				actor.learnedSkills[skillIdx], true);
		// This must run after setupSkill, because it reads the range of the skill it just
		// installed.
		targetIndex = skillTarget(actor.skill.targetRange, actor);
	}

	/**
	 * Passes Math.min(10 + threshold, 60) to rollPercent, so a threshold of 10 gives 20 and any
	 * threshold of 50 or more gives 60.
	 */
	private boolean rollCheck(int threshold) {
		return RenderCache.rollPercent(Math.min(10 + threshold, 60));
	}

	/**
	 * Returns a fighters index: a random living ally for ranges 1 and 3, a random living enemy for
	 * 4 to 7, the actor itself for 0 and 9, and 0 for any other range.
	 */
	private byte skillTarget(byte range, BattleUnit actor) {
		byte targetIdx = 0;
		switch (range) {
		case 1: case 3:
			targetIdx = pickFighter(allyTypes(actor.team));
			break;
		case 5: case 4: case 7: case 6:
			targetIdx = pickFighter(enemyTypes(actor.team));
			break;
		case 0: case 9:
			targetIdx = actorIndex;
			break;
		}
		return targetIdx;
	}

	/**
	 * Retries random indices until it finds a living fighter of a listed team, so at least one
	 * such fighter must exist for the loop to end.
	 */
	private byte pickFighter(byte[] teams) {
		byte idx;
		for (idx = (byte) RenderCache.randomUpTo(fighters.length - 1); !fighters[idx].isAlive()
				|| !matchesAny(fighters[idx], teams); idx = (byte) RenderCache
				.randomUpTo(fighters.length - 1)) {
		}
		return idx;
	}

	private static boolean matchesAny(BattleUnit f, byte[] teams) {
		for (int m = 0; m < teams.length; m++) {
			if (f.team == teams[m]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Game logic and every fighter update before the state switch, so the state logic sees this
	 * frame's hp and flags. Only the three cases below are handled here; the other states move
	 * forward from draw or from input.
	 */
	public void update() {
		int m;
		game.updateBattle();
		for (m = 0; m < fighters.length; m++) {
			if (fighters[m] != null) {
				fighters[m].update();
			}
		}
		switch (state) {
		case STATE_IDLE:
			// phaseCounter starts at 0 from initBattle, so the opening message stays for ten
			// updates.
			if (++phaseCounter >= 10) {
				changeState(STATE_SELECT);
			}
			break;
		case STATE_SELECT:
			// Checked on every STATE_SELECT update, so a wipe caused by the last action is noticed
			// before the next actor is picked.
			decideResult();
			tickFighters();
			if (battleResult == -1) {
				if (!hasActiveAction()) {
					Clock.updateScriptUnits();
					advanceBanner();
				}
				break;
			}
			if (hasActiveAction()) {
				break;
			}
			// A defeat outside a boss battle is routed to intro screen 4 when Script.events[12] is
			// 1, instead of the normal end sequence.
			if (battleResult == 0 && !GameEngine.bossBattle) {
				if (Script.events[12] == 1) {
					endResult = battleResult;
					GameCanvas.instance.introScreen.select(4);
				} else {
					changeState(STATE_ESCAPE);
				}
			} else {
				changeState(STATE_ESCAPE);
			}
			break;
		case STATE_MENU:
			handleAction(fighters[actorIndex]);
			break;
		}
	}

	/**
	 * Runs each fighter's updateStatus on every STATE_SELECT update.
	 */
	private void tickFighters() {
		int m;
		for (m = 0; m < fighters.length; m++) {
			fighters[m].updateStatus();
		}
	}

	/**
	 * Spread over several updates. On the first one (phaseCounter 0), a poisoned actor (status 6)
	 * gets a message and takes poison damage, a stunned actor gets a message, and any other actor
	 * has the counter jumped to 16 so it moves on at once. message is rewritten only at
	 * phaseCounter 0, so it stays on screen until the counter passes 15, about 16 updates.
	 */
	private void handleAction(BattleUnit actor) {
		if (phaseCounter == 0) {
			message = null;
			if (actor.hasStatusEffect(6)) {
				message = new StringBuffer().append(actor.name).append("毒发").toString();
				applyPoison(actor);
			} else if (actor.isStunned()) {
				message = new StringBuffer().append(actor.name).append("不能行动").toString();
			} else {
				phaseCounter = 16;
			}
		}
		showMessage(message);
		if (++phaseCounter > 15) {
			// A poisoned actor that survives still acts. A dead or stunned one loses the turn and
			// goes back to STATE_SELECT.
			if (!actor.isAlive() || actor.isStunned()) {
				actor.resetScript();
				// Subtracts 192000 from waitTime when the turn is lost to death or stun.
				actor.waitTime -= 192000;
				changeState(STATE_SELECT);
			} else {
				// Team 0 opens the command menu (STATE_TARGET). Teams 1 and 2 choose automatically
				// through performAction.
				switch (actor.team) {
				case 0:
					changeState(STATE_TARGET);
					break;
				case 1:
				case 2:
					performAction(actor);
					break;
				}
			}
		}
	}
	
	/**
	 * Uses the level of the current actor. With a boss-like enemy, the level is rounded up to a
	 * multiple of 10 and scaled: level 23 gives 32 / 10 = 3, so 30000. Otherwise, level 23 with
	 * three enemies gives (27 / 5) × 5 × 15 × 3 = 1125.
	 */
	public int calcReward() {
		int enemyCount = 0;
		boolean hasBoss = false;
		for (int m = 0; m < fighters.length; m++) {
			if (fighters[m].isEnemyTeam()) {
				enemyCount++;
				hasBoss = (hasBoss != false || fighters[m].isBossLike()) ? true : false;
			}
		}
		if (hasBoss) {
			return (fighters[actorIndex].level + 9) / 10 * 10000;
		}
		return (fighters[actorIndex].level + 4) / 5 * 5
				* 15 * enemyCount;
	}

	/**
	 * Layers are queued as background and HUD, popups, fighters, then animations and scripts, and
	 * last the state overlay. STATE_TARGET and STATE_DELAY act only while no popup is open
	 * (currentPopupType 0).
	 */
	public void draw() {
		int m;
		drawTop();
		drawEffects();
		for (m = 0; m < fighters.length; m++) {
			if (fighters[m] != null) {
				fighters[m].draw();
			}
		}
		AnimationScheduler.processAnimations();
		AnimationScheduler.runScripts();
		switch (state) {
		case STATE_IDLE:
			showStart();
			break;
		case STATE_TARGET:
			if (GameCanvas.currentPopupType == 0) {
				doAction();
			}
			break;
		case STATE_ACTION: case STATE_END:
			drawChoices();
			break;
		case STATE_ITEM:
			BagScreen.drawItemPanel();
			break;
		case STATE_EQUIP:
			BagScreen.drawBattleSkillPanel();
			break;
		case STATE_ESCAPE:
			endBattle();
			break;
		case STATE_LOSE:
			BagScreen.drawEquipPanel();
			break;
		case STATE_RESULT:
			winBattle();
			break;
		case STATE_REWARD:
			showWin();
			break;
		case STATE_DELAY:
			drawTutorialFrame();
			if (GameCanvas.currentPopupType == 0) {
				doAction();
			}
			break;
		}
	}

	/**
	 * Draws a highlight frame for tutorial steps 0 and 2 only; other steps draw nothing.
	 */
	private void drawTutorialFrame() {
		int z = 10600;
		switch (BagScreen.tutorialStep) {
		case 0:
			BagScreen.drawFrame(235, 25, 165, 40, 3, z);
			break;
		case 2:
			BagScreen.drawFrame(360, 25, 40, 40, 3, z);
			break;
		}
	}

	/**
	 * HUD and backdrop are always drawn. The flashing auto label is skipped when active is false
	 * and otherwise blinks on for 3 of every 6 frames while paused.
	 */
	private void drawTop() {
		drawBackground();
		 RenderCache.queueImage(9, 42, MapScene.viewX + 320, MapScene.viewY, (byte) 6, (byte) 0, 700);
		 RenderCache.queueImage(9, 42, MapScene.viewX + 320,
		 MapScene.viewY, (byte) 0, (byte) 1, 700);
		 drawHud(MapScene.viewX + -190, MapScene.viewY, 700);
		if (!active) {
			return;
		}
		if (paused) {
			if (GameCanvas.frameCounter % 6 < 3) {
				 RenderCache.queueOutlinedString("自动", MapScene.viewX + 320, MapScene.viewY + 50, (byte) 5, 0, 0xFF0000, 11000);
			}
		}
	}

	/**
	 * Only battleMode 0 needs a backdrop image; modes 1 and 2 are plain fills in drawBackground.
	 */
	static void loadBackgroundImage() {
		switch (battleMode) {
		case 0:
			RenderCache.ensureImagesLoaded(1, new String[] { "10" });
			break;
		}
	}

	/**
	 * Builds the list of distinct modelId strings, so two fighters with the same model load its
	 * images once, then passes the same names to both loaders.
	 */
	static void loadFighterImages() {
		Vector names = new Vector();
		String key = null;
		for (int i = 0; i < fighters.length; i++) {
			key = new StringBuffer().append("").append(
					fighters[i].modelId).toString();
			if (!names.contains(key)) {
				names.addElement(key);
			}
		}
		String[] files = new String[names.size()];
		names.copyInto(files);
		RenderCache.ensureImagesLoaded(4, files);
		PakLoader.loadFighters(files);
	}

	private void drawBackground() {
		switch (battleMode) {
		case 0:
			RenderCache.queueImage(0, 4, MapScene.viewX, MapScene.viewY,
					(byte) 0, (byte) 0, 400);
			break;
		case 1:
			GameEngine.fillView(0,
					500);
			break;
		case 2:
			GameEngine.fillView(
					0xffffff, 500);
			break;
		}
	}

	/**
	 * Each entry is {value, type, x, y, frame, z}. Per frame, floatOffsets shifts x by 0 and raises
	 * y up to 35 px. An entry is removed after 9 frames; type 2 stays longer, for the pop frames
	 * plus 2 per digit plus 5.
	 */
	private void drawEffects() {
		// Type 0 moves numbers above 9999 right by 10 px. Types 3, 4 and 5 draw rows 0, 23 and 46
		// of one sprite sheet as 44×23 tiles centred with -22.
		for (int i = 0; i < pendingEffects.size(); i++) {
			int[] entry = (int[]) pendingEffects.elementAt(i);
			int yOffset = 0;
			int maxFrame = floatOffsets[0].length;
			switch (entry[1]) {
			case 0:
				yOffset = 0;
				entry[0] = Math.min(99999, entry[0]);
				int xPos = entry[2] + floatOffsets[0][entry[4]];
				xPos = entry[0] > 9999 ? xPos + 10 : xPos;
				RenderCache.queueNumber(
						entry[0], 0, yOffset, xPos, entry[3]
								+ floatOffsets[1][entry[4]], 11, 1, (byte) 5,
						entry[5]);
				break;
			case 1:
				yOffset = 5;
				entry[0] = Math.min(99999, entry[0]);
				RenderCache.queueNumber(
						entry[0], 0, yOffset, entry[2]
								+ floatOffsets[0][entry[4]], entry[3]
								+ floatOffsets[1][entry[4]], 11, 1, (byte) 5,
						entry[5]);
				break;
			case 2:
				yOffset = 1;
				entry[0] = Math.min(99999, entry[0]);
				int len = RenderCache.digitCount(entry[0]);
				int size = 2;
				// Type 2 stays for the wave length plus 2 frames per digit plus 5. Its strip is
				// centred from the digit count: three digits give (72 + 2) / 2 = 37, so it starts
				// 27 px left of x.
				maxFrame = RenderCache.waveOffsets.length + len * size + 5;
				RenderCache.queueWaveStrip(entry[0], 0, yOffset,
						entry[2] - (24 * len + (len - 1)) / 2 + 10,
						entry[3] - 30, 24, 32, 1, size, entry[5],
						entry[4]);
				break;
			case 3:
				RenderCache.queueImageRegion(0, 2, entry[2] - 22
						+ floatOffsets[0][entry[4]], entry[3]
						+ floatOffsets[1][entry[4]], 0, 0, 44, 23, (byte) 2, (byte) 0,	entry[5]);
				break;
			case 4:
				RenderCache.queueImageRegion(0, 2, entry[2] - 22
						+ floatOffsets[0][entry[4]], entry[3]
						+ floatOffsets[1][entry[4]], 0, 23, 44, 23, (byte) 2, (byte) 0,	entry[5]);
				break;
			case 5:
				RenderCache.queueImageRegion(0, 2, entry[2] - 22
						+ floatOffsets[0][entry[4]], entry[3]
						+ floatOffsets[1][entry[4]], 0, 46, 44, 23, (byte) 2, (byte) 0,	entry[5]);
				break;
			case 6:
				yOffset = 16;
				entry[0] = Math.min(99999, entry[0]);
				RenderCache.queueNumber(
						entry[0], 0, yOffset, entry[2]
								+ floatOffsets[0][entry[4]], entry[3]
								+ floatOffsets[1][entry[4]], 11, 1, (byte) 5,
						entry[5]);
				break;
			}
			// i-- compensates for the removal, so the element that moves into slot i is not
			// skipped on this frame.
			if (++entry[4] >= maxFrame) {
				pendingEffects.removeElementAt(i);
				i--;
			}
		}
	}

	/**
	 * A value of 0 adds nothing. x is clamped using the value's width and the 640-px view, the
	 * frame counter starts at 0, and the last argument is stored in slot 5, which drawEffects uses
	 * as depth; applyPoison passes posY + 2000 there.
	 */
	public static void addEffect(int value, int type, int x, int y, int frame) {
		if (value == 0) {
			return;
		}
		int lx = RenderCache.clampNumberPosition(value, x, 12, MapScene.viewX, 640);
		pendingEffects.addElement(new int[] { value, type, lx, y, 0, frame });
	}

	/**
	 * null does nothing; text is centred at the top of the view.
	 */
	public static void showMessage(String text) {
		if (text == null) {
			return;
		}
		 RenderCache.queueOutlinedString(text, MapScene.viewX + 320, MapScene.viewY + 2, (byte) 3, 0, 14931361, 11000);
	}

	private void showStart() {
		showMessage("战斗即将开始！");
	}

	/**
	 * Runs every frame in STATE_TARGET and STATE_DELAY. For a team-0 actor not on auto it draws
	 * the marker, the message and the command grid, and on the very first such frame it switches
	 * to STATE_DELAY to show tutorial 2. Otherwise performAction chooses for the actor and leaves
	 * the state, so that branch runs once per turn.
	 */
	private void doAction() {
		if (!paused && fighters[actorIndex].team == KIND_ALLY) {
			drawTarget(fighters[actorIndex].posX, fighters[actorIndex].posY);
			showMessage(new StringBuffer().append(fighters[actorIndex].name).append("行动中").toString());
			drawStatusGrid(fighters[actorIndex], MapScene.viewX,
					MapScene.viewY);
			if (firstRun) {
				changeState(STATE_DELAY);
				BagScreen.tutorialId = 2;
				BagScreen.tutorialStep = 0;
				BagScreen.showTutorialText(BagScreen.tutorialId, BagScreen.tutorialStep);
				firstRun = false;
			}
		} else {
			performAction(fighters[actorIndex]);
		}
	}

	/**
	 * The x offset cycles 0, 1, 2, 1 over four frames. Depth is y + 3000, so markers lower on
	 * screen sort above higher ones.
	 */
	private void drawFlag(int x, int y, boolean inverted) {
		byte[] sway = { 0, 1, 2, 1 };
		RenderCache.queueImage(0, 8, x - 12 + sway[GameCanvas.frameCounter % sway.length], 6
				+ y, (byte) 2, inverted ? (byte) 1 : (byte) 0, y + 3000);
	}

	/**
	 * Three 26-px rows of the marker image, each shown for two frames.
	 */
	private void drawTarget(int x, int y) {
		byte[] rows = { 0, 0, 1, 1, 2, 2 };
		RenderCache.queueImageRegion(0, 9, x - 24 + 0, y + 13 + 0, 0,
				rows[GameCanvas.frameCounter % rows.length] * 26, 48, 26, (byte) 2, (byte) 0, 1000);
	}

	/**
	 * Five buttons in two columns: m / 3 picks a column 490 px apart and m % 3 a row 95 px apart,
	 * so buttons 0 to 2 are on the left and 3 and 4 on the right. handleMenuInput uses the same
	 * layout for taps. The last button uses an animated three-frame strip instead of an icon cell.
	 */
	private void drawStatusGrid(BattleUnit fighter, int baseX, int baseY) {
		int[] indices = { 0, 1, 2, 3, 4 };
		int zFar = 11000;
		int rowGap = 490;
		for (int m = 0; m < indices.length; m++) {
			boolean isSel = menuIndex == indices[m];
			RenderCache.queueImage(9, 57, baseX + 75 + m / 3
					* rowGap, baseY + m % 3 * 95 + 50, (byte) 4, (byte) 0, zFar);
			if (m != indices.length - 1) {
				RenderCache.queueImageRegion(9, isSel ? 60
						: 59, baseX + 75 + m / 3 * rowGap,
						baseY + m % 3 * 95 + 50, 4, 1, indices[m], 0,
						(byte) 4, (byte) 0, zFar);
			} else {
				RenderCache.queueImageRegion(9, 58, baseX + 75 + m / 3
						* rowGap, baseY + m % 3 * 95 + 50, 3, 2,
						GameCanvas.frameCounter % 6 / 2, isSel ? 1 : 0,
						(byte) 4, (byte) 0, zFar);
			}
		}
		drawFighterPanel(fighter, baseX, baseY + 360, 11000);
	}

	/**
	 * Bar widths scale to 54 px; for example, hp 50 of 200 gives 13 px. maxHp, maxMp and
	 * energyCap must be non-zero.
	 */
	void drawFighterPanel(BattleUnit f, int baseX, int baseY, int z) {
		// The portrait image is modelId + 1 and its region comes from PORTRAIT_REGIONS[modelId].
		RenderCache.queueImageInts(5, f.modelId + 1, baseX, baseY,
				PORTRAIT_REGIONS[f.modelId], (byte) 2, (byte) 1, z + 50);
		int ox = baseX + 92;
		RenderCache.queueImage(9, 53, baseX, baseY, (byte) 2, (byte) 0, z);
		RenderCache.queueImage(9, 63, baseX + 125, baseY, (byte) 2, (byte) 0, z);
		RenderCache.queueImage(9, 62, baseX, baseY - 45, (byte) 2, (byte) 0, z);
		RenderCache.queueImage(9, 54, baseX + 40, baseY - 45, (byte) 2, (byte) 0, z);
		RenderCache.queueImage(9, 62, baseX + 125,
				baseY - 45, (byte) 2, (byte) 1, z);
		RenderCache.queueImageRegion(9, 2, ox - 10, baseY - 45, 0, 0, 77, 25, (byte) 2, (byte) 0, z);
		RenderCache.queueImageRegion(9, 65, ox + 6,
				baseY - 47, 2, 3, 1, f.modelId, (byte) 2, (byte) 0, z);
		RenderCache.queueImageRegion(9, 6, ox - 12, baseY - 42, 0, 0, 13, 26, (byte) 0, (byte) 0, z);
		RenderCache.queueImageRegion(9, 6, ox - 12, baseY - 16, 0, 39, 13, 13, (byte) 0, (byte) 0, z);
		RenderCache.queueImageRegion(9, 51, ox + 6, baseY - 34, 0, 6,
				57, 4, (byte) 0, (byte) 0, z);
		RenderCache.queueImageRegion(9, 51, ox + 7, baseY - 33, 0, 0,
				54 * f.hp / f.maxHp, 2, (byte) 0, (byte) 0, z);
		RenderCache.queueImageRegion(9, 11, ox + 30, baseY - 34, 61, 0, 4, 7, (byte) 2, (byte) 0, z);
		RenderCache.queueNumber(f.hp, 9, 11, ox + 27,
				baseY - 34, 10, 0, (byte) 8, z);
		RenderCache.queueNumber(f.maxHp, 9, 10, ox + 37,
				baseY - 34, 10, 0, (byte) 2, z);
		RenderCache.queueImageRegion(9, 51, ox + 6, baseY - 21, 0, 6,
				57, 4, (byte) 0, (byte) 0, z);
		RenderCache.queueImageRegion(9, 51, ox + 7, baseY - 20, 0, 2,
				54 * f.mp / f.maxMp, 2, (byte) 0, (byte) 0, z);
		RenderCache.queueImageRegion(9, 11, ox + 30, baseY - 21, 60, 0, 6, 7, (byte) 2, (byte) 0, z);
		RenderCache.queueNumber(f.mp, 9, 11, ox + 27,
				baseY - 21, 10, 0, (byte) 8, z);
		RenderCache.queueNumber(f.maxMp, 9, 10, ox + 37,
				baseY - 21, 10, 0, (byte) 2, z);
		RenderCache.queueImageRegion(9, 51, ox + 6, baseY - 8, 0, 6,
				57, 4, (byte) 0, (byte) 0, z);
		RenderCache.queueImageRegion(9, 51, ox + 7, baseY - 7, 0, 4,
				54 * f.getEnergy() / f.energyCap, 2, (byte) 0, (byte) 0, z);
		RenderCache.queueImageRegion(9, 11, ox + 30, baseY - 8, 60, 0, 6, 7, (byte) 2, (byte) 0, z);
		RenderCache.queueNumber(f.getEnergy(), 9, 11, ox + 27,
				baseY - 8, 10, 0, (byte) 8, z);
		RenderCache.queueNumber(f.energyCap, 9, 10, ox
				+ 56, baseY - 8, 10, 0, (byte) 8, z);
	}

	/**
	 * A shorter panel with only name and hp, used by drawChoices for targets whose mp is 0. maxHp
	 * must be non-zero, as in drawFighterPanel.
	 */
	void drawShort(BattleUnit f, int baseX, int baseY, int z) {
		RenderCache.queueImage(5, 7, baseX - 50, baseY + 60, (byte) 2, (byte) 1, 11010);
		int ox = baseX + 45;
		RenderCache.queueString(f.name, ox + 45, baseY - 30, (byte) 2, 0, z);
		RenderCache.queueImageRegion(9, 51, ox + 36, baseY - 19, 0, 6,
				57, 4, (byte) 0, (byte) 0, z);
		RenderCache.queueImageRegion(9, 51, ox + 37, baseY - 18, 0, 0,
				54 * f.hp / f.maxHp, 2, (byte) 0, (byte) 0, z);
		RenderCache.queueImageRegion(9, 11, ox + 60, baseY - 20, 61, 0, 4, 7, (byte) 2, (byte) 0, z);
		RenderCache.queueNumber(f.hp, 9, 11, ox + 57,
				baseY - 20, 10, 0, (byte) 8, z);
		RenderCache.queueNumber(f.maxHp, 9, 10, ox + 65,
				baseY - 20, 10, 0, (byte) 2, z);
	}

	/**
	 * Draws only when selected; the frame is held at 0 during STATE_ACTION.
	 */
	void drawCursor(int x, int y, boolean selected, int z) {
		byte frame = (new byte[] { 0, 0, 1, 1, 2, 2 })[GameCanvas.frameCounter
				% 6];
		if (state == STATE_ACTION) {
			frame = 0;
		}
		if (selected) {
			RenderCache.queueImageRegion(0, 7, x + 1, y + 1, frame * 21, 0,
					21, 21, (byte) 0, (byte) 0, z);
		}
	}

	/**
	 * Draws the STATE_ACTION and STATE_END view of the current choice. Range 0 marks the actor's
	 * own slot. Ranges 3, 7 and 9 mark every living fighter of the matching teams. The
	 * single-target ranges read phaseCounter as the cursor slot, so that slot must hold a fighter.
	 */
	private void drawChoices() {
		BagScreen.drawArrows(-1, -1);
		drawTarget(fighters[actorIndex].posX, fighters[actorIndex].posY);
		byte range = fighters[actorIndex].skill.targetRange;
		byte[] teams = null;
		switch (range) {
		case 0:
			showMessage(fighters[actorIndex].name);
			drawFlag(ENEMY_POSITIONS[fighters[actorIndex].positionIndex][0] - 30, ENEMY_POSITIONS[fighters[actorIndex].positionIndex][1] - 30, true);
			break;
		case 3: case 7: case 9:
			if (range == 3) {
				showMessage("我方全体");
				teams = new byte[] { 0, 2 };
			} else if (range == 7) {
				showMessage("敌方全体");
				teams = new byte[] { 1 };
			} else {
				showMessage("全部");
				teams = new byte[] { 0, 2, 1 };
			}
			for (int m = 0; m < fighters.length; m++) {
				if (fighters[m].isAlive()
						&& matchesAny(fighters[m], teams)) {
					byte pos = fighters[m].positionIndex;
					drawFlag(ENEMY_POSITIONS[pos][0] + (pos < 6 ? 30 : -30),
							ENEMY_POSITIONS[pos][1] - 30, phaseCounter >= 6);
				}
			}
			break;
		case 1: case 4: case 5: case 6: case 8:
			showMessage(fighters[fighterAtSlot(phaseCounter)].name);
			drawFlag(ENEMY_POSITIONS[phaseCounter][0] + (phaseCounter < 6 ? 30 : -30), ENEMY_POSITIONS[phaseCounter][1] - 30, phaseCounter >= 6);
			// Targets with mp get the full panel; those with 0 mp get the hp-only drawShort panel.
			if (fighters[fighterAtSlot(phaseCounter)].mp != 0) {
				drawFighterPanel(fighters[fighterAtSlot(phaseCounter)],MapScene.viewX, MapScene.viewY + 360, 11000);
			} else {
				drawShort(fighters[fighterAtSlot(phaseCounter)],MapScene.viewX, MapScene.viewY + 360, 11000);
			}
			break;
		}
	}

	/**
	 * Runs every frame in STATE_ESCAPE. Defeat waits ten frames before markBattleEnded, victory
	 * moves on at once to STATE_RESULT, and any other result, -1 from an escape item or 2, ends
	 * the battle right away. Every frame it also clears each fighter's status effects, so none
	 * carry past the battle.
	 */
	private void endBattle() {
		for (int i = 0; i < fighters.length; i++) {
			fighters[i].statusEffects = new short[10][2];
		}
		endResult = battleResult;
		if (battleResult == 0) {
			showMessage("战斗失败！");
			if (++phaseCounter >= 10) {
				phaseCounter = 0;
				GameEngine.markBattleEnded();
			}
		} else if (battleResult == 1) {
			showMessage("战斗胜利！");
			// the reward box slides in from phaseCounter 0 and plays the victory tune on its second frame
			phaseCounter = 0;
			changeState(STATE_RESULT);
		} else {
			showMessage("逃跑成功！");
			phaseCounter = 0;
			GameEngine.markBattleEnded();
		}
		if (actorIndex != 0) {
			actorIndex = 0;
		}
	}

	/**
	 * Runs every frame in STATE_RESULT; grantReward uses stepCounter to tell the first frame from
	 * the later drawing frames.
	 */
	public void winBattle() {
		showMessage("战斗胜利！");
		grantReward();
	}

	/**
	 * On the first frame, sumMoney and sumExp must run before buildRewardList, because
	 * collectDrops adds drop-set money and exp on top of them. Gold and exp are paid out only
	 * after that, so both include the drops. Exp goes only to living team-0 fighters below level
	 * 99.
	 */
	private void grantReward() {
		if (stepCounter == 0) {
			money = sumMoney();
			exp = sumExp();
			// Passes the level of the fighter just after the party entries, which is the first
			// enemy when one exists.
			rewards = buildRewardList(fighters[game.partyIds.length].level);
			game.money += money;
			for (int m = 0; m < fighters.length; m++) {
				if (fighters[m].team != KIND_ALLY) {
					continue;
				}
				if (fighters[m].hp > 0 &&
						fighters[m].level < 99) {
					fighters[m].exp += exp;
				}
			}
		} else {
			drawReward(exp, money);
		}
		stepCounter++;
	}

	/**
	 * The total is kept in a short, so sums past 32767 wrap around.
	 */
	private short sumMoney() {
		short money = 0;
		for (int m = 0; m < fighters.length; m++) {
			if (fighters[m].isEnemyTeam()) {
				money += fighters[m].money;
			}
		}
		return money;
	}

	/**
	 * The multiplier is 1 when Config.isLocked(1) is true and 2 otherwise, and it is squared when
	 * the game is a new game+ (GameEngine.patched: 2 becomes 4). For example, 120 base exp paid in a
	 * new game+ gives 480.
	 */
	private int sumExp() {
		// Enemy exp is summed first, then multiplied once by the ratio.
		int total = 0;
		for (int i = 0; i < fighters.length; i++) {
			if (fighters[i].isEnemyTeam()) {
				total += fighters[i].exp;
				System.out.println(new StringBuffer().append("fg[").append(i).append("] exp = ").append(fighters[i].exp).append(", name = ").append(fighters[i].name).toString());
			}
		}
		int ratio = Config.isLocked(1) ? 1 : 2;
		if (game.patched) {
			ratio *= ratio;
		}
		System.out.println(new StringBuffer().append("ratio = ").append(ratio).toString());
		total *= ratio;
		return total;
	}

	/**
	 * Random rolls happen only when collectDrops found no fixed drops: 10 percent for equipment at
	 * this level, 10 percent for an item from a fixed pool, then a quest drop check. Each reward
	 * is added to the inventory here, so grantReward must call this only once per battle.
	 */
	public int[][] buildRewardList(int level) {
		int chance = 10;
		int[] equipDrop = null;
		int[] itemDrop = null;
		int[] taskDrop = null;
		Vector rewards = collectDrops();
		if (rewards.size() < 1) {
			equipDrop = rollEquipDrop(chance, level);
			if (equipDrop != null) {
				rewards.addElement(equipDrop);
			}
			itemDrop = rollFixedDrop(chance);
			if (itemDrop != null) {
				rewards.addElement(itemDrop);
			}
			taskDrop = rollTaskDrop(100);
			if (taskDrop != null) {
				rewards.addElement(taskDrop);
			}
		}
		this.rewards = new int[rewards.size()][];
		rewards.copyInto(this.rewards);
		for (int i = 0; i < this.rewards.length; i++) {
			game.addItem(this.rewards[i][0], this.rewards[i][1], this.rewards[i][2], false);
		}
		return this.rewards;
	}

	/**
	 * For each fighter it takes the first drop set in game.scenes whose level equals the fighter's
	 * side and whose type is not 1, then sets that type to 1. A drop set is therefore used only
	 * once, even in later battles, and two fighters with the same side need two matching sets.
	 */
	private Vector collectDrops() {
		int k;
		Vector rewards = new Vector();
		System.out.println(new StringBuffer().append("exp = ").append(exp).toString());
		for (int i = 0; i < fighters.length; i++) {
			for (k = 0; k < game.scenes.length; k++) {
				ItemDef dropSet = game.scenes[k];
				if (fighters[i].side == dropSet.level) {
					if (dropSet.type == 1) {
						continue;
					}
					money += dropSet.value;
					exp += dropSet.time;
					System.out.println(new StringBuffer().append("money = ").append(money).append(", exp = ").append(exp).toString());
					for (int j = 0; j < dropSet.targetIds.length; j++) {
						rewards.addElement(new int[] { 0, dropSet.targetIds[j],
								dropSet.sideIds[j] });
					}
					game.scenes[k].type = 1;
					break;
				}
			}
		}
		return rewards;
	}

	/**
	 * The level is rounded down to a multiple of 5 (23 becomes 20). When the 0..99 roll is below
	 * chance, equipment of exactly that level, with a dropFlag other than -1 and not of the
	 * DIVINE_TYPE category, is collected and one is picked uniformly. The result is {1, index, 1},
	 * or null when there are no candidates.
	 */
	private int[] rollEquipDrop(int chance, int level) {
		int i;
		level = level / 5 * 5;
		Vector rewards = new Vector();
		int[] equipIds = null;
		if (RenderCache.randomBetween(0, 99) < chance) {
			for (i = 0; i < game.equipDefs.length; i++) {
				Equipment equip = game.equipDefs[i];
				if (equip.level != level
						|| equip.dropFlag == -1
						|| equip.categoryOf() == Equipment.DIVINE_TYPE) {
					continue;
				}
				rewards.addElement(new StringBuffer().append(i).append("").toString());
			}
			if (rewards.size() < 1) {
				return null;
			}
			equipIds = new int[rewards.size()];
			for (i = 0; i < rewards.size(); i++) {
				equipIds[i] = Integer.parseInt((String) rewards
						.elementAt(i));
			}
			return new int[] { 1, equipIds[RenderCache.randomBetween(0,
					equipIds.length - 1)], 1 };
		}
		return null;
	}

	/**
	 * When the 0..99 roll is below chance, one of seven fixed item indices is picked uniformly and
	 * returned as {0, id, 1}.
	 */
	private int[] rollFixedDrop(int chance) {
		int[] itemIds = { 0, 3, 6, 8, 9, 10, 24 };
		if (RenderCache.randomBetween(0, 99) < chance) {
			return new int[] { 0,
					itemIds[RenderCache.randomBetween(0,
							itemIds.length - 1)], 1 };
		}
		return null;
	}

	/**
	 * Each active subtask rolls 0..rewardValue against targetCount. A pass returns item
	 * rewardValue when some fighter's side equals the task's npcId; a failed roll sets the task's
	 * status to 2. The first pass that finds a match ends the scan.
	 */
	private int[] rollTaskDrop(int chance) {
		SubTask[] tasks = SubTask.getActive();
		for (int i = 0; i < tasks.length; i++) {
			SubTask task = tasks[i];
			if (RenderCache.randomBetween(0, task.rewardValue) < task.targetCount) {
				for (int j = 0; j < fighters.length; j++) {
					if (task.npcId == fighters[j].side) {
						return new int[] { 0, task.rewardValue, 1 };
					}
				}

			} else {
				task.status = 2;
			}
		}

		return null;
	}

	/**
	 * Box height is (party + 3) × 30 + rewards × 30 + 29; three party members and two rewards give
	 * 269. The box slides in from the right through offsets of 1/2, 1/4 and 1/8 of the space to
	 * its right, indexed by phaseCounter, which stops at 3. The fill is drawn in 96-px bands, each
	 * as two mirrored halves.
	 */
	private void drawReward(int exp, int money) {
		int listHeight = game.partyIds.length + 3;
		int boxWidth = 260;
		int boxHeight = listHeight * 30 + rewards.length * 30 + 29 + 0;
		int z = 3000;
		short boxX = (short) ((MapScene.screenWidth - boxWidth) / 2);
		short boxY = (short) ((MapScene.screenHeight - boxHeight) / 2);
		int[] offsets = new int[] { (MapScene.screenWidth - boxX) / 2,
				(MapScene.screenWidth - boxX) / 4, (MapScene.screenWidth - boxX) / 8,
				0 };
		if (phaseCounter== 1) {
			Music.play(Music.trackVictory, 1);
		}
		for (int j = 0; j < boxHeight / 96 + 1; j++) {
			if (j == boxHeight / 96) {
				RenderCache.queueImageRegion(9, 18, MapScene.viewX + boxX
						+ offsets[Math.min(phaseCounter, 3)] + boxWidth / 2,
						MapScene.viewY + boxY + j * 96, 1, 1,
						boxWidth / 2, boxHeight % 96, (byte) 6, (byte) 0, 3000);
				RenderCache.queueImageRegion(9, 18, MapScene.viewX + boxX
						+ offsets[Math.min(phaseCounter, 3)] + boxWidth / 2,
						MapScene.viewY + boxY + j * 96, 1, 1,
						boxWidth / 2, boxHeight % 96, (byte) 0, (byte) 1, 3000);
			} else {
				RenderCache.queueImageRegion(9, 18, MapScene.viewX + boxX
						+ offsets[Math.min(phaseCounter, 3)] + boxWidth / 2,
						MapScene.viewY + boxY + j * 96, 1, 1,
						boxWidth / 2, 96, (byte) 6, (byte) 0, 3000);
				RenderCache.queueImageRegion(9, 18, MapScene.viewX + boxX
						+ offsets[Math.min(phaseCounter, 3)] + boxWidth / 2,
						MapScene.viewY + boxY + j * 96, 1, 1,
						boxWidth / 2, 96, (byte) 0, (byte) 1, 3000);
			}
		}
		RenderCache.queueRect(MapScene.viewX + boxX
				+ offsets[Math.min(phaseCounter, 3)], MapScene.viewY + boxY,
				boxWidth, boxHeight, false, (byte) 0,
				13801240, z);
		RenderCache.queueRectOutlined(MapScene.viewX + boxX
				+ offsets[Math.min(phaseCounter, 3)] + 5,
				MapScene.viewY + boxY + 16, boxWidth - 21, boxHeight - 24,
				8799257, 9991255, z);
		String[] lines = new String[listHeight];
		int i = 0;
		lines[i] = "经验获得：";
		i++;
		// One exp line per party member, all showing the same exp value; lines[0] and the last two
		// lines are the headers and the money line.
		for (; i < game.partyIds.length + 1; i++) {
			BattleUnit roleData = game.roles[game.partyIds[i - 1]];
			lines[i] = new StringBuffer().append(roleData.name).append("：").append(exp).toString();
		}
		lines[listHeight - 2] = "战斗奖励：";
		lines[listHeight - 1] = new StringBuffer().append("金钱").append(money).toString();
		for (i = 0; i < lines.length; i++) {
			RenderCache.queueString(lines[i], MapScene.viewX + boxX
					+ offsets[Math.min(phaseCounter, 3)] + 17,
					MapScene.viewY + boxY + 22 + 30 * i, (byte) 0, 0xFFFFFF, z);
		}
		for (i = 0; i < rewards.length; i++) {
			int baseY = listHeight * 30 + 22;
			Item itm = null;
			// Only kinds 0 and 1 have a lookup; itm is read right after, so every reward must use
			// one of them.
			switch (rewards[i][0]) {
			case 0:
				itm = game.itemDefs[rewards[i][1]];
				break;
			case 1:
				itm = game.equipDefs[rewards[i][1]];
				break;
			}
			BagScreen.drawGridCell(itm.icon, MapScene.viewX + boxX
					+ offsets[Math.min(phaseCounter, 3)] + 10,
					MapScene.viewY + boxY + baseY + i * 30, z);
			RenderCache.queueString( new StringBuffer().append(itm.name).append("x").append(rewards[i][2]).toString(), MapScene.viewX + boxX
					+ offsets[Math.min(phaseCounter, 3)] + 40,
					MapScene.viewY + boxY + baseY + i * 30, (byte) 0, itm.colorOfQuality(), z);
		}
		if (++phaseCounter >= offsets.length) {
			phaseCounter = offsets.length - 1;
		}
	}

	/**
	 * Same slide-in as drawReward, centred at x 320: the name to the left, the text in the middle,
	 * the new level to the right.
	 */
	private void drawLevelUp(String name, int level) {
		int centerX = 320;
		short boxY = (short) ((MapScene.screenHeight - 30) / 2);
		int[] offsets = new int[] { (MapScene.screenWidth - centerX) / 2,
				(MapScene.screenWidth - centerX) / 4, (MapScene.screenWidth - centerX) / 8,
				0 };
		RenderCache.queueImage(9, 42, MapScene.viewX + centerX + offsets[Math.min(phaseCounter, 3)],
				MapScene.viewY + boxY, (byte) 6, (byte) 0, 3000);
		RenderCache.queueImage(9, 42, MapScene.viewX + centerX + offsets[Math.min(phaseCounter, 3)],
				MapScene.viewY + boxY, (byte) 0, (byte) 3, 3000);
		RenderCache.queueString(name, MapScene.viewX + centerX
				+ offsets[Math.min(phaseCounter, 3)] - GameCanvas.charWidth - 1, MapScene.viewY + boxY + 12,
				(byte) 7, 255, 3000);
		RenderCache.queueString("升到", MapScene.viewX + centerX
				+ offsets[Math.min(phaseCounter, 3)], MapScene.viewY + boxY + 12, (byte) 4, 0, 3000);
		RenderCache.queueString( new StringBuffer().append(level).append("级").toString(), MapScene.viewX + centerX
				+ offsets[Math.min(phaseCounter, 3)] + GameCanvas.charWidth + 1,
				MapScene.viewY + boxY + 12, (byte) 1, 3368703, 3000);
		if (++phaseCounter >= offsets.length) {
			phaseCounter = offsets.length - 1;
		}
	}

	/**
	 * Runs every frame in STATE_REWARD. The first frame levels up the first team-0 fighter with
	 * enough exp, by one level only, and remembers it. Later frames draw that banner and return
	 * before stepCounter++. When input in STATE_REWARD sees phaseCounter at 3 or more, it resets
	 * both counters, so the scan runs again and level-ups show one after another. Once a scan
	 * finds none, the battle ends.
	 */
	public void showWin() {
		showMessage("战斗胜利！");
		if (stepCounter == 0) {
			lastName = null;
			lastLevel = 0;
			for (int m = 0; m < fighters.length; m++) {
				if (fighters[m].team != KIND_ALLY) {
					continue;
				}
				if (fighters[m].exp >= fighters[m].nextLevelExp && fighters[m].level < 99) {
					fighters[m].exp -= fighters[m].nextLevelExp;
					fighters[m].setLevel(++fighters[m].level);
					lastLevel = fighters[m].level;
					lastName = fighters[m].name;
					break;
				}
			}
		} else if (lastName != null) {
			drawLevelUp(lastName, lastLevel);
			return;
		} else {
			phaseCounter = 0;
			GameEngine.markBattleEnded();
		}
		System.out.println(new StringBuffer().append("wait:: ").append(stepCounter).toString());
		stepCounter++;
	}

	/**
	 * Only the single-target ranges 1, 4, 5 and 8 move the cursor, and only for ROW_FRONT and
	 * ROW_BACK; onKey also sends ROW_MID and ROW_LEFT, which change nothing here. Ranges 1 and 8
	 * aim at allies, and range 8 looks for dead ones.
	 */
	private void applyAction(byte range, int dir) {
		switch (range) {
		case 1: case 4: case 5: case 8:
			boolean friendly = range == 1 || range == 8;
			int checkCondition = range == 8 ? 1 : 0;
			System.out.println(new StringBuffer().append("isFr = ").append(friendly).append(", checkCondition = ").append(checkCondition).toString());
			switch (dir) {
			case ROW_FRONT:
				moveCursorTo(dir, friendly, phaseCounter - 1, checkCondition);
				break;
			case ROW_BACK:
				moveCursorTo(dir, friendly, phaseCounter + 1, checkCondition);
				break;
			}
			break;
		}
	}

	/**
	 * An empty, dead or revive-mode slot starts a scan with findCursorSlot and keeps the cursor
	 * when it returns -1. A living occupant is taken only if its team is 0 for friendly aims or 1
	 * for hostile ones.
	 */
	private void moveCursorTo(int dir, boolean friendly, int slot, int checkCondition) {
		byte fighterIndex = fighterAtSlot(slot);
		if (fighterIndex == -1 || checkCondition == 1 || !fighters[fighterAtSlot(slot)].isAlive()) {
			if (findCursorSlot(friendly, slot, checkCondition, dir) != -1) {
				phaseCounter = findCursorSlot(friendly, slot,checkCondition, dir);
			}
		} else if ((fighters[fighterIndex].team == KIND_ALLY
				&& friendly == true)
				|| (fighters[fighterIndex].team == KIND_ENEMY
						&& friendly == false)) {
			phaseCounter = slot;
		}
	}

	private void tryCursorStep(int dir, boolean friendly, int slot, int condition) {
		switch (dir) {
		case 1:
			if (friendly && phaseCounter % 1 == 0) {
				return;
			}
			if (friendly == false
					&& phaseCounter % 1 == 0) {
				return;
			}
			break;
		case 3:
			if (friendly && phaseCounter % 1 == 0) {
				return;
			}
			if (!friendly && phaseCounter % 1 == 0) {
				return;
			}
			break;
		}
		if (fighterAtSlot(slot) != -1 && (condition == 1 || fighters[fighterAtSlot(slot)].isAlive())) {
			phaseCounter = slot;
		}
	}

	/**
	 * ROW_FRONT scans downward from start to 6 or 0. ROW_BACK scans upward from start to 12 or 6.
	 * The /1*1 terms leave start unchanged.
	 */
	private byte findCursorSlot(boolean friendly, int start, int condition, int dir) {
		// For example, a friendly ROW_FRONT scan from 8 tries 8, 7 and 6, and a hostile ROW_BACK
		// scan from 2 tries 2 to 5; the first usable slot wins and -1 leaves the cursor where it
		// is.
		int top = 0;
		int bottom = 0;
		switch (dir) {
		case ROW_FRONT:
			top = start / 1 * 1 + 1 - 1;
			bottom = friendly ? 6 : 0;
			for (int k = top; k >= bottom; k--) {
				if (isSlotUsable(k, condition)) {
					return (byte) k;
				}
			}
			break;
		case ROW_BACK:
			top = start / 1 * 1;
			bottom = friendly ? ENEMY_POSITIONS.length : 6;
			for (int k = top; k < bottom; k++) {
				if (isSlotUsable(k, condition)) {
					return (byte) k;
				}
			}
			break;
		}
		return -1;
	}

	/**
	 * Condition 0 wants a living occupant and condition 1 a dead one; an empty slot never
	 * qualifies.
	 */
	private boolean isSlotUsable(int slot, int condition) {
		if (fighterAtSlot(slot) != -1) {
			byte fighterIdx = fighterAtSlot(slot);
			switch (condition) {
			case 0:
				if (fighters[fighterIdx].isAlive()) {
					return true;
				}
				break;
			case 1:
				if (!fighters[fighterIdx].isAlive()) {
					return true;
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Returns the first fighter in array order at that slot. All partyData units are placed at
	 * slot 6, so only the first of them is found there.
	 */
	private static byte fighterAtSlot(int slot) {
		if (slot < 0 || slot >= ENEMY_POSITIONS.length) {
			return -1;
		}
		for (int m = 0; m < fighters.length; m++) {
			if (fighters[m].positionIndex == slot) {
				return (byte) m;
			}
		}
		return -1;
	}

	/**
	 * Blocks pointless or disallowed use and shows a tip when it returns false. Usage 0 and 1
	 * cannot be used in battle. Skills with no hp or mp amounts are checked by effect: type 3
	 * needs status 0 or a matching status on the target (for range 3, any living ally with status
	 * 6 to 8), and type 7 needs energy below the cap. Skills with amounts: type 4 needs missing
	 * hp, type 5 missing mp, and type 6 any living ally missing either, whatever the range.
	 */
	private boolean canUseSkill(Skill sk, int index) {
		if (sk.usage == 1 || sk.usage == 0) {
			GameCanvas.showTip(new String[]{"无法在战斗中使用！"});
			return false;
		}
		if ((sk.power == 0) && (sk.hpFlat == 0) && (sk.mpPercent == 0) && (sk.mpFlat == 0)) {
			switch (sk.effectType) {
			case 3:
				byte stateType = sk.status;
				if (stateType == 0) {
					return true;
				}
				if (sk.targetRange == 3) {
					boolean canUse = false;
					for (int i = 0; i < fighters.length; i++) {
						if (fighters[i].team == KIND_ALLY
								&& fighters[i].isAlive()) {
							for (int j = 0; j < fighters[i].statusEffects.length; j++) {
								if (fighters[i].statusEffects[j][0] > 0
										&& j >= 6 && j <= 8) {
									canUse = true;
									break;
								}
							}
						}
					}
					if (!canUse) {
						GameCanvas.showTip(new String[]{"无需使用！"});
					}
					return canUse;
				}
				if (fighters[index].statusEffects[stateType][0] > 0) {
					return true;
				}
				GameCanvas.showTip(new String[]{"无需使用！"});
				return false;
			case 7:
				if (sk.targetRange == 3) {
					boolean canUse = false;
					for (int i = 0; i < fighters.length; i++) {
						if (fighters[i].team == KIND_ALLY
								&& fighters[i].isAlive()
								&& fighters[i].getEnergy() < fighters[i].energyCap) {
							canUse = true;
							break;
						}
					}
					if (!canUse) {
						GameCanvas.showTip(new String[]{"无需使用！"});
					}
					return canUse;
				}
				boolean needsEnergy = fighters[index].getEnergy() != fighters[index].energyCap;
				if (!needsEnergy) {
					GameCanvas.showTip(new String[]{"无需使用！"});
				}
				return needsEnergy;
			default:
				return true;
			}
		}
		switch (sk.effectType) {
		case 3:
			return true;
		case 4:
			if (sk.targetRange == 3) {
				boolean canUse = false;
				for (int i = 0; i < fighters.length; i++) {
					if (fighters[i].team == KIND_ALLY
							&& fighters[i].isAlive()
							&& fighters[i].hp < fighters[i].maxHp) {
						canUse = true;
						break;
					}
				}
				if (!canUse) {
					GameCanvas.showTip(new String[]{"无需使用！"});
				}
				return canUse;
			}
			boolean needsHp = fighters[index].hp != fighters[index].maxHp;
			if (!needsHp) {
				GameCanvas.showTip(new String[]{"无需使用！"});
			}
			return needsHp;
		case 5:
			if (sk.targetRange == 3) {
				boolean canUse = false;
				for (int i = 0; i < fighters.length; i++) {
					if (fighters[i].team == KIND_ALLY
							&& fighters[i].isAlive()
							&& fighters[i].mp < fighters[i].maxMp) {
						canUse = true;
						break;
					}
				}
				if (!canUse) {
					GameCanvas.showTip(new String[]{"无需使用！"});
				}
				return canUse;
			}
			boolean needsMp = fighters[index].mp < fighters[index].maxMp;
			if (!needsMp) {
				GameCanvas.showTip(new String[]{new StringBuffer().append(fighters[index].name).append("无需使用！").toString()});
			}
			return needsMp;
		case 6:
			for (int i = 0; i < fighters.length; i++) {
				if ((fighters[i].team == KIND_ALLY && fighters[i].isAlive())
						&& ((fighters[i].hp < fighters[i].maxHp) || (fighters[i].mp < fighters[i].maxMp))) {
					return true;
				}
			}
			GameCanvas.showTip(new String[]{"无需使用！"});
			return false;
		default:
			return true;
		}
	}

	/**
	 * Returns the slot where the cursor starts: the actor's slot for ranges 0, 1, 3 and 9, the
	 * first living enemy's slot for 4 to 7, the first fallen non-enemy's slot for 8, and 0
	 * otherwise. Callers treat -1, which only range 8 with no one fallen or a bad actorIndex can
	 * give, as nothing to target.
	 */
	private static int initTargetSide(Skill sk) {
		System.out.println(new StringBuffer().append("init index sk name = ").append(sk.name).append(", sk range = ").append(sk.targetRange).toString());
		switch (sk.targetRange) {
		case 0: case 1: case 3: case 9:
			System.out.println("非死亡友方");
			return fighterSlot(actorIndex);
		case 5: case 4: case 7: case 6:
			System.out.println("敌方");
			return firstEnemy();
		case 8:
			System.out.println("死亡友方");
			return firstDeadAlly();
		}
		return 0;
	}

	/**
	 * Returns slot 0 when no enemy is alive.
	 */
	private static byte firstEnemy() {
		int m = 0;
		for (m = 0; m < fighters.length; m++) {
			if (fighters[m].isAlive()
					&& fighters[m].team == KIND_ENEMY) {
				return fighterSlot(m);
			}
		}
		return 0;
	}

	private static byte fighterSlot(int index) {
		if ((index < 0) || (index >= fighters.length)) {
			return -1;
		}
		return fighters[index].positionIndex;
	}

	/**
	 * Counts team 2 as allies as well; returns -1 when every non-enemy is alive.
	 */
	private static byte firstDeadAlly() {
		int m = 0;
		for (m = 0; m < fighters.length; m++) {
			if (fighters[m].team != KIND_ENEMY
					&& !fighters[m].isAlive()) {
				return fighters[m].positionIndex;
			}
		}
		return -1;
	}

	/**
	 * Taps mirror the keys: a tap on the entry that is already selected confirms through
	 * onKey(-5), and a tap elsewhere only moves the selection. Item grids are 301×124 at 165,127,
	 * split into 39×32 cells.
	 */
	public void handleMenuInput(int lx, int ly) {
		int cell = 0;
		switch (state) {
		case STATE_TARGET: {
			if (paused) {
				return;
			}
			// Button boxes are 100×95, at x 25 or 515 by column and rows 95 px apart, the same
			// layout drawStatusGrid uses.
			int[][] buttons = new int[new int[] { 0, 1, 2, 3, 4 }.length][];
			for (int i = 0; i < buttons.length; i++) {
				buttons[i] = new int[] { 25 + i / 3 * 490, i % 3 * 95, 100, 95 };
				if (RenderCache.containsPoint(buttons[i], lx, ly)) {
					if (menuIndex == i) {
						onKey(-5);
					} else {
						menuIndex = i;
					}
				}
			}
			break;
		}
		case STATE_ACTION:
			pickFighterAt(lx, ly);
			break;
		case STATE_ITEM: {
			int[] grid = { 165, 127, 301, 124 };
			if (RenderCache.containsPoint(grid, lx, ly)) {
				cell = RenderCache.cellIndexAt(grid, lx, ly, 39, 32);
				if (BagScreen.gridIndex == cell) {
					onKey(-5);
				} else {
					BagScreen.gridIndex = cell;
					BagScreen.updateDetail();
				}
			}
			GameCanvas.handleFourButtonTouch(lx, ly);
			break;
		}
		case STATE_EQUIP: {
			BattleUnit fighter = fighters[actorIndex];
			// Skills are listed three per page. A tap on a row maps to BagScreen.gridIndex only if it
			// falls within the skill count.
			int page = BagScreen.gridIndex / 3;
			int len = fighter.battleSkills.length;
			int[] list = { 157, 132, 303, 90 };
			if (RenderCache.containsPoint(list,lx, ly)) {
				cell = RenderCache
						.cellIndexAt(list, lx, ly, 303, 31);
				if (BagScreen.gridIndex % 3 == cell) {
					onKey(-5);
				} else if (cell + page * 3 < len) {
					BagScreen.gridIndex = cell + page * 3;
					BagScreen.showLinkedSkillDetail();
				}
				return;
			}
			// The top half of the bar pages back by three and the bottom half forward by three,
			// clamped to 0..len-1; with five skills, gridIndex 4 goes back to 1, and forward stays
			// at 4.
			int[] bar = { 468, 132, 24, 90 };
			if (RenderCache.containsPoint(bar, lx, ly)) {
				// move cursor
				if (RenderCache.cellIndexAt(bar, lx, ly, 24, 45) == 0) {
					BagScreen.gridIndex = Math.max(0, BagScreen.gridIndex - 3);
					BagScreen.showLinkedSkillDetail();
				} else {
					BagScreen.gridIndex = Math.min(len - 1, BagScreen.gridIndex + 3);
					BagScreen.showLinkedSkillDetail();
				}
			}
			GameCanvas.handleFourButtonTouch(lx, ly);
			break;
		}
		case STATE_LOSE: {
			int[] grid = { 165, 127, 301, 124 };
			if (RenderCache.containsPoint(grid,lx, ly)) {
				cell = RenderCache.cellIndexAt(grid, lx, ly, 39, 32);
				if (BagScreen.gridIndex == cell) {
					onKey(-5);
				} else {
					BagScreen.gridIndex = cell;
					BagScreen.updateDetail();
				}
			}
			GameCanvas.handleFourButtonTouch(lx, ly);
			break;
		}
		case STATE_RESULT:
			if (stepCounter >= 3) {
				stepCounter = 0;
				changeState(STATE_REWARD);
			}
			break;
		case STATE_REWARD:
			if (phaseCounter >= 3) {
				stepCounter = 0;
				phaseCounter = 0;
			}
			break;
		case STATE_END:
			skipTurn();
			break;
		}
	}

	/**
	 * Each fighter's hit box is 40×70, standing on its slot point, checked from the last fighter
	 * down so later entries win overlaps. Ranges 0 to 3 and 8 accept only non-enemies and the rest
	 * only enemies; range 8 accepts only the fallen and every other range only the living. A tap
	 * that hits no valid fighter goes to the four-button handler.
	 */
	private void pickFighterAt(int lx, int ly) {
		int[][] hitAreas = new int[fighters.length][];
		for (int i = fighters.length - 1; i >= 0; i--) {
			hitAreas[i] = new int[] { ENEMY_POSITIONS[fighters[i].positionIndex][0] - 20,
					ENEMY_POSITIONS[fighters[i].positionIndex][1] - 70, 40, 70 };
			if (!RenderCache.containsPoint(hitAreas[i],lx, ly)) {
				continue;
			}
			byte range = fighters[actorIndex].skill.targetRange;
			boolean chooseAlly = range == 0 || range == 1 || range == 2 || range == 3 || range == 8;
			boolean reviving = range == 8;
			if ((chooseAlly ? fighters[i].team == KIND_ENEMY
					: fighters[i].team != KIND_ENEMY)
					|| (reviving && fighters[i].isAlive())) {
				continue;
			}
			if (!reviving && !fighters[i].isAlive()) {
				continue;
			}
			selectedTarget = fighters[i].positionIndex;
			if (phaseCounter == selectedTarget) {
				onKey(-5);
			} else {
				phaseCounter = selectedTarget;
			}
			return;
		}
		GameCanvas.handleFourButtonTouch(lx, ly);
	}

	/**
	 * Does nothing while active is false.
	 */
	public void onKey(int keyCode) {
		if (!active) {
			return;
		}
		// Key 48 first clears paused in every state, and STATE_TARGET then flips it, so pressing
		// 48 in STATE_TARGET always ends with paused set, while pressing it elsewhere ends auto
		// mode.
		if (keyCode == 48) {
			paused = false;
		}
		switch (state) {
		case STATE_TARGET:
			if (paused) {
				return;
			}
			switch (keyCode) {
			case -7:
				menuIndex = 0;
				break;
			case -6:
			case -5:
			case 53:
				// 0 sets up learned skill 0 and goes straight to target choice. 1 opens the skill
				// list (STATE_EQUIP), 2 the battle items (STATE_ITEM), and 3 a ten-entry list
				// (STATE_LOSE). 4 opens intro screen 5 unless Config.isLocked(0), which shows a
				// tip instead.
				switch (menuIndex) {
				case 0:
					GameEngine.setupSkill(fighters[actorIndex],
							fighters[actorIndex].learnedSkills[0], true);
					changeState(STATE_ACTION);
					phaseCounter = initTargetSide(fighters[actorIndex].skill);
					break;
				case 1:
					BagScreen.setItems(null,
							GameEngine.skillLevelIndices(fighters[actorIndex]),
							true);
					BagScreen.gridIndex = 0;
					BagScreen.showLinkedSkillDetail();
					changeState(STATE_EQUIP);
					break;
				case 2:
					BagScreen.setItems(game.items,
							GameEngine.findMatchingItems(0, Prop.CATEGORY_BATTLE),
							true);
					BagScreen.selectedIndex = 0;
					BagScreen.entryCount = 0;
					BagScreen.clearCount = 0;
					BagScreen.minLevel = 0;
					BagScreen.updateDetail();
					BagScreen.gridIndex = 0;
					changeState(STATE_ITEM);
					break;
				case 3:
					BagScreen.openItemList(0,
							new short[] { 8, 9, 10, 11, 12, 13, 14, 15, 16, 6 }, 100);
					BagScreen.selectedIndex = 0;
					BagScreen.entryCount = 0;
					BagScreen.clearCount = 0;
					BagScreen.minLevel = 0;
					BagScreen.updateDetail();
					BagScreen.gridIndex = 0;
					changeState(STATE_LOSE);
					break;
				case 4:
					if (!Config.isLocked(0)) {
						GameCanvas.instance.introScreen.select(5);
						break;
					}
					GameCanvas.showTip(new String[]{"该功能暂未开启"});
					break;
				}
				break;
			case 48:
				paused = !paused;
				break;
			}
			break;
		case STATE_ACTION:
			switch (keyCode) {
			case -11:
			case -7:
				changeState(previousState);
				break;
			case -6:
			case -5:
			case 53:
				// A confirm acts only when STATE_ACTION came from the command, item or skill
				// state. The cursor slot becomes targetIndex, and only after canUseSkill passes is
				// an item consumed (item path only), the effect applied, targets chosen and the
				// action script started. gridIndex is reset either way.
				switch (previousState) {
				case STATE_TARGET:
				case STATE_ITEM:
				case STATE_EQUIP:
					targetIndex = fighterAtSlot(phaseCounter);
					if (canUseSkill(fighters[actorIndex].skill,
							targetIndex)) {
						if (previousState == STATE_ITEM) {
							GameEngine.reduceStack(
									BagScreen.bagSlots[BagScreen.gridIndex],
									1);
						}
						GameEngine.applySkillEffect(
								fighters[actorIndex]);
						chooseTargets(fighters[actorIndex]);
						changeState(STATE_SELECT);
						fighters[actorIndex].scriptRunning = true;
						fighters[actorIndex].turnPhase = 0;
						selectPos = fighters.length - game.partyIds.length + 1;
						hoverFlag = false;
					}
					BagScreen.gridIndex = 0;
					break;
				}
				break;
			case -4:
			case 54:
				applyAction(fighters[actorIndex].skill.targetRange,
						ROW_MID);
				break;
			case -3:
			case 52:
				applyAction(fighters[actorIndex].skill.targetRange,
						ROW_LEFT);
				break;
			case -2:
			case 56:
				applyAction(fighters[actorIndex].skill.targetRange,
						ROW_BACK);
				selectPos = selectPos < fighters.length ? selectPos + 1
						: selectPos;
				hoverFlag = true;
				break;
			case -1:
			case 50:
				applyAction(fighters[actorIndex].skill.targetRange,
						ROW_FRONT);
				selectPos = selectPos > fighters.length - game.partyIds.length + 1 ? selectPos - 1
						: selectPos;
				hoverFlag = false;
				break;
			}
			break;
		case STATE_ITEM:
			switch (keyCode) {
			case -11:
			case -7:
				changeState(STATE_TARGET);
				BagScreen.gridIndex = 0;
				break;
			case -6:
			case -5:
				if (BagScreen.bagSlots.length > 0) {
					if (BagScreen.gridIndex >= BagScreen.bagSlots.length) {
						return;
					}
					short[] entry = (short[]) BagScreen.itemList
							.elementAt(BagScreen.bagSlots[BagScreen.gridIndex]);
					Prop item = game.itemDefs[game
							.itemIndexOf(entry[1])];
					// Type-4 items escape the battle: in a battle that allows it, this goes to
					// STATE_ESCAPE and uses one up, leaving battleResult at -1, which endBattle
					// shows as a successful escape.
					if (item.typeId == 4) {
						if (canEscape) {
							changeState(STATE_ESCAPE);
							GameEngine.removeItem(
									0,
									game.itemIndexOf(entry[1]),
									1);
						} else {
							GameCanvas.showTip(new String[]{"此战斗无法逃跑"});
						}
					} else {
						if (item.flags == 0 || item.flags == 1) {
							GameCanvas.showTip(new String[]{ "战斗中无法使用！"});
							return;
						} 
						// useItem turns the item into the actor's current skill before
						// initTargetSide reads its range; -1 means there is nothing to target,
						// such as a revive item with no one down.
						useItem(game.itemIndexOf(entry[1]));
						phaseCounter = initTargetSide(fighters[actorIndex].skill);
						if (phaseCounter != -1) {
							changeState(STATE_ACTION);
						} else {
							GameCanvas.showTip(new String[]{"无需使用该物品"});
						}
					}
				}
				break;
			default:
				BagScreen.moveGridCursor(keyCode);
				break;
			}
			break;
		case STATE_EQUIP:
			switch (keyCode) {
			case -11:
			case -7:
				changeState(STATE_TARGET);
				BagScreen.gridIndex = 0;
				break;
			case -6:
			case -5:
				if (BagScreen.bagSlots.length > 0) {

					// The first setupSkill call passes false so unpaidCost can check the skill;
					// only when it returns -1 is the skill set up again with true. Returns 0, 1
					// and 2 each show the tip for one missing resource.
					GameEngine.setupSkill(fighters[actorIndex],
							new short[] { fighters[actorIndex].battleSkills[BagScreen.gridIndex].id },
							false);

					byte shortfall = GameEngine.unpaidCost(
							fighters[actorIndex]);
					if (shortfall == -1) {
						GameEngine.setupSkill(fighters[actorIndex],
								new short[] { fighters[actorIndex].battleSkills[BagScreen.gridIndex].id },
								true);
						phaseCounter = initTargetSide(fighters[actorIndex].skill);
						if (phaseCounter != -1) {
							changeState(STATE_ACTION);
						} else {
							GameCanvas.showTip(new String[]{"无需使用该技能"});
						}
					} else if (shortfall == 0) {
						GameCanvas.showTip(new String[]{"神不够"});
					} else if (shortfall == 1) {
						GameCanvas.showTip(new String[]{"怒不够"});
					} else if (shortfall == 2) {
						GameCanvas.showTip(new String[]{"精不够"});
					}
				}
				break;
			default:
				BagScreen.moveSelection(
						fighters[actorIndex], keyCode);
				break;
			}
			break;
		case STATE_LOSE:
			switch (keyCode) {
			case -7:
				BagScreen.gridIndex = 0;
				changeState(STATE_TARGET);
				break;
			case -6:
			case -5:
			case 53:
				// The list opened by menu entry 3 has ten entries, so indices of 10 or more are
				// ignored.
				if (BagScreen.gridIndex >= 10) {
					break;
				}
				BagScreen.selectedIndex = BagScreen.gridIndex;
				BagScreen.selectItem(BagScreen.bagSlots[BagScreen.gridIndex]);
				break;
			default:
				BagScreen.moveGridCursorKey(keyCode);
				break;
			}
			break;
		case STATE_RESULT:
			if (stepCounter >= 3) {
				stepCounter = 0;
				changeState(STATE_REWARD);
			}
			break;
		case STATE_REWARD:
			if (phaseCounter >= 3) {
				stepCounter = 0;
				phaseCounter = 0;
			}
			break;
		case STATE_END:
			skipTurn();
			break;
		}
	}

	/**
	 * Holds one script and argument; fireCallback runs it once and then clears it, so a second
	 * call does nothing.
	 */
	public void setCallback(EventScript script, short arg) {
		callback = script;
		callbackArg = arg;
	}

	public void fireCallback() {
		if (callback != null) {
			callback.loadString(callbackArg);
			callback = null;
		}
	}

	/**
	 * Scales the owner's own maxHp by the skill's power and adds hpFlat; no defense or critical
	 * hit is involved.
	 */
	public static int calcDamage(BattleUnit owner, Skill sk) {
		return RenderCache.percentOf(owner.maxHp, sk.power)
				+ sk.hpFlat;
	}

	/**
	 * Example: val 100, percent 150, defenseRate 110, defense 50, flat 10 gives 150, then 165,
	 * then 165 - 50 + 10 = 125. A critical doubles this to 250, then the boost is applied, and the
	 * result is never below 1. Targets already at 0 hp take 0.
	 */
	public static int calcHit(BattleUnit attacker, BattleUnit target, Skill sk) {
		if (!target.isAlive()) {
			return 0;
		}
		int val = RenderCache.randomBetween(attacker.minAttack,
				attacker.maxAttack);
		int targetDef = target.defense;
		short rate = defenseRate(attacker);
		int damage = 0;
		switch (sk.effectType) {
		// Effect type 0 uses only the percent and flat amount, skipping defense, critical hits,
		// the boost and the floor of 1.
		case 0: 
			damage = RenderCache.percentOf(val, sk.power)
					+ sk.hpFlat;
			break;
		case 1:
		case 2:
		default:
			short percent = sk.power;
			int flat = sk.hpFlat;
			System.out.println(new StringBuffer().append("sk name = ").append(sk.name).append(", perHurt = ").append(percent).toString());
			damage = Math.max(
					applyBuff(((val * percent / 100) * rate / 100 - targetDef + flat)
							* (attacker.criticalHit ? 2 : 1),attacker, sk), 1);
			break;
		}
		return damage;
	}
	
	/**
	 * Leaves damage unchanged unless the skill has boostLevel above 0 and the attacker has the
	 * boost equipment (equipLevel not -1). The percent comes from the entity at the equipment's
	 * sockets + refineStage; a value of 20 turns 250 into 300.
	 */
	private static int applyBuff(int damage, BattleUnit attacker, Skill sk) {
	  // 杀伤力 = 杀伤力* (100+提高杀伤) /100
	    if (sk.boostLevel <= 0)
	      return damage;
	    int phase = GameEngine.equipLevel(attacker, Equipment.BOOST_ID);
	    if (phase == -1)
	      return damage;
	    Equipment eq = game.equipDefs[Equipment.BOOST_ID];
	    return damage * (100 + PakLoader.entities[eq.sockets + eq.refineStage].value) / 100;
	}

	/**
	 * Gives a value within about 5 percent either way; 200 gives 190..210.
	 */
	public static int randomAround(int value) {
		return RenderCache.randomBetween(value * 95 / 100,
				value * 105 / 100);
	}

	/**
	 * A percent multiplier that calcHit applies to the attacker's rolled damage:
	 * statusEffects[2][1] of 30 and [3][1] of 10 give 120.
	 */
	public static short defenseRate(BattleUnit f) {
		return (short) (100 + f.statusEffects[2][1] - f.statusEffects[3][1]);
	}

	public static short speedOf(BattleUnit f) {
		return f.statusEffects[6][1];
	}

	/**
	 * Deals 25% of maxHp, so maxHp 400 loses 100 hp, floored at 0. The death animation is chosen
	 * from the resulting hp.
	 */
	public static void applyPoison(BattleUnit fighter) {
		addEffect(fighter.maxHp * 25 / 100, 0, fighter.posX,
				fighter.posY, fighter.posY + 2000);
		fighter.hp -= fighter.maxHp * 25 / 100;
		fighter.hp = Math.max(0, fighter.hp);
		// 敌人毒发身亡时通知任务（击杀任务）
		if (!fighter.isAlive() && fighter.isEnemyTeam()) {
			MapLayer.onEvent(0, fighter.side);
		}
		fighter.setActionState(fighter.isAlive() ? ANIM_HURT
				: ANIM_DOWN);
		fighter.recalcStats();
	}

	/**
	 * The active flag is what hasActiveAction checks before update moves on.
	 */
	public static void markActive(BattleUnit f) {
		f.active = true;
	}

	public static void markInactive(BattleUnit f) {
		f.active = false;
	}

	/**
	 * Marks every fighter active except f.
	 */
	public static void resetOne(BattleUnit f) {
		resetAll();
		markInactive(f);
	}

	public static void resetAll() {
		for (int i = 0; i < fighters.length; i++) {
			markActive(fighters[i]);
		}
	}

	public static void clearAllFlags() {
		for (int i = 0; i < fighters.length; i++) {
			fighters[i].active = false;
		}
	}

	/**
	 * Returns the first empty slot in 0..5 (front) or 6..11, or -1 when that half is full.
	 */
	private static byte findFreeSlot(boolean front) {
		int first = front ? 0 : 6;
		for (int m = first; m < first + 6; m++) {
			if (fighterAtSlot(m) == -1) {
				return (byte) m;
			}
		}
		return -1;
	}

	/**
	 * Sets the sender's skill and targets and starts its action script without changing state, so
	 * update waits for it through hasActiveAction.
	 */
	public static void castOn(int senderIdx, int slot, int skillIdx) {
		GameEngine.setupSkill(fighters[senderIdx],
				new short[] { (short) skillIdx }, true);
		targetIndex = (byte) slot;
		chooseTargets(fighters[senderIdx]);
		fighters[senderIdx].scriptRunning = true;
		fighters[senderIdx].turnPhase = 0;
	}

	/**
	 * Builds a pseudo-skill from item 0x25, then copies the item's values into it so canUseSkill
	 * and applySkillEffect treat the item like a skill. The effect is 6 when the item restores
	 * both hp and mp, 5 for mp only, 4 for hp only and 7 for a buff only; otherwise the base
	 * skill's type is kept. An item with healPercent 30 and mpValue 50 becomes type 6.
	 */
	public static void useItem(int itemIndex) {
		GameEngine.setupSkill(fighters[actorIndex],
				new short[] { 0x25 }, true);
		fighters[actorIndex].skill.name = game.itemDefs[itemIndex].name;
		fighters[actorIndex].skill.targetRange = game.itemDefs[itemIndex].category;
		boolean hasHp = false;
		boolean hasMp = false;
		if (game.itemDefs[itemIndex].healPercent > 0
				|| game.itemDefs[itemIndex].healValue > 0) {
			hasHp = true;
		}
		if (game.itemDefs[itemIndex].mpPercent > 0
				|| game.itemDefs[itemIndex].mpValue > 0) {
			hasMp = true;
		}
		if (hasHp && hasMp) {
			fighters[actorIndex].skill.effectType = 6;
		} else if (hasMp) {
			fighters[actorIndex].skill.effectType = 5;
		} else if (hasHp) {
			fighters[actorIndex].skill.effectType = 4;
		} else if (game.itemDefs[itemIndex].buffValue > 0) {
			fighters[actorIndex].skill.effectType = 7;
		}
		fighters[actorIndex].skill.animation = game.itemDefs[itemIndex].tier;
		fighters[actorIndex].skill.power = game.itemDefs[itemIndex].healPercent;
		fighters[actorIndex].skill.hpFlat = game.itemDefs[itemIndex].healValue;
		fighters[actorIndex].skill.mpPercent = game.itemDefs[itemIndex].mpPercent;
		fighters[actorIndex].skill.mpFlat = game.itemDefs[itemIndex].mpValue;
		fighters[actorIndex].skill.energyPercent = game.itemDefs[itemIndex].buffValue;
		fighters[actorIndex].skill.status = game.itemDefs[itemIndex].durability;
		fighters[actorIndex].skill.boostLevel = 0;
		fighters[actorIndex].skill.comboCount = 0;
		fighters[actorIndex].skill.delay = 0;
	}

	/**
	 * Returns the index of the kindIdx-th fighter of teamType, counted from 0 in array order, or
	 * -1 when there are fewer.
	 */
	public static byte fighterOfKind(int teamType, int kindIdx) {
		int count = 0;
		for (int n = 0; n < fighters.length; n++) {
			if (fighters[n].team == teamType) {
				if (count == kindIdx) {
					return (byte) n;
				}
				count++;
			}
		}
		return -1;
	}

	/**
	 * Grows the array by one, and the new unit's index is the old length; indices of existing
	 * fighters do not change.
	 */
	public static void addFighter(byte[] data, String imagePath,
			int teamType, int position) {
		BattleUnit[] previous = fighters;
		fighters = new BattleUnit[previous.length + 1];
		System.arraycopy(previous, 0, fighters, 0, previous.length);
		fighters[previous.length] = new BattleUnit();
		fighters[previous.length].init(data, imagePath);
		setupFighter(fighters[previous.length], teamType, position);
	}

	/**
	 * Re-initialises the unit in place, so its index and any references to it stay the same.
	 */
	public static void replaceFighter(int fighterIdx, byte[] data,
			String imagePath, int teamType, int position) {
		fighters[fighterIdx].init(data, imagePath);
		setupFighter(fighters[fighterIdx], teamType, position);
	}

	/**
	 * Loads the model's pak data and images before initFighter places the unit, and zeroes
	 * waitTime.
	 */
	public static void setupFighter(BattleUnit fighter, int teamType,
			int position) {
		String[] fighterImages = new String[] { new StringBuffer().append("").append(fighter.modelId).toString() };
		PakLoader.loadFighters(fighterImages);
		RenderCache.ensureImagesLoaded(4, fighterImages);
		initFighter(fighter, teamType, position);
		fighter.waitTime = 0;
	}

	/**
	 * Every non-enemy is fully restored to idle, and every living enemy drops to 1 hp and is
	 * marked as having acted.
	 */
	public static void resetTurn() {
		actorIndex = 0;
		for (int m = 0; m < fighters.length; m++) {
			BattleUnit f = fighters[m];
			if (f.team != KIND_ENEMY) {
				f.hp = f.maxHp;
				f.mp = f.maxMp;
				f.setActionState(ANIM_IDLE);
			} else {
				if (f.hp > 0) {
					f.hp = 1;
				}
				f.acted = true;
			}
		}
	}

	/**
	 * Starts the actor's action script with its current skill and targets, without choosing new
	 * ones.
	 */
	public static void skipTurn() {
		changeState(STATE_SELECT);
		fighters[actorIndex].scriptRunning = true;
		fighters[actorIndex].turnPhase = 0;
	}

	/**
	 * Sets up skill 0x24 for the actor, puts the cursor at that skill's start slot, then picks
	 * targets from that slot. The state is not changed here.
	 */
	public static void autoSelect() {
		GameEngine.setupSkill(fighters[actorIndex],
				new short[] { 0x24 }, true);
		phaseCounter = initTargetSide(fighters[actorIndex].skill);
		targetIndex = fighterAtSlot(phaseCounter);
		chooseTargets(fighters[actorIndex]);
	}
}
