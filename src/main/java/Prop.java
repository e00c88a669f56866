/**
 * 道具物品。
 */
public final class Prop extends Item {
	int typeId;
	byte category;
	byte flags;
	byte stackCount;
	short healValue;
	byte healPercent;
	short mpValue;
	byte mpPercent;
	byte buffValue;
	boolean bound;
	byte durability;
	byte tier;
	int index;
	// 第 23 关补发的 33 号道具数量（重新游戏时所持仙陨碎片，GameCanvas.computeBonusExpSetup），-1 为无
	static int patchCount = -1;

	public static final byte CATEGORY_RECOVER = 0;
	public static final byte CATEGORY_ASSIST = 1;
	public static final byte CATEGORY_RECOVER_2 = 2;
	public static final byte CATEGORY_ENHANCE = 3;
	public static final byte CATEGORY_STORE = 4;
	public static final byte CATEGORY_SECRET = 5;
	public static final byte CATEGORY_TASK = 6;
	public static final byte CATEGORY_7 = 7;

	public static final byte[] VALID_KINDS_A = { 0, 1, 2 };

	/**
	 * CATEGORY_BATTLE is this same array object, so a write to an element through either name is
	 * seen through both.
	 */
	public static final byte[] VALID_KINDS_B = { 0, 1, 2, 4 };

	// 战斗中可用的道具类型（含 4 号逃跑道具）
	public static final byte[] CATEGORY_BATTLE = VALID_KINDS_B;

	public static final byte[] VALID_KINDS_C = { 5, 3 };

	public static final byte[] VALID_KINDS_D = { 4, 6, 7, 4 };

	public static final int MAX_TYPE = 6;

	public static final int TYPE_27 = 27;
	public static final int TYPE_28 = 28;
	public static final int TYPE_29 = 29;
	public static final int TYPE_30 = 30;
	public static final int TYPE_31 = 31;
	public static final int TYPE_32 = 32;
	public static final int TYPE_33 = 33;
	public static int NO_INDEX = -1;

	public static final int TYPE_24 = 24;
	public static final int TYPE_25 = 25;
	public static final int TYPE_26 = 26;

	public static final byte SUB_0 = 0;
	public static final byte SUB_1 = 1;
	public static final byte SUB_2 = 2;
	public static final byte SUB_3 = 3;

	public static final int TYPE_18 = 18;
	public static final int TYPE_19 = 19;
	public static final int TYPE_20 = 20;
	public static final int TYPE_21 = 21;
	public static final int TYPE_22 = 22;
	public static final int TYPE_23 = 23;

	/** 分类名称 */
	public String categoryName() {
		// Categories 0 and 2 share one name; 7 and any other value return an empty string.
		switch (this.category) {
		case CATEGORY_RECOVER:
		case CATEGORY_RECOVER_2:
			return "恢复物品";
		case CATEGORY_ASSIST:
			return "辅助物品";
		case CATEGORY_ENHANCE:
			return "强化物品";
		case CATEGORY_STORE:
			return "存档物品";
		case CATEGORY_SECRET:
			return "秘籍";
		case CATEGORY_TASK:
			return "任务物品";
		}
		return "";
	}

	/**
	 * 计算物品名称颜色：恢复类按 HP/MP/状态组合取色，其余为 0xffff00
	 *
	 * @return 配色
	 */
	public int rarityColor() {
		// Only CATEGORY_RECOVER is examined; CATEGORY_RECOVER_2 and all other categories get the
		// default yellow.
		switch (this.category) {
		case CATEGORY_RECOVER:
			boolean hasHeal = this.healValue > 0 || this.healPercent > 0;
			boolean hasMp = this.mpValue > 0 || this.mpPercent > 0;
			boolean hasBuff = this.buffValue > 0;
			// The checks run in priority order: heal with MP, heal, MP, then buff. healPercent 10
			// with no MP gives charColor('3'), and a recover item with nothing positive breaks out
			// to 0xffff00.
			if (hasHeal && hasMp) {
				return RenderCache.charColor('5');
			}
			if (hasHeal) {
				return RenderCache.charColor('3');
			}
			if (hasMp) {
				return RenderCache.charColor('4');
			}
			if (hasBuff) {
				return 0xff0000;
			}
			break;
		}
		return 0xffff00;
	}

	/**
	 * 是否为 27..32 号类型
	 */
	public boolean isFixedType() {
		// Tests index, not typeId, against the inclusive range 27..32; this is the same as index
		// >= 27 && index <= 32.
		for (int type = TYPE_27; type <= TYPE_32; ++type) {
			if (this.index == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 27..32 号类型对应的等级
	 *
	 * @return 等级；超出范围返回 -1
	 */
	public int getMinLevel() {
		// id 29 gives rel 2, which is level 25. Any rel of 6 or more returns -1.
		int rel = this.index - TYPE_27;
		int[] levels = { 0, 10, 25, 35, 50, 60 };
		if (rel >= 0 && rel < levels.length) {
			return levels[rel];
		}
		return -1;
	}

	/**
	 * 27..32 号类型对应的加成表，每项 3 个整数
	 *
	 * @return 加成表；其他类型为 null
	 */
	public int[][] getBonusTable() {
		int rel = this.index - TYPE_27;
		int[][] out = null;
		// Any index outside 27..32 hits no case and returns null. Each call builds a new table of
		// 3 or 4 rows of 3 ints, so a caller can change it without affecting later calls.
		switch (rel) {
		case 0:
			out = new int[][] { { 0, 28, 1 }, { 0, 0, 5 }, { 0, 3, 5 }, { 1, 96, 1 } };
			break;
		case 1:
			out = new int[][] { { 0, 29, 1 }, { 0, 0, 5 }, { 0, 3, 5 }, { 1, 87, 1 } };
			break;
		case 2:
			out = new int[][] { { 0, 30, 1 }, { 0, 1, 5 }, { 0, 4, 5 } };
			break;
		case 3:
			out = new int[][] { { 0, 31, 1 }, { 0, 1, 5 }, { 0, 4, 5 } };
			break;
		case 4:
			out = new int[][] { { 0, 32, 1 }, { 0, 0, 5 }, { 0, 3, 5 }, { 0, 18, 1 } };
			break;
		case 5:
			out = new int[][] { { 0, 0, 5 }, { 0, 3, 5 }, { 1, 93, 1 } };
			break;
		}
		return out;
	}

	/**
	 * 27..32 号类型对应的价格
	 *
	 * @return 价格；超出范围返回 0
	 */
	public int getPrice() {
		// id 31 gives index 4, which is 600. Any index of 6 or more gives 0.
		int[] prices = { 500, 500, 500, 500, 600, 800 };
		// Reads index only and never the inherited price field; an index below 27 fails the first
		// test and also gives 0.
		return this.index >= TYPE_27 && (this.index - TYPE_27) < prices.length ? prices[this.index - TYPE_27] : 0;
	}
}
