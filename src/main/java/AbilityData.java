/**
 * Holds one ability's definition: stat, level and talent arrays plus kind, group and level bounds.
 * copyFrom fills an instance from a template but takes its position from the caller. The getters
 * read the arrays 1-based, so 0 always yields 0. The static helpers scan party members' action
 * lists, either to check that every action's stored level in the member's frameFlags has reached
 * its levelCount, or to return the first action of a given kind.
 */
public class AbilityData {
	static short[][] levelTable;
	/**
	 * Set from the slot passed to copyFrom; checkFullTalent uses it to index the owning member's
	 * frameFlags.
	 */
	int index;
	// 在 GameEngine.talents 中的位置
	byte abilityId;
	// 类型 15 时为技能号
	byte value;
	String name;
	String description;
	byte maxLevel;
	byte minLevel;
	short[] shortStats;
	byte[] byteStats;
	/**
	 * Upper bound checked by getShortLevel and getByteLevel, and the target level that
	 * checkFullTalent compares against.
	 */
	byte levelCount;
	short[] shortLevels;
	byte flags;
	byte kindCode;
	byte kind;
	byte group;
	byte[] byteLevels;
	short[] talentValues;
	short[] longStats;
	byte priority;
	public static final byte KIND_0 = 0;
	public static final byte KIND_1 = 1;
	public static final byte KIND_2 = 2;
	public static final byte KIND_3 = 3;
	public static final byte KIND_4 = 4;
	public static final byte KIND_5 = 5;
	public static final byte KIND_6 = 6;
	public static final byte KIND_ATTACK_PERCENT = 7;
	public static final byte KIND_DEFENSE = 8;
	public static final byte KIND_MAX_HP = 9;
	public static final byte KIND_MAX_MP = 10;
	public static final byte KIND_CRIT = 11;
	public static final byte KIND_DODGE = 12;
	public static final byte KIND_13 = 13;
	public static final byte KIND_14 = 14;
	public static final byte KIND_SKILL = 15;
	public static final byte KIND_16 = 16;

	/**
	 * Array fields are shared with the source, not cloned, so changing an element changes both.
	 * The index comes from slot, not the source. A null source leaves this object unchanged.
	 */
	public void copyFrom(AbilityData source, int slot) {
		if (source == null) {
			return;
		}
		index = slot;
		abilityId = source.abilityId;
		value = source.value;
		name = source.name;
		description = source.description;
		maxLevel = source.maxLevel;
		minLevel = source.minLevel;
		shortStats = source.shortStats;
		byteStats = source.byteStats;
		levelCount = source.levelCount;
		shortLevels = source.shortLevels;
		flags = source.flags;
		kindCode = source.kindCode;
		kind = source.kind;
		group = source.group;
		byteLevels = source.byteLevels;
		talentValues = source.talentValues;
		longStats = source.longStats;
		priority = source.priority;
	}

	/**
	 * Stat getters are 1-based: n maps to n - 1, so getByteStat(3) reads byteStats[2], and n of 0
	 * returns 0 without touching the array.
	 */
	public byte getByteStat(int n) {
		if (n == 0) {
			return 0;
		}
		return byteStats[n - 1];
	}

	public short getShortStat(int n) {
		if (n == 0) {
			return 0;
		}
		return shortStats[n - 1];
	}

	/**
	 * Unlike the stat getters, this also returns 0 when n exceeds levelCount; with levelCount 3, n
	 * of 4 gives 0 without reading shortLevels.
	 */
	public short getShortLevel(int n) {
		if (n == 0 || n > levelCount) {
			return 0;
		}
		return shortLevels[n - 1];
	}

	public byte getByteLevel(int n) {
		if (n == 0 || n > levelCount) {
			return 0;
		}
		return byteLevels[n - 1];
	}

	public short getTalentValue(int n) {
		if (n == 0) {
			return 0;
		}
		return talentValues[n - 1];
	}

	public short getLongStat(int n) {
		if (n == 0) {
			return 0;
		}
		return longStats[n - 1];
	}

	/**
	 * Returns one of five fixed labels for 1 through 5; any other n, including 0, gives an empty
	 * string.
	 */
	public static String levelName(int n) {
		switch (n) {
			case 1: {
				return "\u4e00\u91cd";
			}
			case 2: {
				return "\u4e8c\u91cd";
			}
			case 3: {
				return "\u4e09\u91cd";
			}
			case 4: {
				return "\u56db\u91cd";
			}
			case 5: {
				return "\u4e94\u91cd";
			}
			default: {
				return "";
			}
		}
	}

	/**
	 * Stops at the first action whose stored level is below its levelCount; an empty party counts
	 * as full.
	 */
	static boolean checkFullTalent() {
		for (int i = 0; i < GameEngine.partyIds.length; ++i) {
			BattleUnit member = GameEngine.roles[GameEngine.partyIds[i]];
			AbilityData[] actions = member.actions;
			for (int j = 0; j < actions.length; ++j) {
				if (member.frameFlags[actions[j].index] >= actions[j].levelCount) {
					continue;
				}
				System.out.println("Talent : lack talent");
				return false;
			}
		}
		System.out.println("Talent : full talent");
		return true;
	}

	/**
	 * Linear scan: with two actions of the same kind the earlier one wins, and null comes back
	 * when none match.
	 */
	static AbilityData findByKind(int kind, BattleUnit unit) {
		for (int i = 0; i < unit.actions.length; ++i) {
			if (unit.actions[i].kind == kind) {
				return unit.actions[i];
			}
		}
		return null;
	}

	/**
	 * Sums the first count levels; with {10, 20, 30}, 2 gives 30. count must not exceed the array
	 * length.
	 */
	int sumShortLevels(int count) {
		int sum = 0;
		for (int i = 0; i < count; ++i) {
			sum += shortLevels[i];
		}
		return sum;
	}
}
