/*
 * Reads packed resource files and turns their entries into static tables: sprite, fighter, effect
 * and face graphics, database sections, short grids and tile index lists. Every pak loader first
 * calls readHeader, which fills the shared entryNames and entryEnds, then reads through the same
 * stream and sets both back to null, so two loads must never run interleaved. Per-id arrays are
 * sized on the first load from the largest numeric entry name and are reused after that; the
 * unload methods null their slots but keep the arrays. Each graphic entry is parsed by readEntry
 * into up to four tagged blocks.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 资源包加载器。
 */
public final class PakLoader {

	static short[][][] mapTiles;
	static byte[][] spawnTable = {
			{ 0, 0, 60, 6 }, { 1, 6, 59, 4 }, { 1, 10, 59, 4 }, { 1, 14, 59, 4 }, { 1, 18, 59, 4 } };
	static byte[][][] roleEquipTypes;
	static byte[][][] spriteClips;
	static byte[][][] spriteFrames;
	static byte[][][][] spriteMotions;
	static byte[][][] fighterClips;
	static byte[][][] fighterFrames;
	static byte[][][] fighterMotions;
	static String[] pakNames;
	static byte[][] palette;
	static int[][] counts;
	static byte[][] flags;
	static int[] sizes;
	static byte[][] colors;
	static byte[][][] effectClips;
	static byte[][][] effectFrames;
	static byte[][][][] effectMotions;
	static String[] unusedNames;
	static short[][] suitAttrs;
	static String[] labels;
	static Deity[] entities;
	// effect groups from eftGroup.dat, filled by GameEngine.loadEffectGroups
	static short[][][] effectGroups;

	/**
	 * Names of the entries in the pak whose header was read last; graphic paks use decimal ids as
	 * names, parsed with Integer.parseInt.
	 */
	static String[] entryNames;
	/**
	 * Cumulative end offset of each entry, counted from the first byte after the header: entry i
	 * runs from entryEnds[i-1] to entryEnds[i], and entry 0 starts at 0.
	 */
	static int[] entryEnds;

	static final byte MODE_NONE = 0;
	static final byte MODE_A = 1;
	static final byte MODE_B = 2;
	static final byte MODE_C = 3;
	static byte[][][] faceClips;
	static byte[][][] faceFrames;
	/**
	 * Id that loadTileIndices looks up in the tile index table.
	 */
	static short tileMarker;

	/** 把数组元素全部置空。 */
	private static void clearArray(Object[] array) {
		// A null array means nothing was loaded yet, so clearing it does nothing.
		if (array == null) {
			return;
		}
		// Only the elements are nulled and the array keeps its length, because the loaders
		// allocate their per-id arrays once and then index straight into them.
		for (int i = 0; i < array.length; i++) {
			array[i] = null;
		}
	}

	static void unloadSprites() {
		clearArray(spriteClips);
		clearArray(spriteFrames);
		clearArray(spriteMotions);
	}

	static void unloadFighters() {
		clearArray(fighterClips);
		clearArray(fighterFrames);
		clearArray(fighterMotions);
	}

	/** Drops the sprite and fighter data of the finished game. */
	static void reset() {
		unloadSprites();
		unloadFighters();
	}

	static void unloadEffects() {
		clearArray(effectClips);
		clearArray(effectFrames);
		clearArray(effectMotions);
	}

	/**
	 * 加载战斗角色资源
	 */
	static void loadFighters(String[] selectedNames) {
		DataInputStream dis = RenderCache.openResource("/data/fighter.pak");
		try {
			readHeader(dis);
			// The arrays are sized only once, from the first pak header read. Later calls reuse
			// them, so an id at or beyond that size throws, and the catch below logs it.
			if (fighterClips == null) {
				int slots = maxIdCount(entryNames);
				fighterClips = new byte[slots][][];
				fighterFrames = new byte[slots][][];
				fighterMotions = new byte[slots][][];
			}
			// The matched entry indices come back in ascending order, so the stream only has to
			// move forward between entries.
			int[] matches = findMatchingIndices(entryNames, selectedNames);
			int where = 0;
			for (int i = 0; i < matches.length; i++) {
				int entry = matches[i];
				int id = Integer.parseInt(entryNames[entry]);
				// With entryEnds {120, 300} and entry 1, start is 120 and the length is 180; entry
				// 0 starts at 0 and its length is entryEnds[0].
				int len = entry == 0 ? entryEnds[0] : entryEnds[entry] - entryEnds[entry - 1];
				int start = entry == 0 ? 0 : entryEnds[entry - 1];
				// The skip is relative to the current position: where holds the bytes already
				// passed since the end of the header.
				dis.skip(start - where);
				Object[] blocks = readEntry(dis);
				fighterClips[id] = (byte[][]) blocks[0];
				fighterFrames[id] = (byte[][]) blocks[1];
				// Fighter motions come from block 3, the 'o' block read in clip format, not from
				// the 'm' block in slot 2.
				fighterMotions[id] = (byte[][]) blocks[3];
				where = start + len;
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
			// The stream is still closed after a failure, and any error from that close is
			// ignored.
			try { dis.close(); } catch (Exception ex) {}
		}
		// Clears the shared header state so the next readHeader starts fresh.
		entryNames = null;
		entryEnds = null;
	}

	/**
	 * 加载精灵资源
	 */
	static void loadSprites(String[] names) {
		DataInputStream dis = RenderCache.openResource("/data/sprite.pak");
		try {
			readHeader(dis);
			if (spriteClips == null) {
				int slots = maxIdCount(entryNames);
				spriteClips = new byte[slots][][];
				spriteFrames = new byte[slots][][];
				spriteMotions = new byte[slots][][][];
			}
			int[] matches = findMatchingIndices(entryNames, names);
			int streamPos = 0;
			for (int i = 0; i < matches.length; i++) {
				int entry = matches[i];
				int id = Integer.parseInt(entryNames[entry]);
				int length = entry == 0 ? entryEnds[0] : entryEnds[entry] - entryEnds[entry - 1];
				int start = entry == 0 ? 0 : entryEnds[entry - 1];
				// Moving to the next entry relies on the header offsets, so it only lines up when
				// readEntry consumes exactly the entry's length in bytes.
				dis.skip(start - streamPos);
				Object[] blocks = readEntry(dis);
				byte[][] clips = (byte[][]) blocks[0];
				byte[][] frames = (byte[][]) blocks[1];
				byte[][][] motions = (byte[][][]) blocks[2];
				spriteClips[id] = clips;
				spriteFrames[id] = frames;
				spriteMotions[id] = motions;
				streamPos = start + length;
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		entryNames = null;
		entryEnds = null;
	}

	/**
	 * 加载特效资源
	 */
	static void loadEffects() {
		DataInputStream dis = RenderCache.openResource("/data/effect.pak");
		try {
			readHeader(dis);
			if (effectClips == null) {
				int slots = maxIdCount(entryNames);
				effectClips = new byte[slots][][];
				effectFrames = new byte[slots][][];
				effectMotions = new byte[slots][][][];
			}
			// No skips here: every entry is read back to back in header order, so the entries must
			// follow each other with no gap.
			for (int i = 0; i < entryNames.length; i++) {
				Object[] blocks = readEntry(dis);
				byte[][] clips = (byte[][]) blocks[0];
				byte[][] frames = (byte[][]) blocks[1];
				byte[][][] motions = (byte[][][]) blocks[2];
				int id = Integer.parseInt(entryNames[i]);
				effectClips[id] = clips;
				effectFrames[id] = frames;
				effectMotions[id] = motions;
			}
			dis.close();
		} catch (Exception e) {
		}
		entryNames = null;
		entryEnds = null;
	}

	/**
	 * 加载数据库配置
	 */
	static void loadDatabase() {
		DataInputStream dis = RenderCache.openResource("/data/db.pak");
		try {
			readHeader(dis);
			// Sections are handled in header order from one sequential stream, so each handler has
			// to leave the stream at the start of the next section.
			for (int i = 0; i < entryNames.length; i++) {
				if (entryNames[i].equals("consumable")) {
					GameEngine.loadItemDefs(dis);
				} else if (entryNames[i].equals("fighter")) {
					GameEngine.loadFighters(dis);
				} else if (entryNames[i].equals("formula")) {
					GameEngine.loadFormulas(dis);
				} else if (entryNames[i].equals("equip")) {
					GameEngine.loadEquips(dis);
				} else if (entryNames[i].equals("talent")) {
					GameEngine.loadTalents(dis);
				} else if (entryNames[i].equals("roleEquipType")) {
					GameEngine.loadRoleEquipTypes(dis);
				} else if (entryNames[i].equals("task")) {
					MapLayer.loadTasks(dis);
				} else if (entryNames[i].equals("subTask")) {
					SubTask.load(dis);
				} else if (entryNames[i].equals("manual")) {
					ItemDef.loadManuals(dis);
				} else if (entryNames[i].equals("suit")) {
					GameEngine.loadSuits(dis);
				} else if (entryNames[i].equals("thumbnail")) {
					MapScene.loadThumbnails(dis);
				} else if (entryNames[i].equals("deity")) {
					GameEngine.loadDeities(dis);
				} else if (entryNames[i].equals("other")) {
					GameEngine.loadOtherDefs(dis);
				} else if (entryNames[i].equals("crude")) {
					// loadCrudeDefs closes the stream, so "crude" must be the last section.
					GameEngine.loadCrudeDefs(dis);
				} else {
					// A section with an unknown name is passed over by its length taken from the
					// offsets.
					int len = i == 0 ? entryEnds[0] : entryEnds[i] - entryEnds[i - 1];
					dis.skip(len);
				}
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		entryNames = null;
		entryEnds = null;
	}

	/**
	 * 读取包头：条目名称与各条目的结束偏移量
	 */
	public static int readHeader(DataInputStream dis) throws Exception {
		if (dis == null) {
			GameEngine.loadStep = 98;
		}
		char marker = (char) dis.readShort();
		// The first short must equal 'A' (0x0041); otherwise -1 is returned and entryNames keeps
		// its old value, and the callers shown here ignore that return value.
		if (marker != 'A') {
			System.out.println("file format error");
			return -1;
		}
		short count = dis.readShort();
		entryNames = new String[count];
		entryEnds = new int[count];
		for (int i = 0; i < count; i++) { // 读取包内所有条目名称
			// Each name length is one unsigned byte from read(), so a name holds at most 255 UTF-8
			// bytes.
			byte[] buffer = new byte[dis.read()];
			dis.readFully(buffer);
			entryNames[i] = new String(buffer, "UTF-8");
		}
		for (int i = 0; i < count; i++) {
			entryEnds[i] = dis.readInt(); // 条目结束偏移量（含前序条目的字节长度）
		}
		return count;
	}

	/**
	 * 返回条目名中的最大编号加一
	 */
	static int maxIdCount(String[] names) {
		int max = 0;
		for (int i = 0; i < names.length; i++) {
			// Names "3" and "7" give 8, so id 7 has a slot; a name that is not a number throws
			// NumberFormatException.
			int idx = Integer.parseInt(names[i]);
			if (idx > max)
				max = idx;
		}
		max += 1;
		return max;
	}

	/**
	 * 查找编号与所选名称相同的条目下标，按升序返回
	 */
	static int[] findMatchingIndices(String[] baseNames, String[] selectedNames) {
		Vector matches = new Vector();
		for (int i = 0; i < selectedNames.length; i++) {
			for (int j = 0; j < baseNames.length; j++) {
				// Both sides are compared as numbers, so "07" matches "7"; a name repeated in
				// selectedNames adds the same index twice.
				if (Integer.parseInt(baseNames[j]) == Integer.parseInt(selectedNames[i])) {
					matches.addElement("" + j);
				}
			}
		}
		int[] matched = new int[matches.size()];
		for (int i = 0; i < matched.length; i++) {
			matched[i] = Integer.parseInt(matches.elementAt(i).toString());
		}
		// Exchange sort into ascending order; the XOR swap is only applied with i < j, so an
		// element is never swapped with itself.
		for (int i = 0; i < matched.length; i++) {
			for (int j = i + 1; j < matched.length; j++) {
				if (matched[i] > matched[j]) {
					matched[i] ^= matched[j];
					matched[j] ^= matched[i];
					matched[i] ^= matched[j];
				}
			}
		}
		return matched;
	}

	/**
	 * 定位到指定条目并返回其大小；找不到返回 -1
	 */
	public static int seekEntry(DataInputStream dis, String name) {
		try {
			readHeader(dis);
			int index = -1;
			for (int i = 0; i < entryNames.length; i++) { // 按名称查找条目
				if (entryNames[i].equals(name)) {
					index = i;
					break;
				}
			}
			if (index == -1) { // 不存在
				return -1;
			}
			// Offsets count from the end of the header, where readHeader left the stream, so start
			// is skipped from there.
			int start = index == 0 ? 0 : entryEnds[index - 1];
			int length = index == 0 ? entryEnds[0] : entryEnds[index] - entryEnds[index - 1];
			dis.skip(start);
			return length;
		} catch (Exception ee) {
			return -1;
		}
	}

	/**
	 * 读取一个条目的剪切、帧、动作数据
	 */
	public static Object[] readEntry(
			DataInputStream dis) throws Exception {
		// The block count is read first, and each block is tagged by a two-byte char; blocks that
		// are absent leave their slot null.
		byte count = dis.readByte();
		Object[] data = new Object[4];
		for (int i = 0; i < count; i++) {
			// An unknown tag reads no body, so the tag read next comes from those unread bytes.
			switch (dis.readChar()) {
			case 'c':
				data[0] = readClipData(dis);
				break;
			case 'f':
				data[1] = readFrameData(dis);
				break;
			case 'm':
				data[2] = readMotionData(dis);
				break;
			case 'o':
				// The 'o' block has the same layout as a clip block and goes to slot 3.
				data[3] = readClipData(dis);
				break;
			}
		}
		return data;
	}

	/**
	 * 读取剪切表数据
	 *
	 * @param dis 数据流
	 * @return 裁剪块数据数组，每块 4 字节
	 */
	static byte[][] readClipData(DataInputStream dis) {
		byte[][] clips = null;
		int numChip = 0;
		try {
			// The count is a signed short followed by four bytes per clip; on failure the array
			// read so far (or null) is returned.
			numChip = dis.readShort();
			clips = new byte[numChip][4];
			for (int i = 0; i < numChip; i++) {
				clips[i][0] = dis.readByte();
				clips[i][1] = dis.readByte();
				clips[i][2] = dis.readByte();
				clips[i][3] = dis.readByte();
			}
		} catch (Exception err) {
			System.out.println("read ClipData error!");
			err.printStackTrace();
		}

		return clips;
	}

	/**
	 * 读取帧数据
	 *
	 * @param dis 数据流
	 * @return 帧数据数组，每帧长度为 (n - 4) * 5 + 4 字节，n 为帧头字节
	 */
	static byte[][] readFrameData(DataInputStream dis) {
		byte[][] frames = null;
		try {
			byte numFrame = dis.readByte();
			frames = new byte[numFrame][];
			for (int i = 0; i < numFrame; i++) {
				// A header byte of 6 gives (6 - 4) * 5 + 4 = 14 bytes, and a header of 4 gives 4
				// bytes.
				int frameLen = (dis.readByte() - 4) * 5 + 4;
				frames[i] = new byte[frameLen];
				for (int j = 0; j < frameLen; j++) {
					frames[i][j] = dis.readByte();
				}
			}
		} catch (Exception err) {
			System.out.println("read frameData error!");
			err.printStackTrace();
		}
		return frames;
	}

	/**
	 * 读取动作数据
	 *
	 * @param dis 数据流
	 * @return 动作数据数组，按动作 ID 索引（最多 16 个），每帧 7 字节
	 */
	static byte[][][] readMotionData(DataInputStream dis) {
		byte[][][] motions = null;
		int numMotion = 0;
		try {
			numMotion = dis.readByte();
			// There are always 16 slots indexed by motion id, so ids must be 0..15; any other id
			// throws, the error is logged, and the motions read so far are returned.
			motions = new byte[16][][];
			for (int i = 0; i < numMotion; i++) {
				byte motionId = dis.readByte();
				int frameCount = dis.readByte();
				// Each frame of a motion is a fixed 7 bytes.
				motions[motionId] = new byte[frameCount][7];
				for (int j = 0; j < frameCount; j++) {
					for (int k = 0; k < 7; k++) {
						motions[motionId][j][k] = dis.readByte();
					}
				}
			}
		} catch (Exception err) {
			System.out.println("read motionData error!");
			err.printStackTrace();
		}

		return motions;
	}

	/**
	 * 加载网格表数据
	 */
	static short[][] loadEntryGrid(String path, String entryName) {
		DataInputStream dis = RenderCache.openResource(path);
		if (dis == null) {
			return null;
		}
		// On success seekEntry has already read the header and left the stream at the start of the
		// entry.
		int size = seekEntry(dis, entryName);
		if (size == -1) { // 找不到
			try { dis.close(); } catch (Exception e) {}
			return null;
		}
		short[][] grid = null;
		try {
			// Layout: a short row count, then each row as a byte length followed by that many
			// shorts, so rows may differ in length.
			short rowCount = dis.readShort();
			grid = new short[rowCount][];
			for (int i = 0; i < rowCount; i++) {
				byte rowLength = dis.readByte();
				grid[i] = new short[rowLength];
				for (int j = 0; j < rowLength; j++) {
					grid[i][j] = dis.readShort();
				}
			}
			dis.close();
		} catch (Exception err) {
			err.printStackTrace();
		}
		return grid;
	}

	/**
	 * 加载短数据表
	 */
	static short[][] loadShortGrid(String path) {
		DataInputStream dis = RenderCache.openResource(path);
		try {
			if (dis == null) {
				return null;
			}
			// This file has no pak header: one byte for rows, one for columns, then row-major
			// shorts; null is returned if the file is missing or a read fails.
			byte rowCount = dis.readByte();
			byte colCount = dis.readByte();
			short[][] table = new short[rowCount][colCount];
			for (int i = 0; i < rowCount; i++) {
				for (int j = 0; j < colCount; j++) {
					table[i][j] = dis.readShort();
				}
			}
			dis.close();
			return table;
		} catch (IOException ee) {
		}
		return null;
	}

	/**
	 * 加载头像资源
	 */
	static void loadFaces(String[] names) {
		DataInputStream dis = RenderCache.openResource("/data/face.pak");
		try {
			readHeader(dis);
			if (faceClips == null) {
				int slots = maxIdCount(entryNames);
				faceClips = new byte[slots][][];
				faceFrames = new byte[slots][][];
			}
			int[] matches = findMatchingIndices(entryNames, names);
			int streamPos = 0;
			for (int i = 0; i < matches.length; i++) {
				int entry = matches[i];
				int id = Integer.parseInt(entryNames[entry]);
				int length = entry == 0 ? entryEnds[0] : entryEnds[entry] - entryEnds[entry - 1];
				int start = entry == 0 ? 0 : entryEnds[entry - 1];
				dis.skip(start - streamPos);
				Object[] blocks = readEntry(dis);
				byte[][] clips = (byte[][]) blocks[0];
				byte[][] frames = (byte[][]) blocks[1];
				faceClips[id] = clips;
				faceFrames[id] = frames;
				streamPos = start + length;
			}
			dis.close();
		} catch (Exception ee) {
		}
		entryNames = null;
		entryEnds = null;
	}

	/**
	 * 加载 tileMarker 对应的图块索引列表
	 */
	public static short[] loadTileIndices() {
		short[] indices = null;
		DataInputStream dis = RenderCache.openResource("/data/tileIndices.dat");
		try {
			// The table is count pairs of (id, cumulative end) shorts, followed by the index lists
			// stored back to back as shorts.
			short count = dis.readShort();
			int index = -1;
			short start = 0;
			short previousEnd = 0;
			int len = 0;
			for (int i = 0; i < count; i++) {
				short id = dis.readShort();
				// When the id matches, len is taken from the end of the pair before it; if the
				// same id appears twice, the later pair wins.
				if (tileMarker == id) {
					start = dis.readShort();
					len = start - previousEnd;
				} else {
					previousEnd = dis.readShort();
				}
			}
			// start - len equals the previous end, so pairs (5, 10) and (7, 16) with tileMarker 7
			// skip 10 shorts (20 bytes) and read 6; with no match, len is 0 and the array is
			// empty.
			dis.skip((start - len) * 2);
			indices = new short[len];
			for (int i = 0; i < len; i++) {
				indices[i] = dis.readShort();
			}
			dis.close();
		} catch (Exception ee) {
			System.out.println("tileIndices error!!!!!");
			ee.printStackTrace();
		}
		return indices;
	}
}
