/**
 * 装备物品。
 */
public final class Equipment extends Item {
	short weight;
	byte type; // 装备类型（0-3 剑 / 4-7 衣服 / 8-11 头盔 / 12-15 鞋子 / 16 首饰 / 17 神器）
	byte reserved;
	short lowAttack;
	short highAttack;
	short defense;
	short precision;
	short spirit;
	short dodge;
	short crit;
	byte spareByte;
	short divinePower;
	short immortalPower;
	short durability;
	byte grade;
	byte refineStage;
	int sockets;
	// -1 的装备不会随机掉落
	byte dropFlag;

	public static final byte MAX_SLOT = 8;

	/**
	 * These are mutable statics: each offset is computed from ID_BASE once at class
	 * initialization, so changing ID_BASE later does not move them.
	 */
	public static int ID_BASE = 104;
	public static int ID_OFFSET_1 = ID_BASE + 1;
	public static int ID_OFFSET_2 = ID_BASE + 2;
	public static int ID_OFFSET_3 = ID_BASE + 3;
	public static int ID_OFFSET_4 = ID_BASE + 4;
	public static int ID_OFFSET_5 = ID_BASE + 5;
	public static int ID_OFFSET_6 = ID_BASE + 6;
	public static int ID_OFFSET_7 = ID_BASE + 7;
	// 提高技能杀伤的神器
	public static int BOOST_ID = ID_OFFSET_2;

	public static final byte SWORD_TYPE_0 = 0;
	public static final byte SWORD_TYPE_1 = 1;
	public static final byte DOUBLE_SWORD = 2;
	public static final byte SWORD_TYPE_3 = 3;

	public static final byte CLOTHES_TYPE_0 = 4;
	public static final byte CLOTHES_TYPE_1 = 5;
	public static final byte CLOTHES_TYPE_2 = 6;
	public static final byte CLOTHES_TYPE_3 = 7;

	public static final byte HELMET_TYPE_0 = 8;
	public static final byte HELMET_TYPE_1 = 9;
	public static final byte HELMET_TYPE_2 = 10;
	public static final byte HELMET_TYPE_3 = 11;

	public static final byte SHOES_TYPE_0 = 12;
	public static final byte SHOES_TYPE_1 = 13;
	public static final byte SHOES_TYPE_2 = 14;
	public static final byte SHOES_TYPE_3 = 15;

	public static final byte JEWELRY_TYPE = 16;
	public static final byte DIVINE_TYPE = 17;

	/** 主属性数量 */
	public static final byte STAT_COUNT = 8;
	public static final byte STAT_LOW_ATTACK = 0;
	public static final byte STAT_HIGH_ATTACK = 1;
	public static final byte STAT_DEFENSE = 2;
	public static final byte STAT_PRECISION = 3;
	public static final byte STAT_SPIRIT = 4;
	public static final byte STAT_CRIT = 5;
	public static final byte STAT_DODGE = 6;
	public static final byte STAT_IMMORTAL = 7;
	/**
	 * Same value as STAT_DEFENSE, so both names index the defense slot.
	 */
	public static final byte STAT_DEFENSE_ALT = 2;

	public Equipment() {
		this.price = 999;
		// Overrides the Item default of GameEngine.stackDefault, so each piece of equipment sits
		// alone in its stack.
		this.maxStack = 1;
	}

	public byte categoryOf() {
		// Folds each group of four codes onto its last code, so type 5 (clothes) returns 7; 16 and
		// 17 map to themselves and any other value returns 0.
		switch (this.type) {
		case SWORD_TYPE_0:
		case SWORD_TYPE_1:
		case DOUBLE_SWORD:
		case SWORD_TYPE_3:
			return SWORD_TYPE_3;
		case CLOTHES_TYPE_0:
		case CLOTHES_TYPE_1:
		case CLOTHES_TYPE_2:
		case CLOTHES_TYPE_3:
			return CLOTHES_TYPE_3;
		case HELMET_TYPE_0:
		case HELMET_TYPE_1:
		case HELMET_TYPE_2:
		case HELMET_TYPE_3:
			return HELMET_TYPE_3;
		case SHOES_TYPE_0:
		case SHOES_TYPE_1:
		case SHOES_TYPE_2:
		case SHOES_TYPE_3:
			return SHOES_TYPE_3;
		case JEWELRY_TYPE:
			return JEWELRY_TYPE;
		case DIVINE_TYPE:
			return DIVINE_TYPE;
		default:
			return 0;
		}
	}

	@Override
	public int colorOfQuality() {
		// Colour comes from quality plus refineStage. For example, quality 3 with refineStage 1 gives 4,
		// which is 0xff00ff. Any sum outside 0..5 gives 0.
		switch (this.quality + this.refineStage) {
		case GRADE_0:
		case GRADE_1:
			return 0xffffff;
		case GRADE_2:
			return 0x00c821;
		case GRADE_3:
			return 0x00baff;
		case GRADE_4:
			return 0xff00ff;
		case GRADE_5:
			return 0xff6600;
		}
		return 0;
	}

	/**
	 * Only type 2 is named 双剑; the default branch names 17, and also any unlisted value, negative
	 * or above 17, 神器.
	 */
	public static String typeName(int type) {
		switch (type) {
		case SWORD_TYPE_0:
		case SWORD_TYPE_1:
		case SWORD_TYPE_3:
			return "剑";
		case DOUBLE_SWORD:
			return "双剑";
		case CLOTHES_TYPE_0:
		case CLOTHES_TYPE_1:
		case CLOTHES_TYPE_2:
		case CLOTHES_TYPE_3:
			return "衣服";
		case HELMET_TYPE_0:
		case HELMET_TYPE_1:
		case HELMET_TYPE_2:
		case HELMET_TYPE_3:
			return "头盔";
		case SHOES_TYPE_0:
		case SHOES_TYPE_1:
		case SHOES_TYPE_2:
		case SHOES_TYPE_3:
			return "鞋子";
		case JEWELRY_TYPE:
			return "首饰";
		default:
			return "神器";
		}
	}

	/** 把装备类型映射到槽索引（剑=0, 衣=1, 鞋=2, 帽=3, 首饰=4, 神器=5） */
	public static byte toSlotIndex(int type) {
		// An unknown type falls through to slot 0, the same slot as swords.
		switch (type) {
		case SWORD_TYPE_0:
		case SWORD_TYPE_1:
		case DOUBLE_SWORD:
		case SWORD_TYPE_3:
			return 0;
		case CLOTHES_TYPE_0:
		case CLOTHES_TYPE_1:
		case CLOTHES_TYPE_2:
		case CLOTHES_TYPE_3:
			return 1;
		case HELMET_TYPE_0:
		case HELMET_TYPE_1:
		case HELMET_TYPE_2:
		case HELMET_TYPE_3:
			return 3;
		case SHOES_TYPE_0:
		case SHOES_TYPE_1:
		case SHOES_TYPE_2:
		case SHOES_TYPE_3:
			return 2;
		case JEWELRY_TYPE:
			return 4;
		case DIVINE_TYPE:
			return 5;
		}
		return 0;
	}

	/** 把装备的主属性打平成数组（顺序：低攻/高攻/防御/精/神/暴/闪/仙） */
	public int[] toStatArray() {
		// Filled in STAT_* index order, so crit takes slot 5 before dodge in slot 6, the reverse
		// of their field order.
		int[] stats = new int[STAT_COUNT];
		stats[STAT_LOW_ATTACK] = this.lowAttack;
		stats[STAT_HIGH_ATTACK] = this.highAttack;
		stats[STAT_DEFENSE] = this.defense;
		stats[STAT_PRECISION] = this.precision;
		stats[STAT_SPIRIT] = this.spirit;
		// Integer division truncates toward zero: crit 1550 gives 15 and -150 gives -1.
		stats[STAT_CRIT] = this.crit / 100;
		stats[STAT_DODGE] = this.dodge / 100;
		// divinePower is not part of the array.
		stats[STAT_IMMORTAL] = this.immortalPower;
		return stats;
	}

	/**
	 * Any index outside 0..7 returns an empty string.
	 */
	public static String statName(int index) {
		switch (index) {
		case STAT_LOW_ATTACK:
			return "低攻";
		case STAT_HIGH_ATTACK:
			return "高攻";
		case STAT_DEFENSE:
			return "防御";
		case STAT_PRECISION:
			return "精";
		case STAT_SPIRIT:
			return "神";
		case STAT_CRIT:
			return "暴击";
		case STAT_DODGE:
			return "闪避";
		case STAT_IMMORTAL:
			return "仙力";
		}
		return "";
	}

	/** 装备 a 减去装备 b 的主属性差（任一为 null 按 0 处理） */
	public static int[] diffStats(Equipment a, Equipment b) {
		int[] sa = new int[STAT_COUNT];
		int[] sb = new int[STAT_COUNT];
		if (a == null) {
			for (int i = 0; i < STAT_COUNT; i++)
				sa[i] = 0;
		} else {
			// A non-null side is replaced by its own stat array, so crit and dodge are compared
			// after the division by 100: a with crit 2000 against a null b gives 20 in slot 5.
			sa = a.toStatArray();
		}
		if (b == null) {
			for (int i = 0; i < STAT_COUNT; i++)
				sb[i] = 0;
		} else {
			sb = b.toStatArray();
		}
		int[] result = new int[STAT_COUNT];
		for (int i = 0; i < STAT_COUNT; i++) {
			// A positive entry means a is higher on that stat.
			result[i] = sa[i] - sb[i];
		}
		return result;
	}

	public int fixedDivineBonus() {
		int divine = 0;
		if (this.type != DIVINE_TYPE)
			return divine;
		// The loop runs exactly twice, so the result is 2 × divinePower whatever refineStage is:
		// divinePower 15 gives 30.
		for (int i = 1; i <= 2; i++) {
			divine += this.divinePower;
		}
		return divine;
	}

	/**
	 * Gives refineStage times divinePower, so 0 or a negative refineStage gives 0. Non-divine types return
	 * 0.
	 */
	public int levelDivineBonus() {
		int divine = 0;
		if (this.type != DIVINE_TYPE)
			return divine;
		// refineStage 3 with divinePower 15 adds 15 three times, for 45.
		for (int i = 0; i < this.refineStage; i++) {
			divine += this.divinePower;
		}
		return divine;
	}
}
