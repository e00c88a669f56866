import java.util.Vector;

public class BagScreen {

	static final int PANEL_BORDER = 5;
	static final int PANEL_PADDING = 5;

	static int offsetX = 140;
	static int offsetY = 360 / 6;
	static byte[] slotOrder = new byte[] { 0, 1, 2, 3, 4, 6, 5 };
	static byte[] blinkFrames = new byte[] { 0, 1, 2, 1 };
	static byte[] frameSequence = new byte[] { 0, 1, 2, 3 };
	static int selectedTab = 0;
	static int heroIndex;
	static String[] categoryNames = new String[] { "\u6b66\u5668", "\u94e0\u7532", "\u978b\u5b50", "\u8170\u5e26",
			"\u9970\u54c1", "\u795e\u5668" };
	static int[][][] slotRects = { { { 0, 0, 21, 39 }, { 21, 0, 19, 39 }, { 40, 0, 19, 39 } },
			{ { 128, 0, 21, 39 }, { 149, 0, 19, 39 }, { 168, 0, 19, 39 } },
			{ { 59, 0, 23, 39 }, { 83, 0, 23, 39 }, { 105, 0, 23, 39 } } };
	static byte[] walkFrames = new byte[] { 0, 1, 0, 2 };
	static int charCount;
	static int previousSlot = -1;
	static byte[][] slotIconRects = { { 0, 0, 16, 16 }, { 0, 16, 16, 16 }, { 0, 16, 16, 16 }, { 0, 16, 16, 16 },
			{ 0, 48, 16, 16 }, { 0, 32, 16, 16 }, { 0, 32, 16, 16 }, { 0, 32, 16, 16 } };
	static int gridIndex = 0;
	static int listOffset = 0;
	static int entryCount = 0;
	static boolean refreshPending;
	static final byte ITEM_COLUMNS = 5;
	static byte overlayMode = 0;
	static byte panelState = 7;
	static byte pageIndex = 1;
	static int tabCount = 4;
	static Vector itemList;
	static short[] bagSlots;
	static short[] equipItems;
	static int itemCount;
	static final byte DIVINE_TYPE = 17;
	static byte lastState;
	static int pendingAmount;
	static int scrollY = 0;
	static byte arrowFrame = 4;
	static final byte STATE_IDLE = 0;
	static final byte STATE_LIMIT = 5;

	static void drawTabs(int x, int y) {
		// Only four tabs are drawn; the selected one uses the raised background and the
		// highlighted label row.
		for (int i = 0; i < 4; i++) {
			if (i == selectedTab) {
				RenderCache.queueImageRegion(9, 19,
						x + selectedTab * 65 + 15, y + 10, 0, 0, 59, 25, (byte) 0, (byte) 0, 10500);
				RenderCache.queueImageRegion(9, 87,
						x + selectedTab * 65 + 30, y + 13, selectedTab * 28, 16, 28, 16, (byte) 0, (byte) 0,
						10500);
			} else {
				RenderCache.queueImageRegion(9, 19, x + i * 65 + 15, y + 10, 0,
						25, 59, 25, (byte) 0, (byte) 0, 10500);
				RenderCache.queueImageRegion(9, 87, x + i * 65 + 30, y + 13,
						i * 28, 0, 28, 16, (byte) 0, (byte) 0, 10500);
			}
		}
	}

	static void drawHeroPanel() {
		int x = MapScene.viewX + offsetX;
		int y = MapScene.viewY + offsetY;
		BattleUnit s = GameEngine.roles[GameEngine.partyIds[heroIndex]];
		drawMainFrame(x, y, 10500);

		RenderCache.queueImageGrid(9, 39, x + 360 / 2 - 42, y + 10, 1, 7, 0,
				0, (byte) 0, (byte) 0, 10500);
		drawSlots(x + 37, y + 31, heroIndex, 10500);
		if (GameCanvas.currentState == 39)
			drawItemList(x, y, 10500);

		drawStats(x + 360 / 2, y + 100 / 2, heroIndex, s.level);
		drawArrows(-1, -1);
		if (GameCanvas.currentState == 38)
			drawEquipPanel(x + count / 3 * 116 + 13, y + count % 3 * 32 + 59, 10900);

		if (GameCanvas.currentState == 73 || GameCanvas.currentState == 74) {
			drawInfoBox(heroIndex, 11000);
		}

		drawEquipmentSlots();

		if (GameCanvas.currentState == 72)
			drawAttributeBox(s, GameEngine.equipDefs[s.equipment[count][0]].grade, 10500);

		if (GameCanvas.currentState == 75 || GameCanvas.currentState == 76)
			drawCompare(GameEngine.equipDefs[s.equipment[count][0]], 10500);
	}

	static int count = 0;

	public static void drawCompare(Equipment d, int layer) {

		int width = 156;
		int height = 176;
		int x = MapScene.viewX + (640 - width) / 2;
		int y = MapScene.viewY + (360 - height) / 2;
		// The compare box shows the current item against the definition that its durability field
		// indexes, so durability is used here as an equipment id rather than a wear value.
		Equipment e = GameEngine.equipDefs[d.durability];
		RenderCache.queueRect(x, y, width, height, true, (byte) 0, 14139027,
				layer);
		RenderCache.queueFrameBorder(9, 12, x, y, width, height, true,
				2626306, layer);

		RenderCache.queueRectOutlined(x + 3, y + 11, 150, 24, 8931074,
				6762516, layer);
		RenderCache.queueString(d.name, x + 41 + 37, y + 11
				+ 12, (byte) 4, d.colorOfQuality(), layer);
		RenderCache.queueImage(9, 86, x + 78, y + 26+9, (byte) 3, (byte) 0, layer);
		RenderCache.queueRectOutlined(x + 3, y + 45, 150, 24, 8931074,
				6762516, layer);
		RenderCache.queueString(e.name, x + 41 + 37, y + 45
				+ 12, (byte) 4, e.colorOfQuality(), layer);

		// Each blink frame holds for two ticks, so the four-entry table cycles every eight ticks;
		// e.g. ticks 5 gives 5 % 8 / 2 = 2, which selects frame 2.
		byte blinkFrame = blinkFrames[GMIDlet.ticks % (blinkFrames.length * 2) / 2];
		// The frame counter advances the 13-pixel-wide sprite strip every four frames over three
		// cells: counter 9 gives 9 % 12 / 4 * 13 = 26 as the source x.
		RenderCache
				.queueImageRegion(9, 49, x + 43, y + 171,
						GameCanvas.frameCounter % 12 / 4 * 13, 0, 13, 13,
						(byte) 2, (byte) 0, 10500);
		RenderCache.queueImage(9, 9, x + 60, y + 172, (byte) 2, (byte) 0,
				10500);
		RenderCache.queueImagePart(GameEngine.money, 9, 10, x + 96, y + 166, 10,
				1, (byte) 4, 10500);

		RenderCache.queueRectOutlined(x + 3, y + 79, 150, 74, 8931074,
				6762516, layer);
		drawScrollList(detailLines, 16777215, x + 7, y + 83, 142, 66,
				GameCanvas.fontHeight + 3, layer);
	}

	public static void handleTouch2(int cx, int cy) {
		int[] buyRect = new int[] { 379, 128 + 27 + 16, 31, 75 };
		if (RenderCache.containsPoint(buyRect, cx, cy)) {
			int index = RenderCache.cellIndex(buyRect, cx, cy,
					31, 38);
			if (index == 0)
				handleCommand(-1);
			else
				handleCommand(-2);
		}
		GameCanvas.handleFourButtonTouch(cx, cy);

	}

	public static void handleCommand(int length) {
		switch (length) {
			case -7:
				// Both the previous state and the one before it are checked, so a back press can
				// restore the info view from either depth.
				switch (GameCanvas.previousState) {
					case 38:
						showEquipInfo(count);
						GameCanvas.setState((byte) 37);
						break;
					case 63:
						showItemInfo(gridIndex);
						GameCanvas.setState((byte) 70);
						break;
				}
				switch (GameCanvas.stateBeforePrevious) {
					case 38:
						showEquipInfo(count);
						GameCanvas.setState((byte) 37);
						break;
					case 79:
						showShopItemInfo(equipCursor);
						GameCanvas.setState((byte) 36);
						break;
				}
				break;
			case -6:
			case -5:
				switch (GameCanvas.currentState) {
					case 75: {
						BattleUnit s = GameEngine.roles[GameEngine.partyIds[heroIndex]];
						Equipment e = GameEngine.equipDefs[s.equipment[count][0]];
						// For slot 0, a successful enhancement replaces the equipped id with the
						// upgraded definition; other slots only bump level2 on the shared
						// definition.
						if (tryEnhance(e)) {
							if (count == 0) {
								s.equipment[count][0] = e.durability;
								s.refreshStats();
							} else {
								GameEngine.equipDefs[s.equipment[count][0]].level2++;
							}
						}
						showEquipInfo(count);
						GameCanvas.setState((byte) 37);
						break;
					}
					case 76: {
						// A non-zero entryCount diverts to intro page 6 and skips the enhancement
						// entirely.
						if (entryCount != 0) {
							GameCanvas.instance.introScreen.showPage(6);
						} else {
							BattleUnit s = GameEngine.roles[GameEngine.partyIds[heroIndex]];
							Equipment e = GameEngine.equipDefs[s.equipment[count][0]];
							if (tryEnhance(e)) {
								if (count == 0)
									s.equipment[count][0] = e.durability;
								else
									GameEngine.equipDefs[s.equipment[count][0]].level2++;
								s.refreshStats();
							}
							showEquipInfo(count);
							GameCanvas.setState((byte) 37);
						}
						break;
					}
					case 77: {
						// The bag entry's second field is mapped through resetEvents to obtain the
						// equipment definition index.
						short index = GameEngine.resetEvents(((short[]) itemList.elementAt(bagSlots[gridIndex]))[1]);
						Equipment e = GameEngine.equipDefs[index];
						if (tryEnhance(e)) {
							// The old item is consumed and its upgraded form added before the bag
							// lists are rebuilt, so the grid shows the new item.
							GameEngine.consumeItem(1, e.weight, 1);
							GameEngine.addItem(1,
									e.durability, 1, false);
							setItems(
									GameEngine.items,
									GameEngine.collectItemsOfType(1,
											(byte) 17), false);
							//重置额外可装备数据
							setExtraItems(GameEngine.items, GameEngine.collectItems(new byte[] { 17 }), false);
						}
						showItemInfo(gridIndex);
						GameCanvas.setState((byte) 70);
						break;
					}
					case 78: {
						if (entryCount != 0) {
							GameCanvas.instance.introScreen.showPage(6);
						} else {
							short index = GameEngine.resetEvents(((short[]) itemList
									.elementAt(equipItems[equipCursor]))[1]);
							if (tryEnhance(GameEngine.equipDefs[index])) {
								GameEngine.equipDefs[index].level2++;
							}
							showShopItemInfo(equipCursor);
							GameCanvas.setState((byte) 36);
						}
						break;
					}
				}
				break;
			case -2:
				overlayMode = 1;
				break;
			case -1:
				overlayMode = -1;
				break;
		}
	}

	private static boolean tryEnhance(Equipment e) {
		// Money equal to the cost is enough; the cost is deducted before the success message is
		// queued.
		if (GameEngine.money < e.divinePower) {
			GameCanvas.startDialogue(
					new String[] { "金钱不足,强化失败!" });
			return false;
		} else {
			GameEngine.money -= e.divinePower;
			GameCanvas.startDialogue(
					new String[] { "强化成功!" });
			return true;
		}
	}

	public static void drawInfoBox(int i, int layer) {
		// The detail lines come in pairs of stat id and signed value, so the row count is half the
		// array length; an odd trailing entry is ignored.
		int r = detailLines.length / 2;
		int w = 200;
		int h = r * (GameCanvas.fontHeight + 5) + 50;
		int x = MapScene.viewX + (640 - w) / 2;
		int y = MapScene.viewY + (360 - h) / 2;
		RenderCache.queueRect(x, y, w, h, true, (byte) 0, 7292213,
				layer);
		RenderCache.queueFrameBorder(9, 12, x, y, w, h, true,
				14004572, layer);
		RenderCache.queueImageGrid(9, 65, x + w / 2, y + 15, 2, 3, 0, i,
				(byte) 4, (byte) 0, layer);
		for (int j = 0; j < r; j++) {
			RenderCache.queueOutlinedString(
					Equipment.statName(Integer.parseInt(detailLines[j * 2])), x + 5,
					y + j * (GameCanvas.fontHeight + 5) + 25, (byte) 0,  7550478,  16777215, layer);
			// The absolute value is drawn as digits, and the sign is shown only by the arrow icon
			// chosen below.
			int b = Math.abs(Integer.parseInt(detailLines[j * 2 + 1]));
			RenderCache.queueImagePart(
					b, 9, 11,
					x + w - 5, y + j
							* (GameCanvas.fontHeight + 5) + 25 + 10, 11, 1,
					(byte) 7, layer);
			int[] iconRect = new int[0];
			// Up arrow for a bonus, down arrow for a penalty
			if (Integer.parseInt(detailLines[j * 2 + 1]) > 0)
				iconRect = new int[] { 0, 0, 8, 8 };
			else
				iconRect = new int[] { 0, 9, 8, 1 };
			// The arrow sits left of the number, shifted nine pixels per digit; a value of 120 has
			// three digits, so it moves 27 pixels left of the right edge.
			RenderCache
					.queueImageInts(
							9,
							85,
							x + w - 5
									- new StringBuffer().append(b)
											.append("").toString()
											.length()
									* 9,
							y + j * (GameCanvas.fontHeight + 5) + 25
									+ 10, iconRect, (byte) 7, (byte) 0, layer);
		}
	}

	public static void drawAttributeBox(BattleUnit s, int tabState, int layer) {
		// The height adds one extra row only when the wrapped effect text is non-empty, and each
		// row is the font height plus ten pixels.
		int h = (detailLines.length + (infoWrapped[0].length == 0 ? 0
				: 1))
				* (GameCanvas.fontHeight + 10) + 30;
		int w = 360;
		int x = MapScene.viewX + 640 / 2 - w / 2;
		int y = MapScene.viewY + (360 - h) / 2;

		// The frame is drawn step by step, and nothing is drawn inside it until the meter reports
		// that it is complete.
		if (!RenderCache.stepMeter(9, 12, x,
				y, w, h, -872415232, 14004572,
				PANEL_BORDER, layer))
			return;

		for (int i = 0; i < detailLines.length; i++)
			RenderCache.queueString(detailLines[i], x + w / 2, y + 15 + i
					* (GameCanvas.fontHeight + 10), (byte) 3, RenderCache.charColor('A'),
					layer);

		drawScrollingLines(infoWrapped, x + PANEL_BORDER, y
				+ detailLines.length * (GameCanvas.fontHeight + 10) + 15, w
				- PANEL_BORDER * 2, layer);
	}

	public static void closeMenu(int i) {
		showEquipInfo(count);
		GameCanvas.setState((byte) 37);
	}

	static void handleSlotPress(int cx, int cy) {
		BattleUnit s = GameEngine.roles[GameEngine.partyIds[heroIndex]];

		int n = 1;
		// Three action rows are normally offered, but only two when the equipped item's level2 is
		// 2; an empty slot offers a single row.
		if (s.equipment[count] != null) {
			n = GameEngine.equipDefs[s.equipment[count][0]].level2 == 2 ? 2
					: 3;
		}

		// Slots are laid out in columns of three, 116 pixels apart with 32-pixel rows, so slot 4
		// sits in column 1, row 1.
		int[] nodeRect = new int[] { 163 + count / 3 * 116,
				112 + 22 + count % 3 * 32, 100, n * 30 };

		if (RenderCache.containsPoint(nodeRect, cx, cy)) {
			// A second tap on the same row confirms it
			if (charCount == (cy - nodeRect[1]) / 30)
				handleSlotAction(-5);
			charCount = (cy - nodeRect[1]) / 30;
		} else {
			GameCanvas.dispatchTouchKey(
					GameCanvas.buttonRects[3], cx, cy, -7);
			GameCanvas.dispatchTouchKey(
					GameCanvas.buttonRects[2], cx, cy, -6);
		}
	}

	static void handleSlotAction(int length) {
		BattleUnit s = GameEngine.roles[GameEngine.partyIds[heroIndex]];

		int n = 1;
		if (s.equipment[count] != null) {
			n = GameEngine.equipDefs[s.equipment[count][0]].level2 == 2 ? 2
					: 3;
		}

		switch (length) {
			case -2:
				// The up and down keys wrap the highlighted row within the n rows that are
				// available for this slot.
				charCount = charCount == n - 1 ? 0 : charCount + 1;
				break;
			case -1:
				charCount = charCount == 0 ? n - 1 : charCount - 1;
				break;
			case -7:
				charCount = 0;
				showEquipInfo(count);
				GameCanvas.setState((byte) 37);
				break;
			case -6:
			case -5:
				switch (charCount) {
					case 0:
						// k is computed but not passed on; the item filter comes from igt indexed
						// by hero and slot.
						int k = count;
						if (k >= 1) {
							k++;
						}
						if (heroIndex == 1 && count == 0)
							k = 1;
						setItems(
								GameEngine.items,
								GameEngine.collectItems(PakLoader.igt[heroIndex][count]), true);
						showItemInfo(gridIndex);
						GameCanvas.setState((byte) 39);
						return;
					case 1:
						Equipment e = GameEngine.equipDefs[s.equipment[count][0]];
						if (e.type != 17) {
							showItemComparison(e, null);
							GameCanvas.setState((byte) 74);
						} else {
							GameEngine.unequip(s, count);
							s.refreshStats();
							showEquipInfo(count);
							GameCanvas.setState((byte) 37);
						}
						charCount = 0;
						break;
					case 2:
						e = GameEngine.equipDefs[s.equipment[count][0]];
						// Items whose durability is positive can be enhanced into that target
						// definition; the rest show set-effect information instead.
						if (e.durability > 0) {
							if (e.type == 17) {
								RenderCache.setTransitionHold(true);
								GameCanvas.setState((byte) 80);
							} else {
								showItemCost(e);
								GameCanvas.setState((byte) 75);
							}
						} else {
							showEffectInfo(s, e.grade);
							GameCanvas.setState((byte) 72);
						}
						break;
				}
				break;
		}
	}

	static void handleButtons(int cx, int cy) {
		if (RenderCache.containsPoint(GameCanvas.buttonRects[2], cx, cy)) {
			handleButtonAction(-6);
			return;
		}
		if (RenderCache.containsPoint(GameCanvas.buttonRects[3], cx, cy)) {
			handleButtonAction(-7);
			return;
		}
	}

	static void handleButtonAction(int length) {
		switch (length) {
			case -6:
				BattleUnit s = GameEngine.roles[GameEngine.partyIds[heroIndex]];
				GameEngine.unequip(s, count);
				s.refreshStats();
				showEquipInfo(count);
				GameCanvas.setState((byte) 37);
				break;
			case -7:
				GameCanvas.setState(GameCanvas.previousState);
				break;
		}
	}

	static String[] detailLines;
	static char[][] infoWrapped = new char[2][];

	static void showEffectInfo(BattleUnit s, int type) {
		String txt = "";
		int total = s.countEquippedOfType(type);
		// Zero or one equipped piece of a set gives only a status line; two or more list the
		// active bonuses.
		switch (total) {
			case 0:
				txt = new StringBuffer().append(
								"\u65E0\u5957\u88C5\u6548\u679C").toString();
				break;
			case 1:
				txt = new StringBuffer().append(
								"\u5957\u88C5\u5C5E\u6027\u672A\u6FC0\u6D3B").toString();
				break;
			default:
				txt = new StringBuffer().append(
						"\u6FC0\u6D3B" + PakLoader.unusedNames[type]
								+ total + "\u4EF6\u6548\u679C")
						.toString();
				break;
		}
		detailLines = GameCanvas.wrapText(txt,
				350 / GameCanvas.cjkCharWidth);

		if (total == 0 || total == 1) {
			infoWrapped = splitColoredText("");

			return;
		}
		txt = "\u6548\u679C: ";

		int[] evs = s.findSkillSlots(type);

		// Zero bonuses are skipped; each entry is "label+#Bvalue#A," and the final comma is
		// trimmed afterwards.
		for (int i = 0; i < evs.length; i++) {
			if (evs[i] == 0)
				continue;
			String effectStr = PakLoader.labels[i] + "+#B"
					+ evs[i] + "#A,";
			txt = new StringBuffer().append(txt).append(effectStr).toString();
		}
		// The text always starts with a prefix, so it is never empty at this point and the trim
		// always removes the last character.
		if (!txt.equals(""))
			txt = txt.substring(0, txt.length() - 1);
		infoWrapped = splitColoredText(txt);
	}

	static int equipCursor;
	static int selectedIndex2;

	static void drawItemList(int x, int y, int layer) {
		RenderCache.queueRect(x+16, y+120 + 39, 640 - 315, 65, true, (byte) 0, 13542763, layer);
		RenderCache.queueRect(x+16, y+120 + 39, 640 - 315, 65, false, (byte) 0, 3021583, layer);
		String txt = categoryNames[count];
		RenderCache.queueString(txt, x+35,
				y+185, (byte) 0, 16777215, layer);
		drawGridDots(x+100, y+120 + 43, 30, 30, 10, 5, layer);
		// The scrollbar counts in rows of five, with the total rounded up to whole pages of two
		// rows; e.g. 23 slots gives (2 + 1) * 2 = 6 rows.
		drawScrollbar(gridIndex / 5,
				(bagSlots.length / 10 + 1) * 2, x+318,
				y+120 + 40, 60, layer);

		BattleUnit s = GameEngine.roles[GameEngine.partyIds[heroIndex]];
		// The cursor sprite is placed by column gridIndex % 5 and by row within the page gridIndex
		// % 10 / 5.
		RenderCache.queueImage(9, 75, x+98+gridIndex%5*30, y+165+16+gridIndex%10/5*30, (byte) 0, (byte) 0, 11000);

		// Show one page of ten cells around the cursor
		int j = (gridIndex / 10) * 10;
		for (int i = j; i < j + 10 && i < bagSlots.length; i++) {
			short[] entry = (short[]) itemList.elementAt(bagSlots[i]);
			short index = GameEngine.resetEvents(entry[1]);
			Equipment e = GameEngine.equipDefs[index];
			byte quality = e.quality;
			short amount = entry[2];
			drawGridCell(quality, x+101 + i % 5 * 30,
					y+164 + i % 10 / 5 * 30, 10700);

	        RenderCache.queueRect(x+100 + i
					% 5 * 30, y+120 + 43 + i % 10 / 5 * 30, 27, 27, false,
					(byte) 0,
					e.colorOfQuality(), 10700);

			RenderCache.queueImagePart(
					amount, 9, 11, x+127 + i
							% 5 * 30, y+186 + i % 10 / 5 * 30, 11,
					1, (byte) 8, 10800);
			if (i == gridIndex && e!=null) {
				drawItemInfo(e, y+71 + gridIndex
						% 10 / 5 * 30, 11000);
			}
		}

	}

	static void drawItemInfo(Item item, int y, int layer) {
		int x = MapScene.viewX + offsetX;
		int h = GameCanvas.fontHeight * 4 + 25;
		if (!RenderCache.stepMeter(9, 12, x,
				y - 2, 360, h, -872415232, 14004572,
				PANEL_BORDER, layer))
			return;
		int items = detailLines.length;
		// Rows are spaced evenly, so the leftover height is split into items + 1 gaps; the last
		// line scrolls instead of being drawn statically.
		int space = (h - GameCanvas.fontHeight * items) / (items + 1)
				+ GameCanvas.fontHeight;
		for (int i = 0; i < items; i++) {
			if (i == items - 1)
				drawScrollingText(detailLines[i], x + 10, y + items
						* space - GameCanvas.fontHeight, 340,
						16776960, layer);
			else
				RenderCache.queueString(detailLines[i],
						x + (i == 0 ? 360 / 2 : 10), y + (i + 1)
								* space, i == 0 ? (byte) 5 : (byte) 2,
						i == 0 ? item.colorOfQuality() : (i == 1 ? 16504998 : 16750848), layer);
		}
	}

	static void drawHeroInfo(Equipment item, int y, int layer) {
		int x = MapScene.viewX + offsetX;
		int h = GameCanvas.fontHeight * 3 + 20;
		if (!RenderCache.stepMeter(9, 12, x,
				y, 360, h, -872415232, 14004572,
				PANEL_BORDER, layer))
			return;
		int items = detailLines.length;
		int space = (h - GameCanvas.fontHeight * items) / (items + 1)
				+ GameCanvas.fontHeight;
		RenderCache.queueString(detailLines[0], x + 360 / 2, y
				+  space, (byte) 5,
					 item.colorOfQuality(), layer);
		RenderCache.queueString(detailLines[1], x + 10, y
				+ 2 * space, (byte) 2,
					16750848, layer);
		drawScrollingText(detailLines[2], x + 10, y + 3
				* space - GameCanvas.fontHeight, 340,
				16776960, layer);

	}

	static void drawItemInfoAlt(Prop item, int y, int layer) {
		int x = MapScene.viewX + offsetX;
		int h = GameCanvas.fontHeight * 4 + 25;
		if (!RenderCache.stepMeter(9, 12, x,
				y - 2, 360, h, -872415232, 14004572,
				PANEL_BORDER, layer))
			return;
		int items = detailLines.length;
		int space = (h - GameCanvas.fontHeight * items) / (items + 1)
				+ GameCanvas.fontHeight;
		for (int i = 0; i < items; i++) {
			if (i == items - 1)
				drawScrollingText(detailLines[i], x + 10, y + items
						* space - GameCanvas.fontHeight, 340,
						item.rarityColor(), layer);
			else
				RenderCache.queueString(detailLines[i],
						x + (i == 0 ? 360 / 2 : 10), y + (i + 1)
								* space, i == 0 ? (byte) 5 : (byte) 2,
						i == 0 ? item.nameColor() : (i == 1 ? 16504998 : 16750848), layer);
		}
	}

	static void drawEquipmentSlots() {
		int x = MapScene.viewX + offsetX;
		int y = MapScene.viewY + offsetY;
		BattleUnit s = GameEngine.roles[GameEngine.partyIds[heroIndex]];
		GameEngine.drawShadow(x + 80, y + 41 + 80, 16, 8, 0,
				10500);
		// The walk cycle advances every eight frames through the four-step sequence 0,1,0,2; hero
		// 2's sprite is drawn five pixels lower.
		RenderCache.queueImageInts(
				9, 81, x+80, heroIndex == 2 ? y + 89 : y + 84,
				slotRects[heroIndex][walkFrames[GameCanvas.frameCounter % 32 / 8]],
				(byte) 3, (byte) 0, 10500);

		for (int j = 0; j < s.equipment.length; j++) {
			RenderCache.queueImage(9, 3, x + 13 + j / 3
					* 116, y + 59 + j
					% 3 * 32, (byte) 0, (byte) 0, 10500);
			if (s.equipment[j] != null) {
				short itemId = s.equipment[j][0];
				drawGridCell(GameEngine.equipDefs[s.equipment[j][0]].quality, x + 1 + 13
						+ j / 3 * 116, y + 1+59 + j % 3 * 32, 10500);
				RenderCache.queueRect(x+13 + j / 3 * 116,
						y +59 + j % 3 * 32, 27, 27, false, (byte) 0,
						GameEngine.equipDefs[itemId].colorOfQuality(), 10500);
			}
		}

		// The slot cursor uses the same column and row layout as the slot icons, drawn on a higher
		// layer so it appears on top of them.
		RenderCache.queueImage(9, 75, x+4 + count / 3
				* 116, y +76 + count
				% 3 * 32, (byte) 0, (byte) 0, 10510);
		if (GameCanvas.currentState == 37)
			drawScrollingList(detailLines, x+25, y+162, 300, 58, 14326099, 10600);
	}

}
