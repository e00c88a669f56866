public class AbilityData {
	static short[][] levelTable;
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
	public static final byte KIND_7 = 7;
	public static final byte KIND_8 = 8;
	public static final byte KIND_9 = 9;
	public static final byte KIND_10 = 10;
	public static final byte KIND_11 = 11;
	public static final byte KIND_12 = 12;
	public static final byte KIND_13 = 13;
	public static final byte KIND_14 = 14;
	public static final byte KIND_15 = 15;
	public static final byte KIND_16 = 16;

	/**
	 * Array fields are shared with the source, not cloned, so changing an element changes both.
	 * The index comes from n, not the source. A null source leaves this object unchanged.
	 */
	public void copyFrom(AbilityData abilityData, int n) {
		if (abilityData == null) {
			return;
		}
		index = n;
		abilityId = abilityData.abilityId;
		value = abilityData.value;
		name = abilityData.name;
		description = abilityData.description;
		maxLevel = abilityData.maxLevel;
		minLevel = abilityData.minLevel;
		shortStats = abilityData.shortStats;
		byteStats = abilityData.byteStats;
		levelCount = abilityData.levelCount;
		shortLevels = abilityData.shortLevels;
		flags = abilityData.flags;
		kindCode = abilityData.kindCode;
		kind = abilityData.kind;
		group = abilityData.group;
		byteLevels = abilityData.byteLevels;
		talentValues = abilityData.talentValues;
		longStats = abilityData.longStats;
		priority = abilityData.priority;
	}

	/**
	 * Stat getters are 1-based: n = 1 reads element 0, and n = 0 returns 0 without touching the
	 * array.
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
	 * Levels above levelCount also return 0, so levelCount must not exceed the array length.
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
	 * Only levels 1 to 5 have a label; any other value gives an empty string.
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
	 * True only when every action of every party member has reached its levelCount in frameFlags;
	 * an empty party counts as full.
	 */
	static boolean checkFullTalent() {
		for (int i = 0; i < GameEngine.partyIds.length; ++i) {
			BattleUnit spriteUnit = GameEngine.roles[GameEngine.partyIds[i]];
			AbilityData[] array = spriteUnit.actions;
			for (int j = 0; j < array.length; ++j) {
				if (spriteUnit.frameFlags[array[j].index] >= array[j].levelCount) {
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
	 * Returns the first action of that kind, or null if none matches.
	 */
	static AbilityData findByKind(int n, BattleUnit spriteUnit) {
		for (int i = 0; i < spriteUnit.actions.length; ++i) {
			if (spriteUnit.actions[i].kind == n) {
				return spriteUnit.actions[i];
			}
		}
		return null;
	}

	/**
	 * Sums the first n levels; with {10, 20, 30}, n = 2 gives 30. n must not exceed the array
	 * length.
	 */
	int sumShortLevels(int n) {
		int n2 = 0;
		for (int i = 0; i < n; ++i) {
			n2 += shortLevels[i];
		}
		return n2;
	}
}
