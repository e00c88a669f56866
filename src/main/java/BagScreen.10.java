import java.util.Vector;

//背包系统/玩家状态界面
public class BagScreen {

    static final int cellSize = GameCanvas.fontHeight;

    static final byte BUTTON_STEP = 3;

    static byte[] slotOrder = {0, 1, 2, 3, 4, 6, 5};

    static byte[] tabOrder = {0, 1, 2, 3};

    static int activePage = -1;

    static int gridIndex = 0;

    static String[] detailLines;

    static int bonusValue;

    static int costValue;

    static int levelValue;

    static boolean focusFlag;
    static int pendingCount;

    static Vector itemList;
    static short[] bagSlots;
    static short[] equipItems;

    static int firstVisible;

    static int selectedIndex;

    static int bufferSize;
    static int colIndex;

    static char[][] lineBuffers = new char[2][];

    static byte scrollStep2 = 4;

    static byte scrollDelay;

    static int leftOffset;
    static int frameCounter;
    static int lastX = 0;

    static int animPhase = 0;
    static int scrollStep = 0;

    static final byte PAGE_ROWS = 5;

	public static void drawTiles(int x, int y, int stepX, int stepY, int count, int cols, int hwid) {
		for (int i = 0; i < count; i++) {
			RenderCache.drawRegion(9, 20, x + stepX * (i % cols), y + stepY * (i / cols), 76, 0, 38, 39, (byte) 0, (byte) 0,
					hwid);
		}
	}

	public static void drawSlotRow(int x, int y, int stepX, int stepY, int count, int cols, int hwid) {
		// Draws only while gridIndex is below 12.
		if (gridIndex / 12 == 0) {
			for (int i = 0; i < count; i++) {
				RenderCache.drawRegion(9, 22, x + stepX * (i % cols), y + stepY * (i / cols), 18 * i, 0, 18, 18, (byte) 0, (byte) 0,
						hwid);
			}
		}
	}

	public static void drawSlotRowAlt(int x, int y, int stepX, int stepY, int count, int cols, int hwid) {
		if (gridIndex / 12 == 0) {
			for (int i = 0; i < count; i++) {
				RenderCache.drawRegion(9, 22, x + stepX * (i % cols), y + stepY * (i / cols), 18 * i, 0, 18, 18, (byte) 0, (byte) 0,
						hwid);
			}
		}
	}

	private static void drawCounters(BattleUnit unit, int x, int y, int width, int height, int count) {
		drawBlankRow(1, x, y - count * 3, width, height, unit.hp, unit.maxHp);
		drawBlankRow(2, x, y - count * 2, width, height, unit.mp, unit.maxMp);
		drawBlankRow(4, x, y, width, height, unit.exp, unit.accuracy);
	}

	static void drawBlankRow(int type, int x, int y, int w, int h, int cur, int max) {
		int half = w / 2;
		if (max == 0) {
			return;
		}
	}

	private static void drawGoldBadge(int offsetLeft, int offsetRight, int textId, int textFrame, int centerX, int y,
			int count, int frameCount, int hwid) {
		// Badge images hold frameCount equal-width glyphs; the separator is the glyph at index 10.
		int partWidth = RenderCache.getImage(textId, textFrame).getWidth() / frameCount;
		int partHeight = RenderCache.getImage(textId, textFrame).getHeight();
		RenderCache.drawRegion(textId, textFrame, centerX - partWidth / 2, y, 10 * partWidth, 0, partWidth, partHeight, (byte) 2,
				(byte) 0, hwid);
		// Left number is right-anchored before the separator and right number left-anchored after
		// it, each count pixels away.
		RenderCache.drawNumber(offsetLeft, textId, textFrame, (centerX - partWidth / 2) - count, y, frameCount, count,
				(byte) 8, hwid);
		RenderCache.drawNumber(offsetRight, textId, textFrame, (centerX - partWidth / 2) + partWidth + count, y, frameCount,
				count, (byte) 2, hwid);
	}

	private static void drawItemGrid(int x, int y, int offsetX, int offsetY, int spacing, int count, int pageType,
			boolean bl) {
		int length = bagSlots.length;
		// Computed but not read by the drawing below.
		int rowShift = length > count ? 7 : 0;
		// Pages 3 and 4 (and state 37) place the cursor by the row and column in bufferSize and
		// colIndex; other pages place it from selectedIndex on a 3-wide grid.
		if (pageType == 4 || pageType == 3 || GameCanvas.currentState == 37) {
			if (pageType == 3) {
				// Rows after the first two sit 9 pixels lower, matching the gap between the grid
				// halves.
				RenderCache.drawRegion(9, 20, x + 8 + 22 * colIndex, y + 22 + 23 * bufferSize + ((bufferSize > 1) ? 9 : 0), 20, 0,
						22, 22, (byte) 2, (byte) 0, 10502);
			}
			if (pageType == 3) {
				RenderCache.drawImage(9, 8, x + 24 + 22 * colIndex,
						y + 37 + 23 * bufferSize + ((bufferSize > 1) ? 9 : 0)
								+ (((GameCanvas.frameCounter % 8 < 4) ? -1 : 1)),
						(byte) 2, (byte) 0, 10505);
			}
		} else {
			// Clamps the cursor row to 2 so selections past the ninth slot stay on the third row.
			RenderCache.drawRegion(9, 20, x + 87 + 23 * (selectedIndex % 3), y + 55 + 23 * Math.min(2, selectedIndex / 3), 20,
					0, 22, 22, (byte) 0, (byte) 0, 10502);
			RenderCache.drawImage(9, 8, x + 103 + 22 * (selectedIndex % 3),
					y + 43 + 23 * Math.min(2, selectedIndex / 3) + (((GameCanvas.frameCounter % 8 < 4) ? -1 : 1)),
					(byte) 0, (byte) 0, 10506);
		}
		// Page 3 always draws up to 22 entries from the start, ignoring the passed count and
		// firstVisible.
		if (pageType == 3) {
			count = 22;
		}
		// Resets the per-frame marker so drawListEntry records the first entry of the second group
		// again this frame.
		focusFlag = true;
		pendingCount = 0;
		if (pageType == 3) {
			updateBullets(MapScene.viewX + 32, MapScene.viewY + 147, 170, 30, 10504);
		}
		for (int i = 0; i < count; i++) {
			int slotX = x + offsetX;
			int slotY = y + offsetY + i * (cellSize + spacing);
			// Only non-grid pages are offset by the scroll position.
			int slot = i + ((pageType != 3) ? firstVisible : 0);
			if (slot < length) {
				boolean selected = slot == selectedIndex;
				switch (pageType) {
					case 0:
						drawSlot(x, y, i, selected, 10500);
						break;
					case 1:
					case 4:
						drawPotionIcon(slotX, slotY, slot, selected, 10500);
						break;

					case 3:
						drawListEntry(x, y, slot, selected, 10500, bl);
						break;
					case 2:
						drawWeaponIcon(slotX, slotY, slot, selected, 10500);
						break;
				}
			}
		}
		// The unequip label is shown only on page 0 when the first slot is selected.
		if (pageType == 0 && selectedIndex < bagSlots.length
				&& selectedIndex == 0 && GameCanvas.currentState != 37) {
			RenderCache.drawString("卸下", x + 22, y + cellSize / 2 + 155, (byte) 1, 15720599, 10502);
		}
		if (pageType == 3 && findSlotIndex(bufferSize, colIndex, bagSlots.length) != -1) {
			int found = findSlotIndex(bufferSize, colIndex, bagSlots.length);
			short[] entry = (short[]) itemList.elementAt(bagSlots[found]);
		}
	}

	private static void drawSlot(int x, int y, int pos, boolean highlight, int layer) {
		// A slot value of -1 marks an empty slot and draws the empty frame instead of an item.
		if (bagSlots[pos] == -1) {
			RenderCache.drawImage(9, 37, x + 91, y + 60, (byte) 0, (byte) 0, 10502);
			return;
		}
		short[] entry = (short[]) itemList.elementAt(bagSlots[pos]);
		Item item = (Equipment) GameEngine.getDefOfItem(entry);
		short second = entry[2];
		// Icons are cut from an 18-pixel strip indexed by rank minus 17, so rank must be at least
		// 17 here.
		RenderCache.drawRegion(9, 22, x + 112 - 23 + 23 * (pos % 3), y + 75 + 23 * (pos / 3),
				(item.rank - 17) * 18, 0, 18, 18, (byte) 2, (byte) 0, 10503);
		RenderCache.drawNumber(second, 9, 31, x + 107 + 23 * (pos % 3), y + 75 + 23 * (pos / 3), 11, 0,
				(byte) 8, 10503);
	}

	/**
	 * Matches the item rank against a fixed set; the force flag is not used.
	 */
	static boolean isConsumable(Item item, boolean force) {
		int[] type = { 3, 7, 10, 13 };

		for (int i = 0; i < type.length; i++) {
			if (item.rank == type[i]) {
				return true;
			}
		}

		return false;
	}

	static boolean isEquipment(Equipment target, boolean force) {
		int[] type = { 19, 20, 21, 22, 25, 26, 27, 28, 31, 32, 33, 34, 37, 38, 39, 40, 43, 44, 45, 46, 49, 50, 51, 52 };

		for (int i = 0; i < type.length; i++) {
			if (target.rank == type[i]) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns total when no consumable is found, so callers can treat it as an end index.
	 */
	static int findFirstConsumable(int total, boolean force) {
		for (int i = 0; i < total; i++) {
			if (isConsumable(GameEngine
					.getDefOfItem((short[]) itemList.elementAt(bagSlots[i])), force)) {
				return i;
			}
		}

		return total;
	}

	private static void drawListEntry(int x, int y, int pos, boolean highlight, int layer, boolean force) {
		short[] entry = (short[]) itemList.elementAt(bagSlots[pos]);
		if (force) {
			Equipment equip = (Equipment) GameEngine.getDefOfItem(entry);
			if (!isEquipment(equip, false)) {
				// The first 7 entries fill the top row; later ones wrap to a second row 23 pixels
				// lower.
				RenderCache.drawRegion(9, 22, x + 9 + 23 * (pos < 7 ? pos : pos - 7), y + (pos < 7 ? 20 : 43),
						equip.rank * 18, 0, 18, 18, (byte) 2, (byte) 0, 10503);
			} else {
				// Records the slot of the first entry of this group in the frame so later entries
				// are drawn from column 0 of their own row.
				if (focusFlag) {
					pendingCount = pos;
					focusFlag = false;
				}

				RenderCache.drawRegion(9, 22, x + 9 + 23 * (pos - pendingCount), y + 43 + 32, equip.rank * 18, 0, 18, 18,
						(byte) 2, (byte) 0, 10503);
			}
		} else {
			Item item = GameEngine.getDefOfItem(entry);
			if (!isConsumable(item, false)) {
				RenderCache.drawRegion(9, 22, x + 9 + 23 * (pos < 7 ? pos : pos - 7), y + (pos < 7 ? 20 : 43), item.rank * 18,
						0, 18, 18, (byte) 2, (byte) 0, 10503);
				if (colIndex == 0) {
					if (item.rank == 0) {
						// Detail text is shown only for ranks 0 and 30 while the cursor is in
						// column 0.
						char[][] bb = new char[2][];
						String str = "\u0023D铸铁剑 等级 1 物攻 +20   HP +30";
						parseColoredText(str, bb);
						drawTextBox(bb, x + 50 - 35, y + 135 - 40, 154, 35, 9, 10600);
					}

					if (item.rank == 30) {
						char[][] bb = new char[2][];
						String str = "\u0023D止血草 单体回  30% +100血";
						parseColoredText(str, bb);
						drawTextBox(bb, x + 50 - 35, y + 135 - 40, 154, 35, 9, 10600);
					}
				}

			} else {
				if (focusFlag) {
					pendingCount = pos;
					focusFlag = false;
				}
				// Shifts this group left by the first entry's column so it starts at column 0, 32
				// pixels below the main rows.
				RenderCache.drawRegion(9, 22,
						x + 9 + 23 * (pos < 7 ? pos : pos - 7) - 23 * (pendingCount % 7), y + (pos < 7 ? 20 : 43) + 32,
						item.rank * 18, 0, 18, 18, (byte) 2, (byte) 0, 10503);
			}
		}
	}

	private static void drawPotionIcon(int x, int y, int slot, boolean highlight, int layer) {
		// bagSlots holds skill indices on this page, not itemList indices.
		Hero skill = GameEngine.skillDefs[bagSlots[slot]];
		short icon = skill.iconId;
		RenderCache.drawString(skill.skillName, x + 2, y + cellSize / 2, (byte) 1, highlight ? 12309122 : 0, layer);
		RenderCache.drawNumber(icon, 9, 28, x + 170 - 22, y + cellSize / 2, 10, 1, (byte) 7, layer);
	}

	private static void drawWeaponIcon(int x, int y, int slot, boolean highlight, int layer) {
		short[] entry = (short[]) itemList.elementAt(bagSlots[slot]);
		RenderCache.drawString(MapLayer.itemLabels[entry[1]][0], x + 2, y + cellSize / 2, (byte) 1,
				highlight ? 12309122 : 0, layer);
	}

	/**
	 * With force the view goes back to the top; otherwise the old cursor and scroll are clamped to
	 * the new list length and a 5-row page.
	 */
	static void setItems(Vector itemList2, short[] bagSlots2, boolean force) {
		BagScreen.itemList = itemList2;
		bagSlots = bagSlots2;
		if (force) {
			firstVisible = 0;
			selectedIndex = 0;
		} else {
			// clampSelection works in place on {selected, first visible, length, page rows};
			// elements 0 and 1 are read back afterwards.
			int[] state = { selectedIndex, firstVisible, bagSlots2.length, PAGE_ROWS };
			clampSelection(state);
			selectedIndex = state[0];
			firstVisible = state[1];
		}

	}

	static void setExtraItems(Vector list, short[] slots, boolean force) {
		itemList = list;
		equipItems = slots;
		if (force) {
			firstVisible = 0;
			selectedIndex = 0;
		} else {
			// Same clamping as setItems but against equipItems, leaving bagSlots untouched.
			int[] range = { selectedIndex, firstVisible, equipItems.length, PAGE_ROWS };
			clampSelection(range);
			selectedIndex = range[0];
			firstVisible = range[1];
		}

	}

	private static void drawDoubleFrame(int top, int bottom, int x, int y, int spacing, int gap, int layer) {

		RenderCache.drawImage(top, bottom, x, y, (byte) 0, (byte) 0, layer);
		RenderCache.drawImage(top, bottom, x + spacing, y, (byte) 6, (byte) 1, layer);

	}

	private static void drawTextBlock(int x, int y, int width, int height) {
		if (detailLines != null) {
			drawScrollingList(detailLines, x + 1, y + 1, width, height - 2, -1, 10500);
		}
	}

	private static void drawPanel(int x, int y, int d, int h) {
		RenderCache.drawRoundRect(x, y, d, h, 4, 4, true, (byte) 0, 6045999, 10500);
		if (detailLines != null) {
		}
	}

	private static void drawTextPanel(int x, int y, int d, int h) {
		if (lineBuffers[0] != null) {
		}
	}

	private static void drawSidebar(int startX, int startY, int tabCount) {

		RenderCache.drawImage(9, 41, startX, startY, (byte) 0, (byte) 0, 10500);
		RenderCache.drawImage(9, 41, (startX + 38), startY, (byte) 0, (byte) 1, 10500);

		// stateTimer selects the tab row, 20 pixels per tab.
		RenderCache.drawImage(9, 56, startX + 8, startY + 8 + (GameCanvas.stateTimer * 20), (byte) 0, (byte) 0, 10500);
		RenderCache.drawImage(9, 8, startX + 10 + 58, startY - 12 + (GameCanvas.stateTimer * 20 + (((GameCanvas.frameCounter % 8 < 4) ? -1 : 1))), (byte) 0, (byte) 0, 10500);

		int[][] block = {
				{ 0, 0, 44, 11 },
				{ 0, 11, 44, 12 },
				{ 0, 22, 44, 13 },
				{ 0, 35, 44, 13 }
		};
		if (activePage == 0) {
			RenderCache.drawCell(9, 55, startX + 16, startY + 8, 1, 6, 0, GameCanvas.stateTimer == 0 ? 2 : 0, (byte) 0, (byte) 0, 10500);
			RenderCache.drawCell(9, 55, startX + 16, startY + 8 + 20, 1, 6, 0, GameCanvas.stateTimer == 1 ? 3 : 1, (byte) 0,
					(byte) 0, 10500);
		} else {
			RenderCache.drawCell(9, 55, startX + 16, startY + 8, 1, 6, 0, GameCanvas.stateTimer == 0 ? 3 : 1, (byte) 0, (byte) 0,
					10500);
			RenderCache.drawCell(9, 55, startX + 16, startY + 8 + 20, 1, 6, 0, GameCanvas.stateTimer == 1 ? 5 : 4, (byte) 0,
					(byte) 0, 10500);
		}

		Object coords = null;

	}

	private static void drawDialogBox(int x, int y, final byte type, int type2, int num, int remBg, boolean upWord) {
		int dialogWidth = 150;
		int dialogHeight = 100;
		int left = x - dialogWidth / 2;
		int layer = 10700;

		RenderCache.fillPanel(left, y, dialogWidth, dialogHeight, true, (byte) 0, 7292213, layer);
		RenderCache.drawImagePanel(9, 12, left, y, dialogWidth, dialogHeight, true, 14004572, layer);
		RenderCache.drawOutlinedString(detailLines[0], left + dialogWidth / 2, y + 10, (byte) 3, 7550478, 16777215, layer);
		int innerX = left + (dialogWidth - 120) / 2;

		RenderCache.drawImage(9, 83, innerX + 32, y + 38, (byte) 6, (byte) 0, layer);
		RenderCache.drawImage(9, 83, innerX + 88, y + 38, (byte) 0, (byte) 1, layer);
		RenderCache.drawBorderedRect(innerX + 37, y + 38, 46, 14, 8931074, 6762516, layer);
		RenderCache.drawNumber(bonusValue, 9, 11, innerX + 59, y + 42, 11, 1, (byte) 6, layer);
		RenderCache.drawRegion(9, 11, innerX + 60, y + 45, 60, 0, 6, 7, (byte) 4, (byte) 0, layer);
		RenderCache.drawNumber(costValue, 9, 11, innerX + 61, y + 42, 11, 1, (byte) 0, layer);

		RenderCache.drawBorderedRect(innerX + 35, y + 62, 50, 14, 8931074, 6762516, layer);
		// Cycles three 13-pixel frames, each held 4 frames.
		RenderCache.drawRegion(9, 49, innerX + 38, y + 63, (GameCanvas.frameCounter % 12) / 4 * 13, 0, 13, 13, (byte) 0,
				(byte) 0, layer);
		// Centers the level by moving left half its digit width, at 7 pixels per digit; e.g. 123
		// shifts 10 pixels.
		RenderCache.drawNumber(levelValue, 9, 11, innerX + 67 - (levelValue + "").length() * 7 / 2, y + 66, 11, 1,
				(byte) 0, layer);

	}

	private static void drawArrows(int centerX, int verticalMidY, int offset) {
		// Flips between two arrow frames every 3 ticks; in frame 0 the arrows sit one pixel
		// further out.
		int arrowAnim = GMIDlet.tick % 6 / 3;
		if (arrowAnim == 0) {
			offset += 1;
		}
		RenderCache.drawRegion(9, 26, (centerX - offset) - 9, verticalMidY - 7, arrowAnim * 9, 0, 9, 13,
				(byte) 0, (byte) 0, 10505);
		RenderCache.drawRegion(9, 26, centerX + offset, verticalMidY - 7, arrowAnim * 9, 0, 9, 13,
				(byte) 0, (byte) 1, 10505);
	}

	public static void drawScrollingText(String text, int x, int y, int width, int flags, int layer) {
		int length2 = text.length() * GameCanvas.cjkCharWidth;

		RenderCache.setClip(x, y, width, GameCanvas.fontHeight, layer);
		// Any held key restarts the marquee: the text snaps back to its start and waits 20 frames
		// before moving again.
		if (GameCanvas.keyHeld) {
			scrollDelay = 20;
			frameCounter = 0;
		}

		if (scrollDelay > 0) {
			--scrollDelay;
		}

		if (scrollDelay == 0) {
			frameCounter -= scrollStep2;
			// Wraps once the text has fully left the left edge, then re-enters from the right edge
			// at x + width, giving a continuous marquee.
			if (frameCounter <= -length2) {
				frameCounter = width;
			}
		}
		RenderCache.drawString(text, x + frameCounter, y, (byte) 0, flags, layer);

		RenderCache.setClip(MapScene.viewX, MapScene.viewY, 640, 360, layer);
	}

	public static void drawScrollingLines(char[][] lines, int x, int y, int width, int flags) {
		RenderCache.setClip(x, y, width, GameCanvas.fontHeight, flags);
		if (GameCanvas.keyHeld) {
			scrollDelay = 20;
			frameCounter = 0;
		}

		if (scrollDelay > 0) {
			--scrollDelay;
		}

		// Scrolls only when the first line is wider than the box; a line that fits stays still at
		// offset 0 (or wherever a key press reset it).
		if (scrollDelay == 0 && lines[0].length * GameCanvas.cjkCharWidth > width) {
			frameCounter -= scrollStep2;
			if (frameCounter <= -lines[0].length * GameCanvas.cjkCharWidth) {
				frameCounter = width;
			}
		}
		RenderCache.drawChars(lines, x + frameCounter, y, GameCanvas.cjkCharWidth, GameCanvas.fontHeight, lines[0].length,
				(byte) 0, flags);

		RenderCache.setClip(MapScene.viewX, MapScene.viewY, 640, 360, flags);
	}

	public static void drawScrollingList(String[] lines, int x, int y,
			int width, int height, int color,
			int layer) {

		// 检查数据有效性
		if (lines == null)
			return;

		// 计算可见行数和行间距
		int visibleRows = height / GameCanvas.fontHeight;
		int extraSpacing = GameCanvas.spacing(visibleRows, height);
		int itemSpan = extraSpacing + GameCanvas.fontHeight;

		RenderCache.setClip(x, y, width, visibleRows * itemSpan, layer);

		int listLength = lines.length;

		if (GameCanvas.keyHeld) {
			scrollDelay = 20;
			leftOffset = 0;
			lastX = 0;
		}

		if (scrollDelay > 0) {
			--scrollDelay;
		}

		// 仅当需要滚动时才滚动
		if (scrollDelay == 0 && listLength > visibleRows) {
			leftOffset += scrollStep2;

			// 当偏移超过一行高度时
			if (leftOffset > itemSpan) {
				// 移动到下一个起始索引
				if (lastX + 1 < listLength) {
					lastX++;
				} else {
					lastX = 0;
				}

				// 在页边界暂停滚动
				if (lastX % visibleRows == 0) {
					scrollDelay = 20;
				}

				leftOffset = 0;

			}
		}
		// 计算当前显示的行
		int verticalOffset = leftOffset + lastX * itemSpan;

		for (int i = 0; i < listLength; i++) {
			RenderCache.drawString(lines[i], x,
					y + i * itemSpan - verticalOffset + extraSpacing / 2,
					(byte) 0, color, layer);

		}

		// 恢复原始剪裁区域
		RenderCache.setClip(MapScene.viewX, MapScene.viewY, 640, 360, layer);
	}

	public static void drawWrappedList(String[] lines, int x, int y, int width, int height, int anchor, int layer) {
		RenderCache.setClip(x, y, width, height, layer);
		int visibleRows = height / 17;
		int numRows = lines.length;

		if (GameCanvas.keyHeld) {
			scrollDelay = 20;
			leftOffset = 0;
		}

		if (numRows > visibleRows) {
			if (scrollDelay > 0) {
				--scrollDelay;
			}

			if (scrollDelay == 0) {
				leftOffset += scrollStep2;
				// After the last row scrolls past, restarts the text below the box (height plus 5
				// pixels down) so it scrolls in from the bottom.
				if (leftOffset >= 17 * numRows) {
					leftOffset = -height - 5;
				}
			}
		}

		for (int i = 0; i < numRows; i++) {
			RenderCache.drawString(lines[i], x, y + 17 * i - leftOffset, (byte) 0, anchor, layer);
		}

		RenderCache.setClip(MapScene.viewX, MapScene.viewY, 640, 360, layer);
	}

	public static void drawTwoColumnList(String[] lines, int x, int y, int width, int height, int anchor, int layer) {
		RenderCache.setClip(x, y, width, height, layer);
		int visibleRows = height / 17;

		int rows;
		// Two entries per row; an odd count needs one extra row, e.g. 7 entries give 4 rows.
		if (lines.length % 2 == 0) {
			rows = lines.length / 2;
		} else {
			rows = lines.length / 2 + 1;
		}

		if (GameCanvas.keyHeld) {
			scrollDelay = 20;
			leftOffset = 0;
		}

		if (rows > visibleRows) {
			if (scrollDelay > 0) {
				--scrollDelay;
			}

			if (scrollDelay == 0) {
				leftOffset += scrollStep2;
				if (leftOffset >= 17 * rows) {
					leftOffset = -height - 5;
				}
			}
		}

		for (int i = 0; i < lines.length; i++) {
			// Even indices go in the left column and odd ones 30 pixels to the right, on the same
			// row.
			RenderCache.drawString(lines[i], x + (i % 2) * 30, y + (i / 2) * 17 - leftOffset, (byte) 0, anchor, layer);
		}

		RenderCache.setClip(MapScene.viewX, MapScene.viewY, 640, 360, layer);
	}

	public static void drawTextBox(char[][] lines, int x, int y, int width, int height, int maxLineLen, int layer) {
		RenderCache.setClip(x, y, width, height, layer);
		int visibleRows = height / 17;
		int numRows = 1;

		// A maxLineLen of -1 means lines break on backslash, so the row count is one more than the
		// number of backslashes.
		if (maxLineLen == -1) {
			numRows = 1;
			for (int i = 0; i < lines[0].length; i++) {
				if (lines[0][i] == '\\') {
					++numRows;
				}
			}
		} else {
			// Ceiling division: e.g. 20 chars with 9 per line gives (20 + 8) / 9 = 3 rows.
			numRows = (lines[0].length + maxLineLen - 1) / maxLineLen;
		}

		if (GameCanvas.keyHeld) {
			scrollDelay = 20;
			leftOffset = 0;
		}

		if (numRows > visibleRows) {
			if (scrollDelay > 0) {
				--scrollDelay;
			}

			if (scrollDelay == 0) {
				// Advances only every fourth frame, so these text boxes scroll at a quarter of the
				// list speed.
				if (GameCanvas.frameCounter % 4 == 0) {
					leftOffset += scrollStep2;
				}

				if (leftOffset >= 17 * numRows) {
					leftOffset = -height - 5;
				}
			}
		}
		RenderCache.drawChars(lines, x, y - leftOffset, GameCanvas.cjkCharWidth, 17, maxLineLen, (byte) 0, layer);
		// 恢复clip
		RenderCache.setClip(MapScene.viewX, MapScene.viewY, 640, 360, layer);
	}

	public static void drawTextBoxStep(char[][] lines, int x, int y, int width, int height, int maxLineLen, int step, int layer) {
		RenderCache.setClip(x, y, width, height, layer);
		int visibleRows = height / 17;
		int numRows = 1;

		if (maxLineLen == -1) {
			numRows = 1;
			for (int i = 0; i < lines[0].length; i++) {
				if (lines[0][i] == '\\') {
					++numRows;
				}
			}
		} else {
			numRows = (lines[0].length + maxLineLen - 1) / maxLineLen;
		}

		if (GameCanvas.keyHeld) {
			scrollDelay = 20;
			leftOffset = 0;
		}

		if (numRows > visibleRows) {
			if (scrollDelay > 0) {
				--scrollDelay;
			}

			if (scrollDelay == 0) {
				if (GameCanvas.frameCounter % 4 == 0) {
					leftOffset += step;
				}

				if (leftOffset >= 17 * numRows) {
					leftOffset = -height - 5;
				}
			}
		}
		RenderCache.drawChars(lines, x, y - leftOffset, GameCanvas.cjkCharWidth, 17, maxLineLen, (byte) 0, layer);
		// 恢复clip
		RenderCache.setClip(MapScene.viewX, MapScene.viewY, 640, 360, layer);
	}

	public static void drawTextCursorBox(char[][] lines, int x, int y, int width, int height, int maxLineLen,
			int layer) {
		RenderCache.setClip(x, y, width, height, layer);
		int visibleRows = height / 17;
		int numRows = 1;

		if (maxLineLen == -1) {
			numRows = 1;
			for (int i = 0; i < lines[0].length; i++) {
				if (lines[0][i] == '\\') {
					++numRows;
				}

			}
		} else {
			numRows = (lines[0].length + maxLineLen - 1) / maxLineLen;
		}

		if (GameCanvas.keyHeld) {
			scrollDelay = 20;
			leftOffset = 0;
		}

		if (numRows > visibleRows) {
			if (scrollDelay > 0) {
				--scrollDelay;
			}

			if (scrollDelay == 0) {
				if (GameCanvas.frameCounter % 4 == 0) {
					leftOffset += scrollStep2;
				}

				if (leftOffset >= 17 * numRows) {
					leftOffset = -height - 5;
				}
			}
		}
		RenderCache.drawChars(lines, x, y - leftOffset, GameCanvas.cjkCharWidth, 17, maxLineLen, (byte) 0, layer);
		// 恢复clip
		RenderCache.setClip(MapScene.viewX, MapScene.viewY, 640, 360, layer);
	}

	public static int drawWrappedText(String text, int x, int y, int lineHeight, int anchor, int layer,
			int maxCharsPerLine, byte charSpacing) {
		int nextBreakPos = 0;
		int startPos = 0;
		int lineIdx = 0;
		int stringLen = text.length();

		// Runs at least once, so an empty text still draws one empty line and returns 1.
		do {
			// Hard breaks every maxCharsPerLine characters with no word boundary; e.g. 25 chars at
			// 10 per line give lines of 10, 10 and 5 and a result of 3.
			nextBreakPos = Math.min(startPos + maxCharsPerLine, stringLen);

			RenderCache.drawString(text.substring(startPos, nextBreakPos), x, y + lineIdx * lineHeight, charSpacing, anchor,
					layer);
			startPos = nextBreakPos;
			++lineIdx;
		} while (nextBreakPos < stringLen);

		return lineIdx;
	}
}
