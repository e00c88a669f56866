/**
 * 装备与道具的共同父类。
 */
public class Item {
	static final byte ITEM_KIND_0 = 0;
	static final byte ITEM_KIND_1 = 1;
	static final byte ITEM_KIND_2 = 2;
	static final byte ITEM_KIND_3 = 3;
	String name;
	String description;
	short level;
	byte quality;
	byte rank;
	short price = 999;
	short icon;
	// 每格最多叠放的数量
	short maxStack = GameEngine.stackDefault;

	static final byte GRADE_0 = 0; // 白色
	static final byte GRADE_1 = 1;
	static final byte GRADE_2 = 2; // 绿色
	static final byte GRADE_3 = 3; // 蓝色
	static final byte GRADE_4 = 4; // 紫色
	static final byte GRADE_5 = 5; // 橙色

	/**
	 * Uses quality alone; Equipment overrides this to add refineStage, while gradeChar always
	 * reads quality only.
	 */
	public int colorOfQuality() {
		switch (this.quality) {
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
	 * Shifts quality up by one step as a digit: quality 3 gives '4', 0 and 1 both give '2', and
	 * any value outside 0..5 gives char 0.
	 */
	public char gradeChar() {
		switch (this.quality) {
		case GRADE_0:
		case GRADE_1:
			return '2';
		case GRADE_2:
			return '3';
		case GRADE_3:
			return '4';
		case GRADE_4:
			return '5';
		case GRADE_5:
			return '6';
		}
		return (char) 0;
	}
}
