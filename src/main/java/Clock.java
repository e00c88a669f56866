/*
 * Loads scene and global script units from resource files and drives them each frame. loadScene
 * and loadGlobal both go through readTables, which fills the staging fields; each loader then
 * copies what it needs into the scene or global fields, and clearTables drops the staging copies.
 * Units are sorted by the kind in header[0] into a main unit, ready units and blocked units.
 * updateScene lets at most one triggered unit run, and scene and global units exclude each other
 * through activeIndex and globalActiveIndex. runScripts uses the packageData rows read by
 * loadScene to preload fighter and sprite images.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

public final class Clock {
	static EventScript[] sceneUnits;
	static EventScript[] globalUnits;
	/**
	 * Position in sceneUnits of the kind-0 unit read last, or -1; isMainDone treats -1 as done.
	 */
	static int mainIndex = -1;
	/**
	 * Positions in sceneUnits of kind 1 and 3 units, in file order.
	 */
	static byte[] sceneIndices;
	/**
	 * Positions in sceneUnits of kind 2 units; updateScriptUnits reaches them only through
	 * activeList.
	 */
	static byte[] blockedIndices;
	static byte[] globalIndices;
	static String[] sceneStrings;
	static String[] globalStrings;
	static int[] sceneInts;
	static int[] globalInts;
	static short[][] sceneTable;
	static short[][] globalTable;
	static boolean ready = true;
	/**
	 * Each entry indexes blockedIndices, not sceneUnits.
	 */
	static byte[] activeList;
	/**
	 * Position within sceneIndices, not sceneUnits, of the triggered scene unit, or -1; while it
	 * is set, global units are not updated.
	 */
	static int activeIndex = -1;
	/**
	 * One row per preload request: column 0 is the opcode tested in runScripts, and the rest are
	 * ids.
	 */
	static short[][] packageData;
	/**
	 * Staging fields filled by readTables, copied out by the loaders and nulled by clearTables.
	 */
	static short[] loadedFlags;
	static short[][] loadedRows;
	static EventScript[] loadedUnits;
	static byte[] readyIndices;
	static String[] loadedStrings;
	static int[] loadedInts;
	static short[][] loadedTable;
	static int globalActiveIndex = -1;
	// true from start (runScripts) until the scene is unloaded
	static boolean running;
	// false while a script unit holds the player (EventScript sets it)
	static boolean userControl = true;
	// the controlled actor turns to the pressed direction (PlayerActor.updateMovement)
	static boolean touchMode = true;
	// gates the map-title banner
	static boolean showTitle = true;
	// battle-unit positions picked by script op 34
	static byte[] selectedIds;

	/**
	 * Also drops the staging tables; mainIndex, blockedIndices and the global fields keep their
	 * values.
	 */
	public static void unloadScene() {
		clearTables();
		sceneIndices = null;
		sceneUnits = null;
		running = false;
	}

	public static void clearCounters() {
		for (int i = 0; i < Script.events.length; i++) {
			Script.events[i] = 0;
		}
	}

	public static void updateScene() {
		// wait out the pending delay before running any unit
		if (EventScript.delayTicks > 0) {
			EventScript.delayTicks--;
			return;
		}
		// Within one call the scene pass can reset activeIndex to -1, which lets the global pass
		// run in the same tick; a triggered scene unit sets it and skips the globals.
		if (globalActiveIndex == -1) {
			updateSceneUnits();
		}
		if (activeIndex == -1) {
			updateGlobalUnits();
		}
	}

	private static void updateSceneUnits() {
		// Reset before the scan, so a unit that is no longer triggered releases the scene on this
		// tick.
		activeIndex = -1;
		// Null when the scene has no units of kind 1 or 3, or no entry.
		if (sceneIndices == null) {
			return;
		}
		for (int i = 0; i < sceneIndices.length; i++) {
			if (sceneUnits[sceneIndices[i]].triggered) {
				activeIndex = i;
				break;
			}
		}
		// When no unit is triggered, every ready unit gets an update; otherwise only the triggered
		// one runs, holding the scene alone.
		if (activeIndex == -1) {
			for (int i = 0; i < sceneIndices.length; i++) {
				sceneUnits[sceneIndices[i]].update();
			}
			return;
		}
		sceneUnits[sceneIndices[activeIndex]].update();
	}

	private static void updateGlobalUnits() {
		// Returns before resetting globalActiveIndex, so the index keeps its last value when no
		// global units were loaded.
		if (globalUnits == null) {
			return;
		}
		globalActiveIndex = -1;
		if (globalIndices == null) {
			return;
		}
		for (int i = 0; i < globalIndices.length; i++) {
			if (globalUnits[globalIndices[i]].triggered) {
				globalActiveIndex = i;
				break;
			}
		}
		if (globalActiveIndex == -1) {
			for (int i = 0; i < globalIndices.length; i++) {
				globalUnits[globalIndices[i]].update();
			}
			return;
		}
		globalUnits[globalIndices[globalActiveIndex]].update();
	}

	/**
	 * Runs only when the scene has blocked units and activeList is set, and pauses while a popup
	 * is open. It counts down the same delayTicks as updateScene, so each call that finds the
	 * count positive consumes one tick.
	 */
	public static void updateScriptUnits() {
		if (blockedIndices != null && activeList != null) {
			if (GameCanvas.currentPopupType != 0) {
				return;
			}
			if (EventScript.delayTicks > 0) {
				EventScript.delayTicks--;
				return;
			}
			for (int i = 0; i < activeList.length; i++) {
				sceneUnits[blockedIndices[activeList[i]]].updateAlt();
			}
			return;
		}
	}

	public static boolean isMainDone() {
		if (mainIndex == -1) {
			return true;
		}
		return sceneUnits[mainIndex].isDone();
	}

	/**
	 * Needs packageData from a loadScene that found its entry. Ids are turned into decimal strings
	 * before the dispatch on column 0.
	 */
	public static void runScripts() {
		running = true;
		for (int i = 0; i < packageData.length; i++) {
			// Column 0 is the opcode, so a row of n shorts gives n - 1 ids; the row {76, 3, 5}
			// loads sprites 3 and 5.
			int len = packageData[i].length - 1;
			String[] ids = new String[len];
			for (int j = 0; j < len; j++) {
				ids[j] = new StringBuffer().append("").append(packageData[i][j + 1]).toString();
			}
			switch (packageData[i][0]) {
				// Ids index PakLoader.counts and are replaced by column 0 of that row, then
				// deduplicated. A fighter shared by two ids, say 4 and 7 both mapping to 12, then
				// loads once.
				case 33: {
					for (int j = 0; j < ids.length; j++) {
						int id = Integer.parseInt(ids[j]);
						ids[j] = new StringBuffer().append("").append(PakLoader.counts[id][0]).toString();
					}
					String[] uniqueIds = removeDuplicates(ids);
					RenderCache.loadNamedImages(4, uniqueIds);
					PakLoader.loadFighters(uniqueIds);
					break;
				}
				case 76: {
					RenderCache.loadNamedImages(8, ids);
					PakLoader.loadSprites(ids);
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/**
	 * Indices are reset first, so a scene with no entry keeps no ready, blocked or main unit,
	 * while sceneUnits, packageData and the scene tables keep their old arrays.
	 */
	public static void loadScene(int sceneId) throws Exception {
		ready = true;
		sceneIndices = null;
		blockedIndices = null;
		mainIndex = -1;
		DataInputStream stream = RenderCache.openResource("/scene/sPackage.dat");
		if (PakLoader.seekEntry(stream, new StringBuffer().append("").append(sceneId).toString()) == -1) {
			stream.close();
			return;
		}
		// Record layout: a byte row count, then each row as a byte length and that many shorts,
		// then the tables with all three optional sections.
		byte rowCount = stream.readByte();
		packageData = new short[rowCount][];
		for (int i = 0; i < rowCount; i++) {
			byte rowLength = stream.readByte();
			packageData[i] = new short[rowLength];
			for (int j = 0; j < rowLength; j++) {
				packageData[i][j] = stream.readShort();
			}
		}
		readTables(stream, true, true, true);
		sceneIndices = readyIndices;
		sceneStrings = loadedStrings;
		sceneInts = loadedInts;
		sceneTable = loadedTable;
		// Flags go to the map and rows go to the NPC loader before the units' headers are parsed.
		GameEngine.map.applyConfig(loadedFlags);
		GameEngine.loadNpcs(loadedRows);
		sceneUnits = loadedUnits;
		for (int i = 0; i < sceneUnits.length; i++) {
			// Scene units are marked 0 before parseHeader; loadGlobal marks its units 1.
			sceneUnits[i].scriptType = 0;
			sceneUnits[i].parseHeader();
		}
		stream.close();
		clearTables();
	}

	public static void loadGlobal() throws Exception {
		DataInputStream stream = RenderCache.openResource("/scene/global.dat");
		if (stream == null) {
			return;
		}
		// Three leading bytes switch the sections, and only the value 1 enables one, so the bytes
		// 1, 0, 1 read flags and units but no role rows.
		boolean readFlags = stream.readByte() == 1;
		boolean readScripts = stream.readByte() == 1;
		boolean readUnits = stream.readByte() == 1;
		readTables(stream, readFlags, readScripts, readUnits);
		globalStrings = loadedStrings;
		globalInts = loadedInts;
		globalTable = loadedTable;
		if (readFlags) {
			GameEngine.restoreState(loadedFlags);
		}
		if (readScripts) {
			// Each role row gives a name through column 0 and a level through column 1, both
			// resolved against the global strings and ints just read.
			int count = loadedRows.length;
			String[] names = new String[count];
			short[] levels = new short[count];
			for (int i = 0; i < count; i++) {
				names[i] = Script.getString(loadedRows[i][0], globalStrings);
				levels[i] = (short) Script.getInt(loadedRows[i][1], globalStrings, globalInts);
			}
			GameEngine.loadRoles(names, levels);
		}
		if (readUnits) {
			globalUnits = loadedUnits;
			for (int i = 0; i < globalUnits.length; i++) {
				globalUnits[i].scriptType = 1;
				globalUnits[i].parseHeader();
			}
			// globalIndices and globalUnits are replaced only when the units section is read.
			globalIndices = readyIndices;
		}
		stream.close();
		clearTables();
	}

	private static void clearTables() {
		loadedFlags = null;
		loadedRows = null;
		loadedUnits = null;
		readyIndices = null;
		loadedStrings = null;
		loadedInts = null;
		loadedTable = null;
	}

	/**
	 * Reads, in order, the optional flag shorts, rows and units, then always the strings, ints and
	 * table. Each count and length is a short; only the int values themselves are wider.
	 */
	private static void readTables(DataInputStream stream, boolean readFlags, boolean readScripts,
			boolean readUnits) throws Exception {
		if (readFlags) {
			short count = stream.readShort();
			loadedFlags = new short[count];
			for (int j = 0; j < count; j++) {
				loadedFlags[j] = stream.readShort();
			}
		}
		if (readScripts) {
			loadedRows = new short[stream.readShort()][];
			for (int i = 0; i < loadedRows.length; i++) {
				short rowLength = stream.readShort();
				loadedRows[i] = new short[rowLength];
				for (int j = 0; j < loadedRows[i].length; j++) {
					loadedRows[i][j] = stream.readShort();
				}
			}
		}
		if (readUnits) {
			short unitCount = stream.readShort();
			Vector readyList = new Vector<Object>();
			Vector blockedList = new Vector<Object>();
			loadedUnits = new EventScript[unitCount];
			for (int i = 0; i < unitCount; i++) {
				loadedUnits[i] = new EventScript();
				short headerLength = stream.readShort();
				loadedUnits[i].header = new short[headerLength];
				for (int j = 0; j < headerLength; j++) {
					loadedUnits[i].header[j] = stream.readShort();
				}
				short rowCount = stream.readShort();
				short[][] rows = new short[rowCount][];
				for (int j = 0; j < rowCount; j++) {
					short rowLength = stream.readShort();
					rows[j] = new short[rowLength];
					for (int k = 0; k < rowLength; k++) {
						rows[j][k] = stream.readShort();
					}
				}
				loadedUnits[i].load(rows);
				// sort units by their kind: main, ready (1 and 3) or blocked (2)
				switch (loadedUnits[i].resolveInt(loadedUnits[i].header[0])) {
					case 0: {
						// With several kind-0 units, the last one read becomes main.
						mainIndex = i;
						break;
					}
					case 1:
					case 3: {
						// Positions travel as strings and go back through Byte.parseByte, so they
						// must stay at or below 127.
						readyList.addElement(new StringBuffer().append("").append(i).toString());
						break;
					}
					case 2: {
						blockedList.addElement(new StringBuffer().append("").append(i).toString());
						break;
					}
					default: {
						break;
					}
				}
			}
			// With no ready units, readyIndices stays null as clearTables left it, so sceneIndices
			// or globalIndices becomes null.
			if (!readyList.isEmpty()) {
				readyIndices = new byte[readyList.size()];
				for (int i = 0; i < readyIndices.length; i++) {
					readyIndices[i] = Byte.parseByte(readyList.elementAt(i).toString());
				}
			}
			// blockedIndices is written directly rather than staged; when the list is empty it is
			// left as it was.
			if (!blockedList.isEmpty()) {
				blockedIndices = new byte[blockedList.size()];
				for (int i = 0; i < blockedIndices.length; i++) {
					blockedIndices[i] = Byte.parseByte(blockedList.elementAt(i).toString());
				}
			}
		}
		short stringCount = stream.readShort();
		loadedStrings = new String[stringCount];
		for (int i = 0; i < stringCount; i++) {
			// Each string is a short byte length followed by that many UTF-8 bytes.
			byte[] bytes = new byte[stream.readShort()];
			stream.readFully(bytes);
			loadedStrings[i] = new String(bytes, "UTF-8");
		}
		short intCount = stream.readShort();
		loadedInts = new int[intCount];
		for (int i = 0; i < intCount; i++) {
			loadedInts[i] = stream.readInt();
		}
		short rowCount = stream.readShort();
		loadedTable = new short[rowCount][];
		for (int i = 0; i < rowCount; i++) {
			short rowLength = stream.readShort();
			loadedTable[i] = new short[rowLength];
			for (int j = 0; j < rowLength; j++) {
				loadedTable[i][j] = stream.readShort();
			}
		}
	}

	/**
	 * Reads the whole resource in 2048-byte chunks and decodes it as UTF-8; any exception,
	 * including a missing resource, is printed and null is returned.
	 */
	static String readResourceText(String path) {
		InputStream in = "".getClass().getResourceAsStream(path);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		String text = null;
		byte[] chunk = new byte[2048];
		try {
			int read;
			while ((read = in.read(chunk)) > 0) {
				out.write(chunk, 0, read);
			}
			text = new String(buffer.toByteArray(), "UTF-8");
			in.close();
			out.close();
			buffer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}

	/**
	 * Keeps the first occurrence of each value, in order; {"12", "5", "12"} gives {"12", "5"}.
	 */
	public static String[] removeDuplicates(String[] values) {
		Vector seen = new Vector<Object>();
		for (int i = 0; i < values.length; i++) {
			if (!seen.contains(values[i])) {
				seen.addElement(values[i]);
			}
		}
		String[] unique = new String[seen.size()];
		seen.copyInto(unique);
		return unique;
	}
}
