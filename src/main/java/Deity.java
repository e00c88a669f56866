/**
 * 神器阶段记录（db.pak "deity"，PakLoader.entities）。每件神器占 3 行，equip.sockets 为首行，
 * 按精炼阶段 refineStage 取行。
 */
public class Deity {
	// 本阶段赐予的技能 id，0 为无
	byte type;
	String name;
	// 本阶段的效果值（加成百分比或几率）
	short value;
	byte level;
	// 图标帧
	byte grade;
}
