/**
 * 技能定义。GameEngine.loadSkills 从 /data/skill.dat 读出 frames（数值属性）和 effects（战斗脚本），
 * 再读 names、expTable、learnTable，最后对每个技能调用 init。GameEngine.setupSkill 把定义复制到
 * 单位自己的技能对象（BattleUnit.skill），然后调用 prepare。
 *
 * frames 的顺序（每个技能 24 个 short）：
 * 0 attackType, 1 targetRange, 2 hitCount, 3 effectType, 4 power, 5 targetType, 6 icon, 7 element,
 * 8 buffChance, 9 buffTurns, 10 status, 11 mpCost, 12 rageCost, 13 hpCost, 14 lossTurn (1 = 是),
 * 15 levelReq, 16 hpFlat, 17 mpPercent, 18 mpFlat, 19 energyPercent, 20 statusLevel, 21 usage,
 * 22 tier, 23 boostLevel。
 * names 每个技能两项：names[id * 2] 为名称，names[id * 2 + 1] 为说明。
 */
public class Skill {
	static String[] names;
	static int[] expTable;
	static short[][] learnTable;

	short[] frames;
	// 战斗脚本，每行 [事件类型, 步骤, 参数...]
	short[][] effects;

	short id;
	String name;
	String info;
	byte attackType;
	// 目标范围：0 自身，1/4/8 单体，3 我方全体，5/6 两/三个敌人，7 敌方全体，9 全部
	byte targetRange;
	byte hitCount;
	// 效果：3 按百分比治疗，4 回精，5 回神，6 精神同回，7 回怒，其余为伤害
	byte effectType;
	// 伤害或治疗的百分比
	short power;
	byte targetType;
	short icon;
	byte element;
	// 状态命中几率、持续回合、状态号（附加或解除）
	short buffChance;
	short buffTurns;
	byte status;
	short mpCost;
	short rageCost;
	short hpCost;
	boolean lossTurn;
	short levelReq;

	short hpFlat;
	short mpPercent;
	short mpFlat;
	short energyPercent;
	short statusLevel;
	// 0 不能用，1 仅战斗外，2 仅战斗中，其他任何时候
	byte usage;
	byte tier;
	byte boostLevel;
	byte animation;
	byte comboCount;
	byte delay;

	/**
	 * Unpacks a packed parameter like the script value format (type << 13 | index): type 5 is the
	 * literal index and type 6 its negation. Other types have no table here and give MAX_VALUE.
	 */
	static int decodeParam(short value) {
		// Bits 13 to 15 give the type and the low 13 bits the index. 0xA005 is type 5 with index
		// 5, so it returns 5.
		int index = value & 0x1fff;
		// The & 7 is needed because a short with its top bit set sign-extends on the shift. 0xC005
		// still gives type 6, and so -5.
		switch (value >> 13 & 7) {
		case 5:
			return index;
		case 6:
			return -index;
		default:
			return Integer.MAX_VALUE;
		}
	}

	/** 按 frames 的顺序填入定义字段 */
	void init(int id) {
		this.id = (short) id;
		// names must hold at least id * 2 + 2 entries.
		name = names[id * 2];
		info = names[id * 2 + 1];
		attackType = (byte) frames[0];
		targetRange = (byte) frames[1];
		hitCount = (byte) frames[2];
		effectType = (byte) frames[3];
		power = frames[4];
		targetType = (byte) frames[5];
		icon = frames[6];
		element = (byte) frames[7];
		buffChance = frames[8];
		buffTurns = frames[9];
		status = (byte) frames[10];
		mpCost = frames[11];
		rageCost = frames[12];
		hpCost = frames[13];
		// Only the value 1 sets lossTurn. Any other value, 2 or -1 included, leaves it false.
		lossTurn = frames[14] == 1;
		levelReq = frames[15];
		hpFlat = frames[16];
		mpPercent = frames[17];
		mpFlat = frames[18];
		energyPercent = frames[19];
		statusLevel = frames[20];
		usage = (byte) frames[21];
		tier = (byte) frames[22];
		// frames must hold at least 24 entries. animation, comboCount and delay are set by neither
		// init nor prepare.
		boostLevel = (byte) frames[23];
	}

	/**
	 * Completes a unit's copy after setupSkill: the fields it does not copy are taken from the
	 * definition with the same id.
	 */
	void prepare() {
		// skillDefs[id] must already have been through init. These eight fields are overwritten,
		// whatever the copy held before.
		Skill def = GameEngine.skillDefs[id];
		hpFlat = def.hpFlat;
		mpPercent = def.mpPercent;
		mpFlat = def.mpFlat;
		energyPercent = def.energyPercent;
		statusLevel = def.statusLevel;
		usage = def.usage;
		tier = def.tier;
		boostLevel = def.boostLevel;
	}
}
